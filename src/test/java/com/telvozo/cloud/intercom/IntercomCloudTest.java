/*
 * Checks the intercom client's link to a local cloud server. It covers service start and stop,
 * login and logout from the app and from the web page bridge, and push token upload. It also
 * covers heartbeats, pushes with acknowledgements, logout by another phone, reconnecting and
 * failed logins. setUp starts a fresh cloud from the accounts file for every test, and tearDown
 * stops it when one is still set. Web page events go in through deliverHtml5Event; each answer
 * lands in html5Events as the event name plus _Callback and a JSON body.
 */
package com.telvozo.cloud.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lantavia.alife.Host;
import com.lantavia.alife.app.WebPageModule;
import com.telvozo.cloud.intercom.common.IntercomConfig;
import com.telvozo.cloud.intercom.common.IntercomUser;
import com.telvozo.cloud.intercom.connect.SocketConnect;
import com.telvozo.cloud.intercom.engine.ByteUtils;
import com.telvozo.cloud.intercom.listener.IntercomResponseListener;
import com.telvozo.cloud.intercom.manager.IntercomManager;
import com.telvozo.cloud.intercom.protocol.AppLogonProtocol;
import com.telvozo.cloud.intercom.service.IntercomService;
import com.tutk.IOTC.IOTCAPIs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.jpush.android.api.JPushInterface;
import server.IntercomCloud;

@RunWith(RobolectricTestRunner.class)
public class IntercomCloudTest {
    private static final String USER = "13800000000";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * Records only whether each response ended in onSuccess or onError, so several logins and
     * logouts read as one list.
     */
    private final IntercomResponseListener response = new IntercomResponseListener() {
        @Override
        public void onSuccess() {
            results.add("onSuccess");
        }

        @Override
        public void onError(String errMsg) {
            results.add("onError");
        }
    };
    private IntercomCloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new IntercomCloud(new File("stubs/server/accounts.json"));
    }

    @After
    public void tearDown() throws Exception {
        // refusedOrUnreachableLogin stops the cloud itself and sets the field to null.
        if (cloud != null) {
            cloud.stop();
        }
    }

    @Test
    public void initStartsTheServiceAndDeinitStopsIt() {
        // The test itself never calls init, yet the config host and a started IntercomService are
        // already present when it begins.
        assertEquals("iot.intercom.example", IntercomConfig.SingletonHolder.getInstance().host);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IntercomService.class.getName(), started.getComponent().getClassName());
        // A non-negative session ID shows the IOTC layer initialised; after deInitIntercom the
        // same call returns IOTC_ER_NOT_INITIALIZED.
        assertTrue(IOTCAPIs.IOTC_Get_SessionID() >= 0);

        IntercomManager.deInitIntercom();
        assertEquals(IntercomService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(IOTCAPIs.IOTC_ER_NOT_INITIALIZED, IOTCAPIs.IOTC_Get_SessionID());
    }

    @Test
    public void pageLogsInListsTheStationsAndLogsOut() throws Exception {
        WebPageModule page = host.start(WebPageModule.class, new Intent(app, WebPageModule.class));
        page.deliverHtml5Event("TelvoZoTalkLogin", "{\"loginName\":\"" + USER + "\"}");
        // A successful page login sets the static telvozoAccessName and the user's device number
        // from the account.
        assertTrue(host.waitFor(() -> page.html5Events.contains("TelvoZoTalkLogin_Callback {\"code\":200,\"msg\":\"登录成功\"}"), 5000));
        assertEquals(USER, WebPageModule.telvozoAccessName);
        assertEquals("0101000101", IntercomUser.getInstance().getDeviceNo());
        // Token upload finishes after the login callback, so it is waited for; the JPushInterface
        // registration ID goes up as platform 1.
        assertTrue(host.waitFor(() -> cloud.pushTokens.containsKey(USER), 5000));
        JSONObject token = new JSONArray(cloud.pushTokens.get(USER)).getJSONObject(0);
        assertEquals(1, token.getInt("pushPlatform"));
        assertEquals(JPushInterface.getRegistrationID(app), token.getString("token"));

        // While logged in, getMonitor returns code 200 with a data string that is itself a JSON
        // array of two stations.
        page.deliverHtml5Event("getMonitor", "{}");
        assertTrue(host.waitFor(() -> page.html5Events.size() == 2, 5000));
        String monitor = page.html5Events.get(1);
        assertTrue(monitor.startsWith("getMonitor_Callback "));
        JSONObject answer = new JSONObject(monitor.substring("getMonitor_Callback ".length()));
        assertEquals(200, answer.getInt("code"));
        JSONArray stations = new JSONArray(answer.getString("data"));
        assertEquals(2, stations.length());
        assertEquals("01010000ff", stations.getJSONObject(0).getString("deviceNo"));
        assertEquals("STATION2UID00000002", stations.getJSONObject(1).getString("sn"));

        page.deliverHtml5Event("TelvoZoTalkLoginLogout", "{}");
        assertTrue(host.waitFor(() -> page.html5Events.size() == 3, 5000));
        assertEquals("TelvoZoTalkLoginLogout_Callback {\"code\":200,\"msg\":\"登出成功\"}", page.html5Events.get(2));
        assertNull(WebPageModule.telvozoAccessName);
        assertTrue(host.waitFor(() -> !cloud.isOnline(USER), 5000));
        // After logout, the same getMonitor request fails with 201.
        page.deliverHtml5Event("getMonitor", "{}");
        assertTrue(host.waitFor(() -> page.html5Events.size() == 4, 5000));
        assertEquals("getMonitor_Callback {\"code\":201,\"msg\":\"请求失败\"}", page.html5Events.get(3));
    }

    @Test
    public void longConnectionLogsOnHeartbeatsTakesPushesAndHearsAKick() throws Exception {
        RecordingListener listener = new RecordingListener();
        IntercomManager.addListener(listener);
        // A token set before login is uploaded with it as platform 2.
        IntercomManager.setXiaomiToken("xiaomi-1");
        IntercomManager.login(app, USER, response);
        // login's onSuccess is already recorded when the call returns, with no wait.
        assertEquals("[onSuccess]", results.toString());
        assertTrue(host.waitFor(() -> cloud.pushTokens.containsKey(USER), 5000));
        assertTrue(cloud.pushTokens.get(USER).contains("{\"pushPlatform\":2,\"token\":\"xiaomi-1\"}"));

        String body = "{\"aps\":{\"alert\":\"物业通知\",\"pid\":\"" + System.currentTimeMillis() + "0001\",\"cmd\":1,\"validTime\":60}}";
        assertTrue(host.waitFor(() -> cloud.isOnline(USER), 5000));
        // The wait needs both the listener's houseChangeAck for this body and the cloud's ack of
        // the sequence push returned.
        int sequence = cloud.push(USER, body);
        assertTrue(host.waitFor(() -> listener.got("houseChangeAck " + body) && cloud.acks.contains(sequence), 5000));

        // Two connectivity broadcasts 1.2 s apart lead the client to send heartbeats, which the
        // cloud records.
        Intent networkChange = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        app.sendBroadcast(networkChange);
        host.run(1200);
        app.sendBroadcast(networkChange);
        assertTrue(host.waitFor(() -> !cloud.heartbeats.isEmpty(), 5000));

        // A second socket logs on to port 17700 as the same account with the padded credentials,
        // and the first client then reports wanLoginoutAck.
        AppLogonProtocol logon = AppLogonProtocol.getInstance();
        logon.appUser = ByteUtils.getPaddedUsername();
        logon.appPwd = ByteUtils.getPaddedPassword();
        try (Socket otherPhone = new Socket(IntercomCloud.HOST, 17700)) {
            otherPhone.getOutputStream().write(logon.getRequestData(
                    ByteUtils.deviceIdToBytes("0001", IntercomUser.getInstance().getAccountId()), ByteUtils.deviceIdToBytes("0000", 0)));
            assertTrue(host.waitFor(() -> listener.got("wanLoginoutAck"), 5000));
        }

        // Logout also completes synchronously, adding the second onSuccess.
        IntercomManager.logout(response);
        assertEquals("[onSuccess, onSuccess]", results.toString());
        assertTrue(host.waitFor(() -> !cloud.isOnline(USER), 5000));
    }

    @Test
    public void linkDroppedOrWithoutAHostConnectsAgainOnTheNextHeartbeat() throws Exception {
        IntercomManager.login(app, USER, response);
        assertTrue(host.waitFor(() -> cloud.isOnline(USER), 5000));
        Intent networkChange = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The cloud is stopped, then serverHost is blanked, each followed by a connectivity
        // broadcast; these steps assert nothing themselves, and only the reconnect at the end is
        // checked.
        app.sendBroadcast(networkChange);
        cloud.stop();
        host.run(1200);
        SocketConnect.serverHost = "";
        app.sendBroadcast(networkChange);
        host.run(1200);

        // With the host restored and a new cloud running, one more broadcast brings the user
        // online again.
        SocketConnect.serverHost = IntercomCloud.HOST;
        cloud = new IntercomCloud(new File("stubs/server/accounts.json"));
        app.sendBroadcast(networkChange);
        assertTrue(host.waitFor(() -> cloud.isOnline(USER), 5000));
        IntercomManager.logout(response);
    }

    @Test
    public void accountWithoutBoundCallersGoesOnline() throws Exception {
        IntercomManager.setXiaomiToken("xiaomi-1");
        // This second account logs in, goes online and uploads its token the same way USER does.
        IntercomManager.login(app, "13700000000", response);
        assertEquals("[onSuccess]", results.toString());
        assertTrue(host.waitFor(() -> cloud.isOnline("13700000000") && cloud.pushTokens.containsKey("13700000000"), 5000));
        IntercomManager.logout(response);
        assertTrue(host.waitFor(() -> !cloud.isOnline("13700000000"), 5000));
    }

    @Test
    public void refusedOrUnreachableLogin() throws Exception {
        WebPageModule refused = host.start(WebPageModule.class, new Intent(app, WebPageModule.class));
        // An account the cloud refuses is answered with 201 and the HTTP status text, and the
        // stored username does not become that account.
        refused.deliverHtml5Event("TelvoZoTalkLogin", "{\"loginName\":\"13811112222\"}");
        assertTrue(host.waitFor(() -> !refused.html5Events.isEmpty(), 5000));
        assertEquals("TelvoZoTalkLogin_Callback {\"code\":201,\"msg\":\"401 Unauthorized\"}", refused.html5Events.get(0));
        assertNotEquals("13811112222", IntercomUser.getInstance().getUsername());

        cloud.stop();
        cloud = null;
        // With the cloud gone and a blank stored registration ID, login fails at once with 201,
        // before any network step.
        app.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit().putString("registrationId", "").commit();
        WebPageModule page = host.start(WebPageModule.class, new Intent(app, WebPageModule.class));
        page.deliverHtml5Event("TelvoZoTalkLogin", "{\"loginName\":\"" + USER + "\"}");
        assertEquals("TelvoZoTalkLogin_Callback {\"code\":201,\"msg\":\"极光推送初始化失败\"}", page.html5Events.get(0));

        // Clearing the preferences lets login go on to the network. With no server it fails with a
        // ConnectException message, and getMonitor also fails with 201, so both answers are
        // checked by content.
        app.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit().clear().commit();
        WebPageModule second = host.start(WebPageModule.class, new Intent(app, WebPageModule.class));
        second.deliverHtml5Event("TelvoZoTalkLogin", "{\"loginName\":\"" + USER + "\"}");
        second.deliverHtml5Event("getMonitor", "{}");
        assertTrue(host.waitFor(() -> second.html5Events.size() == 2, 5000));
        assertTrue(second.html5Events.contains("getMonitor_Callback {\"code\":201,\"msg\":\"请求失败\"}"));
        assertTrue(second.html5Events.toString().contains("TelvoZoTalkLogin_Callback {\"code\":201,\"msg\":\"java.net.ConnectException"));
    }
}
