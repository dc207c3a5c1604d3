package com.tallemex.tranairlite.net;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Saves the URL's body to external storage, named after its last path segment. Arguments passed to
 * execute() are ignored, and the URL comes from the constructor.
 */
public class DownloadTask extends AsyncTask<String, String, Boolean> {
	private final String url;
	private final String fileName;
	private final DownloadCallback callback;
	private final File storageRoot = Environment.getExternalStorageDirectory();
	private Throwable error;

	public DownloadTask(String url, DownloadCallback callback) {
		this.url = url;
		this.callback = callback;
		// Text after the last '/', e.g. ".../files/db.zip" gives "db.zip".
		this.fileName = url.substring(url.lastIndexOf('/') + 1);
	}

	@Override
	protected Boolean doInBackground(String... args) {
		try {
			URL url = new URL(this.url);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.connect();

			// expect HTTP 200 OK, so we don't mistakenly save error report
			// instead of the file
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error = new RuntimeException(connection.getResponseMessage() + "(HTTP " + connection.getResponseCode() + ')');
				connection.disconnect();
				return false;
			}

			// this will be useful to display download percentage
			// might be -1: server did not report the length
			int fileSize = connection.getContentLength();

			// download the file
			InputStream input = connection.getInputStream();
			FileOutputStream output = new FileOutputStream(new File(storageRoot, fileName));

			byte data[] = new byte[0x40000]; // 256K
			long total = 0;
			int count;
			try {
				while ((count = input.read(data)) != -1) {
					total += count;
					// Percent of Content-Length read so far, e.g. 131072 of 524288 bytes gives 25.
					// total is a long, so total * 100 stays in range. No length, no progress.
					if (fileSize > 0) publishProgress("" + (int) ((total * 100) / fileSize));
					output.write(data, 0, count);
				}
			} finally {
				// The file and connection are closed even if a read fails, and a partial file stays
				// on disk.
				output.close();
				input.close();
				connection.disconnect();
			}
		} catch (Exception e) {
			// Kept for onPostExecute, which passes it to onError.
			error = e;
			return false;
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		callback.onProgress(Integer.parseInt(progress[0]));
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (success) {
			callback.onComplete();
		} else {
			callback.onError(error);
		}
	}
}
