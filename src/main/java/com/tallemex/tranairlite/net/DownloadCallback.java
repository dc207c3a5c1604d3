/*
 * Receives download progress as a whole percent, then completion or error.
 */
package com.tallemex.tranairlite.net;

public interface DownloadCallback {
	void onProgress(int percent);
	void onComplete();
	void onError(Throwable error);
}
