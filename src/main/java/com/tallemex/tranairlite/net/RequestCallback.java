/*
 * Receives the response body of one request, or the failure with its content.
 */
package com.tallemex.tranairlite.net;

public interface RequestCallback {
	void onSuccess(String response);
	void onFailure(String response, Throwable error);
}
