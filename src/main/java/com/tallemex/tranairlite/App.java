/*
 * Application subclass that, at process start, keeps the application context and the package's
 * version name in static fields for code with no Context of its own, such as LoginReport. It then
 * starts a crash-reporting session. Both static getters return null until onCreate has run.
 */
package com.tallemex.tranairlite;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.bugsense.trace.BugSenseHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App extends Application {
	private static final Logger log = LoggerFactory.getLogger(App.class
			.getSimpleName());
	private static final String BUGSENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";
	private static Context context;
	private static String versionName;

	@Override
	public void onCreate() {
		super.onCreate();

		context = this.getApplicationContext();

		// version name
		try {
			PackageManager pm = getPackageManager();
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
		} catch (NameNotFoundException e) {
			// A failed package lookup falls back to "unknown", so getVersionName does not return
			// null after onCreate.
			log.warn("this shouldn't happen", e);
			versionName = "unknown";
		}

		// bugsense
		BugSenseHandler.initAndStartSession(this, BUGSENSE_API_KEY);
	}

	public static Context getContext() {
		return context;
	}

	public static String getVersionName() {
		return versionName;
	}
}
