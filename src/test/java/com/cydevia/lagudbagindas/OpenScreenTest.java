/*
 * Opens the screen on a fresh host, lets services and the looper run until idle, then checks the
 * first-start state: the action-bar title, an empty track title, one list row per entry of the
 * track-title array in the same order, and the playlist saved as a file in the app's files
 * directory.
 */
package com.cydevia.lagudbagindas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OpenScreenTest {
    @Test
    public void firstStartExpandsTheTrackArraysShowsOneRowEachAndSavesTheList() {
        Host host = new Host();
        Audio495483 screen = Robolectric.buildActivity(Audio495483.class).setup().get();
        host.run();

        assertEquals("Lagu Dbagindas", screen.getActionBar().getTitle().toString());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // The recycler's first child holds the rows, so its child count must equal the number of
        // titles in the array.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        String[] titles = screen.getResources().getStringArray(R.array.Audio495483_track_titles);
        assertEquals(titles.length, rows.getChildCount());
        for (int index = 0; index < titles.length; index++) {
            assertEquals(titles[index], ((TextView) rows.getChildAt(index).findViewById(R.id.row_title)).getText().toString());
        }
        // Saving happens during start-up, so after run() the status must already be SAVED, not
        // pending.
        assertEquals(PlaylistStatus.SAVED, Audio495483_PlaylistManager.getStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Audio495483_playlist.json").exists());
    }
}
