/*
 * Robolectric tests of the download cache, run against an HttpServer of the test's own that serves
 * a fixed 20000-byte track. Most tests start the Audio495483 screen, point its row 2 at that
 * server and pick context-menu groups as a long press would: 11 download and play, 12 download, 13
 * cancel, 19 delete. They then poll with until(), calling host.run() between checks, and look up
 * the local broadcasts that the receiver collected in heard. The remaining tests drive
 * AudioCacheMap, AudioCacheSaver and AudioCacheLoader directly to check saving, loading, merging,
 * cancelling and eviction.
 */
package com.cydevia.lagudbagindas;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The download cache as the screen and its services use it, against a server of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * Prefix of every action and extra name the services use.
     */
    private static final String X = "com.cydevia.lagudbagindas.";
    /**
     * Used only as a cache key, in tests that never fetch it; the test's server listens on a port
     * of its own choosing.
     */
    private static final String WEB = "http://127.0.0.1:18080/tracks/lagu_tiga.ogg";
    /**
     * Both the body the server sends and the bytes a finished download must equal; it is long
     * enough for the "slow" path to split it at 1000 bytes.
     */
    private static final byte[] TRACK = new byte[20000];
    /**
     * Holds a "slow" response after its first 1000 bytes until the cancel test or tearDown counts
     * it down, or for at most 5 seconds.
     */
    private final CountDownLatch rest = new CountDownLatch(1);
    /**
     * Every broadcast heard, in the order it came; heard(action) looks up the newest one with that
     * action.
     */
    private final List<Intent> heard = new ArrayList<>();
    private HttpServer server;
    private Host host;
    private Audio495483 screen;

    /** /NAME answers the track as audio/ogg; NAME.html as text/html, "missing" 404, "slow" waits after 1000 bytes. */
    @Before
    public void setUp() throws IOException {
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Port 0 lets the system pick a free port, and track() reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/ogg");
            // The declared length is always the full 20000 bytes, even for a 404 or for a "slow"
            // response that is cut short.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK, 0, 1000);
                // The flush gets the first part to the client, so a partial file and the download
                // progress can be seen while the rest is held back.
                out.flush();
                if (path.contains("slow")) {
                    rest.await(5, TimeUnit.SECONDS);
                }
                out.write(TRACK, 1000, TRACK.length - 1000);
            } catch (InterruptedException | IOException e) {
                // the download was given up
            }
        });
        server.start();
        host = new Host();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCacheUpdater.broadcast.SAVED",
                "AudioCacheSaver.broadcast.SAVED", "AudioCacheSaver.broadcast.ERROR", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR", "AudioCacheLoader.broadcast.CANCELLED"}) {
            filter.addAction(X + action);
        }
        // A broadcast that carries CATEGORY_DEFAULT matches this filter only because the filter
        // lists that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting on a "slow" track before the server stops.
        rest.countDown();
        server.stop(0);
    }

    private void open() {
        screen = Robolectric.buildActivity(Audio495483.class).setup().get();
        host.run();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** Points the web track (row 2) at the test's server. */
    private String track(String name) {
        // Changing fileName changes the item's cache key in place, so later picks and lookups use
        // the new url.
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        item.fileName = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        return item.fileName;
    }

    private ViewGroup row() {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(2);
    }

    private String rowStatus() {
        return ((TextView) row().findViewById(R.id.row_status)).getText().toString();
    }

    /** Picks the web track's context entry of this group, as a long press would offer it. */
    private void pick(int group) {
        // createContextMenu runs the listeners registered on the row view, so the menu holds the
        // same entries a long press would give.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row().createContextMenu(menu);
        for (int index = 0; index < menu.size(); index++) {
            MenuItem item = menu.getItem(index);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        // Reached when the row offers no entry of that group, such as cancel when nothing is
        // downloading.
        fail("no entry " + group);
    }

    /** Runs the host until the downloader's thread has done its part. */
    private void until(BooleanSupplier done) throws InterruptedException {
        // 250 tries of 20 ms put the wait at about 5 seconds; the assertTrue after the loop turns
        // a timeout into a failure, and the last host.run lets the final step's effects arrive.
        for (int tries = 0; tries < 250 && !done.getAsBoolean(); tries++) {
            Thread.sleep(20);
            host.run();
        }
        assertTrue(done.getAsBoolean());
        host.run();
    }

    private Intent heard(String action) {
        // Searches from the end, so an action heard more than once gives its latest intent.
        for (int index = heard.size() - 1; index >= 0; index--) {
            if (heard.get(index).getAction().equals(X + action)) {
                return heard.get(index);
            }
        }
        return null;
    }

    private AudioCacheMap load(String file) throws IOException {
        // A fresh map, with room for 10 downloads and no eviction listener, is filled from the
        // file, so the test sees what was saved to disk rather than the service's copy in memory.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.load(host.app, file, new BasicCancellableTask());
        return map;
    }

    @Test
    public void downloadQueuesFetchesIntoTheCacheFolderShowsItAndSavesTheCache() throws Exception {
        open();
        String key = track("t.ogg");
        pick(12);
        // Idling the main looper binds the row again, so it shows the queued state before the
        // download finishes.
        shadowOf(getMainLooper()).idle();
        assertEquals("Waiting to download", rowStatus());
        until(() -> cache().isCached(key));
        assertEquals("Downloaded", rowStatus());
        File file = new File(cache().getItemPath(key));
        // The file sits in the cache folder under the name makeFileName gives for the key.
        assertEquals(new File(cache().getCachePath(), cache().currentMap.makeFileName(key)), file);
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), heard("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        // Reading the cache file back shows that the finished download was also saved.
        assertTrue(load("audio_cache.dat").isCached(key));

        // Downloading a key that is already cached still returns true, answers with
        // ALREADY_IN_CACHE and leaves the service out of the foreground.
        assertTrue(cache().download(key, false, false, null));
        host.run();
        assertNotNull(heard("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayStartsTheTrackOnceItIsCached() throws Exception {
        open();
        String key = track("t.ogg");
        pick(11);
        host.run();
        // Only the main looper runs now, so the autoplay intent stays to be seen.
        for (int tries = 0; tries < 250 && shadowOf(host.app).peekNextStartedService() == null; tries++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        Intent play = shadowOf(host.app).getNextStartedService();
        assertEquals(Host.AUDIO_PLAY, play.getAction());
        // The play request names row 2, the track that was downloaded.
        assertEquals(2, play.getIntExtra(X + "extra.TRACK_INDEX", -1));
        assertTrue(cache().isCached(key));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndRemovesThePartialFile() throws Exception {
        open();
        String key = track("slow.ogg");
        // The "slow" track stops after 1000 bytes, so the download is caught while it is running.
        pick(12);
        File file = new File(cache().getItemPath(key));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        until(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            // The wait ends only once the partial file exists, the row reads "Downloading" and the
            // notification's progress maximum equals the 20000-byte length the server sent.
            return file.length() > 0 && rowStatus().equals("Downloading")
                    && shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == TRACK.length;
        });
        pick(13);
        host.run();
        // Releasing the server lets its handler finish, whatever the client has already dropped.
        rest.countDown();
        until(() -> cache().getItem(key).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(file.exists());
        assertEquals("Download cancelled", rowStatus());
    }

    @Test
    public void refusedPagesAndErrorStatusesLeaveNoFileAndNoNetworkQueuesNothing() throws Exception {
        open();
        // An HTML page refused for its content type and a 404 must each end as ERROR, with no file
        // left, and with the content type or the status code in the error message.
        for (String name : new String[] {"page.html", "missing.ogg"}) {
            String key = track(name);
            pick(12);
            until(() -> cache().getItem(key).status == CacheItem.CacheStatus.ERROR);
            assertFalse(new File(cache().getItemPath(key)).exists());
            Intent error = heard("AudioCache.broadcast.ERROR");
            assertEquals(key, error.getStringExtra(X + "extra.FILE"));
            assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE").contains(name.endsWith("html") ? "text/html" : "404"));
            assertEquals("Download failed", rowStatus());
        }
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String key = track("t.ogg");
        // With no active network the download is refused at once: it returns false, adds no entry
        // and leaves the service out of the foreground.
        assertFalse(cache().download(key, false, false, null));
        assertFalse(cache().hasItem(key));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFileAndAFailedDeleteSaysWhy() throws Exception {
        open();
        String key = track("t.ogg");
        // A cached entry is set up by hand, with a file name, the cached flag and the file written
        // at its path.
        cache().currentMap.setFileName(key, "t.ogg");
        cache().setItemFlag(key, true);
        File file = new File(cache().getItemPath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TRACK);
        // Deleting needs no network.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pick(19);
        host.run();
        assertFalse(file.exists());
        assertFalse(cache().isCached(key));
        assertNotNull(heard("AudioCache.broadcast.DELETED"));
        assertEquals("", rowStatus());

        cache().setItemFlag(key, true);
        // Turning the path into a directory that is not empty makes the next delete fail, and its
        // error message names the path.
        new File(file, "inside").mkdirs();
        pick(19);
        host.run();
        assertEquals(screen.getString(R.string.unable_to_delete_file, file.getPath()),
                heard("AudioCache.broadcast.ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));

        // The service goes away while the file is being deleted.
        AudioCacheMap map = cache().currentMap;
        map.setFileName("u", "u.ogg");
        map.setDownloaded("u", true);
        Files.write(new File(map.getItemPath("u")).toPath(), TRACK);
        List<Runnable> background = new ArrayList<>();
        // Background tasks are collected rather than run, so the delete's work can run only after
        // onDestroy.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        assertTrue(cache().delete("u"));
        cache().onDestroy();
        background.forEach(Runnable::run);
        host.run();
        // The delete still finishes on the map the test kept hold of, removing both the flag and
        // the file.
        assertFalse(map.isCached("u"));
        assertFalse(new File(map.getItemPath("u")).exists());
    }

    @Test
    public void nextStartLoadsTheCacheMergesAndDeletesTheScreensOwnAndUpdatesAnotherFile() throws Exception {
        String key = WEB;
        // A cache file with "a" saved, and a screen's own file with the web track saved and its
        // track file written, are both on disk before the screen opens.
        AudioCacheMap kept = new AudioCacheMap(10, null);
        kept.setFileName("a", "a.ogg");
        kept.setDownloaded("a", true);
        kept.save(host.app, "audio_cache.dat", new BasicCancellableTask());
        AudioCacheMap screens = new AudioCacheMap(10, null);
        screens.setFileName(key, "tiga.ogg");
        screens.setDownloaded(key, true);
        screens.save(host.app, "Audio495483_cache.dat", new BasicCancellableTask());
        new File(screens.getPath()).mkdirs();
        Files.write(new File(screens.getItemPath(key)).toPath(), TRACK);
        open();
        assertTrue(cache().isCached("a"));
        assertTrue(cache().isCached(key));
        assertEquals("Downloaded", rowStatus());
        // Opening the screen merges the screen's own file into the cache, deletes that file and
        // records it as not found.
        assertFalse(host.app.getFileStreamPath("Audio495483_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(host.app, "Audio495483_cache.dat"));

        // A finished download naming a different cache file, "other.dat", has the updater record
        // key "c" under file name "c.ogg" in that file and answer SAVED with the key.
        Intent downloaded = new Intent(X + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", "other.dat").putExtra(X + "extra.FROM_URI", "c")
                .putExtra(X + "extra.TO_PATH", new File(cache().getCachePath(), "c.ogg").getPath());
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(downloaded);
        host.run();
        assertEquals("c", heard("AudioCacheUpdater.broadcast.SAVED").getStringExtra(X + "extra.KEY"));
        assertEquals("c.ogg", load("other.dat").getItemFileName("c"));
        assertTrue(load("other.dat").isCached("c"));
    }

    @Test
    public void refreshSetsBackARowWhoseFileIsGone() {
        open();
        String key = WEB;
        // The entry is marked cached, but "gone.ogg" is never written, so refresh finds no file
        // for it.
        cache().currentMap.setFileName(key, "gone.ogg");
        cache().setItemFlag(key, true);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        assertFalse(cache().isCached(key));
        assertEquals("", rowStatus());
    }

    @Test
    public void saverAndLoaderReply() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("k", CacheItem.CacheStatus.QUEUED);
        AudioCacheService.registerMap("x.dat", map);
        // "[{" cannot be parsed as a cache file, so loading bad.dat must answer ERROR.
        Files.write(host.app.getFileStreamPath("bad.dat").toPath(), "[{".getBytes(StandardCharsets.UTF_8));
        // Each run gives a service, a file name and the reply it must send. x.dat is registered,
        // y.dat is neither registered nor on disk, and bad.dat holds broken content.
        String[][] runs = {{"AudioCacheSaver", "x.dat", "SAVED"}, {"AudioCacheSaver", "y.dat", "ERROR"},
                {"AudioCacheLoader", "x.dat", "LOADED"}, {"AudioCacheLoader", "y.dat", "FILE_NOT_FOUND"},
                {"AudioCacheLoader", "bad.dat", "ERROR"}};
        for (String[] run : runs) {
            host.app.startService(new Intent().setClassName(host.app, X + run[0]).putExtra(X + "extra.FILENAME", run[1]));
            host.run();
            assertEquals(run[1], heard(run[0] + ".broadcast." + run[2]).getStringExtra(X + "extra.FILENAME"));
        }
        // After x.dat has been saved and loaded, the registered map still reports "k" as QUEUED.
        assertEquals(CacheItem.CacheStatus.QUEUED, AudioCacheService.getMap("x.dat").getStatus("k"));

        heard.clear();
        // A load intent with no file name answers ERROR.
        host.app.startService(new Intent().setClassName(host.app, X + "AudioCacheLoader"));
        host.run();
        assertNotNull(heard("AudioCacheLoader.broadcast.ERROR"));
    }

    @Test
    public void loaderCancelStopsARunningLoadAndIsNotTakenForALoad() throws Exception {
        Intent cancel = new Intent(X + "AudioCacheLoader.action.CANCEL");
        ServiceController<AudioCacheLoader> idle = Robolectric.buildService(AudioCacheLoader.class).create();
        idle.withIntent(cancel).startCommand(0, 1);
        // The IntentService handles intents on its own looper, which is read by reflection and
        // idled so the cancel is really handled; a cancel with no load running must send nothing.
        shadowOf((Looper) ReflectionHelpers.getField(idle.get(), "mServiceLooper")).idle();
        host.run();
        assertTrue(heard.isEmpty());

        // The load waits on a pipe until the cancel has come and the service is gone.
        File pipe = host.app.getFileStreamPath("pipe.dat");
        pipe.getParentFile().mkdirs();
        // A named pipe blocks the load's read until something is written to it, which keeps the
        // load running while it is cancelled.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        ServiceController<AudioCacheLoader> loader = Robolectric.buildService(AudioCacheLoader.class).create();
        // onHandleIntent runs on a thread of the test's own so the main thread can send the cancel
        // in the meantime.
        FutureTask<Void> load = new FutureTask<>(() -> loader.get().onHandleIntent(new Intent().putExtra(X + "extra.FILENAME", "pipe.dat")), null);
        new Thread(load).start();
        // The service's "task" field being set shows that the load has started.
        until(() -> ReflectionHelpers.getField(loader.get(), "task") != null);
        loader.withIntent(cancel).startCommand(0, 2);
        loader.destroy();
        // Writing "[]" lets the blocked read finish after the cancel and the destroy.
        Files.write(pipe.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        load.get(5, TimeUnit.SECONDS);
        host.run();
        assertEquals("pipe.dat", heard("AudioCacheLoader.broadcast.CANCELLED").getStringExtra(X + "extra.FILENAME"));
        // A cancelled load registers no map for its file.
        assertNull(AudioCacheService.getMap("pipe.dat"));
    }

    @Test
    public void mapKeepsItsItemsInItsFileMergesNewerItemsAndEvictsTheOldestDownload() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Room for 2 downloads, with a listener that records each evicted key and its status.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, status) -> deleted.add(key + " " + status));
        File folder = new File(map.getPath());
        folder.mkdirs();
        for (String key : new String[] {"a", "b", "c"}) {
            map.setFileName(key, key + ".ogg");
            Files.write(new File(folder, key + ".ogg").toPath(), TRACK);
            map.setDownloaded(key, true);
        }
        // Marking the third file downloaded evicts "a", the oldest download, and deletes its file.
        assertEquals(List.of("a true"), deleted);
        assertFalse(map.isCached("a"));
        assertFalse(new File(folder, "a.ogg").exists());
        assertTrue(map.isCached("c"));

        // After a save and a reload, "b" keeps its pin, file name, progress of 40 and download
        // time, and its DOWNLOADING status comes back as QUEUED; "a" keeps its file name but is no
        // longer cached.
        map.setProgressState("b", 40, CacheItem.CacheStatus.DOWNLOADING);
        map.save(host.app, "m.dat", new BasicCancellableTask());
        AudioCacheMap loaded = load("m.dat");
        CacheItem b = loaded.getItem("b");
        assertTrue(b.pinned);
        assertEquals("b.ogg", b.localFileName);
        assertEquals(40, b.progress);
        assertEquals(map.getItem("b").downloadTime, b.downloadTime);
        assertEquals(CacheItem.CacheStatus.QUEUED, b.status);
        assertEquals("a.ogg", loaded.getItemFileName("a"));
        assertFalse(loaded.isCached("a"));

        AudioCacheMap newer = new AudioCacheMap(2, null);
        newer.setStatus("b", CacheItem.CacheStatus.PLAYING);
        newer.setFileName("a", "a2.ogg");
        newer.setDownloaded("a", true);
        // Merging takes "b"'s status from the newer map while keeping it cached with its own file,
        // and takes "a"'s newer file name along with its cached state.
        loaded.merge(newer);
        assertEquals(CacheItem.CacheStatus.PLAYING, loaded.getStatus("b"));
        assertTrue(loaded.isCached("b"));
        assertEquals("b.ogg", loaded.getItemFileName("b"));
        assertTrue(loaded.isCached("a"));
        assertEquals("a2.ogg", loaded.getItemFileName("a"));

        try {
            // Loading a file that does not exist throws FileNotFoundException.
            load("none.dat");
            fail();
        } catch (FileNotFoundException e) {
            // no file
        }
    }
}
