/*
 * Holds the current job and a busy flag in static fields, and keeps the job's fare, extras, tip
 * and status in a private preferences record so they outlive a restart. setJob either restores
 * those values from a stored record with the same id or overwrites the record; saveJob writes the
 * record back, or an empty string when there is no job or its id is empty.
 */
package com.tallemex.tranairlite;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Session {

	private static final String FILE_NAME = "CurrentJob";
	private static final Logger log = LoggerFactory.getLogger(Session.class.getSimpleName());
	private static final String JOB = "job";
	private static final SharedPreferences prefs = App.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

	private static Job job;
	private static boolean busy;

	private Session() {
	}

	public static boolean isBusy() {
		return busy;
	}

	public static void setBusy(boolean busy) {
		Session.busy = busy;
	}

	public static Job getJob() {
		return job;
	}

	public static void setJob(Job newJob) {
		job = newJob;

		if (null != job && !"".equals(job.getId())) {
			// saved state is "id|fare|extras|tip|status"
			final String encoded = prefs.getString(JOB, "");
			final String[] fields = encoded.split("\\|");

			// A record such as "J7|12.50|0.00|2.00|<status>" splits into five fields; a record for
			// another id, or an empty one (split yields a single field), falls through to saveJob,
			// which replaces it.
			if (fields.length == 5 && fields[0].equals(job.getId())) {
				log.debug("restoring state of job {}", job.getId());
				job.setFare(new BigDecimal(fields[1]));
				job.setExtras(new BigDecimal(fields[2]));
				job.setTip(new BigDecimal(fields[3]));
				job.setStatus(JobStatus.valueOf(fields[4]));
			}
			else {
				saveJob();
			}
		}

		if (null == job) {
			log.debug("job is null");
		}
		else {
			log.debug("job id is \"{}\"", job.getId());
		}
	}

	static void saveJob() {
		String encoded;

		if (null != job && !"".equals(job.getId())) {
			encoded = job.getId() + "|" + job.getFare().toString() + "|" + job.getExtras().toString() + "|"
					+ job.getTip().toString() + "|" + job.getStatus().name();
		}
		else {
			encoded = "";
		}

		prefs.edit().putString(JOB, encoded).commit();
	}
}
