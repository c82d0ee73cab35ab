/*
 * Runs the app once under Robolectric for a manual session rather than a check. State kept in
 * target is copied in, the do steps are acted out, the screen is drawn to a PNG and described on
 * stdout, and the app's folders are copied back out. start() holds the whole sequence; act()
 * handles one step, and host.run() after each lets its work settle before the next. The controller
 * field is shared because rotate swaps the activity it holds, and held carries background tasks
 * from hold to release.
 */
package com.cydevia.lagudbagindas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The app's start in Robolectric (not a test): opens the manifest's launcher screen with the host's
 * part played by Host, does what -Ddo asks as a user would (steps split by ';': tap ROW, click
 * VIEW_ID, menu ITEM_ID, context ROW GROUP, seek MS, dialog yes|no|cancel, wait MS, rotate, hold,
 * release; on the system screens: settings yes|no, permission yes|no; the device: device
 * nophone|nostorage), then writes target/screen.png and prints the texts on screen and the default
 * sounds set, with their media store rows. Leaving, the screen is paused, stopped and destroyed as on
 * a device. The app's data is kept in target/app-data (its external files, the download cache, in
 * target/app-external) from one start to the next.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = DeviceDialogs.class)
public class Start {
    private final Host host = new Host();
    private final Path saved = new File("target/app-data").toPath();
    /**
     * Tasks collected while hold is in force, run in order by release.
     */
    private final List<Runnable> held = new ArrayList<>();
    /**
     * start asks it for the current activity before each step, since rotate, handled in act, swaps
     * that activity.
     */
    private ActivityController<? extends Activity> controller;
    private final Path savedExternal = new File("target/app-external").toPath();

    @Test
    public void start() throws Exception {
        // Restores the last run's data before the screen is created, so the app sees it from the
        // start.
        copy(saved, host.app.getDataDir().toPath());
        copy(savedExternal, host.app.getExternalFilesDir(null).toPath());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        // The first activity answering the launcher intent for this package; with none, get(0)
        // throws.
        ResolveInfo screen = host.app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // Makes the intent explicit so the controller builds exactly that activity.
        launch.setClassName(host.app, screen.activityInfo.name);
        // -DAutoPlayTrack=ROW: the launching intent asks the screen to play that track.
        String autoPlay = System.getProperty("AutoPlayTrack");
        if (autoPlay != null) {
            // Parsed as an int; a value that is not a number stops the run with
            // NumberFormatException.
            launch.putExtra("AutoPlayTrack", Integer.parseInt(autoPlay));
        }
        // setup() takes the screen through create, start and resume.
        controller = Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class), launch)
                .setup();
        host.run();
        String steps = System.getProperty("do", "");
        // For example -Ddo="tap 1; menu share" gives the steps "tap 1" and "menu share".
        for (String step : steps.split(";")) {
            String[] words = step.trim().split("\\s+");
            // A blank step, an empty do included, splits into one empty word and is skipped.
            if (!words[0].isEmpty()) {
                System.out.println("> " + step.trim());
                act(controller.get(), words);
                host.run();
            }
        }
        Activity activity = controller.get();
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size, which follows the screen of the @Config; 360
        // by 640 dp at xhdpi's density of 2 is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen");
        printTexts(decor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (String sound : new String[]{Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT}) {
            String value = Settings.System.getString(host.app.getContentResolver(), sound);
            if (value != null) {
                System.out.println("== " + sound + ": " + value);
                String[] columns = {"_data", "title", "is_ringtone", "is_notification", "is_alarm"};
                // Each sound set is looked up in the media store by its URI; the dump is folded
                // onto one line and followed by the size of the file at _data.
                try (Cursor row = host.app.getContentResolver().query(Uri.parse(value), columns, null, null, null)) {
                    row.moveToFirst();
                    System.out.println("  " + DatabaseUtils.dumpCurrentRowToString(row).replaceAll("\\s+", " ")
                            + new File(row.getString(0)).length() + " bytes");
                }
            }
        }
        // getNextStartedActivity consumes the intents, so each started activity is printed once.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("== started: " + started + " " + started.getExtras());
        }
        // Finished first, so the activity reports it is finishing while it is paused, stopped and
        // destroyed.
        activity.finish();
        controller.pause().stop().destroy();
        // Lets work started on leaving finish before the folders are copied out, so the next start
        // sees what this one left.
        host.run();
        keep(host.app.getDataDir().toPath(), saved);
        keep(host.app.getExternalFilesDir(null).toPath(), savedExternal);
    }

    private void act(Activity activity, String[] words) throws InterruptedException {
        // Looked up before the switch for every step, so every step needs the recycler in the
        // current layout.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        switch (words[0]) {
            case "tap":
                // ROW is an index among the rows laid out.
                rows.getChildAt(Integer.parseInt(words[1])).performClick();
                break;
            case "click":
                // VIEW_ID is a resource id name, resolved by id().
                activity.findViewById(id(activity, words[1])).performClick();
                break;
            case "menu":
                // The screen's own options menu, prepared as opening it does; checked entries marked.
                Menu options = shadowOf(activity).getOptionsMenu();
                // Prepared and printed before the item is chosen, so the output shows the state
                // the choice was made from.
                activity.onPrepareOptionsMenu(options);
                printMenu(options, "  ");
                options.performIdentifierAction(id(activity, words[1]), 0);
                break;
            case "context":
                ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                rows.getChildAt(Integer.parseInt(words[1])).createContextMenu(menu);
                for (int index = 0; index < menu.size(); index++) {
                    MenuItem item = menu.getItem(index);
                    // Every entry is printed, and each whose group number equals GROUP as text is
                    // selected, so two entries sharing the group are both selected.
                    System.out.println("  entry " + item.getGroupId() + ": " + item.getTitle());
                    if (String.valueOf(item.getGroupId()).equals(words[2])) {
                        activity.onContextItemSelected(item);
                    }
                }
                break;
            case "seek":
                SeekBar bar = activity.findViewById(R.id.seekbar);
                // The listener is called directly with fromUser true, as a drag would call it, and
                // MS is the progress passed.
                shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, Integer.parseInt(words[1]), true);
                break;
            case "dialog":
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Any word but yes or cancel presses the negative button.
                if (words[1].equals("cancel")) {
                    dialog.cancel();
                } else {
                    ((AlertDialog) dialog).getButton(words[1].equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                }
                break;
            case "rotate":
                // The controller stays, now holding a new activity, which the next step gets
                // through controller.get().
                controller.recreate();
                break;
            case "hold":
                // Background tasks wait until "release", so steps can come between.
                ShadowPausedAsyncTask.overrideExecutor(held::add);
                break;
            case "release":
                // Back to running at once before the held tasks run, so anything they submit runs
                // too instead of being held.
                ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
                held.forEach(Runnable::run);
                held.clear();
                break;
            case "settings":
                host.answerWriteSettings(activity, words[1].equals("yes"));
                break;
            case "permission":
                host.answerPermissions(activity, words[1].equals("yes"));
                break;
            case "device":
                // Any word but nophone removes external storage.
                if (words[1].equals("nophone")) {
                    shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
                } else {
                    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
                }
                break;
            case "wait":
                // Worked example: wait 250 goes in slices of 100, 100 and 50 ms.
                for (long left = Long.parseLong(words[1]); left > 0; left -= 100) {
                    // Moves the main looper's clock so delayed messages come due.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
                    Thread.sleep(Math.min(100, left)); // real time too, for work on other threads
                    host.run();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + words[0]);
        }
    }

    private static int id(Activity activity, String name) {
        // Gives 0 for a name that is not an id in the app's package.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static void printMenu(Menu menu, String indent) {
        for (int index = 0; index < menu.size(); index++) {
            MenuItem item = menu.getItem(index);
            // Checked items are marked [x]; submenus print below their item, two spaces further
            // in.
            System.out.println(indent + item.getTitle() + (item.isChecked() ? " [x]" : ""));
            if (item.hasSubMenu()) {
                printMenu(item.getSubMenu(), indent + "  ");
            }
        }
    }

    private static void printTexts(View view) {
        // A view not shown hides its whole subtree, so nothing under it is printed.
        if (!view.isShown()) {
            return;
        }
        // Any TextView with text is printed, buttons included, depth first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                printTexts(((ViewGroup) view).getChildAt(index));
            }
        }
    }

    /** Copies the folder over the saved one, so that files the app deleted are gone there too. */
    private static void keep(Path from, Path to) throws IOException {
        // Nothing to delete on the first run.
        if (Files.isDirectory(to)) {
            try (Stream<Path> paths = Files.walk(to)) {
                // Reverse order puts a folder's contents before the folder itself, so each folder
                // is empty when it is deleted.
                for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(path);
                }
            }
        }
        copy(from, to);
    }

    private static void copy(Path from, Path to) throws IOException {
        // A missing source, as on the first run, copies nothing.
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk lists a folder before its contents, so each folder exists before files
            // are copied into it.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The path relative to the source, rebuilt under the target; the source root
                // itself maps onto the target.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // Existing files are overwritten, but files only in the target stay, which is
                    // why keep empties it first.
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
