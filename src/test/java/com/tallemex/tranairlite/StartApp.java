/*
 * Launches the app as a phone would, with StandIns started and every requested permission granted.
 * It then prints the first screen as text: the title and class, each visible field, button and
 * label, and any showing dialog with its title, message and buttons. It asserts nothing and is run
 * for its printed output.
 */
package com.tallemex.tranairlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

/**
 * The start: `mvn -q test -Dtest=StartApp` launches the app in Robolectric with the stand-ins up
 * and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		StandIns.start();
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		Activity activity = Launcher.launch();
		StringBuilder out = new StringBuilder("\n== " + activity.getTitle() + " (" + activity.getLocalClassName() + ")\n");
		describe(activity.getWindow().getDecorView().findViewById(android.R.id.content), out);
		// Null when no dialog was shown, which the check below handles.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("-- dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
			out.append("   ").append(shadowOf(dialog).getMessage()).append('\n');
			// Prints only the buttons that exist and are VISIBLE, in positive, neutral, negative
			// order.
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE }) {
				Button b = dialog.getButton(which);
				if (b != null && b.getVisibility() == View.VISIBLE) out.append("   [").append(b.getText()).append("]\n");
			}
		}
		System.out.println(out);
	}

	private static void describe(View view, StringBuilder out) {
		// A hidden view skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		// EditText and Button both extend TextView, so they must be checked before the TextView
		// branch, or they would print as plain labels.
		if (view instanceof EditText) {
			EditText e = (EditText) view;
			out.append("field ").append(e.getHint()).append(": ").append(e.getText()).append('\n');
		} else if (view instanceof Button) {
			Button b = (Button) view;
			out.append("button [").append(b.getText()).append(b.isEnabled() ? "]" : "] (disabled)").append('\n');
		} else if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) view;
			for (int i = 0; i < g.getChildCount(); i++) describe(g.getChildAt(i), out);
		}
	}
}
