// Stand-in for the analytics service (not available here): events are only logged.
package com.cydevia.lagudbagindas;

import android.util.Log;

public final class Analytics {
    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i("Analytics", "event category=" + category + " action=" + action + " label=" + label);
    }
}
