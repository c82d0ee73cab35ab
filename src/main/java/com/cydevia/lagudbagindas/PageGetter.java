package com.cydevia.lagudbagindas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of the station that serves a stream, on the calling thread,
 * and hands it to its listener.
 */
class PageGetter {
    interface Listener {
        void onResult(PageGetterResult result);

        /**
         * The fetch failed: url is the stream address it was for, code is -1 when the station
         * did not answer, -2 when it answered with an error status, -3 when the page it sent is
         * not a status page.
         */
        void onError(String url, int code);
    }

    private final Listener listener;

    PageGetter(Listener listener) {
        this.listener = listener;
    }

    void get(String streamAddress) {
        String html;
        try {
            // The status page sits at the root of the stream's server.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamAddress), "/7.html").openConnection();
            try {
                // Only 200 counts; another 2xx status also gives -2.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    listener.onError(streamAddress, -2);
                    return;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, count);
                }
                html = page.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            listener.onError(streamAddress, -1);
            return;
        }
        // Parsed only to check it is a status page; the listener gets the raw text.
        if (StreamInfo.parse(html) == null) {
            listener.onError(streamAddress, -3);
        } else {
            listener.onResult(new PageGetterResult(html));
        }
    }
}
