package com.cydevia.lagudbagindas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

/**
 * The app's start in Robolectric (not a test): opens the manifest's launcher screen with the host's
 * part played by Host, does what -Ddo asks as a user would (steps split by ';': tap ROW, click
 * VIEW_ID, menu ITEM_ID, context ROW GROUP, seek MS, dialog yes|no|cancel, wait MS), then writes
 * target/screen.png and prints the texts on screen. The app's data is kept in target/app-data
 * from one start to the next.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    private final Host host = new Host();
    private final Path saved = new File("target/app-data").toPath();

    @Test
    public void start() throws Exception {
        copy(saved, host.app.getDataDir().toPath());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        ResolveInfo screen = host.app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(host.app, screen.activityInfo.name);
        // -DAutoPlayTrack=ROW: the launching intent asks the screen to play that track.
        String autoPlay = System.getProperty("AutoPlayTrack");
        if (autoPlay != null) {
            launch.putExtra("AutoPlayTrack", Integer.parseInt(autoPlay));
        }
        Activity activity = Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        host.run();
        String steps = System.getProperty("do", "");
        for (String step : steps.split(";")) {
            String[] words = step.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                System.out.println("> " + step.trim());
                act(activity, words);
                host.run();
            }
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen");
        printTexts(decor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("== started: " + started + " " + started.getExtras());
        }
        activity.finish();
        host.run();
        copy(host.app.getDataDir().toPath(), saved);
    }

    private void act(Activity activity, String[] words) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        switch (words[0]) {
            case "tap":
                rows.getChildAt(Integer.parseInt(words[1])).performClick();
                break;
            case "click":
                activity.findViewById(id(activity, words[1])).performClick();
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(activity, words[1]));
                break;
            case "context":
                ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                rows.getChildAt(Integer.parseInt(words[1])).createContextMenu(menu);
                for (int index = 0; index < menu.size(); index++) {
                    MenuItem item = menu.getItem(index);
                    System.out.println("  entry " + item.getGroupId() + ": " + item.getTitle());
                    if (String.valueOf(item.getGroupId()).equals(words[2])) {
                        activity.onContextItemSelected(item);
                    }
                }
                break;
            case "seek":
                SeekBar bar = activity.findViewById(R.id.seekbar);
                shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, Integer.parseInt(words[1]), true);
                break;
            case "dialog":
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (words[1].equals("cancel")) {
                    dialog.cancel();
                } else {
                    ((AlertDialog) dialog).getButton(words[1].equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                }
                break;
            case "wait":
                for (long left = Long.parseLong(words[1]); left > 0; left -= 100) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
                    host.run();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + words[0]);
        }
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                printTexts(((ViewGroup) view).getChildAt(index));
            }
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
