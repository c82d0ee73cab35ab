package com.cydevia.lagudbagindas;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The shell of the app's screens: sets the screen's content, its action bar, and hands the
 * toolbar theme's colours to the screen.
 */
public abstract class AndromoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is in place before the action bar is shown or hidden.
        setContentView();
        ActionBar actionBar = getActionBar();
        // A theme without an action bar gives none, and then nothing here changes.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                // The up arrow shows only when a parent screen of this app exists.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /** The screen's views exist by now, so the toolbar theme's colours are handed over. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // A toolbar theme of 0 means none is set, so the text colour goes as -1, the value
        // onToolbarSwatchReady reads as none.
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary),
                toolbarTheme != 0 ? ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    public void onDelayedAdLoad() {
    }

    /** The toolbar's background and text colours; -1 where the theme gives none. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showMenu) {
        // The menu shows only when the platform's default allows it and the caller asks for it.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    /**
     * Final, so subclasses keep state through onRetainCustomNonConfigurationInstance; its null
     * means nothing is kept.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Tells whether a screen has a parent screen in this app to go up to. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            // Other activities have no parent list.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            // The first parent that is a declared activity of this package counts; an empty array
            // means no parent.
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // Throws when no activity of that class is declared for this package.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }
}
