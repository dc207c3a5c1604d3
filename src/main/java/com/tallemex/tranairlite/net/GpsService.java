/*
 * A bound service that reports the device position to the dispatcher as GPS messages. GPS fixes
 * arrive through a listener after each 500 m of movement. A handler timer also re-sends the last
 * known fix after four minutes. Every send reschedules that timer, so a time-based update goes out
 * only after four minutes with no other send. Updates are tagged "K" for the first fix and for
 * status requests from bound clients through the binder, "D" for later movement, and "T" for timer
 * sends.
 */
package com.tallemex.tranairlite.net;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.tallemex.tranairlite.Settings;

import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GpsService extends Service {
	private static final Logger log = LoggerFactory.getLogger(GpsService.class.getSimpleName());
	/**
	 * At most six decimals, with trailing zeros dropped.
	 */
	private static final DecimalFormat latLongFormat = new DecimalFormat("#.######");
	private static final int	INTERVAL_DISTANCE_METERS	= 500;		// meters
	private static final long	INTERVAL_TIME_MILLIS		= 240000;	// four minutes
	private static final String	UPDATE_TYPE_TIME = "T";
	private static final String	UPDATE_TYPE_DISTANCE = "D";
	private static final String	UPDATE_TYPE_STATUS = "K";
	/**
	 * Multiplying by this converts metres per second to miles per hour.
	 */
	private static final float	M_S_TO_MPH = 2.2369363f;
	private static final float	M_S_TO_KMH = 3.6f;

	private LocationManager locationManager;
	private LocationListener locationListener;
	private final GpsBinder binder = new GpsBinder();
	private final Handler handler = new Handler();
	private final Runnable updater = new Runnable() {
		@Override
		public void run() {
			// With no fix yet, the timer just reschedules itself. With a fix, sendUpdate does the
			// rescheduling.
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				sendUpdate(location, UPDATE_TYPE_TIME);
			} else {
				handler.postDelayed(this, INTERVAL_TIME_MILLIS);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		locationListener = new LocationListener() {
			private Location lastLocationSent;
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				// ignore
			}
			@Override
			public void onProviderEnabled(String provider) {
				// ignore
			}
			@Override
			public void onProviderDisabled(String provider) {
				// ignore
			}
			@Override
			public void onLocationChanged(Location location) {
				// Only the first fix after creation is tagged as a status update. lastLocationSent
				// is only ever checked for null.
				if (lastLocationSent == null) {
					sendUpdate(location, UPDATE_TYPE_STATUS);
					lastLocationSent = location;
				} else {
					sendUpdate(location, UPDATE_TYPE_DISTANCE);
					lastLocationSent = location;
				}
			}
		};

		// A minimum time of 0 and a minimum distance of 500 m mean the listener fires only on
		// movement.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, INTERVAL_DISTANCE_METERS, locationListener);
		// The first timer check runs four minutes after creation, not at once.
		handler.postDelayed(updater, INTERVAL_TIME_MILLIS);

		log.debug("service created");
	}

	public class GpsBinder extends Binder {
		/**
		 * Does nothing when the GPS provider has no last known fix.
		 */
		public void sendStatusUpdate() {
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				sendUpdate(location, UPDATE_TYPE_STATUS);
			}
		}
	}

	/**
	 * Builds "lat,lon,speed,heading,type". For example, with lat -33.5, lon 151.2, 10 m/s imperial
	 * and bearing 350 the code gives "S 33.5,E 151.2,22,0,T": 10 × 2.2369 rounds to 22, and 350/45
	 * rounds to 8, 8 × 45 = 360, and % 360 makes it 0.
	 */
	private void sendUpdate(Location location, String updateType) {
		// send this device online and current location to server
		double lat = location.getLatitude();
		// convert to format: N 47.204321
		String latitude = (lat >= 0 ? "N " : "S ") + latLongFormat.format(Math.abs(lat));
		double lon = location.getLongitude();
		// convert to format: W 96.879801
		String longitude = (lon >= 0 ? "E " : "W ") + latLongFormat.format(Math.abs(lon));
		float spd = location.getSpeed();
		String speed = Integer.toString(Math.round(spd * (Settings.isMetric() ? M_S_TO_KMH : M_S_TO_MPH)));
		// The bearing is snapped to the nearest 45-degree point, and % 360 turns a rounded 360
		// into 0.
		final String heading = Integer.toString((Math.round(location.getBearing() / 45f) * 45) % 360);
		final String gpsData = latitude + "," + longitude + "," + speed + "," + heading + ',' + updateType;
		log.debug("sending update: {}", gpsData);
		Comms.sendMessage(GpsService.this, new TallemexMessage(Command.GPS, gpsData), null);
		// Removing before posting keeps only one timer pending, so each send restarts the
		// four-minute wait.
		handler.removeCallbacks(updater);
		handler.postDelayed(updater, INTERVAL_TIME_MILLIS);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		locationManager.removeUpdates(locationListener);
		handler.removeCallbacks(updater);
		// Also drops any GPS sends from Comms still tagged with this service.
		Comms.cancelRequests(this);
		log.debug("service destroyed");
	}
}
