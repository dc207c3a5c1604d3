package com.tallemex.tranairlite.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.tallemex.tranairlite.R;
import com.tallemex.tranairlite.net.Command;
import com.tallemex.tranairlite.net.TallemexMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Miscellaneous UI utilities.
 */
public class Util {

	private static final Logger log = LoggerFactory.getLogger(Util.class.getSimpleName());

	/**
	 * Pops up an alert dialog for MSG, MSGN and MSGF messages, and sounds a notification for MSG and MSGF.
	 *
	 * @param activity current activity
	 * @param log logger to use for reporting misuse
	 * @param message message to show
	 */
	public static void showMessageDialog(final Activity activity, Logger log, TallemexMessage message) {
		final Command cmd = message.getCommand();
		// Other commands are only logged and never shown.
		if (cmd == Command.MSG || cmd == Command.MSGN || cmd == Command.MSGF) {
			String[] params = message.getParams();
			// The text is the first parameter. A message with no parameters is logged instead of
			// shown.
			if (params.length > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(params[0])
																			   .setCancelable(false)
																			   .setNeutralButton(android.R.string.ok, null);
				if (cmd == Command.MSGF) {
					builder.setTitle(R.string.title_fleetwide_notification);
				} else {
					builder.setTitle(R.string.title_message_notification);
				}
				builder.show();
				// MSGN shows the dialog silently.
				if (cmd != Command.MSGN) {
					playSound(activity, R.raw.message);
				}
			} else {
				log.warn("blank message: {}", message);
			}
		} else {
			log.warn("tried to show {} as message", cmd.name());
		}
	}

	/**
	 * Creates an indeterminate progress dialog with the given title. It is not shown initially. You have to call {@link
	 * ProgressDialog#show()}.
	 *
	 * @param activity activity
	 * @param resId string ID
	 *
	 * @return dialog
	 */
	public static ProgressDialog createWaitDialog(Activity activity, int resId) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setTitle(activity.getString(resId));
		dialog.setMessage(activity.getString(R.string.message_please_wait));
		dialog.setIndeterminate(true);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so callers must dismiss it themselves when their request ends.
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Plays a sound (notification).
	 *
	 * @param context context for the player
	 * @param soundId Android resource ID of the sound to play.
	 */
	public static void playSound(Context context, int soundId) {
		MediaPlayer mp = new MediaPlayer();
		// The alarm stream is used, so its volume setting applies.
		mp.setAudioStreamType(AudioManager.STREAM_ALARM);
		try {
			mp.setDataSource(context, getUri(context, soundId));
			mp.prepare();
		} catch (Exception e) {
			log.debug("error initializing media player", e);
			mp.release();
			return;
		}
		// Each call creates its own player, which is released when playback ends.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mp.start();
	}

	/**
	 * Creates a resource URI from the resource ID
	 *
	 * @param context context
	 * @param resId resource ID
	 *
	 * @return URI
	 */
	public static Uri getUri(Context context, int resId) {
		return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
	}

	/**
	 * Static helpers only, never instantiated.
	 */
	private Util() {
	}
}
