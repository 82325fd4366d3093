/*
 * Tests the WebPageModule activity under Robolectric against an AppServer that serves a check file
 * and an apk from a temporary folder. setUp writes both files and grants the manifest permissions,
 * and each test rewrites the check file with serve() before opening the page. The tests cover the
 * update check: no update, download and install, failed download, a check that fails, and no
 * network. They also cover the page's permission bridge, its page events and the broadcasts it
 * turns into page events. Host runs the looper, and waitForAlert polls for a titled alert for up
 * to five seconds.
 */
package com.lantavia.alife.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lantavia.alife.Host;
import com.lantavia.alife.utils.HApplication;
import com.lantavia.alife.utils.HttpConstant;
import com.telvozo.access.linaccess.BLEActivity;
import com.videogo.ui.cameralist.EZCameraListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class WebPageModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit builds a new instance for each test, so every test gets its own Host.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private File checkApp;
    private File apk;
    private AppServer appServer;

    @Before
    public void setUp() throws Exception {
        // The check file starts empty; the apk holds known bytes, so the download can be compared
        // byte for byte.
        checkApp = folder.newFile("checkAPP.json");
        apk = folder.newFile("aiLife2.apk");
        Files.write(apk.toPath(), "apk of version 2".getBytes(StandardCharsets.UTF_8));
        appServer = new AppServer(checkApp, apk);
        host.grantManifestPermissions();
    }

    @After
    public void tearDown() {
        // Stopping the server after each test keeps one test's server from answering the next.
        appServer.stop();
    }

    private void serve(String json) throws Exception {
        // Overwrites the check file that the AppServer was given.
        Files.write(checkApp.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private WebPageModule page() {
        return host.start(WebPageModule.class, new Intent(app, WebPageModule.class));
    }

    private AlertDialog waitForAlert(String title) {
        // ProgressDialog is excluded because it is itself an AlertDialog; String.valueOf turns a
        // missing title into "null", so it never matches.
        assertTrue(title, host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())), 5000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Both application singletons must be the Robolectric application built from the manifest, and
     * the launcher intent must name WebPageModule.
     */
    @Test
    public void startsAsTheLauncherOfTheManifestApplication() throws Exception {
        assertSame(app, MyApplication.getApp());
        assertSame(app, HApplication.getInstance());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WebPageModule.class.getName(), launch.getComponent().getClassName());

        WebPageModule page = host.start(WebPageModule.class, launch);
        page.deliverHtml5Event("applyPermission", "{\"permissionCount\":1,\"permission0\":\"android.permission.CAMERA\"}");
        // CAMERA is granted by the manifest, so the request is answered with code 200.
        assertEquals("requestPermission {\"code\":200,\"msg\":\"申请授权成功\"}", page.html5Events.get(0));
    }

    @Test
    public void newVersionIsDownloadedAndInstalled() throws Exception {
        // Version 2 is expected to be offered as an update; a stale aiLife1.apk is created so the
        // test can check it gets removed.
        serve("{\"version\":2,\"changelog\":\"修复已知问题\",\"installUrl\":\"http://homeportal.example/download/aiLife2.apk\"}");
        File folder = new File(HApplication.getInstance().getHttpConstant().GetDownLoadFolder());
        File stale = new File(folder, "aiLife1.apk");
        assertTrue(folder.mkdirs() && stale.createNewFile());
        WebPageModule page = page();

        AlertDialog update = waitForAlert("版本升级");
        assertEquals("修复已知问题", shadowOf(update).getMessage());
        // Accepting shows a progress dialog; the page finishes after starting the installer.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 1000));
        assertTrue(host.waitFor(() -> page.isFinishing(), 5000));

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File downloaded = new File(folder, "aiLife2.apk");
        assertEquals("file://" + downloaded.getPath(), install.getData().toString());
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(downloaded.toPath()));
        assertFalse(stale.exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedDownloadOffersTheUpdateAgainAndCancelQuits() throws Exception {
        serve("{\"version\":2,\"changelog\":\"修复已知问题\",\"installUrl\":\"http://homeportal.example/download/aiLife2.apk\"}");
        // With the apk missing, the download fails: the progress dialog closes, a toast appears
        // and the update is offered again.
        apk.delete();
        WebPageModule page = page();
        waitForAlert("版本升级").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 1000));
        Dialog progress = ShadowDialog.getLatestDialog();

        AlertDialog again = waitForAlert("版本升级");
        assertFalse(progress.isShowing());
        assertEquals("更新失败", ShadowToast.getTextOfLatestToast());

        // With the server stopped, a second attempt fails the same way, making two toasts in all;
        // cancelling then finishes the page.
        appServer.stop();
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 1000));
        Dialog unreachable = ShadowDialog.getLatestDialog();
        again = waitForAlert("版本升级");
        assertFalse(unreachable.isShowing());
        assertEquals(2, ShadowToast.shownToastCount());
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(host.waitFor(() -> page.isFinishing(), 1000));
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        // Version 1 is expected to show no dialog and no toast within 1.5 s.
        serve("{\"version\":1}");
        page();
        host.run(1500);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void failedCheckToastsAndRetries() throws Exception {
        // A check file without a version gives "Json error!" and a retry alert.
        serve("{\"changelog\":\"no version\"}");
        page();
        AlertDialog first = waitForAlert("检查更新提示");
        assertEquals("Json error!", ShadowToast.getTextOfLatestToast());

        // With the file gone, the retry gives "Http error!" and a second alert, and the loading
        // dialog shown before it is closed.
        checkApp.delete();
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != first, 1000));
        AlertDialog second = waitForAlert("检查更新提示");
        assertEquals("Http error!", ShadowToast.getTextOfLatestToast());
        Dialog loading = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertFalse(loading instanceof AlertDialog || loading.isShowing());

        // An unparsable body is also expected to end in "Http error!", as the third toast.
        serve("not json");
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> ShadowToast.shownToastCount() == 3, 5000));
        assertEquals("Http error!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkToastsItsMessage() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network that is still CONNECTING counts as not connected for getHttpResult.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertEquals(HttpConstant.ERROR_NET_NOT_CONNECTEED, HApplication.getInstance().getHttpManager()
                .getHttpResult(HttpConstant.VERSION_DETECTION_URL, null).getStatus());
        // With no active network, the page toasts its message and offers to retry.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        page();
        waitForAlert("检查更新提示");
        assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachPermissionRequestIsAnsweredOnce() throws Exception {
        WebPageModule page = page();
        page.deliverHtml5Event("applyPermission", "{\"permissionCount\":1,\"permission0\":\"android.permission.READ_CONTACTS\"}");
        host.run(100);
        page.deliverHtml5Event("applyPermission", "{\"permissionCount\":1,\"permission0\":\"android.permission.READ_CALENDAR\"}");
        host.run(100);
        page.deliverHtml5Event("applyPermission", "{\"permissionCount\":1,\"permission0\":\"android.permission.CAMERA\"}");
        assertEquals(Arrays.asList("requestPermission {\"code\":201,\"msg\":\"申请授权失败失败\"}",
                "requestPermission {\"code\":201,\"msg\":\"申请授权失败失败\"}",
                "requestPermission {\"code\":200,\"msg\":\"申请授权成功\"}"), page.html5Events);
    }

    @Test
    public void pageEventsAndBroadcasts() throws Exception {
        WebPageModule page = page();
        page.deliverHtml5Event("applyPermission", "{\"permissionCount\":2,\"permission0\":\"android.permission.CAMERA\","
                + "\"permission1\":\"android.permission.READ_CONTACTS\"}");
        page.deliverHtml5Event("applyPermission", "{\"permissionCount\":1,\"permission0\":\"android.permission.READ_CALENDAR\"}");
        // Right after both requests only one answer exists, and it is 201 because one of its two
        // permissions is denied; the second request is answered only after Host runs.
        assertEquals("[requestPermission {\"code\":201,\"msg\":\"申请授权失败失败\"}]", page.html5Events.toString());
        host.run(100);
        assertEquals("requestPermission {\"code\":201,\"msg\":\"申请授权失败失败\"}", page.html5Events.get(1));

        // Empty camera and apartment strings leave the lists null; comma-separated strings become
        // lists. Each safe event stores type and token in static fields and opens the camera list.
        page.deliverHtml5Event("safe", "{\"cameraNumber\":\"\",\"apartmentName\":\"\",\"type\":\"1\",\"accessToken\":\"t1\"}");
        assertEquals("1", MyApplication.type);
        assertEquals("t1", MyApplication.ezOpen_token);
        assertNull(MyApplication.cameraNumberList);
        assertNull(MyApplication.apartmentNameList);
        assertEquals(EZCameraListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        page.deliverHtml5Event("safe", "{\"cameraNumber\":\"C1,C2\",\"apartmentName\":\"1栋,2栋\",\"type\":\"2\",\"accessToken\":\"t2\"}");
        assertEquals(Arrays.asList("C1", "C2"), MyApplication.cameraNumberList);
        assertEquals(Arrays.asList("1栋", "2栋"), MyApplication.apartmentNameList);
        assertEquals(EZCameraListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With no access name stored, the QR-code door opening is answered with 201.
        WebPageModule.telvozoAccessName = null;
        page.deliverHtml5Event("openDoor_QRCode", "{}");
        assertEquals("openDoor_QRCode_Callback {\"code\":201,\"msg\":\"未登录云对讲\"}", page.html5Events.get(2));

        // The comma-separated device names reach BLEActivity as the deviceName string-list extra.
        page.deliverHtml5Event("openDoor_Bluetooth", "{\"deviceNames\":\"gate-A,gate-B\"}");
        Intent bluetooth = shadowOf(app).getNextStartedActivity();
        assertEquals(BLEActivity.class.getName(), bluetooth.getComponent().getClassName());
        assertEquals(Arrays.asList("gate-A", "gate-B"), bluetooth.getStringArrayListExtra("deviceName"));

        // Code 200 maps to pay success, any other code here to failure 201, and openDoor_callback
        // passes its type back as data.
        app.sendBroadcast(new Intent("pay_callback").putExtra("code", "200"));
        app.sendBroadcast(new Intent("pay_callback").putExtra("code", "500"));
        app.sendBroadcast(new Intent("openDoor_callback").putExtra("type", "2"));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // The package is installed so createPackageContext succeeds; its broadcast must add no
        // event, leaving exactly three.
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext("com.example.other", 0).sendBroadcast(new Intent("pay_callback").putExtra("code", "200"));
        host.run(100);
        assertEquals(Arrays.asList("wxPay_Callback {\"code\":200,\"msg\":\"支付成功\"}",
                "wxPay_Callback {\"code\":201,\"msg\":\"支付失败\"}",
                "openDoor_Callback {\"code\":200,\"msg\":\"开门成功\",\"data\":\"2\"}"),
                page.html5Events.subList(3, page.html5Events.size()));
    }
}
