package com.cydevia.lagudbagindas;

import android.content.Context;

final class ThemeHelper {
    private ThemeHelper() {
    }

    /** The theme this app is styled with. */
    static int getThemeId(Context context) {
        // 0 when the manifest's application sets no theme.
        return context.getApplicationInfo().theme;
    }

    /** The name shown for the app that a theme styles: the app's label. */
    static String getThemeName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
