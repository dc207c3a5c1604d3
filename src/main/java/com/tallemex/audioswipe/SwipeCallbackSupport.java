/*
 * Fans each reader event out to every added callback in the order they were added, so a reader can
 * hold one instance and call it as a single SwipeCallback.
 */
package com.tallemex.audioswipe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the added callbacks and passes each event on to all of them. A callback may remove itself
 * while an event is passed on.
 */
public class SwipeCallbackSupport implements SwipeCallback {
	/**
	 * Each loop walks a snapshot taken when it starts, so adding or removing during an event takes
	 * effect from the next event; duplicates are kept, so a callback added twice is called twice.
	 */
	private final List<SwipeCallback> callbacks = new CopyOnWriteArrayList<SwipeCallback>();

	public void addCallback(SwipeCallback callback) {
		callbacks.add(callback);
	}

	public boolean removeCallback(SwipeCallback callback) {
		// Removes one copy and returns false when the callback was never added.
		return callbacks.remove(callback);
	}

	@Override
	public void onConnected() {
		for (SwipeCallback c : callbacks) c.onConnected();
	}

	@Override
	public void onDetected() {
		for (SwipeCallback c : callbacks) c.onDetected();
	}

	@Override
	public void onRemoved() {
		for (SwipeCallback c : callbacks) c.onRemoved();
	}

	@Override
	public void onReady() {
		for (SwipeCallback c : callbacks) c.onReady();
	}

	@Override
	public void onCancel() {
		for (SwipeCallback c : callbacks) c.onCancel();
	}

	@Override
	public void onTimeout() {
		for (SwipeCallback c : callbacks) c.onTimeout();
	}

	@Override
	public void onSwipe(String data) {
		for (SwipeCallback c : callbacks) c.onSwipe(data);
	}

	@Override
	public void onError(SwipeError type, String message, Throwable t) {
		for (SwipeCallback c : callbacks) c.onError(type, message, t);
	}
}
