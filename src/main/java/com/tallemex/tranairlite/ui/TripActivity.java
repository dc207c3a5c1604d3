/*
 * Drives the trip for the job held in Session: while the job is ACCEPTED it shows the pickup
 * address with load, callout and no-show buttons, and in any other status the dropoff with fare
 * entry and, unless isNtJob() is true, quick completion. Button presses send a command carrying
 * the job id through Comms and show a wait dialog kept in the shared dialog field. The server's
 * answers arrive as polled messages in the listener, which dismisses that dialog, updates Session
 * and moves on to another screen. Every handler reads Session.getJob(), so the activity finishes
 * itself on create and on resume whenever no job is set.
 */
package com.tallemex.tranairlite.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tallemex.tranairlite.JobStatus;
import com.tallemex.tranairlite.R;
import com.tallemex.tranairlite.Session;
import com.tallemex.tranairlite.net.Command;
import com.tallemex.tranairlite.net.Comms;
import com.tallemex.tranairlite.net.MessageListener;
import com.tallemex.tranairlite.net.PollingService;
import com.tallemex.tranairlite.net.RequestCallback;
import com.tallemex.tranairlite.net.RequestCallbackAdapter;
import com.tallemex.tranairlite.net.TallemexMessage;

/**
 * Trip activity. This activity is shown to complete a trip by pressing the buttons to complete it, and
 * to enter the fare.
 */
public class TripActivity extends SuperActivity {

	private TextView addressView;
	private Button loadButton;
	private Button calloutButton;
	private Button noShowButton;
	private Button inputFareButton;
	private Button quickCompleteButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip);

		// Without a job, finish() is called before any view is looked up, so the button fields
		// stay null and configureButtons is never reached.
		if (Session.getJob() == null) {
			finish();
		} else {
			addressView = (TextView) findViewById(R.id.addressView);
			// Only ACCEPTED shows the pickup; every other status, LOADED included, shows the
			// dropoff, matching what the LOADM handler sets.
			if (Session.getJob().getStatus() == JobStatus.ACCEPTED) {
				addressView.setText(Session.getJob().getPickup());
			} else {
				addressView.setText(Session.getJob().getDropoff());
			}

			loadButton = (Button) findViewById(R.id.loadButton);
			loadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog = Util.createWaitDialog(TripActivity.this, R.string.button_load);
					dialog.show();
					TallemexMessage msg = new TallemexMessage(Command.LOADM, Session.getJob().getId());
					// Only failure is handled here: on success the wait dialog stays up until the
					// LOADM message reaches the listener, which dismisses it and switches to the
					// loaded layout.
					Comms.sendMessage(TripActivity.this, msg, new RequestCallbackAdapter() {
						@Override
						public void onFailure(String response, Throwable t) {
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
							}
						}
					});
				}
			});

			calloutButton = (Button) findViewById(R.id.calloutButton);
			calloutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog = Util.createWaitDialog(TripActivity.this, R.string.button_callout);
					dialog.show();
					// Unlike load, the dialog closes as soon as the request returns, success or
					// failure, and no status change follows in this activity.
					Comms.sendMessage(TripActivity.this, new TallemexMessage(Command.CALLM, Session.getJob().getId()),
							new RequestCallback() {
								@Override
								public void onSuccess(String response) {
									if (dialog != null) {
										dialog.dismiss();
										dialog = null;
									}
								}

								@Override
								public void onFailure(String response, Throwable t) {
									if (dialog != null) {
										dialog.dismiss();
										dialog = null;
									}
								}
							});
				}
			});

			noShowButton = (Button) findViewById(R.id.noShowButton);
			noShowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog = Util.createWaitDialog(TripActivity.this, R.string.button_noshow);
					dialog.show();
					// The dialog closes when the request returns; leaving the screen waits for the
					// NOSHM message, which the listener handles like a completion.
					Comms.sendMessage(TripActivity.this, new TallemexMessage(Command.NOSHM, Session.getJob().getId()), new RequestCallback() {
						@Override
						public void onSuccess(String response) {
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
							}
						}

						@Override
						public void onFailure(String response, Throwable t) {
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
							}
						}
					});
				}
			});

			inputFareButton = (Button) findViewById(R.id.inputFareButton);
			inputFareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TripActivity.this, FareActivity.class);
					startActivity(intent);
				}
			});

			quickCompleteButton = (Button) findViewById(R.id.quickCompleteButton);
			quickCompleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog cannot be cancelled, so only Yes or No closes it. Yes clears the
					// shared field before completeJob() runs, so no later handler dismisses it a
					// second time.
					dialog = new AlertDialog.Builder(TripActivity.this).setTitle(R.string.title_confirm)
																	   .setMessage(R.string.message_confirm_complete)
																	   .setCancelable(false)
																	   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
																		   @Override
																		   public void onClick(DialogInterface dialogInterface, int which) {
																			   if (dialog != null) {
																				   dialog.dismiss();
																				   dialog = null;
																			   }
																			   completeJob();
																		   }
																	   })
																	   .setNegativeButton(android.R.string.no, null)
																	   .show();

				}
			});

			// Must run after all five buttons are looked up, since it sets the visibility of each
			// one.
			configureButtons();

			// if not in the right status, then go there
			JobStatus status = Session.getJob().getStatus();
			// A job in any status other than ACCEPTED or LOADED goes straight to fare entry. This
			// activity is not finished, so it stays below FareActivity.
			if (status != JobStatus.ACCEPTED && status != JobStatus.LOADED) {
				Intent intent = new Intent(this, FareActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Chooses the button set from the job status alone. It runs at creation and again after LOADM,
	 * so a change to the layout here covers both paths.
	 */
	private void configureButtons() {
		if (Session.getJob().getStatus() == JobStatus.ACCEPTED) {
			loadButton.setVisibility(View.VISIBLE);
			calloutButton.setVisibility(View.VISIBLE);
			noShowButton.setVisibility(View.VISIBLE);
			inputFareButton.setVisibility(View.GONE);
			quickCompleteButton.setVisibility(View.GONE);
		} else {
			loadButton.setVisibility(View.GONE);
			calloutButton.setVisibility(View.GONE);
			noShowButton.setVisibility(View.GONE);
			inputFareButton.setVisibility(View.VISIBLE);
			quickCompleteButton.setVisibility(Session.getJob().isNtJob() ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * This prevents the use of the back button. The next step in the job must be done to continue.
	 */
	@Override
	public void onBackPressed() {
		// prevent the use of back key
	}

	@Override
	protected MessageListener createMessageListener() {
		return new MessageListener() {
			@Override
			public void onMessageAvailable(PollingService.PollingBinder binder) {
				// Each message is peeked first and removed inside its case. Every case must either
				// remove its message or return, or the loop would see the same message again.
				while (binder.hasMessages()) {
					switch (binder.peekMessage().getCommand()) {
						case LOADM :
							binder.removeMessage();
							addressView.setText(Session.getJob().getDropoff());
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
							}
							Session.getJob().setStatus(JobStatus.LOADED);
							configureButtons();
							break;

						case NOSHM :
						// No-show, clear and completion end the trip the same way: busy is reset,
						// the job is dropped, and ClearActivity is raised with CLEAR_TOP so
						// screens above it close. The return leaves any further queued messages in
						// the binder.
						case CLEAR :
						case COMPM :
							binder.removeMessage();
							Session.setBusy(false);
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
							}
							Session.setJob(null);
							Intent intent = new Intent(TripActivity.this, ClearActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							return;

						case START :
							binder.removeMessage();
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
							}
							{
								// drop the job and go back to the login screen
								Session.setJob(null);
								stopPollingService(true);
								stopGpsService();
								Intent startIntent = new Intent(TripActivity.this, LoginActivity.class);
								startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(startIntent);
							}
							return;

						case MSG :
						case MSGN :
						case MSGF :
							// removeMessage() returns the message it drops, so here the message is
							// consumed and handed to the dialog in one step.
							Util.showMessageDialog(TripActivity.this, log, binder.removeMessage());
							break;

						case JOBOM :
							// reject offers for other jobs while on a trip
							final String id = binder.removeMessage().getParam(0);
							// An offer for the current job's own id is dropped without a reply;
							// any other id gets REJCM with no callback.
							if (!id.equals(Session.getJob().getId())) {
								Comms.sendMessage(TripActivity.this, new TallemexMessage(Command.REJCM, id), null);
							}
							break;

						case DELJM :
							// When the id matches, the message stays in the binder, the job is
							// dropped and ClearActivity is shown; busy is not changed here.
							if (binder.peekMessage().getParam(0).equals(Session.getJob().getId())) {
								if (dialog != null) {
									dialog.dismiss();
									dialog = null;
								}
								Session.setJob(null);
								// This reuses the intent local declared in the COMPM case, because
								// all the cases of a switch share one scope.
								intent = new Intent(TripActivity.this, ClearActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							} else {
								// delete is for another job, discard it
								binder.removeMessage();
								// continue moves on to the next queued message, so a delete meant
								// for another job does not stop the loop.
								continue;
							}
							return;

						default :
							// Unknown commands are removed and logged so they cannot stall the
							// loop.
							log.warn("unhandled message: {}", binder.removeMessage().getCommand().name());
							break;
					}
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();

		// finish if there is no job anymore
		if (Session.getJob() == null) {
			// If the job was cleared while this screen was hidden, it closes here before any
			// handler reads a null job.
			finish();
		}
	}
}
