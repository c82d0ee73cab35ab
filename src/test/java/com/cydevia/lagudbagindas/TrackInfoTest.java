/*
 * Opens the track-info dialog for a row through its context entry and checks what it shows. A
 * bundled track shows its title and description; the live row shows the status page of a local
 * HTTP server the test starts. The tests also cover cancelling the progress dialog, rotation while
 * the dialog or its lookup is open, the status page parser, and failed lookups. Lookups run as
 * AsyncTasks, so tests that need them held swap the ShadowPausedAsyncTask executor, and each check
 * reads whichever dialog the screen showed last.
 */
package com.cydevia.lagudbagindas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDialogs.class)
public class TrackInfoTest {
    /**
     * The title and status sections join their lines with the platform line separator.
     */
    private static final String N = System.getProperty("line.separator");
    private final Host host = new Host();
    /**
     * One screen per test; the rotation test recreates it through this controller.
     */
    private final ActivityController<Audio495483> screen = Robolectric.buildActivity(Audio495483.class).setup();
    private HttpServer station;

    /** Picks the row's track-info entry (context group 6) and returns the latest dialog. */
    private Dialog info(int row) {
        // Lets pending work finish so the adapter holds the rows before the entry is picked.
        host.run();
        // The item id is the row, and group 6 selects track info.
        RoboMenuItem entry = new RoboMenuItem(row);
        entry.setGroupId(6);
        screen.get().onContextItemSelected(entry);
        // Runs the lookup's work, when the executor lets it run, before the latest dialog is
        // taken.
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    private AudioItem item(int row) {
        host.run();
        // The adapter's own item object, so a change to it such as a new file name is seen by the
        // screen.
        return ((PlaylistAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** The section's text, or null when it is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Only VISIBLE counts as shown; INVISIBLE and GONE both give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Points the live row at a station on a free port whose /7.html is this page. */
    private void station(String page) throws IOException {
        // Port 0 lets the system pick a free port, read back below when the file name is built.
        station = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is served; any other path gets the server's default not-found reply.
        station.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, page.length());
            exchange.getResponseBody().write(page.getBytes());
            exchange.close();
        });
        station.start();
        // Row 3's address now points at this server, so its lookup reaches the page above.
        item(3).fileName = "http://127.0.0.1:" + station.getAddress().getPort() + "/stream";
    }

    @After
    public void stopStation() {
        // Null in tests that start no station.
        if (station != null) {
            station.stop(0);
        }
    }

    @Test
    public void bundledTrackShowsTitleAndDescriptionAndHidesEmptySections() {
        Dialog dialog = info(0);
        assertTrue(dialog.isShowing());
        assertEquals("Lagu Satu", text(dialog, R.id.title_text));
        assertEquals("A bundled tone in A", text(dialog, R.id.description_text));
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading}) {
            assertNull(text(dialog, id));
        }
    }

    @Test
    public void liveStreamShowsStationStatusUnlessItsAddressWasRecordedAsBad() throws IOException {
        // The fields read in order: 2 listeners, online 1, peak 3, maximum 32, 4 unique, bitrate
        // 64, then the stream name, which keeps its comma.
        station("<html><body>2,1,3,32,4,64,Radio Dbagindas, live</body></html>");
        Dialog dialog = info(3);
        // The title section shows the track's title, a blank line and the stream name.
        assertEquals("Radio Dbagindas" + N + N + "Radio Dbagindas, live", text(dialog, R.id.title_text));
        assertEquals("The stream is online" + N + "Listeners: 2 (4 unique)" + N + "Peak listeners: 3" + N
                + "Maximum listeners: 32" + N + "Bitrate: 64 kbps", text(dialog, R.id.shoutcast_text));

        dialog.cancel();
        station.stop(0);
        // With the station stopped and its address recorded as bad, the lookup is skipped: the
        // dialog opens with the title alone and no status section.
        screen.get().lastBadUrl = item(3).fileName;
        dialog = info(3);
        assertTrue(dialog.isShowing());
        assertEquals("Radio Dbagindas", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        List<Runnable> background = new ArrayList<>();
        // Background tasks are collected instead of run, so the progress dialog stays up until
        // cancelled.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Dialog progress = info(0);
        progress.cancel();
        host.run();
        // Run after the cancel, the lookup shows no info dialog: the progress dialog stays the
        // latest and is closed.
        background.forEach(Runnable::run);
        host.run();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void infoDialogSurvivesRotation() {
        Dialog before = info(1);
        // Recreates the screen as a rotation does.
        screen.recreate();
        host.run();
        Dialog after = ShadowDialog.getLatestDialog();
        // A new dialog object with the same content.
        assertNotSame(before, after);
        assertTrue(after.isShowing());
        assertEquals("Lagu Dua", text(after, R.id.title_text));
        assertEquals("A bundled tone in E", text(after, R.id.description_text));

        // Rotated while the lookup still runs: the restored progress dialog looks up again before
        // the list is loaded from its file.
        after.cancel();
        // A no-op executor, so the lookup never finishes and the progress dialog is what the
        // rotation restores.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        info(0);
        // Back to running at once, so the lookup the restored screen starts completes.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen.recreate();
        host.run();
        assertEquals("Lagu Satu", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void statusPageParse() {
        StreamInfo info = StreamInfo.parse("<html><body>5,0,9,32,4,128,</body></html>");
        // Online 0 still parses, and an empty name is allowed.
        assertEquals(0, info.online);
        assertEquals(128, info.bitrate);
        assertEquals("", info.getName());
        // Five fields are not enough.
        assertNull(StreamInfo.parse("<html><body>5,1,9,32,4</body></html>"));
        // Non-numeric fields are rejected.
        assertNull(StreamInfo.parse("<html><body>Not a track, nor, a, status, page, at all</body></html>"));
        // Without the html body around it, the text is rejected.
        assertNull(StreamInfo.parse("5,1,9,32,4,128,Radio"));
    }

    @Test
    public void failedLookupsCloseTheProgressDialogWithTheirToast() throws IOException {
        // The retriever throws for row 2's file, so the track lookup fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(2).fileName), new IllegalArgumentException());
        assertFalse(info(2).isShowing());
        assertEquals("Could not get the track info", ShadowToast.getTextOfLatestToast());

        // A page that is not a status page.
        station("<html><body>Not a track</body></html>");
        assertFalse(info(3).isShowing());
        assertEquals("Could not get the stream info", ShadowToast.getTextOfLatestToast());

        // Reset so the next check cannot pass on the earlier toast.
        ShadowToast.reset();
        // With nothing listening the request fails and closes the dialog with the same toast.
        station.stop(0);
        assertFalse(info(3).isShowing());
        assertEquals("Could not get the stream info", ShadowToast.getTextOfLatestToast());
    }
}
