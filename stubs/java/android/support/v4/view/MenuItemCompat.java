// Stand-in for the support library's MenuItemCompat (not on Maven Central): only the members this app calls.
package android.support.v4.view;

import android.app.ActivityThread;
import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.widget.ProgressBar;

public final class MenuItemCompat {
    private MenuItemCompat() {
    }

    /** Shows a small spinning progress in place of the item's icon. */
    public static void b(MenuItem item) {
        if (item == null) {
            return;
        }
        Application application = ActivityThread.currentApplication();
        if (application == null) {
            return;
        }
        ContextThemeWrapper context = new ContextThemeWrapper(application,
                android.R.style.Theme_Material_Light_DarkActionBar);
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setIndeterminate(true);
        item.setActionView(progressBar);
    }

    /** Takes the progress away again, showing the item's icon. */
    public static void a(MenuItem item) {
        if (item == null) {
            return;
        }
        item.setActionView(null);
    }
}
