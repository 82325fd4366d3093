/*
 * Drives app code in Robolectric tests by doing what the framework leaves undone. The constructor
 * makes BtSmartService bindable and registers ringtone media. run() and waitFor() call step()
 * repeatedly; each step starts or destroys services named by intents, answers new permission
 * dialogs from the granted permissions, sleeps briefly, and advances the main looper by the real
 * time that has passed. Services are kept by class name and activities by the order start() opened
 * them.
 */
package com.lantavia.alife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.telvozo.access.btsmart.BtSmartService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the parts of Android that Robolectric leaves to the caller: services started, stopped and
 * bound by intent run here, the permission dialog answers with what is granted, the phone has a
 * default ringtone, and while the host runs, the main looper runs along with real time.
 */
public final class Host {
    /**
     * services lets repeated start intents reuse one instance; answered holds the last permission
     * request answered per activity, so no request is answered twice; lastStep is when the looper
     * was last advanced.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Activity> activities = new ArrayList<>();
    private final Map<Activity, ShadowActivity.PermissionsRequest> answered = new HashMap<>();
    private int startId;
    private long lastStep;

    public Host() {
        // One BtSmartService is created per Host, and its binder is returned for any bind to that
        // component.
        BtSmartService bluetooth = Robolectric.buildService(BtSmartService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BtSmartService.class), bluetooth.onBind(null));
        // Unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The default ringtone gets a 3000 ms duration and no preparation delay, so playing it
        // does not fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    public <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through its creation lifecycle; keeping it lets step() answer
        // its permission dialogs.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        activities.add(activity);
        return activity;
    }

    /** lets the app run for about ms milliseconds */
    public void run(long ms) {
        // Resetting lastStep keeps time spent outside run from being added to the first looper
        // advance; the do-while runs at least one step even for 0 ms.
        lastStep = System.currentTimeMillis();
        long end = lastStep + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** runs until the condition holds; false after timeoutMs */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The condition is checked before each step: if it already holds, this returns true
        // without running; with a 1000 ms timeout, it returns false at the first check after 1000
        // ms have passed.
        lastStep = System.currentTimeMillis();
        long end = lastStep + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    private void step() {
        Intent intent;
        // The first start of a class creates the service, and each start delivers onStartCommand
        // with an ever-increasing startId.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(serviceClass(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            // A stopped service is destroyed and forgotten, so the next start creates a fresh
            // instance.
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        for (Activity activity : activities) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            ShadowActivity.IntentForResult dialog = shadowOf(activity).peekNextStartedActivityForResult();
            // Answers only a request not yet answered and only when the next activity-for-result
            // is the system permission dialog, which is then consumed.
            if (request != null && answered.get(activity) != request && dialog != null
                    && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.intent.getAction())) {
                answered.put(activity, request);
                shadowOf(activity).getNextStartedActivityForResult();
                String[] names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[names.length];
                for (int i = 0; i < results.length; i++) {
                    // Each permission is answered granted or denied according to what the
                    // application holds, as a user choosing the same would.
                    results[i] = app.checkSelfPermission(names[i]);
                }
                shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            }
        }
        try {
            // The real sleep lets wall-clock time pass for the looper advance below.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        long now = System.currentTimeMillis();
        // Advances by at least 1 ms, so delayed messages fire on about the same schedule as in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(now - lastStep, 1)));
        lastStep = now;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** the permissions the manifest asks for, granted as the user would */
    public void grantManifestPermissions() throws PackageManager.NameNotFoundException {
        // Grants the manifest's requested permissions to the application only; permissions not in
        // the manifest stay denied.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }
}
