/*
 * Unit tests of Job. They cover parsing dispatch messages into jobs, forward-only status, how
 * amounts add up and what they may not be, the read-only lock, and equality by id. Messages are
 * built with TallemexMessage.fromString from '|'-separated fields, with '^' between pickup and
 * dropoff.
 */
package com.tallemex.tranairlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tallemex.tranairlite.net.TallemexMessage;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobTest {
	private static Job parse(String message) {
		return Job.parseJob(TallemexMessage.fromString(message));
	}

	/**
	 * Passes only when r throws an exception of the given type. The AssertionError from fail is an
	 * Error, not an Exception, so it escapes the catch and fails the test.
	 */
	private static void assertThrows(Class<? extends Exception> type, Runnable r) {
		try {
			r.run();
			fail("no " + type.getSimpleName());
		} catch (Exception e) {
			assertTrue(e.toString(), type.isInstance(e));
		}
	}

	@Test
	public void parsesDispatchedStartedAndFlagJobs() {
		// JOBM fields after the command are the id and pickup^dropoff, and the job starts
		// ACCEPTED.
		Job jobm = parse("1|JOBM|77|12 Main St^Airport");
		assertEquals("12 Main St", jobm.getPickup());
		assertEquals("Airport", jobm.getDropoff());
		assertFalse(jobm.isNtJob());
		assertEquals(JobStatus.ACCEPTED, jobm.getStatus());
		// STARTM has one more field before the addresses than JOBM and a third '^' part after the
		// dropoff; this one reports isNtJob true.
		Job startm = parse("2|STARTM|78|1|1 Elm St^Mall^GAC");
		assertEquals("78", startm.getId());
		assertEquals("Mall", startm.getDropoff());
		assertTrue(startm.isNtJob());
		// FLAGM has only an id, and its job starts LOADED as a flag trip.
		Job flag = parse("3|FLAGM|501");
		assertTrue(flag.isFlagTrip());
		assertEquals(JobStatus.LOADED, flag.getStatus());
		// Parsing rejects LOADM.
		assertThrows(IllegalArgumentException.class, () -> parse("4|LOADM|77"));
	}

	@Test
	public void statusOnlyMovesForward() {
		Job job = parse("1|JOBM|77|A^B");
		// Jumping from ACCEPTED to PAYMENT is allowed; going back to LOADED is not.
		job.setStatus(JobStatus.PAYMENT);
		assertThrows(IllegalArgumentException.class, () -> job.setStatus(JobStatus.LOADED));
		job.setStatus(JobStatus.COMPLETE);
		assertEquals(JobStatus.COMPLETE, job.getStatus());
	}

	@Test
	public void amountsAddUpAndMayNotBeNegative() {
		Job job = Job.createManualPayment();
		job.setFare(new BigDecimal("10.00"));
		job.setExtras(new BigDecimal("2.50"));
		job.setTip(new BigDecimal("1.50"));
		// 10.00 + 2.50 + 1.50 = 14.00. BigDecimal.equals also compares scale, so the total must
		// keep two decimals.
		assertEquals(new BigDecimal("14.00"), job.getTotal());
		assertThrows(IllegalArgumentException.class, () -> job.setFare(new BigDecimal("-1")));
		assertThrows(IllegalArgumentException.class, () -> job.setTip(new BigDecimal("-1")));
		// Once read-only, a setter throws IllegalStateException rather than
		// IllegalArgumentException.
		job.setReadOnly();
		assertThrows(IllegalStateException.class, () -> job.setExtras(BigDecimal.ONE));
	}

	@Test
	public void manualPaymentsAreEqualAndJobsAreTheirIds() {
		assertTrue(Job.createManualPayment().isManualPayment());
		assertEquals(Job.createManualPayment(), Job.createManualPayment());
		// The commands, sequence numbers and addresses differ, but the id is 77 in both, so the
		// jobs are equal.
		assertEquals(parse("1|JOBM|77|A^B"), parse("2|STARTM|77|1|C^D"));
		assertFalse(parse("1|JOBM|77|A^B").equals(parse("1|JOBM|78|A^B")));
	}
}
