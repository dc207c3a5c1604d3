package com.tallemex.tranairlite.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import com.tallemex.tranairlite.AppTestCase;
import com.tallemex.tranairlite.Job;
import com.tallemex.tranairlite.JobStatus;
import com.tallemex.tranairlite.R;
import com.tallemex.tranairlite.Session;
import com.tallemex.tranairlite.net.TallemexMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TripActivityTest extends AppTestCase {
	private TripActivity trip(String jobMessage) {
		login();
		Session.setJob(Job.parseJob(TallemexMessage.fromString(jobMessage)));
		return Robolectric.buildActivity(TripActivity.class).setup().get();
	}

	@Test
	public void loadShowsTheDropoffAndSwapsTheButtons() {
		TripActivity trip = trip("1|JOBM|77|12 Main St^Airport");
		TextView address = (TextView) trip.findViewById(R.id.addressView);
		assertEquals("12 Main St", address.getText().toString());
		// Before loading, the address is the pickup and fare entry is hidden.
		assertFalse(visible(trip, R.id.inputFareButton));
		trip.onBackPressed();
		// Back doesn't leave the trip.
		assertFalse(trip.isFinishing());

		trip.findViewById(R.id.calloutButton).performClick();
		waitForCommand("CALLM");
		trip.findViewById(R.id.loadButton).performClick();
		// The status changes asynchronously, so the test waits instead of asserting at once.
		waitFor("loaded", () -> Session.getJob().getStatus() == JobStatus.LOADED);
		// After loading, the same view shows the dropoff, the second "^" part.
		assertEquals("Airport", address.getText().toString());
		assertFalse(visible(trip, R.id.loadButton));
		assertTrue(visible(trip, R.id.inputFareButton));
		assertTrue(visible(trip, R.id.quickCompleteButton));
		assertTrue(sent("|LOADM|77"));
	}

	@Test
	public void noShowReturnsToTheClearScreen() {
		TripActivity trip = trip("1|JOBM|77|12 Main St^Airport");
		trip.findViewById(R.id.noShowButton).performClick();
		waitForActivity(trip, ClearActivity.class);
		assertTrue(sent("|NOSHM|77"));
		// No-show drops the job from Session as well as leaving the screen.
		assertNull(Session.getJob());
	}

	@Test
	public void otherOffersAreRejectedAndOnlyThisJobsCancelEndsTheTrip() {
		TripActivity trip = trip("1|JOBM|77|12 Main St^Airport");
		// This queues an offer for job 99 on the unit's next poll, while job 77 is in progress.
		dispatch.offerJob(UNIT, "99", "1 Elm St", "Mall", false);
		// This cancels a job the unit isn't on, so the trip must go on.
		dispatch.send(UNIT, "DELJM|98");
		// The app refuses the new offer with REJCM. Then the checks below confirm that job 77
		// survived and no screen was started.
		waitFor("reject", () -> sent("|REJCM|99"));
		assertEquals("77", Session.getJob().getId());
		assertNull(shadowOf(trip).getNextStartedActivity());
		// A cancel for this job ends the trip.
		dispatch.send(UNIT, "DELJM|77");
		waitForActivity(trip, ClearActivity.class);
		assertNull(Session.getJob());
	}

	@Test
	public void quickCompleteSendsCompmWithTheJobsAmounts() {
		// A flag job carries only its id, 501, and no addresses.
		TripActivity trip = trip("1|FLAGM|501");
		Session.getJob().setFare(new java.math.BigDecimal("12.50"));
		trip.findViewById(R.id.quickCompleteButton).performClick();
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		waitForActivity(trip, ClearActivity.class);
		// Fare 12.50 is sent as 1250, and extras stay 0 because none were set.
		assertTrue(sent("|COMPM|501|1250^0^0^0^CASH^0000"));
	}

	@Test
	public void quickCompleteIsNotOfferedForNtJobs() {
		TripActivity trip = trip("1|STARTM|78|1|12 Main St^Airport^GAC");
		Session.getJob().setStatus(JobStatus.LOADED);
		// A new activity is built so that setup sees the LOADED status set just above.
		trip = Robolectric.buildActivity(TripActivity.class).setup().get();
		assertFalse(visible(trip, R.id.quickCompleteButton));
		assertTrue(visible(trip, R.id.inputFareButton));
	}
}
