/*
 * Starts the app through its launcher intent. It checks the version name, that the first screen is
 * LoginActivity, and that the safety agreement dialog is already showing on launch.
 */
package com.tallemex.tranairlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.tallemex.tranairlite.ui.LoginActivity;

import org.junit.Test;

public class LaunchTest extends AppTestCase {
	@Test
	public void launcherStartsAppThenLoginWithSafetyAgreement() throws Exception {
		assertEquals("1.0", App.getVersionName());
		Activity activity = Launcher.launch();
		assertTrue(activity instanceof LoginActivity);
		AlertDialog dialog = latestAlert();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.title_safety_agreement), shadowOf(dialog).getTitle());
	}
}
