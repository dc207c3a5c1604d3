/*
 * Turns a batch of host messages into Android notifications. postNotifications routes each message
 * by its command: message commands post under ID_MESSAGE, job commands post under ID_JOB, and
 * START with first parameter "O" or DELJM cancel the job notification. Because each kind reuses
 * one id, a newer notification replaces the earlier one of that kind rather than stacking.
 * createNotification builds each one with the shared vibration pattern and a tap action that opens
 * BringToFront.
 */
package com.tallemex.tranairlite.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.tallemex.tranairlite.R;
import com.tallemex.tranairlite.net.Command;
import com.tallemex.tranairlite.net.TallemexMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives a list of messages from the host and asks the OS to show the matching notifications.
 */
public class BackgroundNotifier {
    private static final Logger log = LoggerFactory.getLogger(BackgroundNotifier.class.getSimpleName());

    /**
     * Alternating off/on durations in ms: no initial delay, then three 250 ms buzzes separated by
     * 100 ms pauses.
     */
    private static final long[] vibePattern = new long[] { 0, 250, 100, 250, 100, 250 };
    private static final int ID_MESSAGE = 100;
    /**
     * Evaluates to 200, distinct from ID_MESSAGE, so a job alert and a message alert can be shown
     * at once without replacing each other.
     */
    private static final int ID_JOB = ID_MESSAGE + 100;
    private final Context context;
    private final NotificationManager notificationManager;
    private final Uri jobSound;
    private final Uri messageSound;

    public BackgroundNotifier(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        messageSound = Util.getUri(context, R.raw.message);
        jobSound = Util.getUri(context, R.raw.job);
    }

    public void postNotifications(List<TallemexMessage> messages) {
        for (TallemexMessage m : messages) {
            // Commands with no matching case fall through the switch and produce no notification.
            switch (m.getCommand()) {
                case MSG:
                case MSGN:
                case MSGF:
                    String[] params = m.getParams();
                    // Parameters only decide whether to post; the notification text comes from
                    // fixed string resources, not from the message.
                    if (params.length > 0) {
                        String message = context.getString(R.string.message_message_notification);
                        String title;
                        if (m.getCommand() == Command.MSGF) {
                            title = context.getString(R.string.title_fleetwide_notification);
                        } else {
                            title = context.getString(R.string.title_message_notification);
                        }
                        // MSGN messages are posted silently
                        Uri soundUri = m.getCommand() == Command.MSGN ? null : messageSound;
                        createNotification(title, message, soundUri, ID_MESSAGE);
                    } else {
                        log.warn("blank message: {}", m);
                    }
                    break;
                case JOBO:
                case JOBOM:
                    String title = context.getString(R.string.title_job_notification);
                    String message = context.getString(R.string.message_job_notification);
                    createNotification(title, message, jobSound, ID_JOB);
                    break;
                case START:
                    // Comparing from the literal side means a null first parameter simply fails
                    // the test.
                    if ("O".equals(m.getParam(0))) {
                        notificationManager.cancel(ID_JOB); // clear any job alert
                    }
                    break;
                case DELJM:
                    notificationManager.cancel(ID_JOB);
                    break;
            }
        }
    }

    private void createNotification(String title, String message, Uri soundUri, int id) {
        final Intent intent = new Intent(context, BringToFront.class);
        // Request code and flags are both 0 here.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon)
            .setContentTitle(title)
            .setContentText(message)
            .setVibrate(vibePattern)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true);
        // With no sound set, MSGN notifications stay silent but still vibrate.
        if (soundUri != null)
            b.setSound(soundUri);
        // Notifying with an id already on screen updates that notification in place.
        notificationManager.notify(id, b.getNotification());
    }
}
