/*
 * Base activity that binds a polling service and a GPS service while it is in the foreground,
 * hands polled messages to the listener each subclass supplies, and completes the session's job by
 * sending completion messages through Comms. Binding happens in onResume and is undone in onPause,
 * so only a resumed activity receives messages. A single dialog field holds whichever dialog is
 * showing; each flow dismisses and nulls it, and onDestroy closes any that remain and cancels this
 * activity's requests.
 */
package com.tallemex.tranairlite.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.tallemex.tranairlite.App;
import com.tallemex.tranairlite.Job;
import com.tallemex.tranairlite.JobStatus;
import com.tallemex.tranairlite.R;
import com.tallemex.tranairlite.Session;
import com.tallemex.tranairlite.net.Command;
import com.tallemex.tranairlite.net.Comms;
import com.tallemex.tranairlite.net.GpsService;
import com.tallemex.tranairlite.net.MessageListener;
import com.tallemex.tranairlite.net.PollingService;
import com.tallemex.tranairlite.net.RequestCallback;
import com.tallemex.tranairlite.net.RequestCallbackAdapter;
import com.tallemex.tranairlite.net.TallemexMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SuperActivity extends Activity
{
	/**
	 * Named after the concrete subclass, so each screen logs under its own name.
	 */
	protected final Logger log = LoggerFactory.getLogger(getClass().getSimpleName());
	/**
	 * One shared slot: code that opens a dialog should dismiss and replace the current one, and
	 * callbacks null it once it is closed.
	 */
	protected AlertDialog dialog;
	private MessageListener messageListener;
	private PollingService.PollingBinder pollingBinder;
	private GpsService.GpsBinder gpsBinder;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created once, so the same instance is set on the binder at connection and cleared at
		// unbind.
		messageListener = createMessageListener();
		setTitle(getTitle() + " " + App.getVersionName());
		log.debug("{} created {} a bundle", toString(), savedInstanceState == null ? "without" : "with");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Subclasses return false from isBindServices to skip binding altogether.
		if (isBindServices())
		{
			bindPollingService();
			bindGpsService();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Unbinding detaches the foreground listener, so a paused activity gets no messages.
		unbindPollingService();
		unbindGpsService();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (dialog != null)
		{
			if (dialog.isShowing())
				dialog.dismiss();

			dialog = null;
		}

		// Cancels requests sent with this activity as context, so their callbacks don't run
		// against a destroyed screen.
		Comms.cancelRequests(this);

		log.debug("{} destroyed", toString());
	}

	protected boolean isBindServices()
	{
		return true;
	}

	protected abstract MessageListener createMessageListener();

	private final ServiceConnection pollingConn = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			pollingBinder = (PollingService.PollingBinder)service;
			pollingBinder.setForegroundListener(messageListener);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			log.debug("polling service disconnected");
			pollingBinder.clearForegroundListener(messageListener);
			pollingBinder = null;
		}
	};

	protected boolean isPollingServiceBound()
	{
		return pollingBinder != null;
	}

	protected PollingService.PollingBinder getPollingBinder()
	{
		return pollingBinder;
	}

	protected void startPollingService()
	{
		final Intent intent = new Intent(this, PollingService.class);
		startService(intent);
	}

	protected void bindPollingService()
	{
		final Intent intent = new Intent(this, PollingService.class);
		// Flag 0 attaches only to a running service without creating it, so startPollingService
		// must have been called first.
		bindService(intent, pollingConn, 0);
	}

	private void unbindPollingService()
	{
		if (pollingBinder != null)
		{
			pollingBinder.clearForegroundListener(messageListener);
			unbindService(pollingConn);
			pollingBinder = null;
		}
	}

	/**
	 * A soft stop asks a bound service to stop itself through softStop; otherwise, and always on a
	 * hard stop, stopService is used.
	 */
	protected void stopPollingService(final boolean soft)
	{
		if (soft)
		{
			if (pollingBinder != null)
				pollingBinder.softStop();
			else
				stopService(new Intent(this, PollingService.class));
		}
		else
		{
			if (pollingBinder != null)
			{
				unbindService(pollingConn);
				// Nulling the binder makes the later unbind in onPause a no-op, since unbinding a
				// connection twice throws.
				pollingBinder = null;
			}

			stopService(new Intent(this, PollingService.class));
		}
	}

	private final ServiceConnection gpsConn = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			gpsBinder = (GpsService.GpsBinder)binder;
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			gpsBinder = null;
		}
	};

	protected boolean isGpsServiceBound()
	{
		return gpsBinder != null;
	}

	protected GpsService.GpsBinder getGpsBinder()
	{
		return gpsBinder;
	}

	protected void startGpsService()
	{
		final Intent intent = new Intent(this, GpsService.class);
		startService(intent);
	}

	private void bindGpsService()
	{
		final Intent intent = new Intent(this, GpsService.class);
		bindService(intent, gpsConn, 0);
	}

	private void unbindGpsService()
	{
		if (gpsBinder != null)
		{
			unbindService(gpsConn);
			gpsBinder = null;
		}
	}

	protected void stopGpsService()
	{
		if (gpsBinder != null)
		{
			unbindService(gpsConn);
			// Same as the polling case: the null binder stops onPause from unbinding a second
			// time.
			gpsBinder = null;
		}

		stopService(new Intent(this, GpsService.class));
	}

	/**
	 * Builds the payment string first, then shows a wait dialog and sends either the
	 * manual-payment sequence or a single COMPM message.
	 */
	protected void completeJob()
	{
		final Job job = Session.getJob();
		final StringBuilder sb = new StringBuilder();
		// Amounts become whole cents joined by '^', for example a fare of 12.50 becomes 1250.
		sb.append(job.getFare().movePointRight(2)).append('^');
		sb.append(job.getExtras().movePointRight(2)).append('^');
		sb.append(job.getConvenienceFee().movePointRight(2)).append('^');
		sb.append(job.getTip().movePointRight(2));

		// A card payment appends its auth code and last four digits, and a cash payment appends
		// CASH and 0000 in those places.
		if (job.getPaymentResult() != null)
			sb.append('^').append(job.getPaymentResult().getAuthCode()).append('^').append(job.getPaymentResult().getLast4());
		else
			sb.append("^CASH^0000");
		final String paymentInfo = sb.toString();

		if (dialog != null)
		{
			log.warn("called completeJob() with open dialog");
			dialog.dismiss();
		}

		dialog = Util.createWaitDialog(this, R.string.message_completing_job);
		dialog.show();

		if (job.isManualPayment())
		{
			// A job already marked complete only needs CLEAR, so a retry after a failed CLEAR
			// won't resend MPMT and MCOMP.
			if (job.getStatus() == JobStatus.COMPLETE)
			{
				sendClear();
			}
			else
			{
				final String mpmt;
				// The MPMT value tells cash from card: "1" with no payment result, "3" with one.
				if (job.getPaymentResult() == null)
					mpmt = "1";
				else
					mpmt = "3";

				Comms.sendMessage(this, new TallemexMessage(Command.MPMT, mpmt), new RequestCallback()
				{
					@Override
					public void onSuccess(final String body)
					{
						Comms.sendMessage(SuperActivity.this, new TallemexMessage(Command.MCOMP, paymentInfo), new RequestCallback()
						{
							@Override
							public void onSuccess(final String body)
							{
								// The job is marked complete before CLEAR is sent, so a failed
								// CLEAR can be retried on its own.
								Session.getJob().setStatus(JobStatus.COMPLETE);
								sendClear();
							}

							@Override
							public void onFailure(final String body, final Throwable error)
							{
								// Failures only close the wait dialog and show no error, so the
								// user can call completeJob again.
								if (dialog != null)
								{
									dialog.dismiss();
									dialog = null;
								}
							}
						});
					}

					@Override
					public void onFailure(final String body, final Throwable error)
					{
						if (dialog != null)
						{
							dialog.dismiss();
							dialog = null;
						}
					}
				});
			}
		}
		else
		{
			// COMPM carries the job id, and its success callback does nothing, so the wait dialog
			// stays open until something else dismisses it, such as ReceiptActivity's listener on
			// a polled CLEAR or COMPM.
			Comms.sendMessage(this, new TallemexMessage(Command.COMPM, job.getId(), paymentInfo), new RequestCallbackAdapter()
			{
				@Override
				public void onFailure(final String body, final Throwable error)
				{
					if (dialog != null)
					{
						dialog.dismiss();
						dialog = null;
					}
				}
			});
		}
	}

	private void sendClear()
	{
		// As with COMPM, success here leaves the wait dialog open for the polled reply to close.
		Comms.sendMessage(this, new TallemexMessage(Command.CLEAR), new RequestCallbackAdapter()
		{
			@Override
			public void onFailure(final String body, final Throwable throwable)
			{
				if (dialog != null)
				{
					dialog.dismiss();
					dialog = null;
				}
			}
		});
	}
}
