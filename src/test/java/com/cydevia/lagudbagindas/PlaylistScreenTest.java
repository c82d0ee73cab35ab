/*
 * Drives the Audio495483 screen in Robolectric as a user would: it opens the screen, taps rows and
 * uses the menu and buttons. It then checks the playlist manager's broadcasts, its saved file, the
 * AudioService's playlist, and the toasts and tints shown. Every test shares one Host and one
 * recorded event list. open() first calls leave(), so only one screen is alive at a time and each
 * open begins with no events. Work the screen starts waits until host.run(), which lets a test
 * step in between, as the cancel test does with open(false).
 */
package com.cydevia.lagudbagindas;

import static com.cydevia.lagudbagindas.Audio495483_PlaylistManager.getCurrentPlaylist;
import static com.cydevia.lagudbagindas.Audio495483_PlaylistManager.setCurrentPlaylist;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The screen's playlist as a user runs it; each open is a new start on the same device. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * Every manager action and broadcast name is built on this prefix, so the filter below and the
     * cancel intent follow the manager's names.
     */
    private static final String PREFIX = Audio495483_PlaylistManager.getActionPrefix();
    private final Host host = new Host();
    /**
     * The manager's playlist file in the app's private files folder; the reload test reads it,
     * then overwrites it so the next open finds a stale or broken list.
     */
    private final Path file = host.app.getFileStreamPath("Audio495483_playlist.json").toPath();
    /** The manager's broadcasts, with the status each carries or else the manager's status. */
    private final List<String> events = new ArrayList<>();
    /**
     * Null while no screen is open; leave() checks this so it can run before the first open.
     */
    private ActivityController<Audio495483> screen;

    {
        // Registered per test instance before any screen opens, so the load that setup() triggers
        // is already heard.
        IntentFilter filter = new IntentFilter();
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            // Each name becomes PREFIX + "broadcast." + name; the receiver strips that back off.
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Intent categories must all appear in the filter, so an intent carrying the default
        // category would be dropped without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.cydevia.lagudbagindas.PlaylistManager.extra.STATUS");
                // The greedy pattern removes everything up to the last dot plus an optional
                // PLAYLIST_. So PREFIX + "broadcast.PLAYLIST_LOADED" with status FRESH is recorded
                // as "LOADED FRESH", and PREFIX + "broadcast.ERROR" as "ERROR" and its status.
                events.add(intent.getAction().replaceAll(".*[.](PLAYLIST_)?", "") + " "
                        + (status != null ? status : Audio495483_PlaylistManager.getStatus(host.app).name()));
            }
        }, filter);
    }

    /** The user leaves the screen; its work finishes. */
    private void leave() {
        if (screen != null) {
            // The full chain a device runs on leaving; stop is where the screen asks for its save,
            // as the stop test shows.
            screen.pause().stop().destroy();
            screen = null;
        }
        // Lets the leaving screen's work, such as that save, finish before the events are cleared,
        // so none of it shows up in the next open's list.
        host.run();
        events.clear();
    }

    /**
     * With run false, the load the screen asked for stays pending, so a test can take its service
     * intents before they are handled.
     */
    private Audio495483 open(boolean run) {
        leave();
        // setup() takes the new screen through create, start and resume.
        screen = Robolectric.buildActivity(Audio495483.class).setup();
        if (run) {
            host.run();
        }
        return screen.get();
    }

    private static View row(Audio495483 screen, int row) {
        // The recycler's first child holds the rows, so row is an index among that child's
        // children.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(row);
    }

    /** The row shows its state (current, playing, paused): no other row here has one. */
    private static boolean isCurrent(Audio495483 screen, int row) {
        // Rows without a state leave this text empty, so any text at all marks the current row.
        return ((TextView) row(screen, row).findViewById(R.id.row_status)).length() > 0;
    }

    private static Menu menu(Audio495483 screen) {
        // The options menu Robolectric kept for the screen; performIdentifierAction on it runs the
        // screen's item handling.
        return shadowOf(screen).getOptionsMenu();
    }

    private static PorterDuffColorFilter tint(int color) {
        // The tint the shuffle button is expected to carry, built with SRC_IN to compare with the
        // button's color filter.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void reopenLoadsAFreshListAndExpandsAStaleOrDamagedOne() throws Exception {
        // Row 1 is clicked on a fresh open so it becomes current; leaving then saves the list to
        // the file.
        row(open(true), 1).performClick();
        leave();
        // The file text and timestamp are kept to prove the next open loads this very list rather
        // than building a new one.
        String saved = new String(Files.readAllBytes(file), UTF_8);
        long timestamp = getCurrentPlaylist().timestamp;
        // Row 1 still current and the timestamp unchanged show the list came from the file.
        assertTrue(isCurrent(open(true), 1) && getCurrentPlaylist().timestamp == timestamp);
        // In this open the fresh load is followed by a save.
        assertEquals("[LOADED FRESH, SAVED SAVED]", events.toString());
        leave();
        // Setting the file's "saved" number to 1, with the rest left as it was, makes the manager
        // reject the file as stale.
        Files.write(file, saved.replaceAll("\"saved\":\\d+", "\"saved\":1").getBytes(UTF_8));
        open(true);
        // A rejected file leads to a rebuild: not loaded, then expanded, then saved.
        assertEquals("[NOT_LOADED STALE, EXPANDED SAVED, SAVED SAVED]", events.toString());
        // The rebuilt list carries a newer timestamp than the saved one.
        assertTrue(getCurrentPlaylist().timestamp > timestamp);
        leave();
        // A cut-off JSON object is reported as a load error and handled the same way, by expanding
        // and saving.
        Files.write(file, "{\"id\":".getBytes(UTF_8));
        open(true);
        assertEquals("[NOT_LOADED ERROR_LOADING, EXPANDED SAVED, SAVED SAVED]", events.toString());
    }

    @Test
    public void aCancelWhileLoadingOrExpandingIsReported() {
        // The screen opens without its work running, then refresh is asked, so both a load and an
        // expand intent are waiting.
        menu(open(false)).performIdentifierAction(R.id.refresh, 0);
        // The screen's load and expand intents, each to a manager asked to cancel.
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
            // Only the manager's intents are handled; String.valueOf turns a null action into
            // "null", so an intent without one is skipped rather than throwing.
            if (String.valueOf(intent.getAction()).startsWith(PREFIX)) {
                // A fresh manager per intent, so the cancel sent to one has no bearing on the
                // other.
                Audio495483_PlaylistManager manager = Robolectric.buildIntentService(Audio495483_PlaylistManager.class).create().get();
                // The cancel goes through onStartCommand first, so it is already asked when
                // onHandleIntent runs the load or expand.
                manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
                manager.onHandleIntent(intent);
                // Runs what was posted to the main looper, broadcast delivery included, so each
                // event is recorded before the next intent is handled.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", events.toString());
        // The expand, handled last, leaves its cancel as the manager's status.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio495483_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void refreshRebuildsTheListWithASpinnerUntilExpandedOrFailed() {
        Audio495483 screen = open(true);
        // Drops the open's load events so only the refresh's events are compared.
        events.clear();
        Playlist before = getCurrentPlaylist();
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        menu(screen).performIdentifierAction(R.id.refresh, 0);
        // While the refresh runs, the item shows a spinner as its action view.
        assertTrue(refresh.getActionView() != null);
        Playlist original = getCurrentPlaylist();
        // Changed after refresh is tapped but before its work runs; the check below shows the
        // rebuilt list keeps these values, so they are read when the expand runs.
        original.info = original.extras = original.options = original.metadata = "x";
        host.run();
        Playlist after = getCurrentPlaylist();
        // The spinner is removed once the expand is done.
        assertNull(refresh.getActionView());
        assertEquals("[EXPANDED SAVED, SAVED SAVED]", events.toString());
        // A new list object that still matches the old one, which PlaylistTest shows means the
        // same id and owner.
        assertTrue(after != before && after.matches(before));
        // The four text fields carried over and the four tracks rebuilt.
        assertEquals("x x x x 4", after.info + " " + after.extras + " " + after.options + " " + after.metadata + " " + after.size());
        menu(screen).performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.getActionView() != null);
        // With no current list the refresh fails, and the spinner must still be removed.
        setCurrentPlaylist(null);
        host.run();
        assertNull(refresh.getActionView());
    }

    @Test
    public void stopSavesTheListAndASaveWithoutListOrFileNameFails() {
        open(true);
        events.clear();
        // Not destroyed, so the screen stays open and the save it asked for on stop can be reused.
        screen.pause().stop();
        // Peeking leaves the intent in place; the same save intent is started again below under
        // changed conditions.
        Intent save = shadowOf(host.app).peekNextStartedService();
        // Completes the normal save, the first SAVED event.
        host.run();
        // A save with no current list fails with ERROR_SAVING.
        setCurrentPlaylist(null);
        host.app.startService(save);
        host.run();
        setCurrentPlaylist(new Playlist.Builder("id", "name").build());
        // A save with a list but no file name extra fails the same way.
        save.removeExtra(Audio495483_PlaylistManager.EXTRA_FILENAME);
        host.app.startService(save);
        host.run();
        assertEquals("[SAVED SAVED, ERROR ERROR_SAVING, ERROR ERROR_SAVING]", events.toString());
    }

    @Test
    public void shuffleSwitchesTintsIsKeptAndOrdersNextAndPrevious() {
        Audio495483 screen = open(true);
        ImageButton button = screen.findViewById(R.id.indicator_shuffle);
        // One click turns shuffle on, with a toast and a white tint.
        button.performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(tint(0xFFFFFFFF), button.getColorFilter());
        AudioService service = host.service(AudioService.class);
        // The service's shuffled order predicts where next and previous move.
        List<Integer> order = service.getPlaylist().shuffledItems;
        // The service holds no list of this screen, so next and previous move the selection.
        service.setPlaylist(null);
        // For an order starting 2, 0: next selects row 2, next row 0, and previous goes back to
        // row 2.
        int[] rows = {order.get(0), order.get(1), order.get(0)};
        for (int step = 0; step < rows.length; step++) {
            screen.findViewById(step < 2 ? R.id.next : R.id.prev).performClick();
            assertTrue(isCurrent(screen, rows[step]));
        }
        // After the reopen the service holds a playlist again, and its shuffle mode is still
        // SHUFFLE.
        screen = open(true);
        button = screen.findViewById(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        // Turning shuffle off from the menu changes both the button's tint and the service's mode.
        menu(screen).performIdentifierAction(R.id.shuffle_mode_off, 0);
        assertEquals(tint(0xFFFFC107), button.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
    }

    @Test
    public void repeatCyclesWithIconsAndToastsAndTheMenuChecksTheKeptMode() {
        Audio495483 screen = open(true);
        ImageButton button = screen.findViewById(R.id.indicator_repeat);
        // Clicks cycle single, all, off; all and off share the repeat icon and differ only in
        // their toast.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int step = 0; step < 3; step++) {
            button.performClick();
            assertEquals(screen.getString(toasts[step]), ShadowToast.getTextOfLatestToast());
            assertEquals(icons[step], shadowOf(button.getDrawable()).getCreatedFromResId());
        }
        // Sets the mode from the menu, then reopens to show it is kept.
        menu(screen).performIdentifierAction(R.id.repeat_mode_single, 0);
        screen = open(true);
        // Prepared by hand so the check marks reflect the kept mode before they are read.
        screen.onPrepareOptionsMenu(menu(screen));
        assertTrue(menu(screen).findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getPlaylist().repeatMode);
    }

    @Test
    public void shareSendsListeningToAndGotoAndStopDoTheirParts() {
        Audio495483 screen = open(true);
        String[] titles = screen.getResources().getStringArray(R.array.Audio495483_track_titles);
        // Row 1 is played, so the share below has a current track.
        row(screen, 1).performClick();
        host.run();
        menu(screen).performIdentifierAction(R.id.share, 0);
        // A context entry of group 4 whose item id 0 names row 0.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(4, 0, 0, ""));
        // Two ACTION_SEND intents are read back, for rows 0 and 1, each with the listening_to text
        // naming that row's title from the track title array.
        for (int row : new int[] {0, 1}) {
            Intent sent = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(screen.getString(R.string.listening_to, titles[row]), sent.getStringExtra(Intent.EXTRA_TEXT));
        }
        menu(screen).performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(screen).performIdentifierAction(R.id.stop, 0);
        // Stop from the menu starts a service with the stop action AudioService reports.
        assertEquals(host.service(AudioService.class).getStopAction(), shadowOf(host.app).getNextStartedService().getAction());
    }
}
