/*
 * Parses a payment gateway's XML response into result fields with XPath and keeps the card's last
 * four digits passed in by the caller. The constants are result codes to compare with getResult.
 * Text fields read as empty strings when their element is absent, and the card type is taken from
 * the ExtData text.
 */
package com.tallemex.tranairlite.smarterpayments;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class PaymentResult {
	public static final int APPROVED = 0;
	public static final int DECLINE = 12;
	public static final int DUPLICATE = 110;
	public static final int INSUFFICIENT_FUNDS = 50;
	public static final int TRANSACTION_TYPE_NOT_ALLOWED = 1005;
	public static final int PAYMENT_TYPE_NOT_SUPPORTED = 1010;

	private static final Logger log = LoggerFactory.getLogger(PaymentResult.class.getSimpleName());
	/**
	 * A single static matcher, reset for each response parsed.
	 */
	private static final Matcher cardTypeMatcher = Pattern.compile("CardType=([a-zA-Z]+)").matcher("");

	private final int result;
	private final String respMsg;
	private final String message;
	private final String authCode;
	private final String pnRef;
	private final String cardType;
	private final String last4;

	PaymentResult(String response, String last4) {
		this.last4 = last4;
		log.debug(response);

		try {
			InputSource source = new InputSource(new StringReader(response));

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep the gateway response from pulling in external entities
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// feature not supported by this parser
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(source);

			XPathFactory xpf = XPathFactory.newInstance();
			XPath xp = xpf.newXPath();

			// XPath returns an empty string when Result is missing, and parseInt then throws
			// NumberFormatException, which ends up wrapped by the catch below.
			result = Integer.parseInt((String) xp.evaluate("/Response/Result/text()", doc, XPathConstants.STRING));
			respMsg = (String) xp.evaluate("/Response/RespMSG/text()", doc, XPathConstants.STRING);
			message = (String) xp.evaluate("/Response/Message/text()", doc, XPathConstants.STRING);
			authCode = (String) xp.evaluate("/Response/AuthCode/text()", doc, XPathConstants.STRING);
			pnRef = (String) xp.evaluate("/Response/PNRef/text()", doc, XPathConstants.STRING);

			final String extData = (String) xp.evaluate("/Response/ExtData/text()", doc, XPathConstants.STRING);
			cardTypeMatcher.reset(extData);

			// Only the first CardType= run of letters is kept, so "CardType=ABC,x" gives "ABC";
			// without a match the card type is an empty string rather than null.
			if (cardTypeMatcher.find()) {
				cardType = cardTypeMatcher.group(1);
			} else {
				cardType = "";
			}
		} catch (Exception e) {
			// Any parse, XPath or number failure leaves the constructor as an unchecked
			// RuntimeException carrying the cause, so no half-filled result is returned.
			throw new RuntimeException("this shouldn't happen", e);
		}
	}

	public int getResult() {
		return result;
	}

	public String getRespMsg() {
		return respMsg;
	}

	public String getMessage() {
		return message;
	}

	public String getAuthCode() {
		return authCode;
	}

	public String getPnRef() {
		return pnRef;
	}

	public String getCardType() {
		return cardType;
	}

	public String getLast4() {
		return last4;
	}
}
