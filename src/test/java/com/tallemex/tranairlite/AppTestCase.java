package com.tallemex.tranairlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.tallemex.tranairlite.net.GpsService;
import com.tallemex.tranairlite.net.PollingService;
import com.tallemex.tranairlite.ui.ClearActivity;
import com.tallemex.tranairlite.ui.LoginActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import standin.DispatchServer;
import standin.GatewayServer;
import standin.StandIns;

/**
 * Runs the app against the stand-ins. It hosts the two services as Android does: a started
 * service is created and gets onStartCommand, a bind with flags 0 reaches it, stopService and
 * stopSelf destroy it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static final String UNIT = "AB12";
	protected static final String PIN = "1234";
	private static final long BLOCK_GPS_STATUS_USAGE = 144027538L;

	protected Application app;
	/** The activity follow() showed last. */
	protected ActivityController<? extends Activity> shown;
	protected DispatchServer dispatch;
	protected GatewayServer gateway;
	private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<Class<? extends Service>, Boolean> running = new HashMap<>();

	@Before
	public void setUpApp() throws Exception {
		StandIns.start();
		dispatch = StandIns.dispatch();
		gateway = StandIns.gateway();
		dispatch.reset();
		gateway.reset();
		dispatch.addUnit(UNIT, PIN);
		gateway.addAccount(dispatch.paymentUser, dispatch.paymentPassword);

		app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		// as on Android, unbinding does not call onServiceDisconnected
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// Android keeps GpsStatus working for apps that target an SDK before 31, as this one does.
		Compatibility.setOverrides(new Compatibility.ChangeConfig(new HashSet<>(), new HashSet<>(Set.of(BLOCK_GPS_STATUS_USAGE))));
		clearPrefs(Settings.class);
		clearPrefs(Session.class);
		// a reader left by an earlier run belongs to that run's application: drop it
		java.lang.reflect.Field swipe = DeviceManager.class.getDeclaredField("swipe");
		swipe.setAccessible(true);
		swipe.set(null, null);
		Session.setJob(null);
		Session.setBusy(false);
		host(PollingService.class);
		host(GpsService.class);
	}

	@After
	public void tearDownApp() {
		Compatibility.clearOverrides();
		DeviceManager.destroy();
		for (Class<? extends Service> cls : services.keySet()) {
			if (running.get(cls)) services.get(cls).destroy();
		}
	}

	private static void clearPrefs(Class<?> owner) throws Exception {
		java.lang.reflect.Field f = owner.getDeclaredField("prefs");
		f.setAccessible(true);
		((SharedPreferences) f.get(null)).edit().clear().commit();
	}

	/** A fresh, not yet created instance of the service, reachable by bindService. */
	private void host(Class<? extends Service> cls) {
		ServiceController<? extends Service> controller = Robolectric.buildService(cls);
		services.put(cls, controller);
		running.put(cls, false);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
				new ComponentName(app, cls), controller.get().onBind(null));
	}

	@SuppressWarnings("unchecked")
	protected <T extends Service> T service(Class<T> cls) {
		return running.get(cls) ? (T) services.get(cls).get() : null;
	}

	/** Carries out the service starts and stops the app asked for. */
	protected void pumpServices() {
		ShadowApplication shadowApp = shadowOf(app);
		Intent intent;
		while ((intent = shadowApp.getNextStoppedService()) != null) {
			Class<? extends Service> cls = serviceClass(intent);
			if (running.get(cls)) {
				services.get(cls).destroy();
				host(cls);
			}
		}
		while ((intent = shadowApp.getNextStartedService()) != null) {
			Class<? extends Service> cls = serviceClass(intent);
			if (!running.get(cls)) {
				services.get(cls).create();
				running.put(cls, true);
			}
			services.get(cls).startCommand(0, 1);
		}
		for (Class<? extends Service> cls : services.keySet()) {
			if (running.get(cls) && shadowOf(services.get(cls).get()).isStoppedBySelf()) {
				services.get(cls).destroy();
				host(cls);
			}
		}
	}

	private Class<? extends Service> serviceClass(Intent intent) {
		for (Class<? extends Service> cls : services.keySet()) {
			if (cls.getName().equals(intent.getComponent().getClassName())) return cls;
		}
		throw new AssertionError("unknown service " + intent);
	}

	/** Runs the main looper, the services and the stand-ins until the condition holds. */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			pumpServices();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			pumpServices();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the dispatch stand-in has received the command from the unit. */
	protected void waitForCommand(String command) {
		waitFor(command, () -> dispatch.commands(UNIT).contains(command));
	}

	/** Whether the dispatch stand-in has received a message from the unit ending in the text. */
	protected boolean sent(String ending) {
		return dispatch.received(UNIT).stream().anyMatch(m -> m.endsWith(ending));
	}

	/** Runs the app for a while of real time, for replies from the stand-ins. */
	protected void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			pumpServices();
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		pumpServices();
	}

	/** Builds and resumes the activity the given one started last, checking its class. */
	protected <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		shown = Robolectric.buildActivity(cls, next).setup();
		return cls.cast(shown.get());
	}

	/** Waits until the activity has started another one of the given class, then shows it. */
	protected <T extends Activity> T waitForActivity(Activity from, Class<T> cls) {
		waitFor(cls.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		return follow(from, cls);
	}

	/** Plugs the card reader in or out, as the phone sees it. */
	protected void plugReader(boolean in) {
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static AlertDialog latestAlert() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("no alert dialog", d instanceof AlertDialog);
		return (AlertDialog) d;
	}

	protected static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Waits until the latest dialog shows the message. */
	protected void waitForAlert(String message) {
		waitFor(message, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && message.equals(message(latestAlert())));
	}

	protected static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The login screen with the safety agreement accepted. */
	protected LoginActivity openLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		return login;
	}

	protected static boolean visible(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == android.view.View.VISIBLE;
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Logs unit AB12 in and shows the clear screen. */
	protected ClearActivity login() {
		LoginActivity login = openLogin();
		type(login, R.id.unitIdText, UNIT);
		type(login, R.id.pinText, PIN);
		login.findViewById(R.id.loginButton).performClick();
		return waitForActivity(login, ClearActivity.class);
	}
}
