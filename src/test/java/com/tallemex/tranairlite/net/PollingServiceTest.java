/*
 * Tests PollingService against the dispatch server. It covers when polls happen, which commands
 * get an ACK, how queued messages reach a bound listener, soft stop and restart, a reply arriving
 * after destroy, a retry after a failed poll, and the notifications posted when no screen is
 * listening. advance moves only the main looper's clock, while idleFor and waitFor also let real
 * time pass for network replies.
 */
package com.tallemex.tranairlite.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tallemex.tranairlite.AppTestCase;
import com.tallemex.tranairlite.R;
import com.tallemex.tranairlite.Settings;
import com.tallemex.tranairlite.ui.BringToFront;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

public class PollingServiceTest extends AppTestCase {
	private void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void pollsAtOnceThenEveryFiveSecondsAndAcksAllButMsgf() {
		login();
		PollingService service = service(PollingService.class);
		int polls = dispatch.polls();
		// Real time passes but the looper clock does not, so no new poll starts before the
		// five-second step.
		idleFor(300);
		assertEquals(polls, dispatch.polls());
		advance(5000);
		waitFor("poll", () -> dispatch.polls() == polls + 1);

		dispatch.send(UNIT, "MSG|hello");
		dispatch.send(UNIT, "MSGF|fleet");
		// Waits for the first ACK, then idles so that a late second ACK would have time to arrive
		// before counting.
		waitFor("messages", () -> dispatch.commands(UNIT).contains("ACK"));
		idleFor(200);
		List<String> received = dispatch.received(UNIT);
		// MSG and MSGF both arrive but only one ACK is sent, and it is the unit's last message.
		assertEquals(1, java.util.Collections.frequency(dispatch.commands(UNIT), "ACK"));
		assertTrue(received.get(received.size() - 1).startsWith("ACK|"));
		assertNotNull(service);
	}

	@Test
	public void messagesStayQueuedUntilTakenAndSoftStopPollsOnceMore() {
		Settings.parseConfigXml("<TA_config_response><dispatch_URL>" + dispatch.getDispatchUrl()
				+ "</dispatch_URL></TA_config_response>");
		Settings.setUnitId(UNIT);
		dispatch.answerCommands = false;
		Comms.sendMessage(app, new TallemexMessage(Command.BUSY), null);
		waitForCommand("BUSY");
		dispatch.send(UNIT, "MSGN|quiet");
		// Created directly rather than through pumpServices, so the test drives this instance's
		// lifecycle itself.
		PollingService service = Robolectric.buildService(PollingService.class).create().get();
		PollingService.PollingBinder binder = (PollingService.PollingBinder) service.onBind(null);
		// One-element array so the lambdas can count calls.
		int[] calls = { 0 };
		binder.setForegroundListener(b -> calls[0]++);
		waitFor("messages", binder::hasMessages);
		assertEquals(1, calls[0]);
		// Replacing the listener calls the new one at once, which is why the count reaches 2 with
		// no new message.
		binder.setForegroundListener(b -> calls[0]++);
		assertEquals(2, calls[0]);
		// The message stays queued until removeMessage takes it; parameter 0 is the text after
		// MSGN|.
		assertEquals("quiet", binder.removeMessage().getParam(0));
		assertFalse(binder.hasMessages());

		int polls = dispatch.polls();
		// After softStop there is at least one more poll, and then the service stops itself.
		binder.softStop();
		for (int i = 0; i < 3; i++) {
			advance(5000);
			idleFor(200);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
		int stoppedAt = dispatch.polls();
		assertTrue(stoppedAt > polls);
		advance(10000);
		idleFor(200);
		assertEquals(stoppedAt, dispatch.polls());
		// A new start command on the stopped service makes it poll again.
		service.onStartCommand(null, 0, 2);
		waitFor("polling again", () -> dispatch.polls() > stoppedAt);
	}

	@Test
	public void destroyedServiceDropsThePollInFlight() throws Exception {
		// A loopback socket on a port the system picks, so the test can hold the poll open and
		// answer it by hand.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Settings.parseConfigXml("<TA_config_response><dispatch_URL>http://127.0.0.1:" + server.getLocalPort()
					+ "</dispatch_URL></TA_config_response>");
			ServiceController<PollingService> controller = Robolectric.buildService(PollingService.class).create();
			// A zero-length advance runs what is already due, sending the first poll to the
			// socket.
			advance(0);
			server.setSoTimeout(5000);
			try (Socket poll = server.accept()) {
				// The service is destroyed while its poll waits, then the reply arrives; the reply
				// must not lead to another poll.
				controller.destroy();
				poll.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
				idleFor(300);
			}
			advance(5000);
			// A connection within a second after the next poll time fails the test;
			// SocketTimeoutException is the pass.
			server.setSoTimeout(1000);
			try {
				server.accept().close();
				fail("polled after destroy");
			} catch (SocketTimeoutException expected) {
			}
		}
	}

	@Test
	public void failedPollPollsAgain() {
		// The poll goes to a path under the server's base URL that is not the dispatch URL; the
		// server still counts it, and the next poll follows five seconds later.
		Settings.parseConfigXml("<TA_config_response><dispatch_URL>" + dispatch.getBaseUrl()
				+ "/nowhere</dispatch_URL></TA_config_response>");
		Robolectric.buildService(PollingService.class).create();
		waitFor("poll", () -> dispatch.polls() == 1);
		idleFor(200);
		advance(5000);
		waitFor("poll again", () -> dispatch.polls() == 2);
	}

	@Test
	public void withNoScreenListeningMessagesAndOffersPostNotifications() {
		login();
		// Pausing the shown activity leaves no screen listening, so messages and offers become
		// notifications.
		shown.pause();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

		dispatch.send(UNIT, "MSG|hello");
		// Messages use notification id 100 and job offers use 200; each new message replaces the
		// one under 100.
		waitFor("message", () -> notifications.getNotification(100) != null);
		Notification n = notifications.getNotification(100);
		assertEquals(app.getString(R.string.title_message_notification), shadowOf(n).getContentTitle());
		assertNotNull(n.sound);
		dispatch.send(UNIT, "MSGN|quiet");
		// The MSGN message is posted without sound.
		waitFor("silent", () -> notifications.getNotification(100).sound == null);
		dispatch.send(UNIT, "MSGF|fleet");
		waitFor("fleetwide", () -> app.getString(R.string.title_fleetwide_notification)
				.equals(shadowOf(notifications.getNotification(100)).getContentTitle()));

		dispatch.offerJob(UNIT, "88", "A", "B", false);
		waitFor("offer", () -> notifications.getNotification(200) != null);
		dispatch.send(UNIT, "START");
		// DELJM for the offered job removes its offer notification.
		dispatch.send(UNIT, "DELJM|88");
		waitFor("canceled", () -> notifications.getNotification(200) == null);
		dispatch.offerJob(UNIT, "89", "A", "B", false);
		waitFor("offer", () -> notifications.getNotification(200) != null);
		// START|O on its own also removes the offer for job 89.
		dispatch.send(UNIT, "START|O");
		waitFor("canceled", () -> notifications.getNotification(200) == null);

		Intent tap = shadowOf(notifications.getNotification(100).contentIntent).getSavedIntent();
		assertEquals(BringToFront.class.getName(), tap.getComponent().getClassName());
		// The message notification opens BringToFront, which is already finishing once created.
		assertTrue(Robolectric.buildActivity(BringToFront.class, tap).create().get().isFinishing());
	}
}
