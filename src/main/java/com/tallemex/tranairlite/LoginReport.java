/*
 * Builds a device and app status report as an XML string, using the static context from App.
 * buildReportXml writes a fixed tree under a TA-Reporting root with two sections. tranair-info
 * holds settings values plus fixed false or empty fields. device-info holds values read from
 * telephony, Wi-Fi, secure settings, location and the package manager. Any exception inside the
 * try is logged and makes the method return an empty string instead of a partial document. A
 * successful result is also written to the debug log.
 */
package com.tallemex.tranairlite;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Xml;

import java.io.StringWriter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlSerializer;

public class LoginReport {
	private static Logger log = LoggerFactory.getLogger(LoginReport.class
			.getSimpleName());

	/** Builds the login report XML. */
	public static String buildReportXml() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		// Needs App.onCreate to have run, since the context comes from App's static field.
		Context context = App.getContext();
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			/*
			 * Fields without a data source are filled with empty or false
			 * values.
			 */
			serializer.setOutput(writer);
			// Declares UTF-8 encoding and standalone="yes" in the XML header.
			serializer.startDocument("UTF-8", true);
			{ // top-level
				serializer.startTag("", "TA-Reporting");
				{
					serializer.startTag("", "tranair-info");
					{
						serializer.startTag("", "unit-id");
						serializer.text(Settings.getUnitId());
						serializer.endTag("", "unit-id");

						serializer.startTag("", "TA-version");
						serializer.text(App.getVersionName());
						serializer.endTag("", "TA-version");

						serializer.startTag("", "Default-terminal");
						serializer.text("");
						serializer.endTag("", "Default-terminal");

						serializer.startTag("", "HostIP-URL");
						serializer.text(Settings.getDispatchUrl());
						serializer.endTag("", "HostIP-URL");

						serializer.startTag("", "Terminal");
						serializer.text("false");
						serializer.endTag("", "Terminal");

						serializer.startTag("", "Odometer-Prompt");
						serializer.text("false");
						serializer.endTag("", "Odometer-Prompt");

						serializer.startTag("", "PTT");
						{
							serializer.startTag("", "enabled");
							serializer.text("false");
							serializer.endTag("", "enabled");

							serializer.startTag("", "PTT-server");
							serializer.text("");
							serializer.endTag("", "PTT-server");

							serializer.startTag("", "PTT-port");
							serializer.text("");
							serializer.endTag("", "PTT-port");

							serializer.startTag("", "PTT-user");
							serializer.text(Settings.getUnitId());
							serializer.endTag("", "PTT-user");
						}
						serializer.endTag("", "PTT");

						serializer.startTag("", "Mileage-Prompt");
						serializer.text("false");
						serializer.endTag("", "Mileage-Prompt");

						serializer.startTag("", "Print-Address");
						serializer.text("false");
						serializer.endTag("", "Print-Address");

						serializer.startTag("", "Edit-Payment");
						serializer.text("false");
						serializer.endTag("", "Edit-Payment");

						serializer.startTag("", "Meter-Type");
						serializer.text("");
						serializer.endTag("", "Meter-Type");
					}
					serializer.endTag("", "tranair-info");

					serializer.startTag("", "device-info");
					{
						serializer.startTag("", "Android-version");
						serializer.text(Build.VERSION.RELEASE);
						serializer.endTag("", "Android-version");

						serializer.startTag("", "carrier");
						// A null operator name, and likewise a null device id below, is written as
						// empty text.
						serializer.text(telephonyManager.getNetworkOperatorName() != null ? telephonyManager
								.getNetworkOperatorName() : "");
						serializer.endTag("", "carrier");

						serializer.startTag("", "device-id");
						serializer
								.text(telephonyManager.getDeviceId() != null ? telephonyManager
										.getDeviceId() : "");
						serializer.endTag("", "device-id");

						serializer.startTag("", "device-type");
						serializer.text(Build.MODEL + " (" + Build.DEVICE
								+ ") - API v" + Build.VERSION.SDK_INT);
						serializer.endTag("", "device-type");

						// Written as an empty element with no text.
						serializer.startTag("", "data-signal-strength");
						serializer.endTag("", "data-signal-strength");

						serializer.startTag("", "wifi-status");
						WifiManager wifiManager = (WifiManager) context
								.getSystemService(Context.WIFI_SERVICE);
						serializer.text(Boolean.toString(wifiManager
								.isWifiEnabled()));
						serializer.endTag("", "wifi-status");

						serializer.startTag("", "BT-enabled");
						serializer.text("false");
						serializer.endTag("", "BT-enabled");

						serializer.startTag("", "USB-debugging");
						// Defaults to 0 when the setting is absent, so only a stored value of 1
						// reports true.
						int adb = Secure.getInt(context.getContentResolver(),
								Secure.ADB_ENABLED, 0);
						serializer.text(Boolean.toString(adb == 1));
						serializer.endTag("", "USB-debugging");

						serializer.startTag("", "GPS-enabled");
						LocationManager locationManager = (LocationManager) context
								.getSystemService(Context.LOCATION_SERVICE);
						serializer.text(Boolean.toString(locationManager
								.isProviderEnabled(LocationManager.GPS_PROVIDER)));
						serializer.endTag("", "GPS-enabled");

						serializer.startTag("", "GPS-signal-strength");
						float sum = 0;
						int count = 0;
						GpsStatus gpsStatus = locationManager.getGpsStatus(null);
						for (GpsSatellite e : gpsStatus.getSatellites()) {
							float snr = e.getSnr();
							// The test is false only for NaN, so satellites with a NaN SNR are
							// left out of both sum and count.
							if (snr == snr) {
								sum += snr;
								count++;
							}
						}
						// For example, SNRs of 20 and 30 give the text 25.0x2. With no counted
						// satellites, 0/0 gives NaN and the text becomes "No Satellites!x0".
						sum /= count;
						// the average is NaN when no satellites were counted
						serializer.text((sum == sum ? Float.toString(sum)
								: "No Satellites!")
								+ "x" + Integer.toString(count));
						serializer.endTag("", "GPS-signal-strength");

						serializer.startTag("", "firmware-version");
						// Unlike the other telephony fields, a null firmware version is written as
						// the literal text null.
						serializer.text(telephonyManager
								.getDeviceSoftwareVersion() != null ? telephonyManager
								.getDeviceSoftwareVersion() : "null");
						serializer.endTag("", "firmware-version");

						serializer.startTag("", "phone-number");
						String number = telephonyManager.getLine1Number();
						serializer.text(number == null ? "" : number);
						serializer.endTag("", "phone-number");

						serializer.startTag("", "default-navigator");
						// The navigation intent is only resolved, never started, to find which app
						// would handle it. The first match's package name is reported, and NONE is
						// written when the list is null or empty.
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("google.navigation:q=Tucson+AZ"));
						List<ResolveInfo> resolvedInfo = context
								.getPackageManager().queryIntentActivities(
										intent, PackageManager.MATCH_DEFAULT_ONLY);
						if (resolvedInfo == null) {
							serializer.text("NONE");
						} else if (resolvedInfo.size() == 0) {
							serializer.text("NONE");
						} else {
							serializer.text(resolvedInfo.get(0).activityInfo.applicationInfo.packageName);
						}
						serializer.endTag("", "default-navigator");
					}
					serializer.endTag("", "device-info");
				}
				serializer.endTag("", "TA-Reporting");
			}
			serializer.endDocument();
		} catch (Exception e) {
			log.error("error building report xml", e);
			// Discards everything written so far, so callers get either a complete document or an
			// empty string.
			return "";
		}

		String loginReport = writer.toString();
		log.debug(loginReport);
		return loginReport;
	}

	// don't instantiate
	private LoginReport() {
		// static
	}
}
