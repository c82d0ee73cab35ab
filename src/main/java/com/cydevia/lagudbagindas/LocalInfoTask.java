package com.cydevia.lagudbagindas;

import android.media.MediaMetadataRetriever;

/**
 * Opens a track file from its path (or web address) with the platform's tag reader; null when the
 * file can't be read. The dialog shows only the item's own fields for a file.
 */
class LocalInfoTask extends InfoTask<String> {
    LocalInfoTask(InfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The retriever opens the file here, and throws when it can't read it.
            retriever.setDataSource(params[0]);
            // A file has no station details: StreamInfo.empty() shows the item's own fields.
            return StreamInfo.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }
}
