/*
 * Builds the reader for a SwipeType; M10 is the one type handled, as a UniPay.
 */
package com.tallemex.audioswipe;

import android.content.Context;

public class SwipeFactory {
	private SwipeFactory() {
		// static
	}

	public static Swipe newSwipe(SwipeType type, Context context) {
		// A null type throws NullPointerException from the switch.
		switch (type) {
		case M10:
			return new UniPay(context);
		default:
			throw new IllegalArgumentException("unknown swipe type " + type);
		}
	}
}
