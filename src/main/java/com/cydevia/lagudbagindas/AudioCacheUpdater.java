package com.cydevia.lagudbagindas;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: writes a finished download (KEY, its file at PATH) into a cache file other than
 * the service's current one (AUDIO_CACHE_FILENAME), in the foreground, and replies SAVED,
 * CANCELLED or ERROR with KEY, PATH and the downloader's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private CancellableTask task;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Uses the saver's notification id and notification.
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
        String reply = "ERROR";
        // Any other action replies ERROR and touches no file.
        if ("com.cydevia.lagudbagindas.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.cydevia.lagudbagindas.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.cydevia.lagudbagindas.extra.KEY");
            task = new BasicCancellableTask();
            try {
                // A map of that file still in memory takes the event too, or its next save would
                // drop it.
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    // This map has no delete listener, so an eviction here deletes the file and
                    // tells no one.
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    try {
                        // A cancelled load leaves the map partial, and the save below then sees
                        // the cancel and writes nothing.
                        map.load(this, filename, task);
                    } catch (FileNotFoundException e) {
                        // The file is made with this first item
                    }
                }
                // Only the file's name is kept; the map joins it to its own folder.
                map.setFileName(key, new File(intent.getStringExtra("com.cydevia.lagudbagindas.extra.PATH")).getName());
                // May evict older downloads of this map and delete their files.
                map.setDownloaded(key, true);
                // The status is set last, after the file name and the flag, so a listener on a
                // live map sees the finished item.
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(this, filename, task);
                reply = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        // The request's extras come back with the reply, KEY and PATH among them.
        AudioCacheSaver.reply(this, "com.cydevia.lagudbagindas.AudioCacheUpdater.broadcast." + reply, intent);
    }
}
