/*
 * Polls the dispatcher queue for this install about every five seconds and appends what arrives to
 * an in-memory deque. A live foreground listener is told when there is new data; otherwise the
 * messages go to the background notifier. The next poll is scheduled only from inside the poll's
 * callbacks, so at most one poll is outstanding. Bound clients read and remove messages through
 * the binder, and softStop lets the service finish after one more poll.
 */
package com.tallemex.tranairlite.net;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tallemex.tranairlite.Settings;
import com.tallemex.tranairlite.ui.BackgroundNotifier;

import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollingService extends Service {
	private static final Logger log = LoggerFactory.getLogger(PollingService.class.getSimpleName());
	/**
	 * Milliseconds between the starts of successive polls.
	 */
	private static final int POLL_INTERVAL = 5000;
	private static final AsyncHttpClient client = new AsyncHttpClient();
	static {
		client.setTimeout(45000);
		// With no retries, a failed poll reaches onFailure, which schedules the next poll instead
		// of waiting on retries.
		client.setMaxRetriesAndTimeout(0, 0); // disable retries
	}

	public class PollingBinder extends Binder {

		/**
		 * Held weakly so the service does not keep a finished screen alive. A listener set while
		 * messages are already buffered is told at once.
		 */
		public void setForegroundListener(MessageListener listener) {
			if (listener == null) throw new NullPointerException();
			foregroundListener = new WeakReference<MessageListener>(listener);
			if (!buffer.isEmpty()) listener.onMessageAvailable(binder);
		}
		public void clearForegroundListener(MessageListener listener) {
			// only set null if it's the given listener
			if (foregroundListener != null && listener.equals(foregroundListener.get())) {
				foregroundListener = null;
			}
		}
		public boolean hasMessages() {
			return !buffer.isEmpty();
		}
		/**
		 * Returns null when empty. Peeking leaves the message in place for later removal.
		 */
		public TallemexMessage peekMessage() {
			return buffer.peekFirst();
		}
		public TallemexMessage removeMessage() {
			return buffer.pollFirst();
		}
		/**
		 * With a poll in flight, its requeue spends the countdown of 1 on one more poll, and that
		 * poll's requeue stops the service.
		 */
		public void softStop() {
			softStop = true;
			countdown = 1;
		}
	}

	private WeakReference<MessageListener> foregroundListener;
	private BackgroundNotifier backgroundNotifier;

	private final Handler handler = new Handler();
	private final PollingBinder binder = new PollingBinder();
	/**
	 * Messages stay here until a bound client removes them; notifying a listener or the notifier
	 * does not consume them.
	 */
	private final Deque<TallemexMessage> buffer = new LinkedList<TallemexMessage>();

	/**
	 * Start time of the latest poll, used by requeue to keep the interval measured from start to
	 * start.
	 */
	private long lastRun = 0;
	private boolean softStop = false;
	private boolean stopped = false;
	private int countdown = 0;
	private final Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			lastRun = System.currentTimeMillis();
			getMessages(PollingService.this, new MessageHandler() {
				@Override
				public void onSuccess(List<TallemexMessage> received) {
					if (!received.isEmpty()) {
						// New messages are added at the tail, so removeMessage returns them oldest
						// first.
						buffer.addAll(received);
						if (foregroundListener != null) {
							MessageListener listener = foregroundListener.get();
							if (listener != null) {
								listener.onMessageAvailable(binder);
							} else {
								// The weak reference exists but its listener has been collected,
								// so this falls back to a notification.
								backgroundNotifier.postNotifications(received);
							}
						} else {
							backgroundNotifier.postNotifications(received);
						}
					}
					// must put this inside the callback so that it doesn't get executed immediately
					requeue();
				}
				@Override
				public void onFailure(String content, Throwable error) {
					log.warn((error.getMessage() != null) ? error.getMessage() : error.getClass().getName());
					// must put this inside the callback so that it doesn't get executed immediately
					requeue();
				}
			});
		}
	};

	private void requeue() {
		long now = System.currentTimeMillis();
		// Subtracts the poll's duration from the interval. A 1200 ms poll gives 3800 ms, and a
		// poll slower than 5000 ms gives 0.
		long delay = Math.max(POLL_INTERVAL - (now - lastRun), 0);
		if (softStop) {
			if (countdown > 0) {
				countdown--;
				handler.postDelayed(pollTask, delay);
			} else {
				log.debug("soft stop");
				// Recorded so onStartCommand can restart polling if the service is started again.
				stopped = true;
				stopSelf();
			}
		} else {
			handler.postDelayed(pollTask, delay);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		backgroundNotifier = new BackgroundNotifier(this);
		// The first poll runs right away, not after one interval.
		handler.post(pollTask);
		log.debug("service created");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new start cancels a pending soft stop, and polls again after one that has ended while
		// the service stayed bound.
		softStop = false;
		if (stopped) {
			stopped = false;
			handler.post(pollTask);
		}
		// After the system kills the service, it is not recreated until started again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(pollTask);
		// Cancels this class's own poll client and also any acks sent through Comms with this
		// context.
		client.cancelRequests(this, true);
		Comms.cancelRequests(this);
		log.debug("service destroyed");
	}

	/**
	 * Fetches the queue at the dispatch URL plus "/message/" plus the install UUID. An empty or
	 * null body yields an empty list; otherwise the XML is parsed and each message other than MSGF
	 * is acked through Comms before the handler gets the list.
	 */
	public static void getMessages(final Context ctx, final MessageHandler callback) {
		log.debug("polling message queue");
		if (ctx == null) log.warn("null context");
		String pollUrl = Settings.getDispatchUrl() + "/message/" + Settings.getInstallUuid();
		client.get(ctx, pollUrl, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, final String content) {
				callback.onFailure(content, error);
			}
			@Override
			public void onSuccess(String xml) {
				if (xml == null || "".equals(xml)) {
					callback.onSuccess(new LinkedList<TallemexMessage>());
					return;
				} else {
					List<TallemexMessage> messages = TallemexMessage.fromXml(xml);
					// ack all messages other than MSGF
					for (TallemexMessage m : messages) {
						// Acks are sent without waiting, so the handler runs whether or not they
						// reach the dispatcher.
						if (m.getCommand() != Command.MSGF) Comms.sendMessage(ctx, m.ack(), null);
					}
					callback.onSuccess(messages);
				}
			}
		});
	}
}
