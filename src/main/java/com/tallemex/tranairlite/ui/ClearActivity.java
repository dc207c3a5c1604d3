/*
 * Runs the idle screen, where four buttons send requests through Comms and show a wait dialog. The
 * server's answers arrive as queued messages, which the listener from createMessageListener
 * handles by updating Session, restoring the buttons and moving on to other screens. The dialog
 * and busyAction fields are shared between the click handlers and that listener: a click stores
 * them, and the listener uses them up when the reply arrives. A send failure is handled in each
 * callback's onFailure. onResume sends the user on to TripActivity whenever Session still holds an
 * unfinished job.
 */
package com.tallemex.tranairlite.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tallemex.tranairlite.Job;
import com.tallemex.tranairlite.JobStatus;
import com.tallemex.tranairlite.R;
import com.tallemex.tranairlite.Session;
import com.tallemex.tranairlite.net.Command;
import com.tallemex.tranairlite.net.Comms;
import com.tallemex.tranairlite.net.MessageListener;
import com.tallemex.tranairlite.net.PollingService;
import com.tallemex.tranairlite.net.RequestCallbackAdapter;
import com.tallemex.tranairlite.net.TallemexMessage;

public class ClearActivity extends SuperActivity
{
	/**
	 * Values of busyAction: ACTION_BUSY means a BUSY reply only toggles state, and
	 * ACTION_MANUAL_PAYMENT means an accepted BUSY should also open the fare screen.
	 */
	private static final int ACTION_BUSY = 0;
	private static final int ACTION_MANUAL_PAYMENT = 2;

	/**
	 * Current wait dialog, or null; the message listener dismisses it when the matching reply
	 * arrives.
	 */
	private Dialog dialog;
	/**
	 * Records why the last BUSY request was sent, so the BUSY reply handler knows whether to
	 * continue to manual payment; it goes back to ACTION_BUSY once used, refused or failed.
	 */
	private int busyAction = ACTION_BUSY;
	private Button flagButton;
	private Button busyButton;
	private Button manualPaymentButton;
	private Button logoutButton;

	// =========================================================================
	// SuperActivity
	// =========================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clear);

		flagButton = (Button)findViewById(R.id.flagButton);
		flagButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog = Util.createWaitDialog(ClearActivity.this, R.string.button_flag_trip);
				dialog.show();
				// Only a send failure is handled in this callback; a reply from the server is
				// handled by the message listener below.
				Comms.sendMessage(ClearActivity.this, new TallemexMessage(Command.SOONM, "0"), new RequestCallbackAdapter()
				{
					@Override
					public void onFailure(String message, Throwable t)
					{
						dialog.dismiss();
						busyAction = ACTION_BUSY;
						setAllEnabled(true);
					}
				});
			}
		});

		busyButton = (Button)findViewById(R.id.busyButton);
		busyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The buttons stay disabled until the CLEAR or BUSY reply, or a send failure,
				// re-enables them, so a second toggle cannot be sent while one is pending.
				setAllEnabled(false);
				Command cmd;
				int resId;
				// The button toggles: when Session already says busy it asks to CLEAR, otherwise
				// it asks for BUSY.
				if (Session.isBusy())
				{
					cmd= Command.CLEAR;
					resId = R.string.button_available;
				}
				else
				{
					cmd = Command.BUSY;
					resId = R.string.button_busy;
				}
				dialog = Util.createWaitDialog(ClearActivity.this, resId);
				dialog.show();
				Comms.sendMessage(ClearActivity.this, new TallemexMessage(cmd), new RequestCallbackAdapter()
				{
					@Override
					public void onFailure(String message, Throwable t)
					{
						dialog.dismiss();
						dialog = null;
						setAllEnabled(true);
					}
				});
			}
		});

		manualPaymentButton = (Button)findViewById(R.id.manualPaymentButton);
		manualPaymentButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Manual payment needs the busy state. If already busy it goes straight to
				// FareActivity; otherwise it first requests BUSY, and the listener opens
				// FareActivity once that is accepted.
				if (Session.isBusy())
				{
					Session.setJob(Job.createManualPayment());
					Intent intent = new Intent(ClearActivity.this, FareActivity.class);
					startActivity(intent);
				}
				else
				{
					setAllEnabled(false);
					// Set before sending so that the BUSY reply handler sees it and continues to
					// FareActivity.
					busyAction = ACTION_MANUAL_PAYMENT;
					dialog = Util.createWaitDialog(ClearActivity.this, R.string.button_manual_payment);
					dialog.show();
					Comms.sendMessage(ClearActivity.this, new TallemexMessage(Command.BUSY), new RequestCallbackAdapter()
					{
						@Override
						public void onFailure(String message, Throwable t)
						{
							dialog.dismiss();
							dialog = null;
							busyAction = ACTION_BUSY;
							setAllEnabled(true);
						}
					});
				}
			}
		});

		logoutButton = (Button)findViewById(R.id.logoutButton);
		logoutButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				confirmLogout();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Job job = Session.getJob();
		if (job != null)
		{
			if (job.getStatus() == JobStatus.COMPLETE)
			{
				// There is a job but it is complete
				// This should not happen
				log.warn("resumed ClearActivity with a completed job");
				Session.setJob(null);
			}
			else
			{
				// There is a job that is alive
				Intent intent = new Intent(this, TripActivity.class);
				startActivity(intent);
			}
		}
	}

	@Override
	protected MessageListener createMessageListener()
	{
		return new MessageListener()
		{
			@Override
			public void onMessageAvailable(PollingService.PollingBinder binder)
			{
				// Drains the queue by peeking at each message's command. A plain break leaves the
				// switch and takes the next message, while break loop stops draining and leaves
				// any later messages queued.
				loop: while (binder.hasMessages()) switch (binder.peekMessage().getCommand())
				{
					case BOOK:
					{
						// Booking messages are removed and ignored on this screen.
						binder.removeMessage();
					}
					break;

					case BUSY:
					{
						// Either way the wait dialog closes and the buttons come back.
						if (dialog != null)
						{
							dialog.dismiss();
							dialog = null;
						}
						setAllEnabled(true);
						// The reply is removed from the queue here, and only an affirmative one
						// changes Session and the button label. For example, busyAction
						// ACTION_MANUAL_PAYMENT plus an affirmative reply creates the manual
						// payment job and opens FareActivity.
						if (binder.removeMessage().isAffirmative())
						{
							Session.setBusy(true);
							busyButton.setText(R.string.button_available);

							if (busyAction == ACTION_MANUAL_PAYMENT)
							{
								Session.setJob(Job.createManualPayment());
								Intent intent = new Intent(ClearActivity.this, FareActivity.class);
								startActivity(intent);
								busyAction = ACTION_BUSY;
								break loop;
							}
						}
						else
						{
							// a refused BUSY does not go on to the fare screen
							busyAction = ACTION_BUSY;
						}
					}
					break;

					case CLEAR:
					{
						// Either way the wait dialog closes and the buttons come back.
						if (dialog != null)
						{
							dialog.dismiss();
							dialog = null;
						}
						if (binder.removeMessage().isAffirmative())
						{
							Session.setBusy(false);
							busyButton.setText(R.string.button_busy);
						}
						setAllEnabled(true);
					}
					break;

					case DELJM:
					{
						// The first parameter of the cancel message replaces the {} placeholder in
						// the localized text.
						String message = getString(R.string.message_job_canceled).replace("{}", binder.removeMessage().getParam(0));
						new AlertDialog.Builder(ClearActivity.this)
						.setTitle(R.string.title_canceled)
						.setMessage(message)
						.setNeutralButton(android.R.string.ok, null)
						.setCancelable(false)
						.show();
					}
					break;

					case FLAGM:
					{
						if (dialog != null)
						{
							dialog.dismiss();
							dialog = null;
						}
						// The job is built from the removed FLAGM message and stored in Session
						// before TripActivity starts.
						Session.setJob(Job.parseJob(binder.removeMessage()));
						Intent intent = new Intent(ClearActivity.this, TripActivity.class);
						startActivity(intent);
					}
					break loop;

					case JOBOM:
					{
						// The offer message stays queued for the offer screen
						if (dialog != null)
						{
							dialog.dismiss();
							dialog = null;
						}
						Intent intent = new Intent(ClearActivity.this, JobOfferActivity.class);
						startActivity(intent);
					}
					// Stopping here is required: this case does not remove its message, so a plain
					// break would peek the same JOBOM again without end.
					break loop;

					case LOGOF:
					{
						// Only an affirmative logout stops the polling and GPS services and closes
						// the screen; a refusal just restores the buttons.
						if (binder.removeMessage().isAffirmative())
						{
							stopPollingService(false);
							stopGpsService();
							finish();
						}
						if (dialog != null)
						{
							dialog.dismiss();
							dialog = null;
						}
						setAllEnabled(true);
					}
					break loop;

					case MSG:
					case MSGF:
					case MSGN:
					{
						Util.showMessageDialog(ClearActivity.this, log, binder.removeMessage());
					}
					break;

					case START:
					{
						// START returns to login: the job is cleared, services are stopped, and
						// LoginActivity is brought to the top with the activities above it
						// cleared.
						binder.removeMessage();
						if (dialog != null)
						{
							dialog.dismiss();
							dialog = null;
						}
						Session.setJob(null);
						stopPollingService(true);
						stopGpsService();
						Intent intent = new Intent(ClearActivity.this, LoginActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
					break loop;

					default:
					{
						// Unknown commands are removed as they are logged, so they cannot hold up
						// the queue.
						log.warn("unhandled message: {}", binder.removeMessage().getCommand().name());
					}
					break;
				}
			}
		};
	}

	private void confirmLogout()
	{
		// The buttons stay disabled while the confirmation is open; No, a LOGOF reply or a send
		// failure restores them.
		setAllEnabled(false);
		new AlertDialog.Builder(this)
		.setTitle(R.string.title_confirm)
		.setMessage(R.string.message_confirm_logout)
		.setCancelable(false)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				dialog = Util.createWaitDialog(ClearActivity.this, R.string.button_logout);
				dialog.show();
				Comms.sendMessage(ClearActivity.this, new TallemexMessage(Command.LOGOF), new RequestCallbackAdapter()
				{
					@Override
					public void onFailure(String message, Throwable t)
					{
						dialog.dismiss();
						dialog = null;
						setAllEnabled(true);
					}
				});
			}
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				setAllEnabled(true);
			}
		})
		.show();
	}

	/**
	 * Switches all four buttons at once, to block further taps while a request or confirmation is
	 * pending.
	 */
	private void setAllEnabled(boolean value)
	{
		flagButton.setEnabled(value);
		busyButton.setEnabled(value);
		manualPaymentButton.setEnabled(value);
		logoutButton.setEnabled(value);
	}

	// =========================================================================
	// Activity
	// =========================================================================

	@Override
	public void onBackPressed()
	{
		// Back does not leave the screen directly; it asks to log out, and only an affirmative
		// LOGOF reply finishes the activity.
		confirmLogout();
	}
}
