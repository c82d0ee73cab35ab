package com.cydevia.lagudbagindas;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Looks up a track's info in the background; a null result is a failed lookup. */
abstract class InfoTask<P> extends AsyncTask<P, Void, StreamInfo> {
    final InfoTaskListener listener;

    InfoTask(InfoTaskListener listener) {
        this.listener = listener;
    }

    /**
     * Release's IOException is dropped: the retriever is done with either way.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing is left to read from it
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // Runs on the main thread, so listeners may update views.
        if (info != null) {
            listener.onTaskSuccess(info);
        } else {
            listener.onTaskFailed();
        }
    }
}
