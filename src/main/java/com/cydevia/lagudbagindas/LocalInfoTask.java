package com.cydevia.lagudbagindas;

import android.media.MediaMetadataRetriever;

/**
 * Reads a track file's own tags from its path (or web address); null when the file can't be
 * read.
 */
class LocalInfoTask extends InfoTask<String> {
    LocalInfoTask(InfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The retriever reads the file with its own tags here, and throws when it can't.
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
