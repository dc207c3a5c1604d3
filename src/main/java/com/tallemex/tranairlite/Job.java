/*
 * Models one trip and its payment, created in one of three ways. createManualPayment makes a job
 * with an empty id that starts at PAYMENT. The public id-only constructor makes a flag trip that
 * starts at LOADED. parseJob reads a dispatch message and makes a job that starts at ACCEPTED.
 * Fare, extras and tip start at zero and may not go negative, and each of their setters saves
 * through Session.saveJob, as does a real status change. Setting the payment result marks the job
 * read only, after which the money setters and setPaymentResult throw. Equality and hash use only
 * the id.
 */
package com.tallemex.tranairlite;

import static java.math.BigDecimal.ZERO;

import com.tallemex.tranairlite.net.Command;
import com.tallemex.tranairlite.net.TallemexMessage;
import com.tallemex.tranairlite.smarterpayments.PaymentResult;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Job {
	private static final Logger log = LoggerFactory.getLogger(Job.class
			.getSimpleName());
	private final String id, pickup, dropoff;
	private final boolean ntJob, flagTrip;
	private BigDecimal fare = ZERO, extras = ZERO, tip = ZERO;
	private PaymentResult paymentResult;
	private JobStatus status;
	private boolean readOnly;

	private Job() {
		this.id = "";
		this.pickup = "Manual Payment";
		this.dropoff = "Manual Payment";
		this.ntJob = false;
		this.flagTrip = false;
		this.status = JobStatus.PAYMENT;
	}

	public Job(String id) {
		this.id = id;
		this.pickup = "Flag Trip";
		this.dropoff = "Flag Trip";
		this.ntJob = false;
		this.flagTrip = true;
		this.status = JobStatus.LOADED;
	}

	private Job(String id, String pickup, String dropoff, boolean ntJob) {
		// Parsed jobs must carry an id, since equals and hashCode call methods on it.
		if (id == null) {
			throw new NullPointerException();
		}
		this.id = id;
		this.pickup = pickup;
		this.dropoff = dropoff;
		this.ntJob = ntJob;
		this.flagTrip = false;
		this.status = JobStatus.ACCEPTED;
	}

	public static Job createManualPayment() {
		return new Job();
	}

	public static Job parseJob(TallemexMessage message) {
		String id;
		String pickup;
		String dropoff;
		boolean ntJob;
		Command command = message.getCommand();
		Job job;
		// The flag-trip test comes before the command type, so a JOBM or STARTM message whose text
		// contains FLAG TRIP still becomes a flag trip keyed by its first parameter.
		if (command == Command.FLAGM
				|| message.toString().contains("FLAG TRIP")) {
			job = new Job(message.getParam(0));
		} else if (command == Command.JOBM
				|| command == Command.STARTM) {
			String[] params = message.getParams();
			id = message.getParam(0);
			// The pickup^dropoff description is parameter 1 for JOBM and parameter 2 for STARTM.
			// For example, "Main St^Airport^GAC" gives pickup Main St, dropoff Airport and ntJob
			// true. A description with no ^ throws at split[1].
			String desc = params[command == Command.JOBM ? 1
					: 2];
			String[] split = desc.split("\\^");
			pickup = split[0];
			dropoff = split[1];
			ntJob = split.length > 2 && "GAC".equals(split[2]);
			job = new Job(id, pickup, dropoff, ntJob);
		} else {
			throw new IllegalArgumentException("tried to create a Job from a "
					+ message.getCommand());
		}
		return job;
	}

	public String getId() {
		return id;
	}

	public boolean isFlagTrip() {
		return flagTrip;
	}

	/**
	 * True for any job whose id is empty, which is what createManualPayment produces.
	 */
	public boolean isManualPayment() {
		return "".equals(getId());
	}

	public boolean isNtJob() {
		return ntJob;
	}

	public String getPickup() {
		return pickup;
	}

	public String getDropoff() {
		return dropoff;
	}

	public BigDecimal getFare() {
		return fare;
	}

	public void setFare(BigDecimal fare) {
		if (readOnly) {
			throw new IllegalStateException("job is read only");
		}
		if (fare.compareTo(ZERO) < 0) {
			throw new IllegalArgumentException();
		}
		this.fare = fare;
		Session.saveJob();
	}

	public BigDecimal getExtras() {
		return extras;
	}

	public void setExtras(BigDecimal extras) {
		if (readOnly) {
			throw new IllegalStateException("job is read only");
		}
		if (extras.compareTo(ZERO) < 0) {
			throw new IllegalArgumentException();
		}
		this.extras = extras;
		Session.saveJob();
	}

	public BigDecimal getConvenienceFee() {
		return ZERO;
	}

	public BigDecimal getTip() {
		return tip;
	}

	public void setTip(BigDecimal tip) {
		if (readOnly) {
			throw new IllegalStateException("job is read only");
		}
		if (tip.compareTo(ZERO) < 0) {
			throw new IllegalArgumentException();
		}
		this.tip = tip;
		Session.saveJob();
	}

	/**
	 * The convenience fee is not included. For example, fare 10.00, extras 2.50 and tip 1.50 give
	 * 14.00.
	 */
	public BigDecimal getTotal() {
		return fare.add(extras).add(tip);
	}

	public void setPaymentResult(PaymentResult paymentResult) {
		if (readOnly) {
			throw new IllegalStateException("job is read only");
		}
		if (this.paymentResult != null) {
			throw new IllegalStateException("payment result already set");
		}
		this.paymentResult = paymentResult;
		// Once a result is recorded, the job cannot be edited or paid again.
		setReadOnly();
	}

	public PaymentResult getPaymentResult() {
		return paymentResult;
	}

	public void setStatus(JobStatus status) {
		// Compares by JobStatus declaration order. For example, LOADED (1) to ACCEPTED (0) throws.
		// Setting the current status again is allowed and skips the save.
		if (this.status.ordinal() > status.ordinal()) {
			throw new IllegalArgumentException("cannot go backward from "
					+ this.status.name() + " to " + status.name());
		}
		if (this.status != status) {
			this.status = status;
			Session.saveJob();
			log.debug("job status set to {}", status.name());
		}
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setReadOnly() {
		this.readOnly = true;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public boolean equals(Object obj) {
		boolean eq;
		if (this == obj) {
			eq = true;
		} else if (obj == null || getClass() != obj.getClass()) {
			eq = false;
		} else {
			final Job other = (Job) obj;
			// Two jobs with the same id are equal whatever their amounts or status.
			eq = id.equals(other.id);
		}
		return eq;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
