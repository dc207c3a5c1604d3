/*
 * Keeps device, fleet, payment and login values in one private preferences file, with each getter
 * falling back to an empty string, false or a fixed default when nothing is stored. Most setters
 * are private and are called only from parseConfigXml, which copies a configuration XML reply into
 * the preferences, and from parseLoginResponse, which copies fields from an affirmative logon
 * message. Every write uses commit, so the value is written synchronously before the setter
 * returns. The only public setters are for the unit id, the payment URL and the swipe type.
 */
package com.tallemex.tranairlite;

import android.content.Context;
import android.content.SharedPreferences;

import com.bugsense.trace.BugSenseHandler;
import com.tallemex.audioswipe.SwipeType;
import com.tallemex.tranairlite.net.Command;
import com.tallemex.tranairlite.net.TallemexMessage;
import com.tallemex.tranairlite.smarterpayments.Gateways;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Settings {

	private static final String FILE_NAME = "PersistentSettings";
	private static final Logger log = LoggerFactory.getLogger(Settings.class.getSimpleName());
	private static final String INSTALL_UUID = "installUuid";
	private static final String DISPATCH_URL = "dispatchUrl";
	/**
	 * Two to four capital letters, then a number from 1 to 99999 with no leading zero: "CAB42"
	 * matches, while "CAB042" and "C42" do not.
	 */
	private static final String UNIT_ID_REGEX = "([A-Z]{2,4})[1-9][0-9]{0,4}";
	private static final String PAYMENT_PROCESSOR = "paymentProcessor";
	private static final String PAYMENT_URL = "paymentUrl";
	private static final String PAYMENT_USER = "paymentUser";
	private static final String PAYMENT_PASSWORD = "paymentPassword";
	private static final String PAYMENT_API_TOKEN = "apiToken";
	private static final String TALLEMEX_DRIVER_ID = "logonDriverId";
	private static final String TAXI_NUMBER = "logonTaxiNumber";
	private static final String OPERATOR_ID = "logonOperatorId";
	private static final String FLEET_NAME = "fleetName";
	private static final String FLEET_PHONE = "fleetPhone";
	private static final String FLEET_ADDRESS_1 = "fleetAddress1";
	private static final String FLEET_ADDRESS_2 = "fleetAddress2";
	private static final String FLEET_ADDRESS_3 = "fleetAddress3";
	private static final String METRIC = "metricUnits";
	private static final String NEXTAXI_ENABLED = "NexTaxiEnabled";
	private static final String CREDIT_CARD_SURCHARGE = "creditCardSurcharge";
	private static final String AVAILABLE_VERSION = "availableVersion";
	private static final String SWIPE_TYPE = "swipeType";
	private static final String UNIT_ID = "unitId";
	/**
	 * One Matcher is shared and reset for each check, so the pattern is compiled once per class
	 * load rather than per call.
	 */
	private static Matcher unitIdMatcher = Pattern.compile(UNIT_ID_REGEX).matcher("");
	private static final SharedPreferences prefs = App.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

	private Settings() {
	}

	/**
	 * The first call generates a random UUID and stores it, so every later call returns that same
	 * value for this install.
	 */
	public static String getInstallUuid() {
		String result = prefs.getString(INSTALL_UUID, "");

		if ("".equals(result)) {
			result = UUID.randomUUID().toString();
			prefs.edit().putString(INSTALL_UUID, result).commit();
		}

		return result;
	}

	public static String getUnitId() {
		return prefs.getString(UNIT_ID, "");
	}

	/**
	 * An id that fails isValidUnitId is ignored without error, leaving the stored id and the
	 * crash-report extra data as they were.
	 */
	public static void setUnitId(String unitId) {
		if (isValidUnitId(unitId)) {
			prefs.edit().putString(UNIT_ID, unitId).commit();
			BugSenseHandler.addCrashExtraData("Unit ID", unitId);
		}
	}

	public static boolean isValidUnitId(String unitId) {
		// matches() requires the whole string to fit the pattern, so "CAB42X" or a value with a
		// trailing space is rejected.
		return unitIdMatcher.reset(unitId).matches();
	}

	public static String getDispatchUrl() {
		return prefs.getString(DISPATCH_URL, "");
	}

	private static void setDispatchUrl(String dispatchUrl) {
		prefs.edit().putString(DISPATCH_URL, dispatchUrl).commit();
	}

	public static String getPaymentProcessor() {
		return prefs.getString(PAYMENT_PROCESSOR, "");
	}

	private static void setPaymentProcessor(String processor) {
		prefs.edit().putString(PAYMENT_PROCESSOR, processor).commit();
	}

	public static String getPaymentUrl() {
		return prefs.getString(PAYMENT_URL, "");
	}

	public static void setPaymentUrl(String paymentUrl) {
		prefs.edit().putString(PAYMENT_URL, paymentUrl).commit();
	}

	public static String getPaymentUser() {
		return prefs.getString(PAYMENT_USER, "");
	}

	private static void setPaymentUser(String paymentUser) {
		prefs.edit().putString(PAYMENT_USER, paymentUser).commit();
	}

	public static String getPaymentPassword() {
		return prefs.getString(PAYMENT_PASSWORD, "");
	}

	private static void setPaymentPassword(String paymentPassword) {
		prefs.edit().putString(PAYMENT_PASSWORD, paymentPassword).commit();
	}

	public static String getPaymentApiToken() {
		return prefs.getString(PAYMENT_API_TOKEN, "");
	}

	private static void setPaymentApiToken(String paymentApiToken) {
		prefs.edit().putString(PAYMENT_API_TOKEN, paymentApiToken).commit();
	}

	public static String getFleetName() {
		return prefs.getString(FLEET_NAME, "");
	}

	private static void setFleetName(String fleetName) {
		prefs.edit().putString(FLEET_NAME, fleetName).commit();
	}

	public static String getFleetPhone() {
		return prefs.getString(FLEET_PHONE, "");
	}

	private static void setFleetPhone(String fleetPhone) {
		prefs.edit().putString(FLEET_PHONE, fleetPhone).commit();
	}

	public static String getFleetAddress1() {
		return prefs.getString(FLEET_ADDRESS_1, "");
	}

	private static void setFleetAddress1(String fleetAddress1) {
		prefs.edit().putString(FLEET_ADDRESS_1, fleetAddress1).commit();
	}

	public static String getFleetAddress2() {
		return prefs.getString(FLEET_ADDRESS_2, "");
	}

	private static void setFleetAddress2(String fleetAddress2) {
		prefs.edit().putString(FLEET_ADDRESS_2, fleetAddress2).commit();
	}

	public static String getFleetAddress3() {
		return prefs.getString(FLEET_ADDRESS_3, "");
	}

	private static void setFleetAddress3(String fleetAddress3) {
		prefs.edit().putString(FLEET_ADDRESS_3, fleetAddress3).commit();
	}

	public static BigDecimal getCreditSurcharge() {
		// Unset reads as "0.00"; a stored value that BigDecimal cannot parse also yields 0.00,
		// after a logged warning.
		final String creditSurcharge = prefs.getString(CREDIT_CARD_SURCHARGE, "0.00");

		BigDecimal result;

		try {
			result = new BigDecimal(creditSurcharge);
		}
		catch (NumberFormatException e) {
			log.warn("bogus credit surcharge", e);
			result = new BigDecimal("0.00");
		}

		return result;
	}

	private static void setCreditSurcharge(String creditSurcharge) {
		prefs.edit().putString(CREDIT_CARD_SURCHARGE, creditSurcharge).commit();
	}

	public static boolean isNexTaxiEnabled() {
		return prefs.getBoolean(NEXTAXI_ENABLED, false);
	}

	private static void setNexTaxiEnabled(boolean newMode) {
		prefs.edit().putBoolean(NEXTAXI_ENABLED, newMode).commit();
	}

	private static void setDriverId(String id) {
		prefs.edit().putString(TALLEMEX_DRIVER_ID, id).commit();
	}

	public static String getOperatorLicense() {
		return prefs.getString(OPERATOR_ID, "");
	}

	private static void setOperatorLicense(String id) {
		prefs.edit().putString(OPERATOR_ID, id).commit();
	}

	public static String getTaxiNumber() {
		return prefs.getString(TAXI_NUMBER, "");
	}

	private static void setTaxiNumber(String id) {
		prefs.edit().putString(TAXI_NUMBER, id).commit();
	}

	public static boolean isMetric() {
		return prefs.getBoolean(METRIC, false);
	}

	private static void setMetric(boolean newMode) {
		prefs.edit().putBoolean(METRIC, newMode).commit();
	}

	/**
	 * Fixed regardless of any stored setting or configuration reply.
	 */
	public static String getCurrencyCode() {
		return "USD";
	}

	public static String getAvailableVersion() {
		return prefs.getString(AVAILABLE_VERSION, "");
	}

	private static void setAvailableVersion(String value) {
		prefs.edit().putString(AVAILABLE_VERSION, value).commit();
	}

	public static SwipeType getSwipeType() {
		SwipeType swipeType;

		// The stored text is upper-cased with the US locale before valueOf, so "m10" resolves to
		// M10; an empty or unknown name throws IllegalArgumentException and the default is used
		// instead.
		final String prefValue = prefs.getString(SWIPE_TYPE, "").toUpperCase(Locale.US);

		try {
			swipeType = SwipeType.valueOf(prefValue);
		}
		catch (IllegalArgumentException e) {
			swipeType = getDefaultSwipeType();
		}

		return swipeType;
	}

	public static SwipeType getDefaultSwipeType() {
		return SwipeType.M10;
	}

	/**
	 * Stores the text unchecked; a name that getSwipeType cannot resolve reads back as the default
	 * type.
	 */
	public static void setSwipeType(String value) {
		prefs.edit().putString(SWIPE_TYPE, value).commit();
	}

	public static void setSwipeType(SwipeType swipeType) {
		prefs.edit().putString(SWIPE_TYPE, swipeType.name()).commit();
	}

	/**
	 * Each value is stored as soon as it is read, so an XPath error part-way through leaves
	 * earlier values updated and later ones unchanged. A reply that does not parse changes nothing.
	 */
	public static void parseConfigXml(String message) {
		// the config carries payment credentials, so the raw XML is not logged
		log.debug("parsing config xml");

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;

		// keep the parser from resolving external entities where supported
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e) {
			log.warn("could not disable external entities", e);
		}

		try {
			db = dbf.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
			log.error("unexpected exception", e);
		}

		InputSource is = new InputSource(new StringReader(message));

		Document doc = null;

		try {
			doc = db.parse(is);
		}
		catch (IOException e) {
			log.error("unexpected exception", e);
			return;
		}
		catch (SAXException e) {
			log.error("error parsing config xml", e);
			return;
		}

		XPathFactory xpf = XPathFactory.newInstance();
		XPath xp = xpf.newXPath();

		// A text() path with no matching node evaluates to an empty string rather than throwing,
		// so a missing fleet field overwrites the stored one with "".
		try {
			String fleetName = xp.evaluate("/TA_config_response/address/name/text()", doc);
			setFleetName(fleetName);
			String fleetAddress1 = xp.evaluate("/TA_config_response/address/line1/text()", doc);
			setFleetAddress1(fleetAddress1);
			String fleetAddress2 = xp.evaluate("/TA_config_response/address/line2/text()", doc);
			setFleetAddress2(fleetAddress2);
			String fleetAddress3 = xp.evaluate("/TA_config_response/address/line3/text()", doc);
			setFleetAddress3(fleetAddress3);
			String fleetPhone = xp.evaluate("/TA_config_response/address/phone/text()", doc);
			setFleetPhone(fleetPhone);

			final String hostAddress = xp.evaluate("/TA_config_response/dispatch_URL/text()", doc);
			
			// The URL constructor serves only as a syntax check; an empty or relative dispatch_URL
			// throws MalformedURLException and the stored value is kept.
			try {
				new URL(hostAddress);
				setDispatchUrl(hostAddress);
			} catch (MalformedURLException e) {
				log.warn("Dispatch URL was malformed; keeping previous value of \"" + getDispatchUrl() + "\"");
			}

			String ntEnabled = xp.evaluate("/TA_config_response/NT_enabled/text()", doc);
			// parseBoolean is true only for "true" in any case, so a missing or other value
			// switches the flag off.
			setNexTaxiEnabled(Boolean.parseBoolean(ntEnabled));

			final String paymentProcessor = xp.evaluate("/TA_config_response/CC_config/processor/text()", doc);
			final String paymentUser = xp.evaluate("/TA_config_response/CC_config/username/text()", doc);
			final String paymentPassword = xp.evaluate("/TA_config_response/CC_config/password/text()", doc);
			final String paymentApiToken = xp.evaluate("/TA_config_response/CC_config/authcode/text()", doc);

			// An account is stored only for a recognized processor with a non-empty username and
			// password; the URL comes from Gateways rather than from the reply, and the API token
			// may be empty.
			if (Gateways.isRecognizedProcessor(paymentProcessor) && paymentUser.length() > 0 && paymentPassword.length() > 0) {
				setPaymentProcessor(paymentProcessor);
				setPaymentUrl(Gateways.getUrl(paymentProcessor));
				setPaymentUser(paymentUser);
				setPaymentPassword(paymentPassword);
				setPaymentApiToken(paymentApiToken);
			}
			else {
				// Reset values to the empty string to disable any
				// previously configured account.
				setPaymentProcessor("");
				setPaymentUrl("");
				setPaymentUser("");
				setPaymentPassword("");
				setPaymentApiToken("");
			}

			// Unlike the other fields, an empty or missing fee keeps the previous surcharge; the
			// text is stored as is and parsed only when getCreditSurcharge reads it.
			final String creditCardSurcharge = xp.evaluate("/TA_config_response/CC_config/fee/text()", doc);

			if (creditCardSurcharge.length() > 0) {
				setCreditSurcharge(creditCardSurcharge);
			}

			String metric = xp.evaluate("/TA_config_response/metric/text()", doc);
			// Same rule as NT_enabled: anything other than "true" turns metric units off.
			setMetric(Boolean.parseBoolean(metric));

			String availableVersion = xp.evaluate("/TA_config_response/current_version/text()", doc);
			// Stored as given, so an absent current_version clears the stored value to "".
			setAvailableVersion(availableVersion);
		}
		catch (XPathExpressionException e) {
			log.error("XPath error", e);
		}
	}

	public static void parseLoginResponse(TallemexMessage message) {
		// Anything but an affirmative LOGON reply, or one with fewer than four params, leaves the
		// stored login values unchanged; params[0] is never read.
		if (Command.LOGON == message.getCommand() && message.isAffirmative()) {
			String[] params = message.getParams();

			if (params.length >= 4) {
				setDriverId(params[1]);
				// strip the "label:" prefix from each value
				setOperatorLicense(params[2].substring(params[2].indexOf(':') + 1));
				// For "op:A123", indexOf returns 2 and substring(3) yields "A123"; a value with no
				// colon gives indexOf -1 and substring(0), so it is kept whole.
				setTaxiNumber(params[3].substring(params[3].indexOf(':') + 1));
			}
		}
	}
}
