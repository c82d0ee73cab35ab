package com.cydevia.lagudbagindas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of the Android host that Robolectric leaves out, for the start and the tests:
 * each service intent the app starts goes to the real service class (an IntentService handles it
 * on a new instance, as its worker would), the bound services hand out their real binders, the
 * device's media player knows every data source (3 s long), background tasks run in turn, and the
 * main looper runs until nothing is left. As a device comes, its external storage is mounted and the
 * app may not change system settings until the user allows it.
 */
final class Host {
    static final String AUDIO_START = "com.cydevia.lagudbagindas.audio.action.START";
    static final String AUDIO_PLAY = "com.cydevia.lagudbagindas.audio.action.PLAY";
    /** The cache's bind carries this action, which the service ignores: Robolectric starts what is bound. */
    static final String CACHE_START = "com.cydevia.lagudbagindas.AudioCache.action.START";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Host() {
        // Background tasks run at once on the calling thread, so one pass of run() sees their
        // results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source reports 3000 ms, which the tests' "0:03" and seek bar maximum of 3000
        // depend on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The audio service gets the same binder whichever of its two actions the app binds with.
        bind(AudioService.class, new Intent(AUDIO_START, null, app, AudioService.class),
                new Intent(AUDIO_PLAY, null, app, AudioService.class));
        bind(AudioCacheService.class, new Intent(CACHE_START, null, app, AudioCacheService.class));
        // MODE_DEFAULT leaves writing settings disallowed until answerWriteSettings allows it.
        writeSettings(AppOpsManager.MODE_DEFAULT);
    }

    /**
     * The user on the system's write-settings screen for this app: allows the change (or not) and
     * goes back, which hands the screen its activity result; then all runs until done.
     */
    void answerWriteSettings(Activity activity, boolean allow) {
        // A refusal leaves the op mode as it was.
        if (allow) {
            writeSettings(AppOpsManager.MODE_ALLOWED);
        }
        // The result code is RESULT_CANCELED either way, so the screen has to read the op mode
        // again to learn the answer.
        shadowOf(activity).receiveResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + app.getPackageName())), Activity.RESULT_CANCELED, null);
        run();
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * The user's answer in the system's permission dialog to the screen's latest request, handed
     * back as the system does; then all runs until done. After a denial the device wants the app to
     * explain itself the next time (the rationale).
     */
    void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Results follow the order of the requested permissions.
        int[] results = new int[request.requestedPermissions.length];
        for (int index = 0; index < results.length; index++) {
            String permission = request.requestedPermissions[index];
            if (allow) {
                shadowOf(app).grantPermissions(permission);
            } else {
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
            }
            // The permission is read back after the grant, so each denied one reports
            // PERMISSION_DENIED.
            results[index] = app.checkSelfPermission(permission);
        }
        // This who-prefix makes Activity route the result to onRequestPermissionsResult rather
        // than onActivityResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        run();
    }

    /** The running instance of a service, created on first use as Android would. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // One controller per class, created but not started; later deliveries and binds reuse the
        // same instance.
        return (T) services.computeIfAbsent(type, key -> Robolectric.buildService(type).create()).get();
    }

    private void bind(Class<? extends Service> type, Intent... intents) {
        for (Intent intent : intents) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service(type).onBind(intent));
        }
    }

    /** Runs the main looper and hands each started service its intent, until all is done. */
    void run() {
        while (true) {
            // Idling first lets posted work start services; the loop ends only after a pass that
            // starts none, so a service that keeps starting another keeps it going.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliver(Intent intent) {
        Class<?> type;
        try {
            // The service class is taken from the intent's component.
            type = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Each intent to an IntentService gets a fresh instance that is created, handles it and is
        // destroyed.
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService((Class) type, intent).create().handleIntent().destroy();
        } else {
            service((Class<? extends Service>) type);
            // Start ids rise by one across all services, starting at 1, with no flags.
            services.get(type).withIntent(intent).startCommand(0, ++startId);
        }
    }
}
