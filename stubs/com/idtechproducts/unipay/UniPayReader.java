/*
 * Stand-in for the card reader device and its SDK, which are not served. The reader is plugged in
 * and out as the phone sees it, through the headset-plug broadcast, and swipe() stands for a card
 * going through the slot. Events reach the UniPayReaderMsg on the main thread.
 */
package com.idtechproducts.unipay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

public class UniPayReader {
	public static final int CMD_ENABLE_SWIPING_MSR_CARD = 201;
	private static final byte ACK = 0x06;
	/** The reader last registered, which a swipe reaches. */
	private static UniPayReader plugged;

	private final UniPayReaderMsg callback;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BroadcastReceiver plugReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean in = intent.getIntExtra("state", 0) == 1;
			if (in && !attached) {
				attached = true;
				callback.onReceiveMsgToConnect();
				callback.onReceiveMsgConnected();
			} else if (!in && attached) {
				attached = false;
				waiting = false;
				handler.removeCallbacks(timeout);
				callback.onReceiveMsgDisconnected();
			}
		}
	};
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			waiting = false;
			callback.onReceiveMsgTimeout("swipe timed out");
		}
	};
	private boolean registered, attached, waiting, configLoaded;
	private String configPath;
	private int timeoutSeconds = 20;

	public UniPayReader(UniPayReaderMsg callback, Context context) {
		this.callback = callback;
		this.context = context;
	}

	public void registerListen() {
		context.registerReceiver(plugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		registered = true;
		plugged = this;
	}

	public void unregisterListen() {
		if (registered) {
			context.unregisterReceiver(plugReceiver);
			registered = false;
		}
		if (plugged == this) {
			plugged = null;
		}
	}

	public void release() {
		stopSwipeCard();
		attached = false;
	}

	public void setXMLFileNameWithPath(String path) {
		configPath = path;
	}

	/**
	 * Reads the config file set by setXMLFileNameWithPath; false when it is missing or not XML.
	 */
	public boolean loadingConfigurationXMLFile(boolean autoUpdate) {
		try {
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(configPath));
			configLoaded = true;
		} catch (Exception e) {
			configLoaded = false;
		}
		return configLoaded;
	}

	public void setTimeoutOfSwipeCard(int seconds) {
		timeoutSeconds = seconds;
	}

	/**
	 * Answers command 201 with an ACK when a configured reader is attached, else reports a failure.
	 */
	public boolean sendCommandEnableSwipingMSRCard() {
		if (!attached || !configLoaded) {
			handler.post(new Runnable() {
				public void run() {
					callback.onReceiveMsgFailureInfo(0, attached ? "reader not configured" : "no reader attached");
				}
			});
			return false;
		}
		handler.post(new Runnable() {
			public void run() {
				callback.onReceiveMsgCommandResult(CMD_ENABLE_SWIPING_MSR_CARD, new byte[] { ACK });
			}
		});
		return true;
	}

	public boolean startSwipeCard() {
		if (!attached) {
			return false;
		}
		waiting = true;
		callback.onReceiveMsgToSwipeCard();
		handler.removeCallbacks(timeout);
		handler.postDelayed(timeout, timeoutSeconds * 1000L);
		return true;
	}

	public void stopSwipeCard() {
		waiting = false;
		handler.removeCallbacks(timeout);
	}

	/**
	 * A card goes through the slot of the attached reader. Its data reaches the callback only while
	 * the reader waits for a swipe; the return value tells whether it did.
	 */
	public static boolean swipe(byte encModeCardType, byte[] cardData) {
		final UniPayReader reader = plugged;
		if (reader == null || !reader.waiting) {
			return false;
		}
		reader.stopSwipeCard();
		reader.callback.onReceiveMsgProcessingCardData();
		reader.callback.onReceiveMsgCardData(encModeCardType, cardData);
		return true;
	}
}
