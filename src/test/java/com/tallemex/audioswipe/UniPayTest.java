/*
 * Drives the reader DeviceManager hands out and records each callback as a string in arrival
 * order. The tests compare these lists for plugging in and out, a read, a timeout, a cancel,
 * rejected data and a missing reader. plugReader sends the headset broadcast, and
 * UniPayReader.swipe feeds bytes as the reader's output.
 */
package com.tallemex.audioswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.idtechproducts.unipay.UniPayReader;
import com.tallemex.tranairlite.AppTestCase;
import com.tallemex.tranairlite.DeviceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class UniPayTest extends AppTestCase {
	private static final String TRACK = "%B4111111111111111^DOE/JOHN^2912101?;4111111111111111=2912101?";
	private final List<String> events = new ArrayList<>();
	private Swipe swipe;

	@Before
	public void createReader() {
		DeviceManager.initialize(app);
		swipe = DeviceManager.getSwipe();
		swipe.addCallback(new SwipeCallback() {
			public void onConnected() { events.add("connected"); }
			public void onDetected() { events.add("detected"); }
			public void onRemoved() { events.add("removed"); }
			public void onReady() { events.add("ready"); }
			public void onCancel() { events.add("cancel"); }
			public void onTimeout() { events.add("timeout"); }
			public void onSwipe(String data) { events.add("swipe " + data); }
			public void onError(SwipeError type, String message, Throwable t) { events.add("error " + type); }
		});
	}

	/**
	 * Runs the main-looper tasks that are due now without moving the clock.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readerIsDetectedWhenPluggedAndRemovedWhenUnplugged() {
		assertFalse(swipe.isConnected());
		plugReader(true);
		assertTrue(swipe.isConnected());
		assertTrue(swipe.isDetected());
		plugReader(false);
		assertFalse(swipe.isConnected());
		assertFalse(swipe.isDetected());
		assertEquals(Arrays.asList("connected", "detected", "removed"), events);
	}

	@Test
	public void swipeIsReadAfterTheReaderIsReady() {
		plugReader(true);
		// Drops the plug-in events so the list holds only what follows getSwipe.
		events.clear();
		swipe.getSwipe();
		idle();
		assertTrue(UniPayReader.swipe((byte) 0, TRACK.getBytes()));
		assertEquals(Arrays.asList("ready", "swipe " + TRACK), events);
	}

	@Test
	public void swipeTimesOutOrIsCanceled() {
		plugReader(true);
		events.clear();
		swipe.setTimeout(30);
		swipe.getSwipe();
		idle();
		// Moves the looper clock by the 30 seconds set above, so the pending read times out before
		// the second getSwipe.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		swipe.getSwipe();
		idle();
		swipe.cancelSwipe();
		// After cancel, the fed data is refused and adds no event.
		assertFalse(UniPayReader.swipe((byte) 0, TRACK.getBytes()));
		assertEquals(Arrays.asList("ready", "timeout", "ready", "cancel"), events);
	}

	@Test
	public void encryptedOrRawDataIsAnInvalidSwipe() {
		plugReader(true);
		events.clear();
		// Both non-zero type bytes are rejected as INVALID_SWIPE, and getSwipe is called again
		// before each one.
		for (byte type : new byte[] { 0x04, 0x01 }) {
			swipe.getSwipe();
			idle();
			UniPayReader.swipe(type, TRACK.getBytes());
		}
		assertEquals(Arrays.asList("ready", "error INVALID_SWIPE", "ready", "error INVALID_SWIPE"), events);
	}

	@Test
	public void swipeWithoutAReaderIsNotSupported() {
		// No plugReader call: with no reader, getSwipe reports NOT_SUPPORTED and no ready.
		swipe.getSwipe();
		idle();
		assertEquals(Arrays.asList("error NOT_SUPPORTED"), events);
	}
}
