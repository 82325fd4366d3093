/*
 * Runs as a Robolectric test but works as a driver. It starts servers from the files under
 * stubs/server and a StationPlayer for each station serial number in the accounts file, then boots
 * the chosen activity through Host. After the launch and after each event line, settle() runs the
 * app until it goes quiet, while print() writes out only output not printed before. The servers
 * are stopped even when a step fails.
 */
package com.lantavia.alife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lantavia.alife.app.WebPageModule;
import com.telvozo.cloud.intercom.StationPlayer;
import com.uzmap.pkg.openapi.ExternalActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import server.AppServer;
import server.IntercomCloud;

/**
 * The start command: runs the stand-in servers and the door stations of the accounts file (they
 * accept every request), boots the app from its manifest, opens the launcher
 * (or -Dactivity=class), delivers the page events of -Devents=file ("eventName {json}" a line) as the
 * APICloud engine would, and prints what the app sends back to the page, its toasts, dialogs and the
 * activities it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The three counters are indexes of the next page event, toast and dialog to print, so each
     * one is printed once.
     */
    private Host host;
    private Activity activity;
    private int events;
    private int toasts;
    private int dialogs;

    @Test
    public void run() throws Exception {
        AppServer appServer = new AppServer(new File("stubs/server/checkAPP.json"), new File("target/resources.ap_"));
        File accounts = new File("stubs/server/accounts.json");
        IntercomCloud cloud = new IntercomCloud(accounts);
        // The accounts file is read as {"accounts":[{"stations":[{"sn":...}]}]}.
        JSONArray accountList = new JSONObject(new String(Files.readAllBytes(accounts.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("accounts");
        for (int i = 0; i < accountList.length(); i++) {
            JSONArray stations = accountList.getJSONObject(i).getJSONArray("stations");
            for (int j = 0; j < stations.length(); j++) {
                new StationPlayer(stations.getJSONObject(j).getString("sn")).answerAll();
            }
        }
        try {
            host = new Host();
            host.grantManifestPermissions();
            // asSubclass throws if the named class is not an Activity.
            Class<? extends Activity> activityClass = Class.forName(
                    System.getProperty("activity", WebPageModule.class.getName())).asSubclass(Activity.class);
            activity = host.start(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
            System.out.println("started " + activityClass.getName());
            settle();
            String eventsFile = System.getProperty("events");
            // Without -Devents, only the launch output is printed.
            List<String> lines = eventsFile == null ? List.<String>of()
                    : Files.readAllLines(new File(eventsFile).toPath(), StandardCharsets.UTF_8);
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // For example "safe {\"type\":\"1\"}" gives the name safe and that JSON, while a
                // bare "logout" gets "{}" as its extra.
                int space = line.indexOf(' ');
                String name = space < 0 ? line : line.substring(0, space);
                String extra = space < 0 ? "{}" : line.substring(space + 1).trim();
                System.out.println("> " + name + " " + extra);
                // Events are printed even when they cannot be delivered, with the reason in
                // brackets.
                if (!(activity instanceof ExternalActivity)) {
                    System.out.println("  (no page on " + activityClass.getSimpleName() + ")");
                } else if (!((ExternalActivity) activity).deliverHtml5Event(name, extra)) {
                    System.out.println("  (no listener for " + name + ")");
                }
                settle();
            }
        } finally {
            cloud.stop();
            appServer.stop();
        }
    }

    /** runs the app until it has printed nothing new for a second and a half */
    private void settle() {
        // Ends only after 1500 ms without new output; for example, output at 200 ms moves the
        // earliest end to 1700 ms.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 1500) {
            host.run(50);
            if (print()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    private boolean print() {
        boolean printed = false;
        if (activity instanceof ExternalActivity) {
            List<String> sent = ((ExternalActivity) activity).html5Events;
            // html5Events is read from the last printed index onward.
            for (; events < sent.size(); events++, printed = true) {
                System.out.println("< " + sent.get(events));
            }
        }
        // Each new toast prints the text of the latest toast.
        for (; toasts < ShadowToast.shownToastCount(); toasts++, printed = true) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (; dialogs < shown.size(); dialogs++, printed = true) {
            Dialog dialog = shown.get(dialogs);
            if (dialog instanceof AlertDialog) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / "
                        + shadowOf((AlertDialog) dialog).getMessage());
            } else {
                System.out.println("dialog: " + dialog.getClass().getSimpleName());
            }
        }
        Intent started;
        // Drains every started activity; permission dialogs are skipped because Host answers them.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                continue; // the permission dialog: the host answers it
            }
            System.out.println("started activity: " + started + " " + started.getExtras());
            printed = true;
        }
        return printed;
    }
}
