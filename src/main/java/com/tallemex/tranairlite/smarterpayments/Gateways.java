/*
 * Maps lower-case payment processor names to gateway service URLs, each of which can be replaced
 * by a system property read once when the class loads. Lookups lower-case the name with the US
 * locale, so "RedFin" matches "redfin"; getUrl throws for an unknown name, and
 * isRecognizedProcessor lets callers check first.
 */
package com.tallemex.tranairlite.smarterpayments;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Gateways {
	private static final Map<String, String> urlMap = new HashMap<String, String>();

	static {
		urlMap.put("suregate", System.getProperty("tranairlite.suregateUrl", "https://secure.suregate.net/ws/transact.asmx"));
		urlMap.put("redfin", System.getProperty("tranairlite.redfinUrl", "https://secure.redfinnet.com/smartpayments/transact.asmx"));
	}

	private Gateways() {}

	public static boolean isRecognizedProcessor(String name) {
		return urlMap.containsKey(name.toLowerCase(Locale.US));
	}

	public static String getUrl(String name) {
		String s = name.toLowerCase(Locale.US);

		if (!urlMap.containsKey(s)) {
			throw new IllegalArgumentException("unknown payment processor");
		}

		return urlMap.get(s);
	}
}
