package com.tallemex.tranairlite.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.tallemex.tranairlite.AppTestCase;
import com.tallemex.tranairlite.Job;
import com.tallemex.tranairlite.JobStatus;
import com.tallemex.tranairlite.R;
import com.tallemex.tranairlite.Session;
import com.tallemex.tranairlite.Settings;
import com.tallemex.tranairlite.net.TallemexMessage;

import java.math.BigDecimal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ReceiptActivityTest extends AppTestCase {
	private ReceiptActivity receipt() {
		login();
		// Job 77, with the pickup and dropoff joined by "^".
		Job job = Job.parseJob(TallemexMessage.fromString("1|JOBM|77|12 Main St^Airport"));
		Session.setJob(job);
		job.setStatus(JobStatus.LOADED);
		// These two amounts give the 13.50 total in the receipt XML and the 1250 and 100 in the
		// COMPM command.
		job.setFare(new BigDecimal("12.50"));
		job.setExtras(new BigDecimal("1.00"));
		return Robolectric.buildActivity(ReceiptActivity.class).setup().get();
	}

	/** Opens the recipient dialog and types the recipient; returns whether OK is enabled. */
	private static boolean enter(ReceiptActivity receipt, String recipient) {
		receipt.findViewById(R.id.receiptButton).performClick();
		AlertDialog dialog = latestAlert();
		// The dialog's own view is the recipient field, so the cast holds.
		EditText edit = (EditText) org.robolectric.Shadows.shadowOf(dialog).getView();
		edit.setText(recipient);
		// OK is enabled only when the dialog accepts the text just typed.
		return dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
	}

	@Test
	public void receiptGoesToTheRecipientThenTheJobCompletes() {
		ReceiptActivity receipt = receipt();
		// A partial address and a nine-digit number are refused, while a ten-digit number is
		// accepted. Each check is cancelled, so the next click opens a fresh dialog.
		assertFalse(enter(receipt, "rider@example"));
		click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(enter(receipt, "555123456"));
		click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(enter(receipt, "5551234567"));
		click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(enter(receipt, "rider@example.com"));
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		waitForActivity(receipt, ClearActivity.class);
		// Only one receipt is sent, so the stored list holds just this one at index 0.
		String xml = dispatch.receipts().get(0);
		for (String part : new String[] { "<email_sms>rider@example.com</email_sms>", "<UnitID>AB12</UnitID>",
				"<job_number>77</job_number>", "<fare>12.50</fare>", "<tolls>1.00</tolls>", "<total>13.50</total>",
				"<auth_code></auth_code>", "<last_four></last_four>" }) {
			// Passing the fragment as the message makes a failure name the missing element. The
			// card fields stay empty because the job is paid in cash.
			assertTrue(part, xml.contains(part));
		}
		// Amounts go in cents: fare 12.50 becomes 1250 and extras 1.00 become 100.
		assertTrue(sent("|COMPM|77|1250^100^0^0^CASH^0000"));
	}

	@Test
	public void failedReceiptShowsTheErrorAndStays() {
		ReceiptActivity receipt = receipt();
		Settings.setUnitId("ZZ99");
		enter(receipt, "5551234567");
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		waitForAlert(receipt.getString(R.string.message_receipt_error));
		assertFalse(receipt.isFinishing());
		assertTrue(dispatch.receipts().isEmpty());
		assertFalse(dispatch.commands(UNIT).contains("COMPM"));
		// The latest dialog is the error alert, and it must still be open.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
