/*
 * Ignores both results, so subclasses override only the case they need.
 */
package com.tallemex.tranairlite.net;

public class RequestCallbackAdapter implements RequestCallback {
	@Override
	public void onSuccess(String response) {
		// nothing
	}
	@Override
	public void onFailure(String response, Throwable error) {
		// nothing
	}
}
