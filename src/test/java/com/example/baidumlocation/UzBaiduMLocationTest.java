/*
 * Tests the location module under Robolectric: each test calls jsmethod_* entry points with JSON
 * parameters, feeds location fixes through the shadow LocationManager, and lets Host run the main
 * looper so the module's callbacks arrive. Results are read back as the JSON objects collected in
 * each UZModuleContext's results. The tests cover a single request answered by the configured
 * provider, continuous updates alongside single requests and stopping, and coordinate conversion.
 */
package com.example.baidumlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.lantavia.alife.Host;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UzBaiduMLocationTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh Host, module and
     * LocationManager handle.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final UzBaiduMLocation module = new UzBaiduMLocation(new UZWebView(app));
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        // Grants every permission the manifest requests before any module call.
        host.grantManifestPermissions();
    }

    private static UZModuleContext call(String params) throws Exception {
        // Each call gets its own context, so results can be counted per call.
        return new UZModuleContext(new JSONObject(params));
    }

    /** the device gets a fix from a provider, two seconds after the last */
    private void fix(String provider, double latitude, double longitude, long time) {
        // Altitude 42 and speed 1.5 are fixed so the tests can assert them; the host then runs
        // 2100 ms, so consecutive fixes are more than two seconds apart in real time.
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(42);
        location.setSpeed(1.5f);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        host.run(2100);
    }

    /**
     * With battery_saving accuracy only network fixes count: the GPS fix leaves no result, the
     * first network fix answers, and the second adds nothing.
     */
    @Test
    public void singleLocationAnswersOneFixOfTheConfiguredProvider() throws Exception {
        module.jsmethod_configManager(call("{\"coordinateType\":\"BMK09LL\",\"accuracy\":\"battery_saving\",\"locationTimeout\":5}"));
        UZModuleContext single = call("{\"reGeocode\":true}");
        module.jsmethod_singleLocation(single);
        fix(LocationManager.GPS_PROVIDER, 1, 1, 1700000000000L);
        assertTrue(single.results.isEmpty());
        fix(LocationManager.NETWORK_PROVIDER, 39.915, 116.404, 1700000002000L);
        fix(LocationManager.NETWORK_PROVIDER, 39.916, 116.405, 1700000004000L);

        assertEquals(1, single.results.size());
        JSONObject ret = single.results.get(0);
        assertTrue(ret.getBoolean("status"));
        JSONObject location = ret.getJSONObject("location");
        assertEquals(39.915, location.getDouble("latitude"), 0);
        assertEquals(116.404, location.getDouble("longitude"), 0);
        assertEquals(42, location.getDouble("altitude"), 0);
        assertEquals(1.5, location.getDouble("speed"), 0);
        // The timestamp is the fix's own time, 2000 ms after the ignored GPS fix.
        assertEquals(1700000002000L, location.getLong("timestamp"));
        // Even with reGeocode true, the test expects networkState 0, an empty city and an empty
        // poiList.
        assertEquals(0, ret.getInt("networkState"));
        JSONObject reGeo = ret.getJSONObject("reGeo");
        assertEquals("", reGeo.getString("city"));
        assertEquals(0, reGeo.getJSONArray("poiList").length());
    }

    /**
     * With no configuration, GPS fixes reach the continuous callback, one result per fix.
     */
    @Test
    public void startReportsEveryFixUntilStoppedAndStartsAgain() throws Exception {
        UZModuleContext continuous = call("{}");
        module.jsmethod_start(continuous);
        fix(LocationManager.GPS_PROVIDER, 31.23, 121.47, 1700000000000L);
        fix(LocationManager.GPS_PROVIDER, 31.24, 121.48, 1700000002000L);
        assertEquals(2, continuous.results.size());
        assertEquals(31.24, continuous.results.get(1).getJSONObject("location").getDouble("latitude"), 0);

        // a single location meanwhile ends only its own callback
        UZModuleContext single = call("{}");
        module.jsmethod_singleLocation(single);
        fix(LocationManager.GPS_PROVIDER, 31.25, 121.49, 1700000004000L);
        fix(LocationManager.GPS_PROVIDER, 31.26, 121.50, 1700000006000L);
        // The single request was answered by the first of the two fixes, while the continuous
        // callback got both (2 + 2 = 4).
        assertEquals(1, single.results.size());
        assertEquals(4, continuous.results.size());

        // After stopping, a further fix reaches no callback.
        module.jsmethod_stopLocation(call("{}"));
        fix(LocationManager.GPS_PROVIDER, 31.27, 121.51, 1700000008000L);
        assertEquals(4, continuous.results.size());

        // started again: the new callback, with the settings of now
        module.jsmethod_configManager(call("{\"accuracy\":\"battery_saving\"}"));
        UZModuleContext again = call("{}");
        module.jsmethod_start(again);
        // The network fix reaches only the newly started callback.
        fix(LocationManager.NETWORK_PROVIDER, 31.28, 121.52, 1700000010000L);
        assertEquals(1, again.results.size());
        assertEquals(4, continuous.results.size());
    }

    /**
     * BMK09LL degrees and BMK09MC Mercator inputs are checked against fixed GCJ02 outputs within
     * 1e-9; a WGS84 source is expected to be answered with status false.
     */
    @Test
    public void transConvertsBaiduCoordinatesToGcj02() throws Exception {
        UZModuleContext degrees = call("{\"srcType\":\"BMK09LL\",\"latitude\":39.915,\"longitude\":116.404}");
        module.jsmethod_trans(degrees);
        JSONObject location = degrees.results.get(0).getJSONObject("location");
        assertEquals(116.39762729119315, location.getDouble("longitude"), 1e-9);
        assertEquals(39.90865673957631, location.getDouble("latitude"), 1e-9);

        UZModuleContext mercator = call("{\"srcType\":\"BMK09MC\",\"latitude\":4832666.423350099,\"longitude\":12943772.884424742}");
        module.jsmethod_trans(mercator);
        location = mercator.results.get(0).getJSONObject("location");
        assertEquals(116.26822672604581, location.getDouble("longitude"), 1e-9);
        assertEquals(39.95534502392404, location.getDouble("latitude"), 1e-9);

        UZModuleContext other = call("{\"srcType\":\"WGS84\",\"latitude\":39.9,\"longitude\":116.4}");
        module.jsmethod_trans(other);
        assertFalse(other.results.get(0).getBoolean("status"));
    }
}
