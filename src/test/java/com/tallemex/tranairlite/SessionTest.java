/*
 * Checks that Session keeps the current job's amounts and status after the in-memory job is
 * cleared and restores them when dispatch resumes the same id. It also checks that setting a
 * different job replaces the saved record.
 */
package com.tallemex.tranairlite;

import static org.junit.Assert.assertEquals;

import com.tallemex.tranairlite.net.TallemexMessage;
import com.tallemex.tranairlite.ui.ClearActivity;
import com.tallemex.tranairlite.ui.TripActivity;

import java.math.BigDecimal;

import org.junit.Test;

public class SessionTest extends AppTestCase {
	private static Job job(String id) {
		return Job.parseJob(TallemexMessage.fromString("1|JOBM|" + id + "|12 Main St^Airport"));
	}

	@Test
	public void savedJobComesBackWhenTheDispatcherResumesItAfterARestart() {
		Session.setJob(job("77"));
		Session.getJob().setStatus(JobStatus.LOADED);
		Session.getJob().setFare(new BigDecimal("12.50"));
		Session.getJob().setExtras(new BigDecimal("1.00"));
		Session.getJob().setTip(new BigDecimal("2.00"));
		// Clears only the in-memory job; the saved record for job 77 is what the resume below
		// finds.
		Session.setJob(null); // the app restarts with nothing in memory

		// Queued before login, so after login dispatch resumes job 77 and the saved fare, extras,
		// tip and LOADED status come back.
		dispatch.send(UNIT, "STARTM|77|1|12 Main St^Airport");
		ClearActivity clear = login();
		Job job = Session.getJob();
		assertEquals(new BigDecimal("12.50"), job.getFare());
		assertEquals(new BigDecimal("1.00"), job.getExtras());
		assertEquals(new BigDecimal("2.00"), job.getTip());
		assertEquals(JobStatus.LOADED, job.getStatus());
		follow(clear, TripActivity.class);
	}

	@Test
	public void anotherJobOverwritesTheRecord() {
		Session.setJob(job("77"));
		Session.getJob().setFare(new BigDecimal("12.50"));
		// Job 78 replaces the record, so job 77 comes back with zero fare and ACCEPTED status.
		Session.setJob(job("78"));
		Session.setJob(job("77"));
		assertEquals(BigDecimal.ZERO, Session.getJob().getFare());
		assertEquals(JobStatus.ACCEPTED, Session.getJob().getStatus());
	}
}
