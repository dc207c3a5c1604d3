/*
 * Walks LoginActivity through its whole flow against the fake dispatcher and gateway: the safety
 * agreement and GPS check, unit id validation, config download, the LOGON exchange, version
 * updates and the card reader menu. A successful login stores the received configuration in
 * Settings, starts the polling and GPS services and opens ClearActivity. Failures re-enable the
 * login button, stop polling or end the app. Replies are asynchronous, so each step waits for the
 * alert, toast or activity it expects.
 */
package com.tallemex.tranairlite.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.EditText;

import com.tallemex.tranairlite.AppTestCase;
import com.tallemex.tranairlite.DeviceManager;
import com.tallemex.tranairlite.R;
import com.tallemex.tranairlite.Session;
import com.tallemex.tranairlite.Settings;
import com.tallemex.tranairlite.net.GpsService;
import com.tallemex.tranairlite.net.PollingService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestCase {

	/**
	 * Opens the login screen, fills in unit and PIN, and presses login; callers then wait for
	 * whatever the attempt produces.
	 */
	private LoginActivity startLogin(String unit, String pin) {
		LoginActivity login = openLogin();
		type(login, R.id.unitIdText, unit);
		type(login, R.id.pinText, pin);
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}

	@Test
	public void safetyAgreementOkWarnsWhenGpsIsOffAndYesOpensLocationSettings() {
		// GPS is switched off before the screen opens, so accepting the safety agreement shows the
		// disabled-GPS warning.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		LoginActivity login = openLogin();
		AlertDialog warning = latestAlert();
		assertEquals(login.getString(R.string.message_gps_disabled), message(warning));
		click(warning, DialogInterface.BUTTON_POSITIVE);
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(login).getNextStartedActivity().getAction());
	}

	@Test
	public void cancelOrBackOnSafetyAgreementEndsTheApp() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Negative on the safety agreement ends the app: the screen finishes, no swipe device
		// remains, and the polling and then the GPS service are stopped, in that order.
		click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(login.isFinishing());
		assertNull(DeviceManager.getSwipe());
		assertEquals(PollingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(GpsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A back key on the agreement dialog ends the app the same way.
		latestAlert().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(again.isFinishing());
	}

	@Test
	public void loginIsEnabledOnlyForAValidUnitIdAndTheLastOneIsFilledIn() {
		Settings.setUnitId("CD34");
		LoginActivity login = openLogin();
		assertEquals("CD34", ((EditText) login.findViewById(R.id.unitIdText)).getText().toString());
		// Each pair gives a unit id and the expected enabled state of the login button; the stored
		// id CD34 is filled in before any typing.
		String[][] cases = { { "AB12", "true" }, { "AB012", "false" }, { "A1", "false" }, { "ABCD99999", "true" } };
		for (String[] c : cases) {
			type(login, R.id.unitIdText, c[0]);
			assertEquals(c[0], Boolean.parseBoolean(c[1]), login.findViewById(R.id.loginButton).isEnabled());
		}
	}

	@Test
	public void loginStoresConfigAndDriverThenOpensClearScreen() {
		// The fake dispatcher puts these values in its config reply, and they are checked below as
		// the credit surcharge and the metric flag.
		dispatch.fee = "1.50";
		dispatch.metric = "true";
		login();
		assertEquals(UNIT, Settings.getUnitId());
		assertEquals(dispatch.getDispatchUrl(), Settings.getDispatchUrl());
		assertEquals("Stand-in Cab Co", Settings.getFleetName());
		assertEquals("suregate", Settings.getPaymentProcessor());
		assertEquals(gateway.getUrl("suregate"), Settings.getPaymentUrl());
		assertEquals(dispatch.paymentUser, Settings.getPaymentUser());
		assertEquals("1.50", Settings.getCreditSurcharge().toString());
		assertTrue(Settings.isMetric());
		assertEquals("tranairlite-1.0", Settings.getAvailableVersion());
		assertEquals("LIC-1001", Settings.getOperatorLicense());
		assertEquals("42", Settings.getTaxiNumber());
		// The first message dispatch receives is LOGON carrying the PIN.
		assertTrue(dispatch.received(UNIT).get(0).endsWith("|LOGON|" + PIN));
		assertNotNull(service(PollingService.class));
		assertNotNull(service(GpsService.class));
	}

	@Test
	public void noProcessorConfiguredWarnsThenLogsIn() {
		// An empty processor leaves the payment URL empty and shows a warning, but login still
		// goes on once the warning is dismissed.
		dispatch.processor = "";
		LoginActivity login = startLogin(UNIT, PIN);
		waitForAlert(login.getString(R.string.message_no_gateway));
		assertEquals("", Settings.getPaymentUrl());
		click(latestAlert(), DialogInterface.BUTTON_NEUTRAL);
		waitForActivity(login, ClearActivity.class);
	}

	@Test
	public void configFailureShowsErrorOrFallsBackToTheEarlierConfig() {
		// ZZ99 gets no config, so the failure alert shows and login can be retried.
		LoginActivity login = startLogin("ZZ99", PIN);
		waitForAlert(login.getString(R.string.message_config_failure));
		assertTrue(login.findViewById(R.id.loginButton).isEnabled());

		// Storing an earlier config lets the retry offer to fall back to it, and accepting
		// continues to LOGON under that config.
		Settings.parseConfigXml("<TA_config_response><dispatch_URL>" + dispatch.getDispatchUrl()
				+ "</dispatch_URL></TA_config_response>");
		login.findViewById(R.id.loginButton).performClick();
		waitForAlert(login.getString(R.string.message_config_fallback));
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		click(latestAlert(), DialogInterface.BUTTON_NEUTRAL); // no processor in the old config
		waitFor("LOGON", () -> dispatch.commands("ZZ99").contains("LOGON"));
	}

	@Test
	public void wrongPinOrRefusedLoginStopsPollingAndEnablesLoginAgain() {
		LoginActivity login = startLogin(UNIT, "9999");
		// A wrong PIN shows the dispatcher's reason, re-enables login, and stops the polling
		// service started for the attempt.
		waitForAlert("Invalid PIN or unit");
		assertTrue(login.findViewById(R.id.loginButton).isEnabled());
		waitFor("polling stopped", () -> service(PollingService.class) == null);

		// START|O queued for the unit turns the next attempt, made with the correct PIN, into the
		// login-failed toast.
		dispatch.send(UNIT, "START|O");
		type(login, R.id.pinText, PIN);
		login.findViewById(R.id.loginButton).performClick();
		waitFor("toast", () -> login.getString(R.string.toast_login_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void cancelOnTheLoginProgressStopsTheAttempt() {
		// With no reply to LOGON, the progress dialog stays up so its cancel button can be pressed
		// mid-attempt.
		dispatch.answerCommands = false;
		LoginActivity login = startLogin(UNIT, PIN);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor("polling", () -> service(PollingService.class) != null);
		click(progress, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(login.findViewById(R.id.loginButton).isEnabled());
		waitFor("polling stopped", () -> service(PollingService.class) == null);
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		dispatch.currentVersion = "tranairlite-1.1";
		// A 300000-byte file is served for the newer version, and the downloaded file on external
		// storage must have the same size.
		byte[] apk = new byte[300000];
		dispatch.addUpdate("tranairlite-1.1.apk", apk);
		LoginActivity login = startLogin(UNIT, PIN);
		waitForAlert(login.getString(R.string.message_version_update));
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		waitFor("installer", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
		Intent install = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File file = new File(Environment.getExternalStorageDirectory(), "tranairlite-1.1.apk");
		assertEquals(install.getData().getPath(), file.getPath());
		assertEquals(apk.length, Files.size(file.toPath()));
		// No dialog, including any download progress, is left showing once the installer is
		// started.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

		// The next started activity is an ACTION_VIEW as well. A cancelled installer result then
		// brings up the update-failed alert, whose positive button continues logging in.
		assertEquals(Intent.ACTION_VIEW, shadowOf(login).getNextStartedActivity().getAction());
		shadowOf(login).receiveResult(install, Activity.RESULT_CANCELED, null);
		waitForAlert(login.getString(R.string.message_update_failed));
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		waitForActivity(login, ClearActivity.class);
	}

	@Test
	public void refusedOrFailedUpdateGoesOnLoggingInOrEndsTheApp() {
		// Declining the update logs in anyway. Accepting it fails because no update file was
		// added, and negative on the failure alert ends the app.
		dispatch.currentVersion = "tranairlite-2.0";
		LoginActivity login = startLogin(UNIT, PIN);
		waitForAlert(login.getString(R.string.message_version_update));
		click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
		waitForActivity(login, ClearActivity.class);

		LoginActivity again = startLogin(UNIT, PIN);
		waitForAlert(again.getString(R.string.message_version_update));
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		waitForAlert(again.getString(R.string.message_update_failed));
		click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(again.isFinishing());
	}

	@Test
	public void jobInProgressAtLoginOpensItsTrip() {
		// A STARTM queued before login makes job 77 the session's job, and the clear screen passes
		// straight on to its trip.
		dispatch.send(UNIT, "STARTM|77|1|Main St^Airport");
		ClearActivity clear = login();
		assertEquals("77", Session.getJob().getId());
		follow(clear, TripActivity.class);
	}

	@Test
	public void jobOfferAtLoginOpensTheOfferScreen() {
		dispatch.offerJob(UNIT, "88", "Main St", "Airport", false);
		// The offer opens its screen even though this attempt uses the wrong PIN.
		LoginActivity login = startLogin(UNIT, "9999");
		waitForActivity(login, JobOfferActivity.class);
	}

	@Test
	public void readerMenuListsTheTypesWithTheStoredOneChecked() {
		LoginActivity login = openLogin();
		RoboMenu menu = new RoboMenu(login);
		login.onCreateOptionsMenu(menu);
		// The first item of the reader submenu is the M10 type, checked as the stored one;
		// selecting it stores M10 and creates the swipe device.
		MenuItem item = menu.getItem(0).getSubMenu().getItem(0);
		assertEquals("M10 audio jack reader", item.getTitle());
		assertTrue(item.isChecked());
		assertTrue(login.onOptionsItemSelected(item));
		assertEquals("M10", Settings.getSwipeType().name());
		assertNotNull(DeviceManager.getSwipe());
	}
}
