// Stand-in for the support library's ActivityCompat (not on Maven Central): only the members this app calls.
package android.support.v4.app;

import android.app.Activity;

public final class ActivityCompat {
    private ActivityCompat() {
    }

    /** The platform call (API 23+); the result comes back in the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // There is no API-level check here. The support class answers false below API 23.
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
