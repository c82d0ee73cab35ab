package com.cydevia.lagudbagindas;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and styles read from the current theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    private static TypedValue resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed to the final value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
    }

    /** The colour an attribute names, or -1 when the theme has none. */
    static int getThemeColor(Context context, int attr) {
        TypedValue value = resolve(context, attr);
        return value != null ? value.data : -1;
    }

    /** The resource an attribute refers to, or 0. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = resolve(context, attr);
        // 0 also when the attribute holds a value rather than a reference.
        return value != null ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        // The wrapper's theme is laid over the base context's resources.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The text colour on the toolbar of a toolbar theme's context. */
    static int getToolbarColor(Context themedContext) {
        return getThemeColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * defaultColor when the theme has no colorAccent.
     */
    static int getAccentColor(Context themedContext, int defaultColor) {
        TypedValue value = resolve(themedContext, android.R.attr.colorAccent);
        return value != null ? value.data : defaultColor;
    }
}
