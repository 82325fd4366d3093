/*
 * Drives the Bluetooth door-opening operation under Robolectric against simulated doors. Each test
 * checks the JSON packet a door receives and the listener callback a request ends with. A typical
 * test starts an openDoor request and runs the host briefly so the request can begin. It then has
 * a door advertise and waits until the listener records a result. Callbacks are kept as plain
 * strings in results, so each assertion compares the whole callback history of one request.
 */
package com.telvozo.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lantavia.alife.Host;
import com.telvozo.access.entity.TelvozoGateInfo;
import com.telvozo.access.interfaces.TelvozoBluetoothOperationListener;
import com.telvozo.access.utils.TelvozoBluetoothOperation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TelvozoBluetoothOperationTest {
    /**
     * The code names one device, TZ-GATE-EAST with deviceNo 101, and card 610000000000; the tests
     * expect the door to receive that card and the gate id 003101.
     */
    private static final String CODE = "{\"useType\":1,\"cardNo\":610000000000,"
            + "\"deviceList\":[{\"deviceName\":\"TZ-GATE-EAST\",\"deviceNo\":\"101\"}]}";
    private final Host host = new Host();
    /**
     * Callbacks append here while the test thread polls it inside waitFor, hence a copy-on-write
     * list.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private TelvozoBluetoothOperation operation;
    private Door east;

    @Before
    public void setUp() {
        // An enabled adapter and a declared BLE feature are set before getInstance, so every test
        // starts on a device that can scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The east door carries the name from CODE and the MAC that the gate in the second test
        // also uses.
        east = new Door("TZ-GATE-EAST", "00:11:22:33:44:01");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        operation = TelvozoBluetoothOperation.getInstance(caller, new TelvozoBluetoothOperationListener() {
            @Override
            public void onSuccess(String msg) {
                results.add("onSuccess " + msg);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                results.add("onFailure " + errorMsg);
            }

            @Override
            public void onSelect(ArrayList<TelvozoGateInfo> list) {
                results.add("onSelect " + list);
            }
        });
    }

    @After
    public void tearDown() {
        operation.destroy();
    }

    @Test
    public void opensTheNamedDoorWithTheCardOfTheCode() throws Exception {
        // host.run(50) gives the request time to start before the door advertises.
        operation.openDoor(CODE, 3);
        host.run(50);
        east.advertise(-60);
        assertTrue(host.waitFor(() -> !results.isEmpty(), 5000));
        JSONObject sent = new JSONObject(new String(east.packets.get(0), StandardCharsets.US_ASCII));
        assertEquals(610000000000L, sent.getLong("cardId"));
        assertEquals("003101", sent.getString("gateDeviceId"));
        // waitFor already returned on the first callback; the extra 3.5 s checks that no second
        // callback follows it.
        host.run(3500);
        assertEquals("[onSuccess 003101]", results.toString());

        results.clear();
        // With the door's result set to 0, the same request ends in onFailure with message 10006
        // instead of onSuccess.
        east.result = 0;
        operation.openDoor(CODE, 3);
        host.run(50);
        east.advertise(-60);
        assertTrue(host.waitFor(() -> !results.isEmpty(), 5000));
        assertEquals("[onFailure 10006]", results.toString());

        results.clear();
        // A 20-byte reply from the door also ends in onFailure 10006.
        east.replyLength = 20;
        operation.openDoor(CODE, 3);
        host.run(50);
        east.advertise(-60);
        assertTrue(host.waitFor(() -> !results.isEmpty(), 5000));
        assertEquals("[onFailure 10006]", results.toString());
    }

    @Test
    public void opensAGateRightAwayThenTheNamedDoor() {
        TelvozoGateInfo gate = new TelvozoGateInfo();
        gate.setId("003101");
        gate.setMacAddress("00:11:22:33:44:01");
        // Passing a gate with an id and a MAC makes openDoor succeed with no host.run and no
        // advertising; the callback reports the gate's id.
        operation.openDoor(CODE, 3, gate);
        assertTrue(host.waitFor(() -> !results.isEmpty(), 5000));
        assertEquals("[onSuccess 003101]", results.toString());

        results.clear();
        operation.openDoor(CODE, 3);
        host.run(50);
        // The west door advertises first, but only the door named in CODE gets a packet: east ends
        // with two, one from each openDoor.
        new Door("TZ-GATE-WEST", "00:11:22:33:44:02").advertise(-60);
        east.advertise(-60);
        assertTrue(host.waitFor(() -> !results.isEmpty(), 5000));
        assertEquals("[onSuccess 003101]", results.toString());
        assertEquals(2, east.packets.size());
    }

    @Test
    public void failureByTimeoutEndsTheRequest() {
        // With 1 as the second argument, onFailure arrives within 3 s while no door advertises.
        operation.openDoor(CODE, 1);
        assertTrue(host.waitFor(() -> !results.isEmpty(), 3000));
        // After that failure, a finished-discovery broadcast and 30 advertisements over 3 s must
        // add no callback and send no packet, showing the request is over.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        for (int i = 0; i < 30; i++) {
            east.advertise(-60);
            host.run(100);
        }
        assertEquals("[onFailure 10006]", results.toString());
        assertTrue(east.packets.isEmpty());
    }

    @Test
    public void closeEndsTheRequestUnderWay() {
        operation.openDoor(CODE, 2);
        host.run(1200);
        // close() 1.2 s into the request cancels it silently: no callback, no packet, and
        // discovery is off.
        operation.close();
        for (int i = 0; i < 20; i++) {
            east.advertise(-60);
            host.run(100);
        }
        assertTrue(results.isEmpty());
        assertTrue(east.packets.isEmpty());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // A later openDoor still works after close.
        operation.openDoor(CODE, 3);
        host.run(50);
        east.advertise(-60);
        assertTrue(host.waitFor(() -> !results.isEmpty(), 5000));
        assertEquals("[onSuccess 003101]", results.toString());
    }

    @Test
    public void unknownNameAndBadCodeFail() {
        // A discovery report before any openDoor produces no callback.
        east.discovered((short) -60);
        host.run(50);
        assertTrue(results.isEmpty());

        operation.openDoor(CODE.replace("TZ-GATE-EAST", "TZ-GATE-NORTH"), 2);
        host.run(50);
        east.advertise(-60);
        assertTrue(host.waitFor(() -> !results.isEmpty(), 5000));
        assertEquals("[onFailure 10006]", results.toString());

        results.clear();
        // A code without cardNo or deviceList fails at once with 10005, before any host.run.
        operation.openDoor("{\"useType\":1}", 2);
        assertEquals("[onFailure 10005]", results.toString());
    }
}
