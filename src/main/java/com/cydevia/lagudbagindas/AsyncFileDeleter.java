/*
 * Deletes one file on a background thread, then passes the result to the optional callback on the
 * main thread.
 */
package com.cydevia.lagudbagindas;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports whether it is gone. */
class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Only the first path is used; a file that was already missing also counts as deleted, so
        // false means the file still exists.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}
