/*
 * Shows an incoming job offer and lets the driver accept or reject it, keeping both buttons
 * disabled until a JOBOM message supplies the offer. A button tap sends ACPTM or REJCM with the
 * offer's first parameter and shows a wait dialog. Failure re-enables the buttons; otherwise the
 * result arrives as a queued message that the listener handles. That listener opens the trip
 * screen, closes this screen, shows text messages or logs off, depending on the command.
 */
package com.tallemex.tranairlite.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tallemex.tranairlite.Job;
import com.tallemex.tranairlite.R;
import com.tallemex.tranairlite.Session;
import com.tallemex.tranairlite.net.Command;
import com.tallemex.tranairlite.net.Comms;
import com.tallemex.tranairlite.net.MessageListener;
import com.tallemex.tranairlite.net.PollingService;
import com.tallemex.tranairlite.net.RequestCallbackAdapter;
import com.tallemex.tranairlite.net.TallemexMessage;

public class JobOfferActivity extends SuperActivity {

	public static final String EXTRA_JOB_ID = "jobId";

	private Button acceptButton, rejectButton;
	/**
	 * Set only by JOBOM, which is also the only message that enables the buttons, so a tap always
	 * has an offer to answer.
	 */
	private TallemexMessage offer;
	/**
	 * Shared by both button handlers and the listener; it is nulled after each dismissal so a
	 * later message does not dismiss it twice.
	 */
	private Dialog waitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job_offer);
		
		acceptButton = (Button) findViewById(R.id.acceptButton);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling first stops a second tap from sending a second reply while the first
				// is pending.
				setAllEnabled(false);
				waitDialog = Util.createWaitDialog(JobOfferActivity.this, R.string.button_accept_job);
				waitDialog.show();
				Comms.sendMessage(JobOfferActivity.this, new TallemexMessage(Command.ACPTM, offer.getParam(0)), new RequestCallbackAdapter() {
					@Override
					public void onFailure(String response, Throwable t) {
						// Only failure is handled here; a successful reply is followed by a queued
						// message that the listener below processes.
						waitDialog.dismiss();
						waitDialog = null;
						setAllEnabled(true);
					}
				});
			}
		});
		rejectButton = (Button) findViewById(R.id.rejectButton);
		rejectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setAllEnabled(false);
				waitDialog = Util.createWaitDialog(JobOfferActivity.this, R.string.button_reject_job);
				waitDialog.show();
				Comms.sendMessage(JobOfferActivity.this, new TallemexMessage(Command.REJCM, offer.getParam(0)), new RequestCallbackAdapter() {
					@Override
					public void onFailure(String response, Throwable t) {
						waitDialog.dismiss();
						waitDialog = null;
						setAllEnabled(true);
					}
				});
			}
		});

		// Buttons stay off until a JOBOM message arrives.
		setAllEnabled(false);
	}

	private void setAllEnabled(boolean state) {
		acceptButton.setEnabled(state);
		rejectButton.setEnabled(state);
	}

	@Override
	protected MessageListener createMessageListener() {
		return new MessageListener() {
			@Override
			public void onMessageAvailable(PollingService.PollingBinder binder) {
				// Each message is peeked and removed only by the case that handles it; cases that
				// return leave any remaining messages in the queue.
				while (binder.hasMessages()) {
					TallemexMessage message = binder.peekMessage();
					switch (message.getCommand()) {
						case REJCM:
							binder.removeMessage();
							// fall through
						case DELJM:
							// a DELJM message is left in the queue
							setAllEnabled(false);
							offer = null;
							if (waitDialog != null) {
								waitDialog.dismiss();
								waitDialog = null;
							}
							finish();
							return;
						
						case JOBM:
							if (waitDialog != null) {
								waitDialog.dismiss();
								waitDialog = null;
							}
							// The parsed job is stored in Session before TripActivity starts; this
							// activity is not finished.
							Session.setJob(Job.parseJob(binder.removeMessage()));
							Intent intent = new Intent(JobOfferActivity.this, TripActivity.class);
							startActivity(intent);
							return;

						case JOBOM:
							offer = binder.removeMessage();
							setAllEnabled(true);
							Util.playSound(JobOfferActivity.this, R.raw.job);
							break;

						case MSG:
						case MSGF:
						case MSGN:
							Util.showMessageDialog(JobOfferActivity.this, log, binder.removeMessage());
							break;

						case START:
							binder.removeMessage();
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
							}
							Session.setJob(null);
							// Logging off stops polling and GPS and clears the job, then CLEAR_TOP
							// removes activities above the login screen.
							stopPollingService(true);
							stopGpsService();
							// log off
							intent = new Intent(JobOfferActivity.this, LoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
							return;

						default:
							// Removing unknown messages keeps the loop from peeking the same
							// message forever.
							log.warn("unhandled message: {}", binder.removeMessage().getCommand().name());
					}
				}
			}
		};
	}

	@Override
	public void onBackPressed() {
		// intentionally leave blank
	}

}
