package com.cydevia.lagudbagindas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager {

    LocalBroadcastManager broadcaster;

    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    // Caches registered by file name
    private static Map<String, AudioCacheMap> caches;

    private Set<String> pendingDownloads;

    private int activeDownloads;

    String currentFile = "";

    private String savingFile;

    private String loadingFile;

    private long lastChangeTime;

    private long lastSaveTime;

    private long saveStartTime;

    private String pendingLoad = ""; // pending load file name if different from current
    private CacheManager.StatusListener listener; // listening for status changes of individual items in the current cache

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra("com.cydevia.lagudbagindas.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = file != null && file.equals(currentFile);
            if ("com.cydevia.lagudbagindas.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagudbagindas.extra.FROM_URI");
                // Accepts events from the current cache file, and also from any file whose key is
                // in the current map. That way items downloaded under another cache name still get
                // their status updated here.
                if (key != null && key.length() > 0 && (isCurrentCache || currentMap.hasItem(key))) {
                    String path = intent.getStringExtra("com.cydevia.lagudbagindas.extra.TO_PATH");
                    currentMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    // Only this cache's downloads are tracked; a foreign one never raised the count.
                    if (isCurrentCache) trackPending(key); // track this pending download
                    broadcastDownloading(key, path); // Notify any UI that the download is under way
                }
            }
            if ("com.cydevia.lagudbagindas.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagudbagindas.extra.FROM_URI");
                if (key!=null && key.length()>0) {
                    // Same matching rule as DOWNLOADING: the current file, or a key the current
                    // map already holds.
                    if (isCurrentCache || currentMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.cydevia.lagudbagindas.extra.TO_PATH");
                        currentMap.setDownloaded(key, true);
                        currentMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        // Does the intent say to autoplay?
                        boolean autoplay = intent.getBooleanExtra("com.cydevia.lagudbagindas.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // Send the pending intent
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.cydevia.lagudbagindas.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay intent is no longer valid
                                }
                            }
                        }
                        // Read this before removePending, because removing the key makes isPending
                        // false. A download this service started for another cache must still end
                        // its foreground count.
                        boolean stop = isCurrentCache || isPending(key);
                        removePending(key);
                        broadcastDownloaded(key, path); // broadcast to all interested components
                        if (stop) finishDownload();
                    }
                    // A DOWNLOADED event for another cache file also goes to the updater, even
                    // when the current map already took the same key above. The other file's
                    // stored state is rewritten on disk in the background.
                    if (!isCurrentCache) {
                        String path = intent.getStringExtra("com.cydevia.lagudbagindas.extra.TO_PATH");
                        // Update the other cache file asynchronously
                        startUpdater(file, key, path, intent);
                    }
                }
            }
            else
            if ("com.cydevia.lagudbagindas.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagudbagindas.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentMap.hasItem(key))) {
                    long progress = intent.getLongExtra("com.cydevia.lagudbagindas.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.cydevia.lagudbagindas.extra.TOTAL_BYTES", 0);
                    String fileName = "";
                    String path = intent.getStringExtra("com.cydevia.lagudbagindas.extra.TO_PATH");
                    if (path != null)
                        fileName = fileNameOf(path);

                    // The builder is shared and mutated, so this text stays on the notification
                    // until the next setContentText call.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so progress updates replace the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else
            if ("com.cydevia.lagudbagindas.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagudbagindas.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentMap.hasItem(key))) {
                    currentMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                    // Only downloads this service is counting end the foreground state here. A
                    // foreign download that only shares a key updates the status and nothing else.
                    if (isCurrentCache || isPending(key)) {
                        // This is our own pending download even though it may be for a different file cache
                        removePending(key);
                        finishDownload();
                    }
                }

            }
            else
            if ("com.cydevia.lagudbagindas.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagudbagindas.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentMap.hasItem(key))) {
                    currentMap.setStatus(key, CacheItem.CacheStatus.ERROR);
                    String error = intent.getStringExtra("com.cydevia.lagudbagindas.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        broadcastErrorMessage(key, error);
                    } else {
                        broadcastError();
                    }

                    // Same ownership rule as CANCELLED: an error on an untracked foreign download
                    // never decrements activeDownloads.
                    if (isCurrentCache || isPending(key)) {
                        // This is our own pending download even though it may be for a different file cache
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Broadcast receivers for the other AudioCache* services
     */
    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Receiver for AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagudbagindas.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.cydevia.lagudbagindas.extra.FILENAME");
                // Replies for any other file, or after savingFile was cleared, are ignored. This
                // matches each reply to the single save in flight.
                if (file != null && file.equals(savingFile)) {
                    // Saved as of the save's start: later changes may not be in the file.
                    lastSaveTime = saveStartTime;
                    // Notify interested listeners
                    broadcastSaved(file);
                    savingFile = "";
                    // Now load the cache that was selected while saving was in progress
                    if (pendingLoad != null && pendingLoad.length()>0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else
            if ("com.cydevia.lagudbagindas.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.cydevia.lagudbagindas.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length()>0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else
            if ("com.cydevia.lagudbagindas.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.cydevia.lagudbagindas.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length()>0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver for AudioCacheLoader
     */

    private AudioCacheLoaderReceiver loaderReceiver;

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagudbagindas.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.cydevia.lagudbagindas.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagudbagindas.extra.MERGE_AND_DELETE", false);
                    // MERGE_AND_DELETE means the loaded file is folded into the current cache and
                    // then discarded. It never becomes the current file name.
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one and delete its file
                        if (unloadCache(file)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                        return;
                    } else
                    if (file.equals(currentFile)) {
                        // Current cache has been loaded
                        switchCache(file, true); // merge changes and switch to it
                        if (file.equals(pendingLoad)) {
                            pendingLoad = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    } else if (file.equals(loadingFile)) {
                        // Another cache is now loaded and registered, ready to switch to.
                        loadingFile = "";
                    }
                }
            } else
            if ("com.cydevia.lagudbagindas.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.cydevia.lagudbagindas.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else
            if ("com.cydevia.lagudbagindas.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.cydevia.lagudbagindas.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagudbagindas.extra.MERGE_AND_DELETE", false);
                // A missing file that was meant to be merged is recorded in preferences. No error
                // is broadcast, and loadingFile is left untouched.
                if (mergeAndDelete) {
                    // Remember it in the preferences
                    markNotFound(AudioCacheService.this, file);
                } else
                if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else
            if ("com.cydevia.lagudbagindas.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.cydevia.lagudbagindas.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagudbagindas.extra.MERGE_AND_DELETE", false);
                // Errors while loading for a merge are silent. Only a failure of the tracked load
                // reaches listeners.
                if (!mergeAndDelete && file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Receiver for AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagudbagindas.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagudbagindas.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.cydevia.lagudbagindas.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.cydevia.lagudbagindas.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // Send the pending intent
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.cydevia.lagudbagindas.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay intent is no longer valid
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way. Only keys this service tracked release a
                    // foreground slot.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else
            if ("com.cydevia.lagudbagindas.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagudbagindas.extra.KEY");
                // Untracked keys are ignored, so a cancelled update never lowers activeDownloads
                // below what this service started.
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            } else
            if ("com.cydevia.lagudbagindas.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagudbagindas.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            }

        }
    }

    /**
     *  Listener for status changes of individual items registered with AudioCacheMap
     */
    private CacheManager.StatusListener statusListener = new CacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // Broadcast a CacheStatus changed for specific files
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            // Dispatch to the listener if listening
            if (listener!=null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Listener for deleted items from AudioCacheMap
     */
    private AudioCacheMap.MapDeleteListener deleteListener = new AudioCacheMap.MapDeleteListener() {
        // deleted is false when the map could not delete the item's file. The error carries the
        // path for display.
        @Override
        public void onDeleted(String key, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * deleteListener is declared above this field, so it is already set when this initializer
     * runs. Moving this line before it would pass null.
     */
    AudioCacheMap currentMap = new AudioCacheMap(defaultCapacity(), deleteListener);

    /*==================================================
    Broadcasting
    ==================================================*/

    public final void setItemStatus(String key, CacheItem.CacheStatus status){
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    private void broadcastDownloading(String key, String dest){
        // Broadcast a Downloading event for specific file
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagudbagindas.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagudbagindas.extra.FROM_URI", key);
        intent.putExtra("com.cydevia.lagudbagindas.extra.TO_PATH", dest);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, CacheItem.CacheStatus status){
        // Broadcast a CacheStatus changed for specific files
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagudbagindas.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagudbagindas.extra.STATUS", status.name());
        intent.putExtra("com.cydevia.lagudbagindas.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        // Broadcast a saved event
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagudbagindas.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagudbagindas.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        // Broadcast a loaded event
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagudbagindas.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagudbagindas.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Broadcast a cancelled event
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagudbagindas.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagudbagindas.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastError() {
        // Broadcast an error event
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagudbagindas.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagudbagindas.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        // Broadcast an error event with a message
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagudbagindas.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagudbagindas.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cydevia.lagudbagindas.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts that an item was downloaded
     */
    final void broadcastDownloaded(String key, String dest) {
        // Broadcast a downloaded event
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagudbagindas.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagudbagindas.extra.FROM_URI", key);
        intent.putExtra("com.cydevia.lagudbagindas.extra.TO_PATH", dest);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String dest) {
        // Broadcast an already-in-cache event
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagudbagindas.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagudbagindas.extra.FROM_URI", key);
        intent.putExtra("com.cydevia.lagudbagindas.extra.TO_PATH", dest);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String dest) {
        // Broadcast a deleted event
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagudbagindas.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagudbagindas.extra.FROM_URI", key);
        intent.putExtra("com.cydevia.lagudbagindas.extra.TO_PATH", dest);
        broadcaster.sendBroadcast(intent);
    }

    /*==================================================
    Utilities
    ==================================================*/

    private static String fileNameOf(String path) {
        if (path==null) return "";
        int pos = path.lastIndexOf('/');
        if (pos<0) {
            // Fall back to a Windows separator
            pos = path.lastIndexOf('\\');
        }
        if (pos >=0) {
            pos++;
            path = path.substring(pos);
        }
        return path;
    }

    /**
     * Starting capacity for every AudioCacheMap this service creates.
     */
    static int defaultCapacity(){
        return 1024;
    }

    /**
     * Marks a cache name as not found so when loading a cache we know it hasn't been created
     * @param filename the name of the missing file
     */
    private static void markNotFound(Context context, String filename) {
        // Empty or null names are never recorded. Entries are stored as "notfound_" plus the name,
        // with no way shown to clear them.
        if (filename == null || filename.length()==0) return;
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor!=null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Have we previously marked a cache name as not found?
     * @param filename the name of the cache name
     * @return true if we did, false if we haven't
     */
    static boolean wasNotFound(Context context, String filename) {
        // filename must not be null; only the empty string is guarded.
        if (filename.length()>0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                return settings.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    private void startSave(String file, AudioCacheMap map) {
        if (file == null || file.length() == 0) return;
        if (map == null) return;
        // Only one save per file name. A second request for the same file returns until a saver
        // reply clears savingFile.
        if (file.equals(savingFile)) {
            // Another save file operation is already in progress, just wait
           return;
        }
        // Register the map so that the saver service can find it
        registerMap(file, map);
        // Start a foreground service to save this cache file on the disk
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.cydevia.lagudbagindas.extra.FILENAME", file);
        // Set before starting the service so that an early reply from the saver still matches.
        savingFile = file;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    private boolean unloadCache(String file) {
        // Never unloads the current file; returns false when the name is empty, current, or not
        // registered.
        if (file!=null && file.length()>0 && !file.equals(currentFile)) {
            AudioCacheMap map = getMap(file);
            if (map != null) {
                if (map != null) {
                    // Attach this service's listeners to the map
                    map.deleteListener = deleteListener;
                    map.statusListener = statusListener;
                    if (map != currentMap && currentMap != null) {
                        // Merges the current items into the loaded map, which then replaces
                        // currentMap.
                        map.merge(currentMap);
                    }
                    currentMap = map;
                    // Register the merged map under the current file name
                    registerMap(currentFile, currentMap);
                }
                // Delete the cache file in the background and mark it as not found
                File cacheFile = getFileStreamPath(file);
                final String path =  cacheFile.getAbsolutePath();
                if (cacheFile.exists())
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onComplete(boolean result) {
                            // Nothing to do once deleted
                        }
                    }).execute(path);
                // Recorded even when no file existed on disk, so later loads can tell the name has
                // no stored cache.
                markNotFound(this, file);
                // Dispose the registered cache if it exists
                if (file!=null && file.length()>0)
                    if (caches != null)
                        caches.remove(file);
                return true;
            }
        }
        return false;
    }

    private void startUpdater(String filename, String key, String path, Intent downloaderIntent) {
        // All of file name, key and path are required. An incomplete request starts nothing and
        // leaves any tracked key pending.
        if (filename==null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty())
            return;
        // Start a service to update the cache on the disk
        Intent updaterIntent = new Intent("com.cydevia.lagudbagindas.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        // Copy the downloaded intent's extras
        if (downloaderIntent!=null)
            updaterIntent.putExtras(downloaderIntent.getExtras());
        // Copy the specific extras used by this cache updater
        updaterIntent.putExtra("com.cydevia.lagudbagindas.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.cydevia.lagudbagindas.extra.KEY", key);
        updaterIntent.putExtra("com.cydevia.lagudbagindas.extra.PATH", path);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * Is the download operation in progress?
     * @param key the primary key to check for
     * @return true if the download operation is already in progress
     */
    final boolean isPending(String key) {
        // is the key already pending as a download?
        return pendingDownloads!=null
               &&
               key!=null
               &&
               pendingDownloads.contains(key);
    }

    /**
     * Track pending download keys
     */
    private void trackPending(String key) {
        // Lazily created; removePending sets it back to null once empty.
        if (pendingDownloads==null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Remove pending download keys
     */
    private void removePending(String key) {
        if (pendingDownloads!=null) {
            pendingDownloads.remove(key);
            // An empty set is dropped, so pendingDownloads is null whenever nothing is pending.
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Built once and reused. The channel id must match the one created in onCreate on API 26 and
     * up.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download) // Down arrow rather than spinning cycle
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Show a custom notification
     * @param notification the notification to show
     */
    private void showForegroundNotification(Notification notification) {
        // Each call adds one foreground slot that a matching finishDownload must release. The
        // notification is posted again each time under the same id.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Finish a download operation
     */
    private void finishDownload(){
        // Clamped at zero, so extra finishes cannot push the count negative. Dirty changes are
        // saved once the last download ends, and only then does the service leave the foreground.
        activeDownloads--;
        if (activeDownloads<=0) {
            activeDownloads = 0;
            // Save any unsaved changes to disk
            saveIfChanged();
            // Leave the foreground
            stopForeground(true);
        }
    }

    /**
     * Saves only when a change is newer than the last completed save; the save itself goes through
     * startSave.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSave(currentFile, currentMap);
        }

    }

    private boolean isDirty(){
        // Both times start at 0, so a fresh service is not dirty until a change or a load happens.
        return lastChangeTime>lastSaveTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the notification channel but only for Oreo and upwards
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // If no map already exists then create a default one even if the content is empty
        if (currentMap ==null || currentMap == AudioCacheMap.EMPTY){
            currentMap = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        // Attached after any replacement, so the map that ends up current always reports status
        // changes.
        currentMap.statusListener = statusListener;
        // Register a downloader broadcast receiver
        if (downloaderReceiver==null) {
            IntentFilter downloaderFilter = new IntentFilter("com.cydevia.lagudbagindas.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.cydevia.lagudbagindas.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.cydevia.lagudbagindas.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.cydevia.lagudbagindas.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.cydevia.lagudbagindas.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Register receiver for FileDownloader
                broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        // Register a saver broadcast receiver
        if (saverReceiver==null) {
            IntentFilter saverFilter = new IntentFilter("com.cydevia.lagudbagindas.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.cydevia.lagudbagindas.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.cydevia.lagudbagindas.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                // Register receiver for AudioCacheSaver
                broadcaster.registerReceiver(saverReceiver, saverFilter);
                // Resets save tracking so that only saves started after registration are matched.
                savingFile = "";
            }
        }
        // Register a loader broadcast receiver
        if (loaderReceiver==null) {
            IntentFilter loaderFilter = new IntentFilter("com.cydevia.lagudbagindas.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.cydevia.lagudbagindas.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.cydevia.lagudbagindas.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.cydevia.lagudbagindas.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                // Register receiver for AudioCacheLoader
                broadcaster.registerReceiver(loaderReceiver, loaderFilter);
                // Resets load tracking in the same way for the loader.
                loadingFile = "";
            }
        }
        // Register an updater broadcast receiver
        if (updaterReceiver==null) {
            IntentFilter updaterFilter = new IntentFilter("com.cydevia.lagudbagindas.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.cydevia.lagudbagindas.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.cydevia.lagudbagindas.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                // Register receiver for AudioCacheUpdater
                broadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }
 
    @Override
    public void onDestroy() {
        // Unregister the downloader receiver
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister the cache saver
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        // Unregister the cache Loader
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        // Unregister the cache updater receiver
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Release the cache to remove references to listeners
        saveIfChanged();
        if (currentMap!=null){
            // Detaching the listeners keeps a map registered in the static caches from holding
            // references to this destroyed service.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // The same for the maps of caches this service switched away from.
        if (caches != null) {
            for (AudioCacheMap map : caches.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
 
    /**
     * Handles the cache commands:
     * START       - Ignored
     * SAVE_CACHE  - Save cache to disk
     * LOAD_CACHE  - Load a cache to memory
     * SET_ITEM    - Ignored
     * DOWNLOAD    - Download an item into the cache
     * DELETE      - Delete an item from the cache
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command must carry an action.
        String action = intent.getAction();
        if (action.equals("com.cydevia.lagudbagindas.AudioCache.action.START")) {
            // Currently ignored
        } else
        if (action.equals("com.cydevia.lagudbagindas.AudioCache.action.SAVE_CACHE")) {
            // Save the cache to disk, the current one unless a file name is given
            String file = intent.getStringExtra("com.cydevia.lagudbagindas.extra.FILENAME");
            // When neither the extra nor currentFile names a file, startSave gets an empty name
            // and does nothing.
            if ((file==null || file.length()==0) && currentFile !=null && currentFile.length()>0)
                file = currentFile; // Use current cache name
            boolean onlyIfChanged = intent.getBooleanExtra("com.cydevia.lagudbagindas.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped unless isDirty.
            if (!onlyIfChanged || isDirty())
                saveCache(file);
        } else
        if (action.equals("com.cydevia.lagudbagindas.AudioCache.action.LOAD_CACHE")) {
            // Load the cache from disk, the current one unless a file name is given
            String file = intent.getStringExtra("com.cydevia.lagudbagindas.extra.FILENAME");
            if ((file==null || file.length()==0) && currentFile !=null && currentFile.length()>0)
                file = currentFile; // Use current cache name
            loadCache(file);
        } else
        if (action.equals("com.cydevia.lagudbagindas.AudioCache.action.SET_ITEM")) {
            // Currently ignored
        } else
        if (action.equals("com.cydevia.lagudbagindas.AudioCache.action.DOWNLOAD")) {
            // Download into the cache from network
            String key = intent.getStringExtra("com.cydevia.lagudbagindas.extra.FROM_URI");
            boolean replace = intent.getBooleanExtra("com.cydevia.lagudbagindas.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cydevia.lagudbagindas.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cydevia.lagudbagindas.extra.AUTOPLAY_INTENT");
            download(key, replace, autoplay, autoplayIntent);
        } else
        if (action.equals("com.cydevia.lagudbagindas.AudioCache.action.DELETE")) {
            // Delete key from the cache
            String key = intent.getStringExtra("com.cydevia.lagudbagindas.extra.FROM_URI");
            delete(key); // delete the key from the cache
        }
        // The system does not restart this service after killing it, so in-flight tracking is
        // lost.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // true asks the system to call onRebind on a later bind instead of onBind.
        return true;
    }

    @SuppressWarnings("unused")
    public final boolean queueDownload(String key){
        return download(key, false, false, null);
    }

    /**
     * Returns true if the key is already downloading, already cached on disk, or was just queued.
     * Returns false for a null or empty key, no map, or no network.
     */
    public final boolean download(String key, boolean replace, boolean autoplay, PendingIntent autoplayIntent) {
        // Download already in progress
        if (isPending(key))
            return true;

        // Run in the foreground while downloading
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Raises activeDownloads for this request before any of the checks below.
        showForegroundNotification(notification);

        if (currentMap!=null && key!=null && key.length()>0){
            if (!replace){
                // An item marked cached is still downloaded again if its file has gone from disk.
                if (currentMap.isCached(key)){
                    // Only skip the download if the cached file exists
                    String path = currentMap.getItemPath(key);
                    File file = new File(path);
                    if (file.exists()) {
                        // Mark the key as ready
                        currentMap.setStatus(key, CacheItem.CacheStatus.READY);
                        // Broadcast to notify nothing to do
                        broadcastAlreadyInCache(key, path);
                        finishDownload();
                        return true;
                    }
                }
            }
            if (NetworkChecker.isConnected()){
                // Mark the item as queued for downloading
                currentMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
                // Create cache directory if it does not exist
                File dir = new File(currentMap.getPath());
                // The result is not checked; a failure shows up later as a downloader error.
                dir.mkdirs();
                // Get the file name of the cached file
                String name = currentMap.makeFileName(key);
                // Save the file name in the AudioCacheMap
                currentMap.setFileName(key, name);
                // Get destination file
                String dest = currentMap.getItemPath(key);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.cydevia.lagudbagindas.extra.FROM_URI", key);
                intent.putExtra("com.cydevia.lagudbagindas.extra.TO_PATH", dest);
                intent.putExtra("com.cydevia.lagudbagindas.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.cydevia.lagudbagindas.extra.AUTOPLAY", autoplay);
                // The downloader echoes this name back, and FileDownloaderReceiver matches it
                // against currentFile.
                intent.putExtra("com.cydevia.lagudbagindas.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.cydevia.lagudbagindas.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent!=null)
                    intent.putExtra("com.cydevia.lagudbagindas.extra.AUTOPLAY_INTENT", autoplayIntent);

                // replace was already applied by the cache check above, so the downloader never
                // overwrites.
                intent.putExtra("com.cydevia.lagudbagindas.extra.OVERWRITE", false); // already handled above
                // MIME types that must not be downloaded
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // An HTML body usually means an error or login page rather than audio, so it is
                // refused.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.cydevia.lagudbagindas.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);
                // Tracked only after the start request, and only here. Cached or offline paths are
                // never tracked.
                trackPending(key);
                return true;
            }
        }
        // Nothing was queued, so the foreground slot raised above is released.
        finishDownload();
        return false;
    }

    public final boolean delete(final String key){
        // If the item is cached delete its file asynchronously and mark it as not downloaded
        if (currentMap!=null && key!=null && key.length()>0 && currentMap.isCached(key)){
            final String filePath = currentMap.getItemPath(key);
            if (filePath!=null && filePath.length()>0) {
                File targetFile = new File(filePath);
                if (targetFile.exists()) {
                    // The callback may come after onDestroy has let go of currentMap.
                    final AudioCacheMap map = currentMap;
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onComplete(boolean deleted) {
                            // Runs after the background delete, so the item stays marked as
                            // downloaded until the file is actually gone.
                            if (deleted) {
                                // Mark the item as not downloaded
                                map.setDownloaded(key, false);
                                map.setStatus(key, CacheItem.CacheStatus.READY);
                                // Broadcast this state change to observers
                                broadcastDeleted(key, filePath);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                } else {
                    // Mark the item anyway as not downloaded
                    currentMap.setDownloaded(key, false);
                    currentMap.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final void setItemFlag(String key, boolean value){
        // Marks the item as downloaded or not, when there is a map
        if (currentMap!=null) {
            currentMap.setDownloaded(key, value);
        }
    }

    /**
     * Set the progress percentage of an item
     * @param key   the key to set progress for
     * @param progress the progress as a percentage not exceeding 100%
     */
    public final void setItemProgress(String key, int progress) {
        if (currentMap!=null) {
            currentMap.setProgress(key, progress);
        }
    }

    @SuppressWarnings("unused")
    public final void setItemProgressState(String key, int progress, CacheItem.CacheStatus status) {
        if (currentMap!=null)
            currentMap.setProgressState(key, progress, status);
    }

    /**
     * Gets the currently mapped cache directory
     * @return a String containing the currently mapped cache directory
     */
    public final String getCachePath(){
       return currentMap!=null ? currentMap.getPath() : "";
    }

    public final CacheItem getItem(String key){
        // Without a map, CacheItem.empty() is returned rather than null.
        return (currentMap!=null) ? currentMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key){
       return (currentMap!=null) && currentMap.hasItem(key);
    }

    public final boolean isCached(String key){
        return (currentMap!=null) && currentMap.isCached(key);
    }

    public final String getItemPath(String key){
        return (currentMap!=null) ? currentMap.getItemPath(key) : "";
    }

    /** The path of a file in the cache folder. */
    final String getFilePath(String fileName) {
        return new File(getCachePath(), fileName).getPath();
    }

    public final String getItemFileName(String key){
        return (currentMap!=null) ? currentMap.getItemFileName(key) : "";
    }

    final void saveCache(String file) {
        // Start an asynchronous save operation for the current cache
        startSave(file, currentMap);
    }

    /**
     * Get AudioCacheMap by file name
     * @param file name key
     * @return the registered AudioCacheMap or null
     */
    public static AudioCacheMap getMap(String file) {
        // A null or empty name, or no registry yet, gives null.
        if (file!=null && file.length()>0 && caches != null) {
            return caches.get(file);
        }
        return null;
    }

    /**
     * Remember a map using the file name, or forget it if the map is null
     * @param file the file name key
     * @param map the AudioCacheMap instance to remember
     */
    public static void registerMap(String file, AudioCacheMap map) {
        // A null map removes the entry; empty names are ignored. The registry is static, so it is
        // shared by instances and outlives the service.
        if (file==null || file.length()==0) return;
        if (caches == null)
            caches = new ConcurrentHashMap<>();
        if (caches != null) {
            if (map != null)
                caches.put(file, map);
            else
                caches.remove(file);
        }
    }

    /**
     * Switches to the audio cache, if it is already loaded makes it the current cache
     * else creates a new empty current cache and requests loading it
     * @param intendedFile the cache filename to switch to
     * @param flushOld if true, merge the current cache into the intended one
     */
    final void switchCache(String intendedFile, boolean flushOld) {
        // If the cache is already loaded then switch to it
        AudioCacheMap intendedMap = getMap(intendedFile);
        // An unknown name gets a fresh empty map that is registered at once and filled by an
        // asynchronous load. The loader's LOADED reply merges into it.
        if (intendedMap == null) {
            currentMap = new AudioCacheMap(defaultCapacity(), deleteListener);
            currentMap.statusListener = statusListener;
            registerMap(intendedFile, currentMap);
            // Not already loaded, asynchronously load it
            loadCache(intendedFile);
        } else {
            // Rebinds the listeners in case the map was last attached to another service instance
            // or had them cleared in onDestroy.
            intendedMap.deleteListener = deleteListener;
            intendedMap.statusListener = statusListener;
            if (flushOld
                && currentMap!=null
                && intendedMap!=currentMap){
                // Merge the currently selected cache into the intended one
                intendedMap.merge(currentMap);
            }
            currentMap = intendedMap;
        }
        // Set in both branches, and after loadCache is called, so an immediate loader reply for
        // this file would not yet match currentFile.
        currentFile = intendedFile;
    }

    final void loadCache(String file) {
        if (file == null || file.length() == 0) return;
        // Only one load per file name at a time; loaderReceiver clears loadingFile on completion
        // or failure.
        if (file.equals(loadingFile)) {
            // Another load file operation is already in progress just wait...
            return;
        }
        // Start a service to load this cache file in the background
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.cydevia.lagudbagindas.extra.FILENAME", file);
        // Set before starting the loader so that an early reply still matches loadingFile.
        loadingFile = file;
        startService(intent);
        // Remove it from pending load if it is the one loaded
        if (file.equals(pendingLoad)) {
            pendingLoad = "";
        }
    }

}
