package com.cydevia.lagudbagindas;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled track's own tags from its asset; null when the file can't be read. */
class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    AssetInfoTask(InfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor asset = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The retriever reads the file with its own tags here, and throws when it can't.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            // A file has no station details: StreamInfo.empty() shows the item's own fields.
            return StreamInfo.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                asset.close();
            } catch (IOException e) {
                // the tags are read already
            }
        }
    }
}
