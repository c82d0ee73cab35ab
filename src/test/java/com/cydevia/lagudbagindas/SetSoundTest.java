/*
 * Checks the screen's context entries that make a bundled track the ringtone (group 1),
 * notification sound (group 2) or alarm (group 3). Before a sound is set the screen asks through a
 * dialog for write-settings access, then for a runtime permission whose request code is the
 * entry's group, and a refusal at either step drops the action. The tests read Settings.System and
 * the media store to see what was written. They also check the toasts and the error broadcast for
 * the cases the screen refuses.
 */
package com.cydevia.lagudbagindas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
    private final Host host = new Host();
    /**
     * One screen per test; every pick runs on it, so what an earlier step allowed still holds for
     * later ones.
     */
    private final Audio495483 screen = Robolectric.buildActivity(Audio495483.class).setup().get();
    private final ContentResolver resolver = host.app.getContentResolver();

    /** Picks the row's context entry of that group, as a long press and a tap on it would. */
    private void pick(int row, int group) {
        // Runs pending work first so the rows exist before one is long-pressed.
        host.run();
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows.getChildAt(row).createContextMenu(menu);
        MenuItem entry = null;
        // If several entries share the group, the last one is taken.
        for (int index = 0; index < menu.size(); index++) {
            if (menu.getItem(index).getGroupId() == group) {
                entry = menu.getItem(index);
            }
        }
        // With no matching entry, a bare item with the group and the row as its id is sent
        // instead, so the screen's own checks on that row still run.
        screen.onContextItemSelected(entry != null ? entry : new ContextMenuBuilder(screen).add(group, row, 0, ""));
        // Lets the action's work finish before the test reads its result.
        host.run();
    }

    private void answerDialog(boolean yes) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is OK and the negative one Cancel, as the first test checks.
        dialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        host.run();
    }

    private String sound(String name) {
        // Null when the setting was never written.
        return Settings.System.getString(resolver, name);
    }

    private void allowAll() {
        // Sets row 0 as the notification sound while granting everything, so later picks in a test
        // set their sound without further answers.
        pick(0, 2);
        answerDialog(true);
        host.answerWriteSettings(screen, true);
        host.answerPermissions(screen, true);
    }

    @Test
    public void writeSettingsAreAskedForAndTheActionResumesOnlyOnceAllowed() {
        pick(0, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        answerDialog(false);
        // A no to the dialog starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        pick(0, 2);
        answerDialog(true);
        // A yes opens the write-settings screen for a result, with request code 50.
        assertEquals(50, shadowOf(screen).peekNextStartedActivityForResult().requestCode);
        host.answerWriteSettings(screen, false);
        // Refusing write settings stops before any permission request.
        assertNull(shadowOf(screen).getLastRequestedPermission());

        pick(0, 2);
        answerDialog(true);
        host.answerWriteSettings(screen, true);
        // Once allowed, the permission request follows with code 2, the group picked.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    }

    @Test
    public void storagePermissionIsRequestedWithTheTypeAndARefusalDropsTheAction() {
        pick(0, 3);
        answerDialog(true);
        host.answerWriteSettings(screen, true);
        // The alarm entry follows the same flow, and its permission request carries code 3.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        host.answerPermissions(screen, false);
        // The refused request leaves the alarm unset.
        assertNull(sound(Settings.System.ALARM_ALERT));

        // After a refusal the rationale asks first, then the request goes out again.
        pick(1, 3);
        answerDialog(true);
        host.answerPermissions(screen, true);
        // The alarm setting holds a media store URI whose row has row 1's title.
        Uri alarm = Uri.parse(sound(Settings.System.ALARM_ALERT));
        try (Cursor row = resolver.query(alarm, new String[]{MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Lagu Dua", row.getString(0));
        }
    }

    @Test
    public void eachEntryMakesTheBundledTrackTheDefaultOfItsType() throws Exception {
        // The notification sound comes from row 0 via allowAll, the ringtone from row 0 and the
        // alarm from row 1.
        allowAll();
        pick(0, 1);
        pick(1, 3);
        String[][] expected = {
                {Settings.System.RINGTONE, "lagu_satu.ogg", "Ringtones", MediaStore.Audio.AudioColumns.IS_RINGTONE},
                {Settings.System.NOTIFICATION_SOUND, "lagu_satu.ogg", "Notifications", MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                {Settings.System.ALARM_ALERT, "lagu_dua.ogg", "Alarms", MediaStore.Audio.AudioColumns.IS_ALARM}};
        for (String[] sound : expected) {
            Uri uri = Uri.parse(sound(sound[0]));
            // The folder column and the three flags are read; each assertion message names the
            // setting and the column.
            String[] columns = {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                    MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
            try (Cursor row = resolver.query(uri, columns, null, null, null)) {
                assertTrue(row.moveToFirst());
                // Each type's copy goes into its own folder, such as Ringtones.
                assertEquals(sound[2], row.getString(0));
                for (int column = 1; column < columns.length; column++) {
                    // Only the flag of the sound's own type is 1: for the ringtone IS_RINGTONE is
                    // 1 and the other two are 0.
                    assertEquals(sound[0] + " " + columns[column], columns[column].equals(sound[3]) ? 1 : 0, row.getInt(column));
                }
            }
            try (InputStream copy = resolver.openInputStream(uri); InputStream track = screen.getAssets().open(sound[1])) {
                // The media file holds the asset's exact bytes.
                assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
            }
        }
    }

    @Test
    public void liveStreamPhonelessRingtoneAndMissingStorageAreRefusedWithToasts() {
        allowAll();
        // Row 3 picked as notification sound is refused as a live stream.
        pick(3, 2);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        // With no phone, a ringtone is refused.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(0, 1);
        assertEquals("A ringtone can't be set on a device without a phone", ShadowToast.getTextOfLatestToast());

        // With external storage removed, the alarm is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(0, 3);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        // None of the refused picks wrote a setting.
        assertNull(sound(Settings.System.RINGTONE));
        assertNull(sound(Settings.System.ALARM_ALERT));
    }

    @Test
    public void aTrackThatCannotBeCopiedBroadcastsErrorAndLeavesNoMediaRow() {
        allowAll();
        List<Intent> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ERROR);
        filter.addAction(SetRingtoneService.RINGTONE_SET);
        // The default category is added so replies sent with it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
        // Row 2's track cannot be copied, so this ringtone pick fails.
        pick(2, 1);
        // Exactly one reply, and it is the error; no RINGTONE_SET follows.
        assertEquals(1, replies.size());
        assertEquals(SetRingtoneService.ERROR, replies.get(0).getAction());
        assertEquals("Not downloaded: http://127.0.0.1:18080/tracks/lagu_tiga.ogg",
                replies.get(0).getStringExtra(SetRingtoneService.ERROR_MESSAGE));
        // The failed pick writes no ringtone setting.
        assertNull(sound(Settings.System.RINGTONE));
        // The media store holds only the notification sound set in allowAll.
        try (Cursor rows = resolver.query(MediaStore.Files.getContentUri("external"), null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
    }
}
