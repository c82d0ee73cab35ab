package com.cydevia.lagudbagindas;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME into that file, in the foreground (the service
 * starts it with startForegroundService), and replies SAVED, CANCELLED or ERROR with the request's
 * extras.
 */
public class AudioCacheSaver extends IntentService {
    /** The foreground notification of the saver and the updater; the service's own id differs. */
    static final int NOTIFICATION_ID = 2;

    private CancellableTask task;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        // Stopped while saving: the save is given up before the file is written.
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // First of all: a service started with startForegroundService must call startForeground
        // soon after it starts.
        startForeground(NOTIFICATION_ID, notification(this));
        String filename = intent.getStringExtra("com.cydevia.lagudbagindas.extra.FILENAME");
        // Only a map still registered with the service can be saved; with none the reply is ERROR.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String reply = "ERROR";
        if (map != null) {
            // A field, so that onDestroy can cancel it.
            task = new BasicCancellableTask();
            try {
                map.save(this, filename, task);
                // A cancel seen before the write makes save return without writing, so the reply
                // is CANCELLED.
                reply = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // true also takes the notification down.
        stopForeground(true);
        reply(this, "com.cydevia.lagudbagindas.AudioCacheSaver.broadcast." + reply, intent);
    }

    /** The notification the cache's file services show while they run in the foreground. */
    static Notification notification(Context context) {
        // Posted on the "audio_cache" notification channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    /** Broadcasts the action with the request's extras, which the receivers match. */
    static void reply(Context context, String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra goes along, FILENAME too, so a receiver can tell which request is
        // answered.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
}
