/*
 * Checks JobOfferActivity, which shows a job the fake dispatcher offers after login and answers it
 * with ACPTM or REJCM. An accepted offer becomes the session's Job and opens the trip. A
 * rejection, or a DELJM for the offered id, closes the screen.
 */
package com.tallemex.tranairlite.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallemex.tranairlite.AppTestCase;
import com.tallemex.tranairlite.Job;
import com.tallemex.tranairlite.R;
import com.tallemex.tranairlite.Session;

import org.junit.Test;

public class JobOfferActivityTest extends AppTestCase {
	/**
	 * Returns only once accept is enabled, so the tests press buttons on a ready offer.
	 */
	private JobOfferActivity offer(String jobId, boolean nt) {
		ClearActivity clear = login();
		dispatch.offerJob(UNIT, jobId, "12 Main St", "Airport", nt);
		JobOfferActivity offer = waitForActivity(clear, JobOfferActivity.class);
		waitFor("offer", () -> offer.findViewById(R.id.acceptButton).isEnabled());
		return offer;
	}

	@Test
	public void acceptingTheOfferMakesItTheSessionsJobAndOpensTheTrip() {
		JobOfferActivity offer = offer("88", true);
		// Back does not close the offer, so the driver must accept or reject it.
		offer.onBackPressed();
		assertFalse(offer.isFinishing());
		offer.findViewById(R.id.acceptButton).performClick();
		waitForActivity(offer, TripActivity.class);
		assertTrue(sent("|ACPTM|88"));
		Job job = Session.getJob();
		assertEquals("88", job.getId());
		assertEquals("12 Main St", job.getPickup());
		assertEquals("Airport", job.getDropoff());
		assertTrue(job.isNtJob());
	}

	@Test
	public void rejectingOrACancelClosesTheOffer() {
		JobOfferActivity offer = offer("89", false);
		offer.findViewById(R.id.rejectButton).performClick();
		waitFor("closed", offer::isFinishing);
		assertTrue(dispatch.commands(UNIT).contains("REJCM"));

		dispatch.offerJob(UNIT, "90", "1 Elm St", "Mall", false);
		// This second screen is built directly, without going through the clear screen, and a
		// DELJM naming its job 90 closes it.
		JobOfferActivity second = org.robolectric.Robolectric.buildActivity(JobOfferActivity.class).setup().get();
		waitFor("offer", () -> second.findViewById(R.id.acceptButton).isEnabled());
		dispatch.send(UNIT, "DELJM|90");
		waitFor("closed", second::isFinishing);
	}
}
