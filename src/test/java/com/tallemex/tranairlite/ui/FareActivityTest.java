/*
 * Covers FareActivity, where the driver enters fare, extras and tip and then pays by cash, by card
 * swipe, or through dispatch for NT jobs. Each test logs in, plugs in the card reader, puts a job
 * into Session and builds the screen. Swipes go in through UniPayReader.swipe and are answered by
 * the fake gateway, whose recorded requests the tests inspect. Payment moves on to ReceiptActivity
 * and then back to ClearActivity, and the messages dispatch receives show what was reported, with
 * amounts in whole cents.
 */
package com.tallemex.tranairlite.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.idtechproducts.unipay.UniPayReader;
import com.tallemex.tranairlite.AppTestCase;
import com.tallemex.tranairlite.Job;
import com.tallemex.tranairlite.JobStatus;
import com.tallemex.tranairlite.R;
import com.tallemex.tranairlite.Session;
import com.tallemex.tranairlite.net.TallemexMessage;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FareActivityTest extends AppTestCase {
	/**
	 * Track data with a 3012 expiry; the gateway sees it as ExpDate 1230, and as MagData without
	 * the start and end sentinels.
	 */
	private static final String VISA = ";4111111111111111=3012101?";

	/**
	 * A null message gives a manual payment job; otherwise the JOBM line is parsed. An ACCEPTED
	 * job is moved to LOADED before the screen is built, so each test starts from a loaded job.
	 */
	private FareActivity fare(String jobMessage) {
		login();
		plugReader(true);
		Job job = jobMessage == null ? Job.createManualPayment() : Job.parseJob(TallemexMessage.fromString(jobMessage));
		Session.setJob(job);
		if (job.getStatus() == JobStatus.ACCEPTED) job.setStatus(JobStatus.LOADED);
		return Robolectric.buildActivity(FareActivity.class).setup().get();
	}

	private static void typeDigits(FareActivity fare, int id, String digits) {
		EditText edit = (EditText) fare.findViewById(id);
		// Characters are appended one at a time so that the field's input handling sees each
		// keystroke as typing would produce it.
		for (char c : digits.toCharArray()) edit.append(String.valueOf(c));
	}

	/** Swipes the card once the reader asks for it, and returns the gateway's last request. */
	private Map<String, String> swipe(FareActivity fare, String track) {
		// The count taken before pressing credit lets the wait detect the request this swipe
		// causes, not an earlier one.
		int before = gateway.requests().size();
		fare.findViewById(R.id.creditButton).performClick();
		waitForAlert(fare.getString(R.string.message_msr_ready));
		UniPayReader.swipe((byte) 0, track.getBytes());
		waitFor("payment", () -> gateway.requests().size() > before);
		List<Map<String, String>> requests = gateway.requests();
		return requests.get(requests.size() - 1);
	}

	@Test
	public void fareTypesInFromTheRightAndTheJobKeepsTheAmounts() {
		FareActivity fare = fare("1|JOBM|77|12 Main St^Airport");
		// Digits fill from the right as cents, so 1250 shows as 12.50, and the total of 12.50 +
		// 2.00 + 1.50 shows as $16.00.
		typeDigits(fare, R.id.fareText, "1250");
		typeDigits(fare, R.id.extrasText, "200");
		typeDigits(fare, R.id.tipText, "150");
		assertEquals("12.50", ((EditText) fare.findViewById(R.id.fareText)).getText().toString());
		assertEquals("$", ((TextView) fare.findViewById(R.id.currencySymbol1)).getText().toString());
		assertEquals("$16.00", ((TextView) fare.findViewById(R.id.totalText)).getText().toString());
		Job job = Session.getJob();
		assertEquals(new BigDecimal("12.50"), job.getFare());
		assertEquals(new BigDecimal("2.00"), job.getExtras());
		assertEquals(new BigDecimal("1.50"), job.getTip());

		// Parsing a fresh offer for the same job 77 keeps the amounts already entered and the
		// LOADED status.
		Session.setJob(Job.parseJob(TallemexMessage.fromString("2|JOBM|77|12 Main St^Airport")));
		assertEquals(new BigDecimal("12.50"), Session.getJob().getFare());
		assertEquals(new BigDecimal("1.50"), Session.getJob().getTip());
		assertEquals(JobStatus.LOADED, Session.getJob().getStatus());
	}

	@Test
	public void cashShowsPaidCashAndDoneCompletesTheJob() {
		FareActivity fare = fare("1|JOBM|77|12 Main St^Airport");
		typeDigits(fare, R.id.fareText, "900");
		fare.findViewById(R.id.cashButton).performClick();
		ReceiptActivity receipt = follow(fare, ReceiptActivity.class);
		assertEquals("Paid cash", ((TextView) receipt.findViewById(R.id.resultView)).getText().toString());
		receipt.findViewById(R.id.doneButton).performClick();
		waitForActivity(receipt, ClearActivity.class);
		// The COMPM parameters carry the fare as 900, meaning $9.00, then the zero fields, CASH
		// and 0000.
		assertTrue(sent("|COMPM|77|900^0^0^0^CASH^0000"));
	}

	@Test
	public void manualCashPaymentSendsMpmtMcompThenClear() {
		FareActivity fare = fare(null);
		typeDigits(fare, R.id.fareText, "500");
		fare.findViewById(R.id.cashButton).performClick();
		ReceiptActivity receipt = follow(fare, ReceiptActivity.class);
		receipt.findViewById(R.id.doneButton).performClick();
		waitForActivity(receipt, ClearActivity.class);
		List<String> received = dispatch.received(UNIT);
		// MPMT must come before both MCOMP and CLEAR; only their order after it is checked, not
		// their order against each other.
		int mpmt = indexOf(received, "|MPMT|1");
		assertTrue(mpmt >= 0);
		assertTrue(indexOf(received, "|MCOMP|500^0^0^0^CASH^0000") > mpmt);
		assertTrue(indexOf(received, "|CLEAR") > mpmt);
	}

	/**
	 * Returns the index of the first received line ending with the suffix, or -1 when none does.
	 */
	private static int indexOf(List<String> received, String suffix) {
		for (int i = 0; i < received.size(); i++) if (received.get(i).endsWith(suffix)) return i;
		return -1;
	}

	@Test
	public void swipedCardIsChargedAndTheReceiptShowsTheApproval() {
		FareActivity fare = fare("1|JOBM|77|12 Main St^Airport");
		assertTrue(fare.findViewById(R.id.creditButton).isEnabled());
		typeDigits(fare, R.id.fareText, "2000");
		Map<String, String> request = swipe(fare, VISA);
		// Card sales go to the processor's ProcessCreditCard path, with the unit id as the invoice
		// number.
		assertTrue(request.get("path").endsWith("/suregate/ProcessCreditCard"));
		assertEquals("Sale", request.get("TransType"));
		assertEquals("20.00", request.get("Amount"));
		assertEquals("1230", request.get("ExpDate"));
		assertEquals("4111111111111111=3012101", request.get("MagData"));
		assertEquals(UNIT, request.get("InvNum"));
		ReceiptActivity receipt = waitForActivity(fare, ReceiptActivity.class);
		String shown = ((TextView) receipt.findViewById(R.id.resultView)).getText().toString();
		assertTrue(shown, shown.matches("Approved\nVISA 1111\nAuth# [0-9]{6}\nRef# [0-9]+"));
		// After approval the job is read-only, so its amounts can no longer change.
		assertTrue(Session.getJob().isReadOnly());
	}

	@Test
	public void readerReportingAgainWhileAPaymentIsPendingKeepsItsResult() {
		FareActivity fare = fare("1|JOBM|77|12 Main St^Airport");
		typeDigits(fare, R.id.fareText, "2000");
		fare.findViewById(R.id.creditButton).performClick();
		waitForAlert(fare.getString(R.string.message_msr_ready));
		UniPayReader.swipe((byte) 0, VISA.getBytes());
		// Unplugging and replugging the reader while the gateway request is in flight must not
		// discard the pending payment; the receipt still opens.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		plugReader(true);
		waitForActivity(fare, ReceiptActivity.class);
	}

	@Test
	public void giftCardIsRedeemed() {
		FareActivity fare = fare("1|JOBM|77|12 Main St^Airport");
		typeDigits(fare, R.id.fareText, "1000");
		// This card number is routed to the gift card endpoint as a Redeem, and the result's card
		// type comes back as EGC.
		Map<String, String> request = swipe(fare, ";8928000011112222?");
		assertTrue(request.get("path").endsWith("/ProcessGiftCard"));
		assertEquals("Redeem", request.get("TransType"));
		waitForActivity(fare, ReceiptActivity.class);
		assertEquals("EGC", Session.getJob().getPaymentResult().getCardType());
	}

	@Test
	public void declinedDuplicateAndHttpErrorAnswers() {
		FareActivity fare = fare("1|JOBM|77|12 Main St^Airport");
		typeDigits(fare, R.id.fareText, "1000");
		// The expiry digits here are in the past, so the gateway's "Expired card" answer is shown
		// and the credit button stays usable for another try.
		swipe(fare, ";4111111111111111=1001101?");
		waitForAlert("Expired card");
		assertTrue(fare.findViewById(R.id.creditButton).isEnabled());

		swipe(fare, VISA);
		waitForActivity(fare, ReceiptActivity.class);
		// A new job with the same amount and the same card makes the gateway report the third
		// request as a duplicate.
		Session.setJob(Job.parseJob(TallemexMessage.fromString("2|JOBM|79|1 Elm St^Mall")));
		Session.getJob().setFare(new BigDecimal("10.00"));
		swipe(fare, VISA);
		waitForAlert(fare.getString(R.string.message_duplicate_transaction));
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		// The requests so far are expired, approved and duplicate. Confirming the duplicate alert
		// resends with Force set to T, making four requests, the last at index 3.
		waitFor("forced", () -> gateway.requests().size() == 4);
		assertTrue(gateway.requests().get(3).get("ExtData").contains("<Force>T</Force>"));
		waitForActivity(fare, ReceiptActivity.class);

		Session.setJob(Job.parseJob(TallemexMessage.fromString("3|JOBM|80|1 Elm St^Mall")));
		Session.getJob().setFare(new BigDecimal("5.00"));
		// The last case is swiped by hand instead of through swipe(), because the failing URL
		// belongs to the dispatch server and the gateway records no new request to wait for.
		com.tallemex.tranairlite.Settings.setPaymentUrl(dispatch.getBaseUrl() + "/nogateway");
		fare.findViewById(R.id.creditButton).performClick();
		waitForAlert(fare.getString(R.string.message_msr_ready));
		UniPayReader.swipe((byte) 0, VISA.getBytes());
		waitForAlert("HTTP 404");
	}

	@Test
	public void badSwipeTimeoutCancelAndUnpluggedReader() {
		FareActivity fare = fare("1|JOBM|77|12 Main St^Airport");
		fare.findViewById(R.id.creditButton).performClick();
		waitForAlert(fare.getString(R.string.message_msr_ready));
		// This swipe text is refused as a bad swipe before any gateway request is made.
		UniPayReader.swipe((byte) 0, "%B4111111111111111^DOE/JOHN^3012101?".getBytes());
		waitForAlert(fare.getString(R.string.message_bogus_swipe));
		assertTrue(gateway.requests().isEmpty());

		fare.findViewById(R.id.creditButton).performClick();
		waitForAlert(fare.getString(R.string.message_msr_ready));
		// The neutral button on the ready alert cancels waiting for a swipe.
		click(latestAlert(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(fare.getString(R.string.message_swipe_canceled), ShadowToast.getTextOfLatestToast());

		fare.findViewById(R.id.creditButton).performClick();
		waitForAlert(fare.getString(R.string.message_msr_ready));
		// Leaving the ready alert alone until it expires yields the timeout toast.
		waitFor("timeout", () -> fare.getString(R.string.message_swipe_timeout).equals(ShadowToast.getTextOfLatestToast()));

		// Unplugging the reader shows the no-reader alert and disables credit payment.
		plugReader(false);
		assertEquals(fare.getString(R.string.message_no_msr), message(latestAlert()));
		assertFalse(fare.findViewById(R.id.creditButton).isEnabled());
	}

	@Test
	public void ntJobIsSentThenPaidInTheApp() {
		FareActivity fare = fare("1|JOBM|81|12 Main St^Airport^GAC");
		// For this job, Send is shown in place of Cash.
		assertTrue(visible(fare, R.id.sendButton));
		assertFalse(visible(fare, R.id.cashButton));
		typeDigits(fare, R.id.fareText, "1250");
		typeDigits(fare, R.id.extrasText, "100");
		fare.findViewById(R.id.sendButton).performClick();
		waitForAlert(fare.getString(R.string.message_nt_payment));
		// CMPM carries the amounts in cents, 1250 and 100, with no payment type. Dispatch's CMPGM
		// reply then marks the job paid and COMPLETE.
		assertTrue(sent("|CMPM|81|1250^100^0^0"));
		dispatch.send(UNIT, "CMPGM|81|1250^100^0^0");
		waitForAlert(fare.getString(R.string.message_paid_in_app));
		assertEquals(JobStatus.COMPLETE, Session.getJob().getStatus());
		click(latestAlert(), DialogInterface.BUTTON_NEUTRAL);
		waitForActivity(fare, ClearActivity.class);
		assertTrue(sent("|COMPM|81|1250^100^0^0"));
	}

	@Test
	public void ntJobToBePaidDirectlyShowsCashAndCredit() {
		FareActivity fare = fare("1|JOBM|82|12 Main St^Airport^GAC");
		// EPMTM for this job moves it to PAYMENT, and once the notice is dismissed, Cash and
		// Credit replace Send.
		dispatch.send(UNIT, "EPMTM|82");
		waitForAlert(fare.getString(R.string.message_pay_directly));
		assertEquals(JobStatus.PAYMENT, Session.getJob().getStatus());
		click(latestAlert(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(visible(fare, R.id.cashButton));
		assertTrue(visible(fare, R.id.creditButton));
		assertFalse(visible(fare, R.id.sendButton));
	}

	@Test
	public void backOnAManualPaymentSendsClearAndItsReplyClosesTheScreen() {
		FareActivity fare = fare(null);
		// Backing out of a manual payment sends CLEAR, and the screen closes and the job is
		// dropped only once dispatch answers.
		fare.onBackPressed();
		waitFor("closed", fare::isFinishing);
		assertTrue(dispatch.commands(UNIT).contains("CLEAR"));
		assertNull(Session.getJob());
	}
}
