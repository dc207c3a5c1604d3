/*
 * Holds the process-wide Swipe reader as a static field. initialize destroys any existing reader
 * before building a new one for the configured swipe type. If creation throws, the error is logged
 * and getSwipe returns null.
 */
package com.tallemex.tranairlite;

import android.content.Context;

import com.tallemex.audioswipe.Swipe;
import com.tallemex.audioswipe.SwipeFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceManager {
	private static final Logger log = LoggerFactory
			.getLogger(DeviceManager.class.getSimpleName());
	private static Swipe swipe;

	public static void initialize(Context context) {
		destroy();

		try {
			// The reader always gets the application context, not the caller's context directly.
			swipe = SwipeFactory.newSwipe(Settings.getSwipeType(),
					context.getApplicationContext());
		} catch (Exception e) {
			log.warn("error creating swipe", e);
		}
	}

	public static void destroy() {
		if (swipe != null) {
			swipe.destroy();
			swipe = null;
		}
	}

	public static Swipe getSwipe() {
		return swipe;
	}

	private DeviceManager() {
		// static
	}
}
