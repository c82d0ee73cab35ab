/*
 * Drives the screen and AudioService through a Host, which maps every data source to a 3-second
 * media item and runs started services and the main looper until idle. Each test opens the screen
 * with open(), or sets a list straight on the service with serviceList(), then acts through taps,
 * clicks, context-menu picks or play intents, each followed by host.run(). Time moves only through
 * waitFor(), in 100 ms steps, so playback positions, track ends and blinking are checked at known
 * points.
 */
package com.cydevia.lagudbagindas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String WEB = "http://127.0.0.1:18080/tracks/lagu_tiga.ogg";
    private static final String LIVE = "http://127.0.0.1:18080/stream";
    /**
     * JUnit builds a new test object for each test, so every test gets a fresh Host with its
     * shadows and bindings set up again.
     */
    private final Host host = new Host();
    /**
     * The same instance Host binds and delivers start intents to, so what the screen does through
     * the service can be read here directly.
     */
    private final AudioService service = host.service(AudioService.class);
    private ActivityController<Audio495483> controller;
    private Audio495483 screen;

    @After
    public void closeScreen() {
        // Tests that close the screen themselves set controller to null, so it is not torn down a
        // second time.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The cache map registration is static, so it is cleared to keep a map set by one test
        // away from the next.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    /**
     * Setup runs the activity through create, start and resume; host.run() then hands its service
     * requests over and drains the looper.
     */
    private void open(Intent launch) {
        controller = Robolectric.buildActivity(Audio495483.class, launch).setup();
        screen = controller.get();
        host.run();
    }

    /**
     * Rounds up to whole 100 ms steps, with services run after each step: waitFor(1100) makes 11
     * steps, and waitFor(150) would make 2 steps, or 200 ms.
     */
    private void waitFor(int millis) {
        for (int left = millis; left > 0; left -= 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host.run();
        }
    }

    private View row(int index) {
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private void tap(int index) {
        row(index).performClick();
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String status(int index) {
        return ((TextView) row(index).findViewById(R.id.row_status)).getText().toString();
    }

    /**
     * Builds the row's context menu afresh and returns its first item in the given group, or null
     * when the menu has no item in that group.
     */
    private MenuItem entry(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int position = 0; position < menu.size(); position++) {
            if (menu.getItem(position).getGroupId() == group) {
                return menu.getItem(position);
            }
        }
        return null;
    }

    private void pick(int index, int group) {
        screen.onContextItemSelected(entry(index, group));
        host.run();
    }

    /** A list of the two bundled tracks, the web track and the live stream, held by the service alone. */
    private Playlist serviceList() {
        // Titles here are short ("Dua"), unlike the screen's own list ("Lagu Dua"), so asserts
        // show which list the service is playing.
        Playlist list = new Playlist.Builder("Audio495483/playlist_930178_804629_495483", null)
                .addTracks(new String[]{"lagu_satu.ogg", "lagu_dua.ogg", WEB, LIVE}, new String[]{"Satu", "Dua", "Tiga", "Radio"},
                        new String[]{"", "", "", ""}, new String[]{"ASSET", "ASSET", "WEB", "LIVE"}).build();
        service.setPlaylist(list);
        return list;
    }

    /**
     * Goes straight to the service, with no screen involved; Host delivers the intent through
     * startCommand.
     */
    private void play(int index) {
        host.app.startService(new Intent(Host.AUDIO_PLAY, null, host.app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        host.run();
    }

    @Test
    public void tappingARowPlaysItWithTitleTimesPauseButtonAndTheRowMarked() {
        // The receiver is registered after the screen opens, so only broadcasts caused by the tap
        // are collected.
        List<String> states = new ArrayList<>();
        open(null);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);
        tap(0);
        // Media is 3000 ms long, so after 1100 ms the current time reads 0:01, the total reads
        // 0:03 and the seek bar's maximum is 3000.
        waitFor(1100);

        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Lagu Satu", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", status(0));
        assertFalse(service.isStreaming());
    }

    @Test
    public void pauseThenPlayResumesAndStopClearsTitleAndTime() {
        open(null);
        tap(0);
        waitFor(1200);
        click(R.id.pause);
        // Captured right after the pause; a further second must not move it.
        int position = service.getPosition();
        waitFor(1000);
        assertEquals("Paused", status(0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(position, service.getPosition());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= position);

        // Stop is an options-menu item, not a button, so it is clicked through the activity's
        // shadow.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void thePausedTimeBlinksUntilTheScreenIsClosed() {
        open(null);
        tap(0);
        waitFor(1200);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        List<Integer> seen = new ArrayList<>();
        // Four samples 300 ms apart cover 1.2 s; both an invisible and a visible sample must
        // appear for the time to count as blinking.
        for (int tick = 0; tick < 4; tick++) {
            waitFor(300);
            seen.add(time.getVisibility());
        }
        assertTrue(seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));

        // After the screen is destroyed the view is kept, and it must stay visible through another
        // 1.2 s of looper time.
        controller.pause().stop().destroy();
        controller = null;
        for (int tick = 0; tick < 4; tick++) {
            waitFor(300);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void nextAndPrevGoThroughTheServiceInTheShuffleOrder() {
        open(null);
        click(R.id.indicator_shuffle);
        tap(0);
        List<Integer> order = service.getPlaylist().shuffledItems;
        // The track after 0 in the shuffle order, wrapping at the end: for order [3, 0, 2, 1],
        // indexOf(0) is 1, so next is order.get(2), which is 2; for [1, 2, 0] it is order.get(0),
        // which is 1.
        int next = order.get((order.indexOf(0) + 1) % order.size());
        click(R.id.next);
        assertEquals(next, service.getPlaylist().currentIndex());
        assertEquals(service.getPlaylist().itemAt(next).title, text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Lagu Satu", service.getTrackTitle());
        assertTrue(service.hasTrack());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() {
        open(null);
        tap(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true), since setting progress in code
        // would not count as the user's move.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.run();
        assertTrue(service.getPosition() >= 2000);
        assertEquals(2000, bar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void rowContextMenuPausesResumesRestartsAndStopsTheCurrentTrack() {
        open(null);
        tap(0);
        waitFor(1500);
        // While row 0 plays, its menu has no item in group 14 but row 1's does; the assertion
        // after each pick on row 0 shows what that pick did to the service.
        assertNull(entry(0, 14));
        assertNotNull(entry(1, 14));
        pick(0, 16);
        assertTrue(service.isPaused());
        pick(0, 15);
        assertTrue(service.isPlaying());
        pick(0, 18);
        assertTrue(service.getPosition() < 500);
        pick(0, 17);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertNotNull(entry(0, 14));
        assertNull(entry(0, 17));
    }

    @Test
    public void launchIntentAutoPlaysItsTrackUnlessThisListIsPaused() {
        // The launch extra names the track to play at once; track 1 of the screen's list is "Lagu
        // Dua".
        open(new Intent(host.app, Audio495483.class).putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals("Lagu Dua", service.getTrackTitle());
        click(R.id.pause);
        // The screen stops without being destroyed; the next open() replaces the controller.
        controller.pause().stop();
        host.run();

        // The list is paused, so the second launch's track 2 is not played and track 1 stays
        // paused.
        open(new Intent(host.app, Audio495483.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPaused());
        assertEquals("Lagu Dua", service.getTrackTitle());
    }

    /** A play request for the second track of this screen's list, as the download-and-play entry makes it. */
    private void playFromList(String id) {
        // The load intent is wrapped in an immutable PendingIntent, which the service can send to
        // get the list from the file.
        Intent load = Audio495483_PlaylistManager.createLoadIntent(host.app, "Audio495483_playlist.json");
        host.app.startService(new Intent(Host.AUDIO_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1).putExtra(AudioService.EXTRA_PLAYLIST_ID, id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        host.run();
    }

    @Test
    public void playRequestForAListNotHeldLoadsItAndPlaysTheTrack() throws IOException {
        // Saved under the screen's file name, then dropped from the service, so the service only
        // gets the list back through the load intent; "Dua" is this saved list's title, not the
        // screen's "Lagu Dua".
        Playlist saved = serviceList();
        new Playlist.FileHandler(saved).save(host.app, "Audio495483_playlist.json");
        service.setPlaylist(null);
        playFromList(saved.id);

        assertTrue(service.isPlaying());
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("Dua", service.getTrackTitle());
    }

    @Test
    public void aWaitingPlayRequestPlaysTheListTheScreenExpands() {
        // The request comes before any screen or saved list exists; the assertions show it is
        // served once open() has expanded and saved the screen's list.
        playFromList("Audio495483/playlist_930178_804629_495483");
        open(null);
        assertTrue(service.isPlaying());
        assertEquals("Lagu Dua", service.getTrackTitle());
    }

    @Test
    public void aTrackThatCantBePlayedShowsItsErrorAsTheTitle() {
        // Three ways to fail: setting the web source throws at once, the live source errors 500 ms
        // into playback, and the first item is given a file name the player cannot open.
        ShadowMediaPlayer.addException(DataSource.toDataSource(WEB), new IOException("refused"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            if (source.equals(DataSource.toDataSource(LIVE))) {
                info.scheduleErrorAtOffset(500, 1, 0);
            }
            return info;
        });
        open(null);
        // Changed on the service's copy of the list after the screen has handed it over, so only
        // the play request sees it.
        service.getPlaylist().itemAt(0).fileName = "hilang.ogg";
        tap(0);
        assertEquals("Unable to play Lagu Satu", text(R.id.track_title));
        assertFalse(service.hasTrack());
        tap(2);
        assertEquals("Unable to play Lagu Tiga", text(R.id.track_title));
        tap(3);
        assertTrue(service.isPlaying());
        // The live track starts playing; its error comes only once 500 ms have passed, and then
        // the service stops.
        waitFor(600);
        assertEquals("Unable to play Radio Dbagindas", text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void trackEndAdvancesByTheRepeatModeInTheShuffleOrder() {
        Playlist list = serviceList();
        play(1);
        // Track 1 is 3000 ms long, so 3100 ms passes its end and playback moves on to track 2 in
        // list order.
        waitFor(3100);
        assertEquals(2, list.currentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, track 2 ends and starts again, so the index stays 2 and the position is
        // back near zero.
        waitFor(3000);
        assertEquals(2, list.currentIndex());
        assertTrue(service.getPosition() < 500);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Track 3 is the last, so with repeat off its end stops the service and the index stays 3.
        play(3);
        waitFor(3100);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(3, list.currentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A fixed shuffle order, so the moves are known: 3 is followed by 1, and after 1, the last
        // in the order, ALL_TRACKS wraps to 2.
        list.shuffledItems = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        play(3);
        waitFor(3100);
        assertEquals(1, list.currentIndex());
        waitFor(3000);
        assertEquals(2, list.currentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, track 1, last in the shuffle order, stops the service at its end.
        play(1);
        waitFor(3100);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void sourceIsTheAssetTheCachedFileOrTheWebAddress() throws IOException {
        List<DataSource> sources = new ArrayList<>();
        // Descriptor-based sources are compared by their offset, so the asset source built later
        // in the test equals the one the player was given.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        // Marks the web track as downloaded under a file name, so playing it should read the
        // cached file instead of streaming.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFileName(WEB, "lagu_tiga.ogg");
        cache.setDownloaded(WEB, true);
        AudioCacheService.registerMap("audio_cache.dat", cache);
        serviceList();
        play(1);
        assertFalse(service.isStreaming());
        play(2);
        assertFalse(service.isStreaming());
        play(3);
        assertTrue(service.isStreaming());

        AssetFileDescriptor asset = host.app.getAssets().openFd("lagu_dua.ogg");
        // One source for each play, in order: the asset's descriptor for track 1, the cached
        // file's path for the web track, and the live address as it is.
        assertEquals(Arrays.asList(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                DataSource.toDataSource(cache.getItemPath(WEB)), DataSource.toDataSource(LIVE)), sources);
        asset.close();
    }
}
