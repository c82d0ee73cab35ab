// Stand-in for the ad service (not available here): no ad is shown.
package com.cydevia.lagudbagindas;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /** Shows no ad: the layout is left empty and hidden. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /** Nothing to resume. */
    public static void resume() {
    }
}
