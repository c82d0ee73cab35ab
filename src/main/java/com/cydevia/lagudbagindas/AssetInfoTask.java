package com.cydevia.lagudbagindas;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Opens a bundled track's asset with the platform's tag reader; null when the file can't be read.
 * The dialog shows only the item's own fields for a file, so no tag is taken from it.
 */
class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    AssetInfoTask(InfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first asset is read.
        AssetFileDescriptor asset = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The retriever opens the file here, and throws when it can't read it.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            // A file has no station details: StreamInfo.empty() shows the item's own fields.
            return StreamInfo.empty();
        } catch (RuntimeException e) {
            // null tells the listener the track can't be read.
            return null;
        } finally {
            // The retriever and the asset are closed on every path, the failing one too.
            release(retriever);
            try {
                asset.close();
            } catch (IOException e) {
                // the file was read already
            }
        }
    }
}
