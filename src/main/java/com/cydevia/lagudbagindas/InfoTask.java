package com.cydevia.lagudbagindas;

import android.os.AsyncTask;

/** Looks up a track's info in the background. (To be filled: issue 6.) */
abstract class InfoTask<P> extends AsyncTask<P, Void, StreamInfo> {
    final InfoTaskListener listener;

    InfoTask(InfoTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info != null) {
            listener.onTaskSuccess(info);
        } else {
            listener.onTaskFailed();
        }
    }
}
