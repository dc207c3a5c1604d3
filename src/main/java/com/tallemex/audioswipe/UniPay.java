/*
 * Adapts an audio-jack card reader to the Swipe interface. The constructor builds an anonymous
 * reader listener that turns reader events into SwipeCallbackSupport notifications and registers
 * the reader. It then copies a bundled configuration XML from raw resources into private app
 * storage and loads it into the reader. getSwipe only asks the reader to enable swiping. The
 * reader's command result 201 then starts the actual swipe, and card data, timeouts and errors
 * come back through the listener. The connected and detected flags are written only by listener
 * events and read by isConnected and isDetected.
 */
package com.tallemex.audioswipe;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.idtechproducts.unipay.UniPayReader;
import com.idtechproducts.unipay.UniPayReaderMsg;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UniPay implements Swipe {
	private static final Logger log = LoggerFactory
			.getLogger(UniPay.class.getSimpleName());
	private static final String CONFIG_XML_FILENAME = "idt_unimagcfg_default.xml";
	private final SwipeCallbackSupport callbackSupport = new SwipeCallbackSupport();
	/**
	 * Created without a Looper argument, so it binds to the thread that constructs UniPay; that
	 * thread must have a Looper or construction fails. Failure and grant callbacks are re-posted
	 * through it.
	 */
	private final Handler handler = new Handler();
	private final UniPayReader reader;
	/**
	 * Both flags start false. The reader's connected message sets detected and its to-connect
	 * message sets connected. A disconnect clears both together.
	 */
	private boolean connected, detected;

	public UniPay(final Context context) {
		UniPayReaderMsg internalCallback = new UniPayReaderMsg() {

			@Override
			public void onReceiveMsgConnected() {
				detected = true;
				callbackSupport.onDetected();
			}

			@Override
			public void onReceiveMsgToConnect() {
				connected = true;
				callbackSupport.onConnected();
			}

			@Override
			public void onReceiveMsgDisconnected() {
				connected = false;
				detected = false;
				callbackSupport.onRemoved();
			}

			@Override
			public void onReceiveMsgCommandResult(int command, byte[] result) {
				// Command 201 is the second half of getSwipe: swiping is only started once the
				// reader confirms it is enabled.
				switch (command) {
				case 201: // swiping enabled
					reader.startSwipeCard();
					break;
				case 202: // swiping stopped
					callbackSupport.onCancel();
					break;
				case 205: // default MSR setting
					// The default-setting reply counts as success only when its first byte is
					// 0x06. An empty result is logged as a failure and is never indexed.
					if (result.length > 0 && result[0] == 0x06) {
						log.debug("onReceiveMsgCommandResult cmdDefaultMSRSetting ok");
					} else {
						log.warn("onReceiveMsgCommandResult cmdDefaultMSRSetting fail");
					}
					break;
				default:
					log.warn("onReceiveMsgCommandResult {} {}", command,
							new String(result));
				}
			}

			@Override
			public void onReceiveMsgFailureInfo(final int index,
					final String message) {
				// seems to be called in a bogus thread
				if (Thread.currentThread() == Looper.getMainLooper()
						.getThread()) {
					log.debug("onReceiveMsgFailureInfo {} {}", index, message);
					callbackSupport.onError(SwipeError.NOT_SUPPORTED, message,
							null);
				} else {
					log.warn("callback in bogus thread [{}]", Thread
							.currentThread().getName());
					handler.post(new Runnable() {
						public void run() {
							onReceiveMsgFailureInfo(index, message);
						}
					});
				}
			}

			@Override
			public void onReceiveMsgToSwipeCard() {
				callbackSupport.onReady();
			}

			@Override
			public void onReceiveMsgTimeout(String message) {
				log.warn("onReceiveMsgTimeout {}", message);
				callbackSupport.onTimeout();
			}

			@Override
			public void onReceiveMsgCardData(byte encMode_cardType,
					byte[] cardData) {
				// Bit 0x01 picks raw versus card format and bit 0x04 marks encrypted track data.
				// For example, a type byte of 0x05 has both bits set and is rejected below.
				boolean isRawData = (encMode_cardType & 0x01) != 0;
				boolean isTrackDataEnc = (encMode_cardType & 0x04) != 0;

				String track = isRawData ? "raw" : "card";
				String swipeData = new String(cardData);

				// treat encrypted data as invalid
				if (isTrackDataEnc || track != "card") {
					// Encrypted or raw payloads end here as INVALID_SWIPE, and their data is not
					// passed on.
					callbackSupport.onError(SwipeError.INVALID_SWIPE, null,
							null);
				} else if (swipeData.startsWith("\003\000")) {
					// Card-format data starting with this two-character prefix is reported as a
					// timeout instead of a swipe.
					log.warn("received garbage data on swipe timeout");
					callbackSupport.onTimeout();
				} else {
					callbackSupport.onSwipe(swipeData);
				}
			}

			@Override
			public boolean getUserGrant(final int grantType, final String message) {
				// seems to be called in a bogus thread
				if (Thread.currentThread() != Looper.getMainLooper()
						.getThread()) {
					log.warn("callback in bogus thread [{}]", Thread
							.currentThread().getName());
				}
				// The return value answers the reader's grant request. Only type 0 returns true.
				// Types 1 and 4 return false and post a NOT_SUPPORTED error to handler. Any other
				// type returns false after a warning.
				boolean ret = false;
				switch (grantType) {
				case 1:
					handler.post(new Runnable() {
						public void run() {
							log.debug("getUserGrant {} {}", grantType, message);
							callbackSupport.onError(SwipeError.NOT_SUPPORTED,
									message, null);
						}
					});

					break;
				case 0:
					ret = true;
					break;
				case 4:
					handler.post(new Runnable() {
						public void run() {
							log.debug("getUserGrant {} {}", grantType, message);
							callbackSupport.onError(SwipeError.NOT_SUPPORTED,
									message, null);
						}
					});
					break;
				default:
					log.warn("getUserGrant {} {}", grantType, message);
					break;
				}

				return ret;
			}

			@Override
			public void onReceiveMsgAutoConfigCompleted(
					StructConfigParameters profile) {
				log.warn("onReceiveMsgAutoConfigCompleted {}", profile);
			}

			@Override
			public void onReceiveMsgAutoConfigProgress(int progress) {
				log.warn("onReceiveMsgAutoConfigProgress {}", progress);
			}

			@Override
			public void onReceiveMsgAutoConfigProgress(int progressValue,
					double max, String message) {
				log.warn("onReceiveMsgAutoConfigProgress {} {} {}",
						progressValue, max, message);
			}

			@Override
			public void onReceiveMsgProcessingCardData() {
				log.warn("onReceiveMsgProcessingCardData");
			}

			@Override
			public void onReceiveMsgSDCardDFailed(String message) {
				log.warn("onReceiveMsgSDCardDFailed {}", message);
			}
		};

		// The reader is registered before the configuration is loaded. A failed copy is only
		// logged, and loading still goes ahead with whatever file sits at that path.
		reader = new UniPayReader(internalCallback, context);
		reader.registerListen();

		try {
			copyConfigXml(context);
		} catch (IOException e) {
			log.warn("problem copying config XML", e);
		}
		// Resolves to the same private file that copyConfigXml writes with openFileOutput.
		reader.setXMLFileNameWithPath(context.getFileStreamPath(
				CONFIG_XML_FILENAME).getPath());
		reader.loadingConfigurationXMLFile(false);
		log.debug("config loaded");
	}

	@Override
	public void addCallback(SwipeCallback callback) {
		callbackSupport.addCallback(callback);
	}

	@Override
	public boolean removeCallback(SwipeCallback callback) {
		return callbackSupport.removeCallback(callback);
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean isDetected() {
		return detected;
	}

	@Override
	public void setTimeout(int timeout) {
		reader.setTimeoutOfSwipeCard(timeout);
	}

	@Override
	public void getSwipe() {
		// Only requests that swiping be enabled; startSwipeCard is called later, when the reader
		// reports command 201.
		reader.sendCommandEnableSwipingMSRCard();
	}

	@Override
	public void cancelSwipe() {
		reader.stopSwipeCard();
		// Listeners are told of the cancel right away instead of waiting for the reader's stopped
		// result.
		callbackSupport.onCancel();
	}

	@Override
	public void destroy() {
		reader.release();
		reader.unregisterListen();
	}

	/**
	 * Deletes any earlier copy, then streams the raw resource into the private file in 32 kB
	 * chunks until read returns -1. Both streams are closed in finally, output first, and close
	 * errors are only logged, so an IOException from the copy itself still reaches the caller.
	 */
	private void copyConfigXml(Context context) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			Resources res = context.getResources();
			in = res.openRawResource(R.raw.idt_unimagcfg_default);
			context.deleteFile(CONFIG_XML_FILENAME);
			out = context.openFileOutput(CONFIG_XML_FILENAME, Context.MODE_PRIVATE);
			byte[] buffer = new byte[32 * 1024]; // 32 kB
			int read = in.read(buffer);
			while (read != -1) {
				out.write(buffer, 0, read);
				read = in.read(buffer);
			}
		} finally {
			close(out);
			close(in);
		}
		log.debug("config XML copied");
	}

	/**
	 * Closes the given closeable if it is not null, logging any error.
	 */
	private void close(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			log.warn("error closing closeable", e);
		}
	}
}
