/*
 * Events a card reader reports to its listeners, from plugging in to a swipe's result.
 */
package com.tallemex.audioswipe;

public interface SwipeCallback {
	void onConnected();

	void onDetected();

	void onRemoved();

	void onReady();

	void onCancel();

	void onTimeout();

	void onSwipe(String data);

	void onError(SwipeError type, String message, Throwable t);
}
