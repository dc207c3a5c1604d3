package com.tallemex.audioswipe;

/**
 * A card reader. Events reach the added callbacks.
 */
public interface Swipe {
	void addCallback(SwipeCallback callback);

	boolean removeCallback(SwipeCallback callback);

	boolean isConnected();

	boolean isDetected();

	/**
	 * Seconds to wait for a card after getSwipe.
	 */
	void setTimeout(int timeout);

	void getSwipe();

	void cancelSwipe();

	void destroy();
}
