/*
 * Stand-in for the crash-report service's client library, which is not served. It records the
 * session and extra data locally and sends nothing anywhere.
 */
package com.bugsense.trace;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class BugSenseHandler {
	private static final Map<String, String> extraData = new HashMap<String, String>();

	private BugSenseHandler() {
	}

	public static void initAndStartSession(Context context, String apiKey) {
		extraData.clear();
	}

	public static void addCrashExtraData(String key, String value) {
		extraData.put(key, value);
	}
}
