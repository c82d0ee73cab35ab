package com.cydevia.lagudbagindas;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI into TO_PATH (asking for ACCEPT_HEADER), one request after another on its own
 * thread, so that a CANCEL can reach a download while it runs. Each broadcast carries the
 * request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED,
 * CANCELLED or ERROR (ERROR_MESSAGE). An error status or a body of one of the
 * UNACCEPTABLE_MIME_TYPES is refused; a cancelled or failed download leaves no file.
 */
public class FileDownloader extends Service {
    /**
     * One thread, so requests run in arrival order and a queued one waits for the running one to
     * end.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** The requests queued or running; guards lastStartId too. */
    private final List<Download> downloads = new ArrayList<>();
    /**
     * The newest startId: stopSelf with it stops the service, while an older id would leave it
     * running.
     */
    private int lastStartId;
    private LocalBroadcastManager broadcaster;

    private static final class Download {
        final Intent request;
        /**
         * Set on the main thread and read by the worker's copy loop.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Held while adding, so finish on the worker cannot see an empty list and stop the service
        // while a new request is queued.
        synchronized (downloads) {
            lastStartId = startId;
            if ("com.cydevia.lagudbagindas.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                for (Download download : downloads) {
                    if (isCancelledBy(download.request, intent)) {
                        // Only flagged: the request still reaches the worker and ends with a
                        // CANCELLED broadcast.
                        download.cancelled = true;
                    }
                }
                // A cancel with nothing to cancel would otherwise leave the service started.
                if (downloads.isEmpty()) {
                    stopSelf(startId);
                }
            } else {
                final Download download = new Download(intent);
                downloads.add(download);
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        finish(download, fetch(download));
                    }
                });
            }
        }
        // If the process is killed the system does not restart the service, and queued requests
        // are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (downloads) {
            for (Download download : downloads) {
                download.cancelled = true;
            }
        }
        // Queued tasks still run after shutdown; each sees its flag and ends as CANCELLED.
        worker.shutdown();
        super.onDestroy();
    }

    /** A cancel stops the downloads of its address into its cache that were asked for before it. */
    private static boolean isCancelledBy(Intent request, Intent cancel) {
        // Null addresses or names match each other. A request without TIMESTAMP counts as 0 and a
        // cancel without one as Long.MAX_VALUE, so an untimed cancel stops every matching request.
        return ObjectUtils.equal(request.getStringExtra("com.cydevia.lagudbagindas.extra.FROM_URI"),
                        cancel.getStringExtra("com.cydevia.lagudbagindas.extra.FROM_URI"))
                && ObjectUtils.equal(request.getStringExtra("com.cydevia.lagudbagindas.extra.AUDIO_CACHE_FILENAME"),
                        cancel.getStringExtra("com.cydevia.lagudbagindas.extra.AUDIO_CACHE_FILENAME"))
                && request.getLongExtra("com.cydevia.lagudbagindas.extra.TIMESTAMP", 0)
                        <= cancel.getLongExtra("com.cydevia.lagudbagindas.extra.TIMESTAMP", Long.MAX_VALUE);
    }

    /** Runs one request on the worker; the result is the broadcast that ends it. */
    private Intent fetch(Download download) {
        Intent request = download.request;
        // Cancelled while queued: no DOWNLOADING broadcast and no connection.
        if (download.cancelled) {
            return reply(request, "CANCELLED");
        }
        send(reply(request, "DOWNLOADING"));
        File file = new File(request.getStringExtra("com.cydevia.lagudbagindas.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.cydevia.lagudbagindas.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.cydevia.lagudbagindas.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // Any 2xx passes, e.g. 200 or 206; anything else ends before the file is opened.
            if (status / 100 != 2) {
                return error(request, getString(R.string.download_refused_status, status, connection.getResponseMessage()));
            }
            // An HTML page where a track was asked for is the host's error or login page.
            String type = connection.getContentType();
            List<String> refused = request.getStringArrayListExtra("com.cydevia.lagudbagindas.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                return error(request, getString(R.string.download_refused_type, type));
            }
            // -1 when the length is unknown or does not fit an int; TOTAL_BYTES then carries -1.
            long total = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                // The flag is checked after each read, so at most one more buffer is written after
                // a cancel.
                for (int count; (count = in.read(buffer)) > 0 && !download.cancelled; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    // About one progress a percent, so a big file does not flood the notification
                    if (done - reported >= (total > 0 ? total / 100 : 65536)) {
                        reported = done;
                        send(reply(request, "PROGRESS")
                                .putExtra("com.cydevia.lagudbagindas.extra.PROGRESS_BYTES", done)
                                .putExtra("com.cydevia.lagudbagindas.extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (download.cancelled) {
                file.delete();
                return reply(request, "CANCELLED");
            }
            return reply(request, "DOWNLOADED");
        } catch (IOException e) {
            file.delete();
            return error(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Sends the result and stops the service once no request is left. */
    private void finish(Download download, Intent result) {
        // The result goes out before the service can be stopped.
        send(result);
        synchronized (downloads) {
            downloads.remove(download);
            if (downloads.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }

    private static Intent reply(Intent request, String event) {
        Intent intent = new Intent("com.cydevia.lagudbagindas.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is carried, so receivers can match the result to what they
        // asked for.
        return intent.putExtras(request);
    }

    private static Intent error(Intent request, String message) {
        return reply(request, "ERROR").putExtra("com.cydevia.lagudbagindas.extra.ERROR_MESSAGE", message);
    }

    private void send(Intent intent) {
        broadcaster.sendBroadcast(intent);
    }
}
