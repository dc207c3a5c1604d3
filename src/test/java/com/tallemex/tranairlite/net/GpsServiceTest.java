/*
 * Logs in, feeds fixes through the shadow LocationManager and reads the GPS reports the dispatch
 * server received from the unit. The tests fix the report text: lettered latitude and longitude,
 * speed, heading and a trailing letter. They also fix when reports are sent and that reports stop
 * once the service is stopped.
 */
package com.tallemex.tranairlite.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.tallemex.tranairlite.AppTestCase;
import com.tallemex.tranairlite.Settings;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class GpsServiceTest extends AppTestCase {
	private ShadowLocationManager locations() {
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	private static Location fix(double lat, double lon, float speed, float bearing) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setBearing(bearing);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private List<String> gps() {
		// Keeps messages containing |GPS| and cuts through the end of that marker (+5, its
		// length), leaving the report fields.
		return dispatch.received(UNIT).stream().filter(m -> m.contains("|GPS|")).map(m -> m.substring(m.indexOf("|GPS|") + 5))
				.collect(java.util.stream.Collectors.toList());
	}

	/**
	 * Waits for exactly count reports, so an overshoot never satisfies the check and times out.
	 */
	private void waitForGps(int count) {
		waitFor(count + " GPS reports", () -> gps().size() == count);
	}

	@Test
	public void reportsTheFirstFixThenEach500mThenEveryFourMinutes() {
		login();
		locations().simulateLocation(fix(32.2217, -110.9265, 13.4f, 100f));
		waitForGps(1);
		// 13.4 m/s is about 30 mph, and bearing 100 is reported as 90.
		assertEquals("N 32.2217,W 110.9265,30,90,K", gps().get(0));
		// Latitude moves 0.006 degrees, about 667 m, so a second report follows.
		locations().simulateLocation(fix(32.2277, -110.9265, 0f, 350f));
		waitForGps(2);
		assertEquals("N 32.2277,W 110.9265,0,0,D", gps().get(1));
		// Four minutes on the looper clock with no new fix brings a third report of the last
		// position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		waitForGps(3);
		assertEquals("N 32.2277,W 110.9265,0,0,T", gps().get(2));
	}

	@Test
	public void metricSpeedAndStatusOnDemandThenStopping() {
		dispatch.metric = "true";
		login();
		assertEquals(true, Settings.isMetric());
		locations().simulateLocation(fix(-33.8688, 151.2093, 13.4f, 200f));
		waitForGps(1);
		// With metric on, 13.4 m/s is 48 km/h, and bearing 200 is reported as 180.
		assertEquals("S 33.8688,E 151.2093,48,180,K", gps().get(0));
		GpsService service = service(GpsService.class);
		((GpsService.GpsBinder) service.onBind(null)).sendStatusUpdate();
		waitForGps(2);
		assertEquals("S 33.8688,E 151.2093,48,180,K", gps().get(1));

		// Once the stop has been carried out by pumpServices, a new fix and five minutes of clock
		// bring no third report.
		service.stopService(new android.content.Intent(app, GpsService.class));
		pumpServices();
		locations().simulateLocation(fix(-33.9, 151.3, 0f, 0f));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		idleFor(300);
		assertEquals(2, gps().size());
	}
}
