/*
 * Told that the poll buffer holds messages and given the binder to read them.
 */
package com.tallemex.tranairlite.net;

public interface MessageListener {
	void onMessageAvailable(PollingService.PollingBinder binder);
}
