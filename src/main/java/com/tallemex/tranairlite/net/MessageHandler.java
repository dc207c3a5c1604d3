/*
 * Receives the parsed messages of one poll, or the failure and its content.
 */
package com.tallemex.tranairlite.net;

import java.util.List;

public interface MessageHandler {
	void onSuccess(List<TallemexMessage> messages);
	void onFailure(String response, Throwable error);
}
