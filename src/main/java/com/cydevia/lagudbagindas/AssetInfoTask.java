package com.cydevia.lagudbagindas;

import android.content.res.AssetFileDescriptor;

/** (To be filled: issue 6.) */
class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    AssetInfoTask(InfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params) {
        return null;
    }
}
