/*
 * Checks Playlist alone, with no screen: when two lists match, which indexes are valid, how manual
 * and track-end moves run under each repeat and shuffle mode, and that saving and loading through
 * FileHandler keeps every field. list() builds one track per given type under a fixed id, name and
 * owner, and moves() turns a move string into the indexes reached, so each sequence is one
 * assertion.
 */
package com.cydevia.lagudbagindas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules the playlist rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist list(String... types) {
        // Every list here has id "id" and owner "Owner", so any two of them match until one is
        // changed.
        Playlist.Builder builder = new Playlist.Builder("id", "name");
        builder.ownerClassName = "Owner";
        // The types array is passed as all four arguments, giving one track per type; with no
        // types the list is empty.
        return builder.addTracks(types, types, types, types).build();
    }

    /** n next, p previous, e the track's end: the index after each move, - for no move. */
    private static String moves(Playlist list, String moves) {
        String result = "";
        for (char move : moves.toCharArray()) {
            // p calls previous, n advances as a manual move, and any other letter as a track end.
            boolean moved = move == 'p' ? list.previous()
                    : list.advance(move == 'n' ? Playlist.AdvanceReason.MANUAL : Playlist.AdvanceReason.TRACK_END);
            // An index is appended only when the move happened.
            result += moved ? list.currentIndex() : "-";
        }
        return result;
    }

    @Test
    public void matchesAndValidIndexes() {
        Playlist list = list("ASSET", "WEB");
        Playlist other = list("LIVE");
        // Lists match on id and owner, not on tracks: a one-track list matches a two-track one.
        assertTrue(list.matches(other));
        other.ownerClassName = "Other";
        assertFalse(list.matches(other) || list.matches(null));
        other.ownerClassName = "Owner";
        other.id = "other";
        assertFalse(list.matches(other));
        // Valid indexes run from 0 to size minus one.
        assertTrue(list.isValidIndex(0) && list.isValidIndex(1) && !list.isValidIndex(-1) && !list.isValidIndex(2));
    }

    @Test
    public void advanceAndPreviousInBothModesAndAtTheEnds() {
        Playlist list = list("ASSET", "ASSET", "ASSET");
        // Traced on three tracks: n lands on 0, p wraps to 2, n wraps to 0, track ends reach 1 and
        // 2, and a third track end on the last track with repeat off does not move.
        assertEquals("02012-", moves(list, "npneee"));
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With repeat one, a track end stays on track 2.
        assertEquals("22", moves(list, "ee"));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With repeat all, a track end on the last track wraps to 0.
        assertEquals("0", moves(list, "e"));
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffledItems = new ArrayList<>(Arrays.asList(2, 0, 1));
        // In order 2, 0, 1 from current 0: n goes to 1, a track end at 1, last in the order, does
        // not move, and p steps back to 0, then 2, then wraps to 1.
        assertEquals("1-021", moves(list, "neppp"));
        // A list rebuilt in shuffle mode gets its order, from the current track, on the first move.
        list.shuffledItems = null;
        moves(list, "n");
        // From current 1 the new order begins with 1, and the move lands on its second entry.
        assertEquals(Arrays.asList(1, list.currentIndex()), list.shuffledItems.subList(0, 2));
        // On an empty list neither move happens.
        assertEquals("--", moves(list(), "np"));
    }

    @Test
    public void theFileKeepsEveryField() throws Exception {
        Playlist list = list("ASSET", "LIVE");
        list.info = "i";
        list.extras = "e";
        list.options = "o";
        list.metadata = "m";
        list.folder = "f";
        list.sourceType = "s";
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.shuffledItems = new ArrayList<>(Arrays.asList(1, 0));
        list.playerState = AudioService.State.Paused;
        list.setCurrentIndex(1);
        AudioItem item = list.items.get(0);
        item.artist = "artist";
        item.album = "album";
        item.year = "year";
        // A null description checks that null survives the file.
        item.description = null;
        Playlist.FileHandler saver = new Playlist.FileHandler(list);
        // A second handler does the load, so the two share nothing but the file.
        Playlist.FileHandler loader = new Playlist.FileHandler();
        saver.save(app, "list.json");
        loader.load(app, "list.json");
        Playlist copy = new Playlist(loader, app);
        // An equal timestamp shows the stored value is read back, not set at load time.
        assertEquals(saver.timestamp, loader.timestamp);
        assertEquals(list.items, copy.items);
        assertEquals(fields(list), fields(copy));
    }

    private static String fields(Playlist l) {
        // All fields in one string, so one failed assertion shows every field that differs.
        return Arrays.asList(l.id, l.name, l.info, l.extras, l.options, l.metadata, l.ownerClassName, l.loadMode, l.folder,
                l.shuffleMode, l.timestamp, l.repeatMode, l.sourceType, l.shuffledItems, l.playerState, l.currentIndex()).toString();
    }
}
