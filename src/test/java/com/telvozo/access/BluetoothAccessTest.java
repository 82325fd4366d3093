/*
 * Drives the TelvoZoAccess Bluetooth calls and the BLE screens under Robolectric against two
 * simulated doors, EAST and WEST, and checks what the doors received and what the listeners and
 * screens reported. Each listener call is flattened into one string in results, and opened gates
 * are kept in gates. A test can then wait for one exact string with await and compare the bytes of
 * the packet the door reassembled. setUp turns on the adapter and the BLE feature before it builds
 * the doors, and tearDown destroys the open-door and register flows after every test.
 */
package com.telvozo.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lantavia.alife.Host;
import com.lantavia.alife.R;
import com.lantavia.alife.app.WebPageModule;
import com.telvozo.access.entity.TelvozoGateInfo;
import com.telvozo.access.interfaces.TelvozoBluetoothAccessListener;
import com.telvozo.access.interfaces.TelvozoBtUnlockRegisterListener;
import com.telvozo.access.leelenaccess.BleListAdapter;
import com.telvozo.access.linaccess.BLEActivity;
import com.telvozo.access.linaccess.BluetoothRegisterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAccessTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Copy-on-write, so waitFor's condition and toString can read the list while listener
     * callbacks append to it; each entry is one callback rendered as text, e.g. "onSuccess true
     * 1".
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * Gates reported by open successes, in the order the listener delivered them; cleared before
     * the list scan whose order is checked.
     */
    private final List<TelvozoGateInfo> gates = new ArrayList<>();
    /**
     * Renders each open outcome as "onSuccess <bResult> <count>" or "onFailure <bResult> <code>";
     * in these tests bResult is true for a single-gate or unlock-all request and false for a plain
     * list scan.
     */
    private final TelvozoBluetoothAccessListener access = new TelvozoBluetoothAccessListener() {
        @Override
        public void onSuccess(boolean bResult, List<TelvozoGateInfo> listInfo) {
            gates.addAll(listInfo);
            results.add("onSuccess " + bResult + " " + listInfo.size());
        }

        @Override
        public void onFailure(boolean bResult, String errorCode) {
            results.add("onFailure " + bResult + " " + errorCode);
        }
    };
    /**
     * Register outcomes become "onSuccess" or "onFailure <message>", where the message is the
     * code, e.g. "onFailure 10010".
     */
    private final TelvozoBtUnlockRegisterListener register = new TelvozoBtUnlockRegisterListener() {
        @Override
        public void onSuccess() {
            results.add("onSuccess");
        }

        @Override
        public void onFailure(String message) {
            results.add("onFailure " + message);
        }
    };
    /**
     * Rebuilt in setUp for every test, so result, replyLength, writeStatus and packets changed by
     * one test do not carry into the next.
     */
    private Door east;
    private Door west;

    @Before
    public void setUp() throws Exception {
        // The last steps of some tests switch these off to provoke the matching failures, so each
        // test starts from an enabled adapter with BLE present.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        host.grantManifestPermissions();
        // Made after the adapter setup because each door gets its device from the default adapter.
        east = new Door("TZ-GATE-EAST", "00:11:22:33:44:01");
        west = new Door("TZ-GATE-WEST", "00:11:22:33:44:02");
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that already destroyed a flow themselves, so a
        // flow left running by a test is ended.
        TelvoZoAccess.bluetoothOpenDoorDestroy(app);
        TelvoZoAccess.bluetoothRegisterDestroy(app);
    }

    /**
     * Waits up to 5000 ms for the exact string; the assertion message shows everything recorded so
     * far.
     */
    private void await(String result) {
        assertTrue(result + " in " + results, host.waitFor(() -> results.contains(result), 5000));
    }

    /** scans for the names while the doors advertise, as the phone's radio would hear them */
    private void scan(List<String> names, boolean unlockAll, Door... heard) {
        // run(50) comes before advertising because Door.advertise reaches only LE scan callbacks
        // already registered, so a door advertising before the scan starts would go unheard.
        TelvoZoAccess.bluetoothOpenDoor(app, "10000000000", names, unlockAll, 10, access);
        host.run(50);
        for (Door door : heard) {
            door.advertise(-60);
        }
    }

    @Test
    public void opensAGateAsTheFirstCallThenScansTheList() {
        // Opens one gate known only by its MAC address; WEST answers with its default result 1.
        TelvozoGateInfo gate = new TelvozoGateInfo();
        gate.setMacAddress("00:11:22:33:44:02");
        TelvoZoAccess.bluetoothOpenDoor(app, "10000000000", gate, 10, access);
        await("onSuccess true 1");
        // Bytes 28 to 35 of the 54-byte open packet hold the card number little-endian:
        // 610000000000, the phone number 10000000000 with a 6 put in front (600000000000 +
        // 10000000000).
        byte[] packet = west.packets.get(0);
        assertEquals(54, packet.length);
        assertEquals(0x0E, packet[5]);
        assertEquals(0x06, packet[27]);
        assertEquals(610000000000L, ByteBuffer.wrap(packet, 28, 8).order(ByteOrder.LITTLE_ENDIAN).getLong());

        results.clear();
        // Any result other than 1 counts as a refusal and is reported as 10006, with bResult still
        // true.
        west.result = 2;
        TelvoZoAccess.bluetoothOpenDoor(app, "10000000000", gate, 10, access);
        await("onFailure true 10006");

        results.clear();
        // A phone number that is not all digits fails with 10005 before the call returns, which is
        // why results is checked at once without await.
        TelvoZoAccess.bluetoothOpenDoor(app, "1000000000x", gate, 10, access);
        assertEquals("[onFailure true 10005]", results.toString());

        gates.clear();
        // A list scan without unlock-all opens nothing and reports each matching gate it heard;
        // the MACs come back in advertising order, EAST then WEST.
        scan(Arrays.asList("TZ-GATE-EAST", "TZ-GATE-WEST"), false, east, west);
        await("onSuccess false 2");
        assertEquals(Arrays.asList("00:11:22:33:44:01", "00:11:22:33:44:02"),
                Arrays.asList(gates.get(0).getMacAddress(), gates.get(1).getMacAddress()));
        // After destroy, no receiver for discovery-started broadcasts may remain registered with
        // the application.
        TelvoZoAccess.bluetoothOpenDoorDestroy(app);
        assertEquals(0, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)).count());
    }

    @Test
    public void scanOpensTheOnlyMatchOrSaysWhatItFound() {
        // Both doors advertise but only EAST matches, so exactly one packet is written, and only
        // to EAST.
        scan(Arrays.asList("TZ-GATE-EAST"), true, east, west);
        await("onSuccess true 1");
        assertEquals(1, east.packets.size());

        results.clear();
        // EAST is heard but its name is not in the list, which reports 10006.
        scan(Arrays.asList("TZ-GATE-NORTH"), false, east);
        await("onFailure false 10006");

        results.clear();
        // Nothing advertises over LE here; after 700 ms EAST turns up through a classic discovery
        // broadcast at RSSI -70 and is still reported as found.
        scan(Arrays.asList("TZ-GATE-EAST"), false);
        host.run(700);
        east.discovered((short) -70);
        await("onSuccess false 1");

        results.clear();
        // No door is heard at all, so the scan ends with 10003 within the 5 s that await allows.
        scan(Arrays.asList("TZ-GATE-EAST"), false);
        await("onFailure false 10003");

        results.clear();
        // A 20-byte reply stops before byte 27, so the result is missing and the open fails with
        // 10006 even though the door stored the packet.
        east.replyLength = 20;
        scan(Arrays.asList("TZ-GATE-EAST"), true, east);
        await("onFailure true 10006");

        results.clear();
        // Writes refused with GATT_WRITE_NOT_PERMITTED are not stored by the door, so packets
        // stays at 2: one from the first scan and one from the short-reply attempt.
        east.replyLength = 31;
        east.writeStatus = BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        scan(Arrays.asList("TZ-GATE-EAST"), true, east);
        await("onFailure true 10006");
        assertEquals(2, east.packets.size());

        // Both the adapter and its shadow flag are turned off; the scan then fails with 10001
        // before returning.
        BluetoothAdapter.getDefaultAdapter().disable();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        results.clear();
        scan(Arrays.asList("TZ-GATE-EAST"), false);
        assertEquals("[onFailure false 10001]", results.toString());
    }

    @Test
    public void registersThePhoneOnANamedDevice() throws Exception {
        // Registration targets one device name; WEST advertises first and must be skipped.
        TelvoZoAccess.bluetoothRegister(app, "10000000000", "TZ-GATE-EAST", 10, register);
        host.run(50);
        west.advertise(-60);
        east.advertise(-60);
        await("onSuccess");
        // The register card is 73 bytes, byte 5 is 0x0C where the open packet had 0x0E, and bytes
        // 28 to 35 carry the bare phone number with no prefix.
        byte[] card = east.packets.get(0);
        assertEquals(73, card.length);
        assertEquals(0x0C, card[5]);
        assertEquals(10000000000L, ByteBuffer.wrap(card, 28, 8).order(ByteOrder.LITTLE_ENDIAN).getLong());
        assertTrue(west.packets.isEmpty());
        // Another 1500 ms shows the listener is called once: results must still hold a single
        // onSuccess.
        host.run(1500);
        assertEquals("[onSuccess]", results.toString());
        TelvoZoAccess.bluetoothRegisterDestroy(app);

        results.clear();
        // A refused register (result 0) reports 10010; each case destroys the flow before the next
        // one starts.
        east.result = 0;
        TelvoZoAccess.bluetoothRegister(app, "10000000000", "TZ-GATE-EAST", 10, register);
        host.run(50);
        east.advertise(-60);
        await("onFailure 10010");
        TelvoZoAccess.bluetoothRegisterDestroy(app);

        results.clear();
        // result is still 0 from the previous case and the reply is also cut to 20 bytes; this too
        // ends in 10010.
        east.replyLength = 20;
        TelvoZoAccess.bluetoothRegister(app, "10000000000", "TZ-GATE-EAST", 10, register);
        host.run(50);
        east.advertise(-60);
        await("onFailure 10010");
        TelvoZoAccess.bluetoothRegisterDestroy(app);

        results.clear();
        // An empty device name and a non-numeric phone number each fail at once with 10005, in
        // call order.
        TelvoZoAccess.bluetoothRegister(app, "10000000000", "", 10, register);
        TelvoZoAccess.bluetoothRegister(app, "abc", "TZ-GATE-EAST", 10, register);
        assertEquals("[onFailure 10005, onFailure 10005]", results.toString());
    }

    @Test
    public void registrationDestroyedBeforeTheDoorIsHeardWritesNothing() {
        // Destroying after the scan starts but before EAST advertises leaves no callback for
        // advertise to reach, so no packet is written and no listener is called even after 1500
        // ms.
        TelvoZoAccess.bluetoothRegister(app, "10000000000", "TZ-GATE-EAST", 10, register);
        host.run(50);
        TelvoZoAccess.bluetoothRegisterDestroy(app);
        east.advertise(-60);
        host.run(1500);
        assertTrue(east.packets.isEmpty());
        assertEquals("[]", results.toString());
    }

    @Test
    public void gateListShowsNameAndId() {
        // The row shows the gate name in tv_dev_name and its id in the view with id tv_dev_rssi.
        TelvozoGateInfo gate = new TelvozoGateInfo();
        gate.setName("TZ-GATE-EAST");
        gate.setId("003101");
        BleListAdapter adapter = new BleListAdapter(app);
        adapter.setData(Arrays.asList(gate));
        View row = adapter.getView(0, null, null);
        assertEquals(1, adapter.getCount());
        assertEquals("TZ-GATE-EAST", ((TextView) row.findViewById(R.id.tv_dev_name)).getText().toString());
        assertEquals("003101", ((TextView) row.findViewById(R.id.tv_dev_rssi)).getText().toString());
    }

    @Test
    public void bluetoothScreenOpensTheDoorOrSaysWhy() {
        // The screen takes the user's phone number from this static field and the door names from
        // the deviceName extra.
        WebPageModule.telvozoAccessName = "10000000000";
        Intent intent = new Intent(app, BLEActivity.class)
                .putStringArrayListExtra("deviceName", new ArrayList<>(Arrays.asList("TZ-GATE-EAST")));
        BLEActivity screen = host.start(BLEActivity.class, intent);
        host.run(50);
        east.advertise(-60);
        // On success the screen shows a toast, sets BLEText, broadcasts openDoor_callback with
        // type "2", then finishes.
        assertTrue(host.waitFor(() -> "开门成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        TextView text = screen.findViewById(R.id.BLEText);
        assertEquals("开锁成功,本页面即将关闭..", text.getText().toString());
        Intent opened = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("openDoor_callback", opened.getAction());
        assertEquals("2", opened.getStringExtra("type"));
        assertTrue(host.waitFor(screen::isFinishing, 5000));

        // With EAST refusing, a second screen writes a second packet and shows the failure text.
        east.result = 0;
        BLEActivity refused = host.start(BLEActivity.class, intent);
        host.run(50);
        east.advertise(-60);
        TextView refusedText = refused.findViewById(R.id.BLEText);
        assertTrue(host.waitFor(() -> east.packets.size() == 2
                && "开锁失败,请检查周围是否有蓝牙设备".equals(refusedText.getText().toString()), 5000));

        // A third screen is mid-attempt with the still-refusing EAST when a direct
        // bluetoothOpenDoor call arrives 600 ms later; within 3 s that screen must show the busy
        // message.
        BLEActivity busy = host.start(BLEActivity.class, intent);
        host.run(50);
        east.advertise(-60);
        host.run(600);
        TelvoZoAccess.bluetoothOpenDoor(app, "10000000000", Arrays.asList("TZ-GATE-WEST"), false, 10, access);
        TextView busyText = busy.findViewById(R.id.BLEText);
        assertTrue(host.waitFor(() -> "设备正在使用，请稍后再试".equals(busyText.getText().toString()), 3000));
    }

    @Test
    public void bluetoothScreenWithoutBleSaysSoAndScansNothing() {
        // Without the BLE feature the screen only shows its unsupported message and registers no
        // LE scan callback.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        BLEActivity screen = host.start(BLEActivity.class, new Intent(app, BLEActivity.class)
                .putStringArrayListExtra("deviceName", new ArrayList<>(Arrays.asList("TZ-GATE-EAST"))));
        host.run(50);
        assertEquals("您的手机不支持蓝牙功能！", ((TextView) screen.findViewById(R.id.BLEText)).getText().toString());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void leavingTheBluetoothScreenMidScanOpensNothing() {
        WebPageModule.telvozoAccessName = "10000000000";
        // Built with ActivityController so that after the back click the lifecycle can be stepped
        // through to destroy.
        ActivityController<BLEActivity> screen = Robolectric.buildActivity(BLEActivity.class, new Intent(app, BLEActivity.class)
                .putStringArrayListExtra("deviceName", new ArrayList<>(Arrays.asList("TZ-GATE-EAST")))).setup();
        host.run(50);
        screen.get().findViewById(R.id.BLEBack).performClick();
        // EAST advertises only after the screen is destroyed; 2500 ms later it must have received
        // nothing, and no LE scan callback may be left.
        screen.pause().stop().destroy();
        east.advertise(-60);
        host.run(2500);
        assertTrue(east.packets.isEmpty());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void registerScreenRegistersTheLoggedInUser() {
        // The register screen uses the logged-in number, not a typed one.
        WebPageModule.telvozoAccessName = "10000000000";
        BluetoothRegisterActivity screen = host.start(BluetoothRegisterActivity.class,
                new Intent(app, BluetoothRegisterActivity.class));
        // With the device name field still empty, the click only prompts for a name.
        screen.findViewById(R.id.btn_register).performClick();
        assertEquals("请输入设备名称", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.et_devicename)).setText("TZ-GATE-WEST");
        screen.findViewById(R.id.btn_register).performClick();
        host.run(50);
        west.advertise(-60);
        assertTrue(host.waitFor(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(10000000000L, ByteBuffer.wrap(west.packets.get(0), 28, 8)
                .order(ByteOrder.LITTLE_ENDIAN).getLong());
    }
}
