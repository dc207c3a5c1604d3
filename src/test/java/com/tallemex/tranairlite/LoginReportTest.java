/*
 * Sets phone, wifi, debugging and package state through Robolectric shadows, then checks the
 * fields that LoginReport.buildReportXml writes. assertHas matches the exact text
 * <element>value</element>, so attributes or whitespace around a value would not match.
 */
package com.tallemex.tranairlite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import org.junit.Test;

public class LoginReportTest extends AppTestCase {
	private static void assertHas(String xml, String element, String value) {
		assertTrue(element + " in " + xml, xml.contains("<" + element + ">" + value + "</" + element + ">"));
	}

	@Test
	public void reportHoldsTheUnitAndTheDevicesState() {
		Settings.setUnitId(UNIT);
		// Only dispatch_URL is configured, and the report writes it as HostIP-URL.
		Settings.parseConfigXml("<TA_config_response><dispatch_URL>" + dispatch.getDispatchUrl()
				+ "</dispatch_URL></TA_config_response>");
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setNetworkOperatorName("Stand-in Mobile");
		shadowOf(phone).setDeviceId("358240051111110");
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		// ADB_ENABLED set to 1 is reported as USB-debugging true.
		Secure.putInt(app.getContentResolver(), Secure.ADB_ENABLED, 1);

		String xml = LoginReport.buildReportXml();
		assertHas(xml, "unit-id", UNIT);
		assertHas(xml, "TA-version", "1.0");
		assertHas(xml, "HostIP-URL", dispatch.getDispatchUrl());
		assertHas(xml, "Android-version", Build.VERSION.RELEASE);
		assertHas(xml, "carrier", "Stand-in Mobile");
		assertHas(xml, "device-id", "358240051111110");
		assertHas(xml, "device-type", Build.MODEL + " (" + Build.DEVICE + ") - API v" + Build.VERSION.SDK_INT);
		assertHas(xml, "wifi-status", "true");
		assertHas(xml, "USB-debugging", "true");
		// GPS-enabled is true because AppTestCase enables the GPS provider in setup; no satellite
		// status has been reported yet.
		assertHas(xml, "GPS-enabled", "true");
		assertHas(xml, "GPS-signal-strength", "No Satellites!x0");
		// No activity resolves a navigation intent yet, so the report writes NONE.
		assertHas(xml, "default-navigator", "NONE");

		// Registers an app that resolves a google.navigation view intent, so the second report
		// names its package as the default navigator.
		ResolveInfo navigator = new ResolveInfo();
		navigator.activityInfo = new ActivityInfo();
		navigator.activityInfo.applicationInfo = new ApplicationInfo();
		navigator.activityInfo.applicationInfo.packageName = "com.example.navigator";
		navigator.activityInfo.packageName = "com.example.navigator";
		navigator.activityInfo.name = "Navigate";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=Tucson+AZ")), navigator);
		assertHas(LoginReport.buildReportXml(), "default-navigator", "com.example.navigator");
	}
}
