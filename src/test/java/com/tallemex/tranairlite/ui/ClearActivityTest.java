/*
 * Drives ClearActivity, the screen a logged-in driver sees between jobs, against the fake
 * dispatcher from AppTestCase. Button presses send commands such as BUSY, CLEAR, SOONM and LOGOF.
 * Replies arrive asynchronously, so the tests wait on Session state and on started activities.
 * Some tests turn off automatic replies and answer with dispatch.send themselves, to check how the
 * screen handles refusals and late answers.
 */
package com.tallemex.tranairlite.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.tallemex.tranairlite.AppTestCase;
import com.tallemex.tranairlite.Job;
import com.tallemex.tranairlite.JobStatus;
import com.tallemex.tranairlite.R;
import com.tallemex.tranairlite.Session;
import com.tallemex.tranairlite.Settings;
import com.tallemex.tranairlite.net.GpsService;
import com.tallemex.tranairlite.net.PollingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ClearActivityTest extends AppTestCase {
	/**
	 * Set by login() before every test; button() looks up views on this instance.
	 */
	private ClearActivity clear;

	@Before
	public void logIn() {
		clear = login();
	}

	private Button button(int id) {
		return (Button) clear.findViewById(id);
	}

	@Test
	public void busyAndAvailableToggleWithTheDispatchersReplies() {
		// The label flips only after the dispatcher replies, so the test waits on Session.isBusy
		// before reading the text.
		button(R.id.busyButton).performClick();
		waitFor("busy", Session::isBusy);
		assertEquals("Available", button(R.id.busyButton).getText().toString());
		button(R.id.busyButton).performClick();
		waitFor("available", () -> !Session.isBusy());
		assertEquals("Busy", button(R.id.busyButton).getText().toString());
		assertTrue(dispatch.commands(UNIT).containsAll(java.util.Arrays.asList("BUSY", "CLEAR")));
	}

	@Test
	public void failedSendClosesTheWaitAndEnablesTheButtons() {
		// Pointing the dispatch URL at a path the fake server does not serve makes the BUSY send
		// fail.
		Settings.parseConfigXml("<TA_config_response><dispatch_URL>" + dispatch.getBaseUrl()
				+ "/nowhere</dispatch_URL></TA_config_response>");
		button(R.id.busyButton).performClick();
		// The buttons are disabled as soon as a send starts and must come back when it fails.
		assertFalse(button(R.id.flagButton).isEnabled());
		waitFor("buttons", () -> button(R.id.flagButton).isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(Session.isBusy());
	}

	@Test
	public void refusedBusyOrClearClosesTheWaitAndEnablesTheButtons() {
		dispatch.answerCommands = false;
		// While clear, the manual payment button first asks to go busy, so BUSY is the command the
		// test waits for.
		button(R.id.manualPaymentButton).performClick();
		waitForCommand("BUSY");
		dispatch.send(UNIT, "BUSY|FAIL");
		waitFor("buttons", () -> button(R.id.flagButton).isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(Session.isBusy());
		// A late BUSY|OK after the refusal still marks the session busy, but it must not open the
		// fare screen, because that wait has already ended.
		dispatch.send(UNIT, "BUSY|OK");
		waitFor("busy", Session::isBusy);
		assertNull(shadowOf(clear).getNextStartedActivity());

		button(R.id.busyButton).performClick();
		waitForCommand("CLEAR");
		// A refused CLEAR leaves the session busy.
		dispatch.send(UNIT, "CLEAR|FAIL");
		waitFor("buttons", () -> button(R.id.flagButton).isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Session.isBusy());
	}

	@Test
	public void flagTripBecomesALoadedJobAndOpensTheTrip() {
		button(R.id.flagButton).performClick();
		waitForActivity(clear, TripActivity.class);
		// The flag button sends SOONM with parameter 0.
		assertTrue(sent("|SOONM|0"));
		Job job = Session.getJob();
		assertTrue(job.isFlagTrip());
		assertEquals(JobStatus.LOADED, job.getStatus());
		assertEquals("Flag Trip", job.getDropoff());
	}

	@Test
	public void manualPaymentGoesBusyFirstOrOpensAtOnceWhenBusy() {
		button(R.id.manualPaymentButton).performClick();
		waitForActivity(clear, FareActivity.class);
		assertTrue(Session.isBusy());
		assertTrue(Session.getJob().isManualPayment());
		// Clearing the job while still busy makes the second press take the already-busy path.
		// That path opens the fare screen without sending BUSY, so exactly one BUSY is counted.
		Session.setJob(null);
		button(R.id.manualPaymentButton).performClick();
		follow(clear, FareActivity.class);
		assertEquals(1, java.util.Collections.frequency(dispatch.commands(UNIT), "BUSY"));
	}

	@Test
	public void logoutAsksFirstThenStopsTheServicesOnLogofOk() {
		clear.onBackPressed();
		// Negative on the back-press prompt cancels the logout and leaves the button usable.
		click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(button(R.id.logoutButton).isEnabled());
		button(R.id.logoutButton).performClick();
		// Logout disables its own button while the confirmation shows, so a second press cannot
		// start another logout.
		assertFalse(button(R.id.logoutButton).isEnabled());
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		waitFor("finish", clear::isFinishing);
		assertTrue(dispatch.commands(UNIT).contains("LOGOF"));
		assertNull(service(PollingService.class));
		assertNull(service(GpsService.class));
	}

	@Test
	public void dispatcherMessagesWhileClear() {
		dispatch.send(UNIT, "MSG|Road closed on 5th");
		waitForAlert("Road closed on 5th");
		assertEquals(clear.getString(R.string.title_message_notification), shadowOf(latestAlert()).getTitle());
		dispatch.send(UNIT, "MSGF|Fleet meeting at 6");
		waitForAlert("Fleet meeting at 6");
		assertEquals(clear.getString(R.string.title_fleetwide_notification), shadowOf(latestAlert()).getTitle());
		// DELJM carries a job id, here 321, which appears in the cancel notice.
		dispatch.send(UNIT, "DELJM|321");
		waitForAlert("Job 321 was canceled.");

		dispatch.offerJob(UNIT, "88", "Main St", "Airport", false);
		waitForActivity(clear, JobOfferActivity.class);

		// START from the dispatcher sends the driver back to login with CLEAR_TOP and stops GPS
		// reporting.
		dispatch.send(UNIT, "START");
		waitFor("login", () -> shadowOf(clear).peekNextStartedActivity() != null);
		Intent intent = shadowOf(clear).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertNull(service(GpsService.class));
	}

	@Test
	public void resumeWithALiveJobOpensTheTripAndDropsACompletedOne() {
		// The job set here is not complete, so a new ClearActivity goes straight to the trip
		// screen.
		Session.setJob(new Job("55"));
		ClearActivity again = Robolectric.buildActivity(ClearActivity.class).setup().get();
		follow(again, TripActivity.class);
		// Once the job is COMPLETE, the next ClearActivity drops it from the session and starts
		// nothing.
		Session.getJob().setStatus(JobStatus.COMPLETE);
		ClearActivity third = Robolectric.buildActivity(ClearActivity.class).setup().get();
		assertNull(Session.getJob());
		assertNull(shadowOf(third).getNextStartedActivity());
	}
}
