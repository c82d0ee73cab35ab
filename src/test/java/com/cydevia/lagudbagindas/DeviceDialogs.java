package com.cydevia.lagudbagindas;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's managed dialogs: Robolectric's ShadowActivity keeps its own, which removeDialog
 * does not dismiss, a second showDialog does not prepare again, and a recreate loses. These hand
 * them back to the framework's own code (used with @Config(shadows = DeviceDialogs.class)).
 */
@Implements(Activity.class)
public class DeviceDialogs extends ShadowActivity {
    /**
     * The activity this shadow stands in for.
     */
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // @Direct runs Activity's own method, not this shadow, so the call does not come back
        // here.
        return reflector(Framework.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Framework.class, activity).removeDialog(id);
    }

    /**
     * Reaches Activity's own code past the shadows.
     */
    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
