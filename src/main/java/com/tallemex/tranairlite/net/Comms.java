/*
 * Sends XML bodies by HTTP PUT through one shared async client: the login report goes to the
 * config endpoint, dispatcher messages go to the dispatch URL plus "/message", and receipt
 * requests go to the receipt endpoint. Each method builds its body and wraps it in a StringEntity.
 * If encoding fails, the callback hears of it at once and nothing is sent; otherwise the async
 * result is forwarded to the callback. Every request is tagged with the caller's Context so
 * cancelRequests can drop it. Because the client is static, the timeout and retry settings in the
 * static block apply to every request.
 */
package com.tallemex.tranairlite.net;

import android.content.Context;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tallemex.tranairlite.Job;
import com.tallemex.tranairlite.LoginReport;
import com.tallemex.tranairlite.Settings;
import com.tallemex.tranairlite.smarterpayments.PaymentResult;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlSerializer;

public class Comms {
	private static final String CONFIG_URL = System.getProperty("tranairlite.configUrl", "https://service.example/TA/endpoint.php");
	private static final String RECEIPT_URL = System.getProperty("tranairlite.receiptUrl", "https://service.example/TA/endpoint.php");
	private static final Logger log = LoggerFactory.getLogger(Comms.class.getSimpleName());
	private static final AsyncHttpClient client = new AsyncHttpClient();
	static {
		// Timeout in milliseconds, 30 seconds, applied to every request made through this shared
		// client.
		client.setTimeout(30000);
		// The second argument is the pause in milliseconds between retries, so a failing request
		// is tried again every five seconds.
		client.setMaxRetriesAndTimeout(Integer.MAX_VALUE, 5000); // retry forever
	}

	public static void getConfig(Context ctx, final RequestCallback callback) {
		if (ctx == null) log.warn("null context");
		// The login report is built when the call is made, so it reflects the state at that
		// moment.
		String reportXml = LoginReport.buildReportXml();
		HttpEntity payload;
		try {
			payload = new StringEntity(reportXml);
		} catch (UnsupportedEncodingException e) {
			log.error("error creating report entity", e);
			// Failure is reported synchronously here, before any request exists; no handler below
			// will run for this call.
			callback.onFailure("", e);
			return;
		}
		AsyncHttpResponseHandler rh = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// Settings are parsed before the callback runs, so a callback that reads Settings
				// sees the new configuration.
				Settings.parseConfigXml(response);
				if (callback != null) callback.onSuccess(response);
			}
			@Override
			public void onFailure(Throwable error, String content) {
				log.warn(content, error);
				if (callback != null) callback.onFailure(content, error);
			}
		};
		// Passing ctx ties the request to that context, which is what cancelRequests(ctx) matches
		// on.
		client.put(ctx, CONFIG_URL, payload, "application/xml", rh);
	}

	// @formatter:off
	public static void sendMessage(Context ctx, final TallemexMessage message, final RequestCallback callback) {
		if (ctx == null) log.warn("null context");
		HttpEntity payload;
		try {
			String xml = message.toXml();
			payload = new StringEntity(xml);
			log.debug(xml);
		} catch (UnsupportedEncodingException e) {
			log.error("error creating message entity", e);
			if (callback != null) callback.onFailure("", e);
			return;
		}
		AsyncHttpResponseHandler rh = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// A null callback makes the send fire-and-forget; only failures get logged. GPS
				// updates and acks are sent this way.
				if (callback != null) callback.onSuccess(response);
			}
			@Override
			public void onFailure(Throwable error, String content) {
				log.warn(content, error);
				if (callback != null) callback.onFailure(content, error);
			}
		};
		// The dispatch URL is read on each call, so a change in Settings applies from the next
		// send.
		String sendUrl = Settings.getDispatchUrl() + "/message";
		log.debug("sending {} to {}", message.toString(), sendUrl);
		client.put(ctx, sendUrl, payload, "application/xml", rh);
	}
	// @formatter:on


	public static void sendReceipt(Context ctx, final Job job, String recipient, final RequestCallback callback) {
		if (ctx == null) log.warn("null context");
		HttpEntity payload;
		try {
			String xml = buildReceiptXml(job, recipient);
			payload = new StringEntity(xml);
			log.debug(xml);
		} catch (UnsupportedEncodingException e) {
			log.error("error creating receipt entity", e);
			if (callback != null) callback.onFailure("", e);
			return;
		}
		AsyncHttpResponseHandler rh = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (callback != null) callback.onSuccess(response);
			}
			@Override
			public void onFailure(Throwable error, String content) {
				log.warn(content, error);
				if (callback != null) callback.onFailure(content, error);
			}
		};
		// If buildReceiptXml caught an exception, the body here is the empty string it returned,
		// and that is still sent.
		client.put(ctx, RECEIPT_URL, payload, "application/xml", rh);
	}

	public static void cancelRequests(Context ctx) {
		// Cancels only requests tagged with ctx on this class's client; true lets requests already
		// running be interrupted.
		client.cancelRequests(ctx, true);
	}

	private Comms() {
		// static class
	}

	/**
	 * Writes a receipt_request document with its fields in a fixed order: recipient, current local
	 * time, unit id, addresses, job id, payment block, and an empty driver_name. Any exception,
	 * including a null amount reaching toString, is logged at debug level and leaves the result
	 * empty.
	 */
	private static String buildReceiptXml(Job job, String recipient) {
		String xml = "";
		try {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "receipt_request");

			// email address or phone number
			serializer.startTag("", "email_sms");
			serializer.text(recipient);
			serializer.endTag("", "email_sms");

			// MM/dd/yyyy - HH:mm
			SimpleDateFormat timeFormat = new SimpleDateFormat("MM/dd/yyyy - HH:mm", Locale.US);
			String timestamp = timeFormat.format(new Date());
			serializer.startTag("", "timestamp");
			serializer.text(timestamp);
			serializer.endTag("", "timestamp");

			// driver call number
			serializer.startTag("", "UnitID");
			serializer.text(Settings.getUnitId());
			serializer.endTag("", "UnitID");

			// pickup address
			serializer.startTag("", "pickup");
			serializer.text(job.getPickup());
			serializer.endTag("", "pickup");

			// dropoff address
			serializer.startTag("", "dropoff");
			serializer.text(job.getDropoff());
			serializer.endTag("", "dropoff");

			// job id number
			serializer.startTag("", "job_number");
			serializer.text(job.getId());
			serializer.endTag("", "job_number");

			// payment details
			serializer.startTag("", "payment");
			{
				// fare
				serializer.startTag("", "fare");
				serializer.text(job.getFare().toString());
				serializer.endTag("", "fare");

				// tip
				serializer.startTag("", "tip");
				serializer.text(job.getTip().toString());
				serializer.endTag("", "tip");

				// surcharge
				serializer.startTag("", "surcharge");
				serializer.text(job.getConvenienceFee().toString());
				serializer.endTag("", "surcharge");

				// tolls/extras
				serializer.startTag("", "tolls");
				serializer.text(job.getExtras().toString());
				serializer.endTag("", "tolls");

				// total
				serializer.startTag("", "total");
				serializer.text(job.getTotal().toString());
				serializer.endTag("", "total");

				// credit card authorization code
				PaymentResult result = job.getPaymentResult();
				// For a job with no payment result, such as cash, auth_code and last_four are
				// written as empty elements.
				String auth = "";
				String last_four = "";
				if (result != null) {
					auth = result.getAuthCode();
					last_four = result.getLast4();
				}
				serializer.startTag("", "auth_code");
				serializer.text(auth);
				serializer.endTag("", "auth_code");

				// last 4 of credit card number
				serializer.startTag("", "last_four");
				serializer.text(last_four);
				serializer.endTag("", "last_four");
			}
			serializer.endTag("", "payment");

			// driver name (sent empty)
			serializer.startTag("", "driver_name");
			serializer.endTag("", "driver_name");

			serializer.endTag("", "receipt_request");
			// endDocument flushes the serializer's output into the writer, so toString must come
			// after it.
			serializer.endDocument();
			xml = writer.toString();
		} catch (Exception e) {
			log.debug("this shouldn't happen", e);
		}
		return xml;
	}
}
