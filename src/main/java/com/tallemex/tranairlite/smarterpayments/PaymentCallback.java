/*
 * Receives the outcome of a posted payment: a parsed result, an HTTP error with its body, or a
 * failure without a body.
 */
package com.tallemex.tranairlite.smarterpayments;

public interface PaymentCallback {
	void onResult(PaymentResult result);

	void onHttpError(int responseCode, String responseBody);

	void onError(Throwable e);
}
