/*
 * Plays intercom calls between the app and a simulated door station through a local cloud server,
 * under Robolectric. Each test logs the user in first and logs out last. Calls arrive as cloud
 * pushes, and the station replies with numeric codes to the requests the app sends it. Progress is
 * checked three ways: the strings RecordingListener records, the call screen's widgets and
 * dialogs, and the audio mode and broadcasts the app leaves behind. expect and incomingCall hold
 * the request and reply steps that several tests share.
 */
package com.telvozo.cloud.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.lantavia.alife.Host;
import com.lantavia.alife.R;
import com.lantavia.alife.app.WebPageModule;
import com.telvozo.cloud.intercom.common.IntercomConfig;
import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.entity.IntercomMonitorBean;
import com.telvozo.cloud.intercom.listener.IntercomResponseListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.IntercomManager;
import com.telvozo.talk.activity.IntercomCallActivity;
import com.telvozo.talk.adapter.MainMonListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.IntercomCloud;

@RunWith(RobolectricTestRunner.class)
public class IntercomCallTest {
    private static final String USER = "13800000000";
    private static final String STATION = "STATION1UID00000001";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final RecordingListener listener = new RecordingListener();
    private final StationPlayer station = new StationPlayer(STATION);
    private IntercomCloud cloud;
    private final IntercomResponseListener response = new IntercomResponseListener() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(String errMsg) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh cloud loaded from the accounts file, and the listener is added
        // before login so it sees every event from login on.
        cloud = new IntercomCloud(new File("stubs/server/accounts.json"));
        host.grantManifestPermissions();
        IntercomManager.addListener(listener);
        IntercomManager.login(app, USER, response);
        // Pushes are sent only after the cloud reports the user online.
        assertTrue(host.waitFor(() -> cloud.isOnline(USER), 5000));
    }

    @After
    public void tearDown() throws Exception {
        // Any call still open is ended and sendState waited back to 0 before logout; then the
        // station and cloud are stopped, so no call or connection carries into the next test.
        IntercomManager.terminateCall();
        host.waitFor(() -> CallManager.getInstance().sendState == 0, 2000);
        IntercomManager.logout(response);
        host.waitFor(() -> !cloud.isOnline(USER), 5000);
        station.station.offline();
        cloud.stop();
    }

    private String push(int cmd, String callId) throws Exception {
        // pid joins the current time with a fixed suffix, so each push body differs. In these
        // tests push(18) leads to an invite and push(19) ends a ringing call, and callId ties the
        // push to that invite.
        String body = "{\"aps\":{\"alert\":\"访客呼叫\",\"pid\":\"" + System.currentTimeMillis() + "0001\",\"cmd\":" + cmd
                + ",\"validTime\":60,\"arg\":{\"caller\":\"01010000ff\",\"deviceNo\":\"01010000ff\",\"callId\":\"" + callId
                + "\",\"deviceMark\":\"DID-1001\",\"sn\":\"" + STATION + "\",\"neighStructure\":\"1栋1单元\","
                + "\"neighNo\":\"N0001\",\"timeOut\":30}}}";
        // cloud.push returns the push's sequence, which IntercomCloudTest matches against
        // cloud.acks; here only a non-negative value is required.
        assertTrue(cloud.push(USER, body) >= 0);
        return body;
    }

    /** the next request of that command the station gets from the app, while the app runs */
    private StationPlayer.Request expect(int command, long timeoutMs) {
        // The one-slot array carries the polled request out of the lambda, and a checked exception
        // from poll is rethrown unchecked because the condition cannot throw one.
        StationPlayer.Request[] request = new StationPlayer.Request[1];
        assertTrue("request " + command, host.waitFor(() -> {
            try {
                return (request[0] = station.poll(command)) != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, timeoutMs));
        // Only a non-null request reaches here, since a failed wait fails the assertion first.
        return request[0];
    }

    /** a call pushed by the cloud, accepted by the station: the call screen it opens, ringing */
    private IntercomCallActivity incomingCall(String callId) throws Exception {
        push(18, callId);
        // For caller 01010000ff in the push, the invite's To is expected as 0101-0000?4, and its
        // CID must equal the push's callId.
        StationPlayer.Request invite = expect(256, 5000);
        assertEquals(callId, invite.sdp.get("CID"));
        assertEquals("0101-0000?4", invite.sdp.get("To"));
        // A 272 reply makes the app report callSuccess; the app then sends a 293 request, answered
        // the same way, and 200 ms later the call screen has been started.
        station.answer(invite, 272);
        assertTrue(host.waitFor(() -> listener.got("callSuccess " + callId), 5000));
        station.answer(expect(293, 5000), 272);
        host.run(200);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(IntercomCallActivity.class.getName(), call.getComponent().getClassName());
        // The started intent is used to build the activity, so the tests click the very screen the
        // app asked for.
        return host.start(IntercomCallActivity.class, call);
    }

    /** the texts the call screen's message dialogs showed, in order */
    private List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        // Every dialog shown so far is read, oldest first; dialogs without a dialogTips view are
        // skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView tips = dialog.findViewById(R.id.dialogTips);
            if (tips != null) {
                texts.add(tips.getText().toString());
            }
        }
        return texts;
    }

    private void click(IntercomCallActivity screen, int id) {
        screen.findViewById(id).performClick();
    }

    @Test
    public void answerVideoDoorSnapshotSpeakerAndHangUp() throws Exception {
        IntercomCallActivity screen = incomingCall("CID-1");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // While ringing, before answer is pressed, audio is in ringtone mode.
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());

        // Answering sends 258; after the 272 reply, the hang-up button for a connected call shows
        // and audio switches to communication mode.
        click(screen, R.id.answer);
        station.answer(expect(258, 5000), 272);
        assertTrue(host.waitFor(() -> listener.got("answerAck 1"), 5000));
        host.run(100);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.connecthangup).getVisibility());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // Each of two clicks on video sends 289 and gets a closeVideoAck 1; then a message dialog
        // appears and snapshots are disabled. A third click sends 288 and gets openVideoAck 1.
        click(screen, R.id.video);
        click(screen, R.id.video);
        station.answer(expect(289, 5000), 272);
        station.answer(expect(289, 5000), 272);
        assertTrue(host.waitFor(() -> listener.calls.stream().filter("closeVideoAck 1"::equals).count() == 2, 5000));
        host.run(100);
        assertTrue(dialogTexts().contains("视频已关闭"));
        assertFalse(screen.findViewById(R.id.captureImage).isEnabled());

        click(screen, R.id.video);
        station.answer(expect(288, 5000), 272);
        assertTrue(host.waitFor(() -> listener.got("openVideoAck 1"), 5000));
        // Six snapshot callbacks, one host step apart: the first five each show a success text and
        // save a .jpg, the sixth only shows the limit text, so exactly five files exist.
        for (int i = 0; i < 6; i++) {
            screen.onSnapImage(null);
            host.run(1);
        }
        List<String> texts = dialogTexts();
        assertEquals(Arrays.asList("拍照成功", "拍照成功", "拍照成功", "拍照成功", "拍照成功", "最多拍照5张"),
                texts.subList(texts.size() - 6, texts.size()));
        File[] snapshots = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(5, snapshots.length);

        // The speaker button flips whatever speakerphone state it finds.
        boolean speaker = audio.isSpeakerphoneOn();
        click(screen, R.id.speaker);
        assertEquals(!speaker, audio.isSpeakerphoneOn());

        // Unlocking sends 290; the reply gives openAck 1, a success dialog, and a last broadcast
        // openDoor_callback with type 1.
        click(screen, R.id.unlock);
        station.answer(expect(290, 5000), 272);
        assertTrue(host.waitFor(() -> listener.got("openAck 1"), 5000));
        host.run(100);
        assertTrue(dialogTexts().contains("开锁成功"));
        Intent opened = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("openDoor_callback", opened.getAction());
        assertEquals("1", opened.getStringExtra("type"));

        // Hanging up a connected call sends 261, ends with rcvHangUp 1 and finishes the screen.
        click(screen, R.id.connecthangup);
        expect(261, 5000);
        assertTrue(host.waitFor(() -> listener.got("rcvHangUp 1"), 5000));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pushedCancelEndsTheRingingCall() throws Exception {
        IntercomCallActivity screen = incomingCall("CID-2");
        // A push with cmd 19 for the same CID arrives while the call is still ringing.
        push(19, "CID-2");
        assertTrue(host.waitFor(() -> listener.got("rcvHangUp 1"), 5000));
        host.run(100);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusedCallAndHangUpWhileConnecting() throws Exception {
        push(18, "CID-3");
        // Replying 274 to the invite instead of 272 ends the call with rcvHangUp 1, with no
        // callSuccess and no call screen.
        station.answer(expect(256, 5000), 274);
        assertTrue(host.waitFor(() -> listener.got("rcvHangUp 1"), 5000));
        assertFalse(listener.got("callSuccess CID-3"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Clearing the recorded calls keeps the rcvHangUp above from satisfying the wait below.
        listener.calls.clear();
        IntercomCallActivity screen = incomingCall("CID-4");
        click(screen, R.id.answer);
        // The 258 request is left unanswered, and hangup during that wait sends 261; answerAck 3
        // must not appear.
        expect(258, 5000);
        click(screen, R.id.hangup);
        expect(261, 5000);
        assertTrue(host.waitFor(() -> listener.got("rcvHangUp 1"), 5000));
        assertFalse(listener.got("answerAck 3"));
    }

    @Test
    public void unansweredDoorOpeningTimesOut() throws Exception {
        IntercomCallActivity screen = incomingCall("CID-5");
        // The 290 request is never answered, so the app gives up by itself: openAck 3 arrives
        // within 15 s, the failure text shows, and the unlock button is enabled again.
        click(screen, R.id.unlock);
        expect(290, 5000);
        assertTrue(host.waitFor(() -> listener.got("openAck 3"), 15000));
        host.run(100);
        assertTrue(dialogTexts().contains("开锁失败"));
        assertTrue(screen.findViewById(R.id.unlock).isEnabled());
    }

    @Test
    public void pageMonitorsAStationAndQueriesTheLink() throws Exception {
        WebPageModule page = host.start(WebPageModule.class, new Intent(app, WebPageModule.class));
        // Asked before any getMonitor, toMonitor answers at once with code 201; after getMonitor
        // has run, the same event reaches the station.
        page.deliverHtml5Event("toMonitor", "{\"deviceNo\":\"01010000ff\"}");
        assertEquals("toMonitor_Callback {\"code\":201,\"msg\":\"设备暂时无法使用\"}", page.html5Events.get(0));
        page.deliverHtml5Event("getMonitor", "{}");
        assertTrue(host.waitFor(() -> page.html5Events.size() == 2, 5000));

        page.deliverHtml5Event("toMonitor", "{\"deviceNo\":\"01010000ff\"}");
        // The monitor request goes to the same To as a call invite, and its From must end in
        // 0100/0101-0001?11.
        StationPlayer.Request monitor = expect(257, 5000);
        assertEquals("0101-0000?4", monitor.sdp.get("To"));
        assertTrue(monitor.sdp.get("From").endsWith("0100/0101-0001?11"));
        // The reply carries HookStatus=2 and the two extra fields; afterwards the listener has
        // monitorSuccess 1 true true, and getMonitorHookStatus() returns 2.
        station.answer(monitor, 272, "HookStatus=2", "MonitorHookSupport=1", "VideoDevice=1");
        assertTrue(host.waitFor(() -> listener.got("monitorSuccess 1 true true"), 5000));
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(IntercomCallActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(STATION, ((EventInfo) video.getSerializableExtra("eventInfo")).sn);
        host.start(IntercomCallActivity.class, video);

        assertEquals("2", IntercomManager.getMonitorHookStatus());
        assertEquals("LAN", IntercomManager.getNetStatus());
        assertEquals("FCNAT", IntercomManager.getDeviceStSinfo());
        // Setting the station's localNatType to 4 makes getAppStSinfo() report SNAT.
        station.station.localNatType = 4;
        assertEquals("SNAT", IntercomManager.getAppStSinfo());
        assertEquals("1.1.1.15", IntercomManager.getSDKVersion());
        // A zero rate and channel end up as 8 and 1 in the shared config, while 16 and 2 are kept
        // as given.
        IntercomManager.setAudioRateAndChannel(0, 0);
        assertEquals(8, IntercomConfig.SingletonHolder.getInstance().audioRate);
        assertEquals(1, IntercomConfig.SingletonHolder.getInstance().audioChannel);
        IntercomManager.setAudioRateAndChannel(16, 2);
        assertEquals(16, IntercomConfig.SingletonHolder.getInstance().audioRate);
        assertEquals(2, IntercomConfig.SingletonHolder.getInstance().audioChannel);

        // reconnectIntercom sends 260 to the station, and the 272 reply yields reconnectAck 1.
        IntercomManager.reconnectIntercom();
        station.answer(expect(260, 5000), 272);
        assertTrue(host.waitFor(() -> listener.got("reconnectAck 1"), 5000));
    }

    @Test
    public void monitorListNamesTheStations() {
        IntercomMonitorBean first = new IntercomMonitorBean();
        first.deviceNo = "01010000ff";
        IntercomMonitorBean second = new IntercomMonitorBean();
        second.deviceNo = "0102000201";
        // A deviceName equal to deviceNo shows the same as no name: 01010000ff is shown as
        // 0101-0000 and 0102000201 as 0102-0002-01, while a real name is shown unchanged.
        second.deviceName = second.deviceNo;
        IntercomMonitorBean named = new IntercomMonitorBean();
        named.deviceNo = "0103000301";
        named.deviceName = "东门";
        MainMonListAdapter adapter = new MainMonListAdapter(app);
        adapter.setData(Arrays.asList(first, second, named));
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            View row = adapter.getView(i, null, null);
            names[i] = ((TextView) row.findViewById(R.id.tv_monitor_name)).getText().toString();
        }
        assertEquals(Arrays.asList("0101-0000", "0102-0002-01", "东门"), Arrays.asList(names));
    }
}
