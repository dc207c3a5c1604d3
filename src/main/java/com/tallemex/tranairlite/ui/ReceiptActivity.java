/*
 * Shows how the current job was paid and lets the user send a receipt to an email address or a
 * ten-digit number, then complete the job through the inherited completeJob. The job always comes
 * from Session, and without one the activity finishes at once. A successful receipt send goes
 * straight into completeJob. Polled server messages can interrupt at any time: START returns to
 * login, CLEAR or COMPM opens the clear screen, and the MSG variants show a message dialog.
 */
package com.tallemex.tranairlite.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tallemex.tranairlite.R;
import com.tallemex.tranairlite.Session;
import com.tallemex.tranairlite.net.Comms;
import com.tallemex.tranairlite.net.MessageListener;
import com.tallemex.tranairlite.net.PollingService;
import com.tallemex.tranairlite.net.RequestCallback;
import com.tallemex.tranairlite.net.TallemexMessage;
import com.tallemex.tranairlite.smarterpayments.PaymentResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReceiptActivity extends SuperActivity
{
	private Button receiptButton;
	private Button doneButton;

	/**
	 * One matcher is reused through reset for every check, and matches() must cover the whole
	 * input: either an email-shaped string with a two-to-four-letter final part, or exactly ten
	 * digits, so "5551234567" passes and "555123456" fails.
	 */
	private final Matcher emailSmsMatcher = Pattern.compile("([A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}|[0-9]{10})").matcher("");

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receipt);

		// Everything below calls Session.getJob() again, so the screen is wired only when a job
		// exists.
		if (Session.getJob() == null)
		{
			finish();
		}
		else
		{
			final TextView resultView = (TextView)findViewById(R.id.resultView);
			// A null payment result means the job was paid in cash; otherwise the response
			// message, card type, last four digits, auth code and reference are shown on separate
			// lines.
			if (Session.getJob().getPaymentResult() != null)
			{
				final PaymentResult result = Session.getJob().getPaymentResult();
				resultView.setText(result.getRespMsg() + '\n' + result.getCardType() + ' ' + result.getLast4()
					+ "\nAuth# " + result.getAuthCode() + "\nRef# " + result.getPnRef());
			}
			else
			{
				resultView.setText(getString(R.string.result_paid_cash));
			}

			receiptButton = (Button)findViewById(R.id.receiptButton);
			receiptButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View view)
				{
					sendReceipt();
				}
			});

			doneButton = (Button)findViewById(R.id.doneButton);
			doneButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View view)
				{
					completeJob();
				}
			});
		}
	}

	private void sendReceipt()
	{
		final EditText edit = new EditText(ReceiptActivity.this);
		edit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		// The dialog goes into the inherited dialog field, so onDestroy and the message listener
		// can dismiss it, and it can't be cancelled by touching outside, so only OK or Cancel
		// close it.
		dialog = new AlertDialog.Builder(ReceiptActivity.this).setTitle(R.string.button_receipt).setMessage(R.string.message_enter_address).setView(edit).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialogInterface, final int which)
			{
				if (edit.getText().toString() != "")
				{
					// Once a send begins, the job is read-only and onBackPressed ignores back, so
					// the user can't leave mid-completion.
					Session.getJob().setReadOnly();
					dialog = Util.createWaitDialog(ReceiptActivity.this, R.string.message_sending_receipt);
					dialog.show();
					Comms.sendReceipt(ReceiptActivity.this, Session.getJob(), edit.getText().toString(), new RequestCallback()
					{
						@Override
						public void onSuccess(final String response)
						{
							if (dialog != null)
							{
								dialog.dismiss();
								dialog = null;
							}

							// The wait dialog is nulled first, so completeJob opens its own wait
							// dialog without logging an open-dialog warning.
							completeJob();
						}

						@Override
						public void onFailure(final String response, final Throwable throwable)
						{
							log.warn("error sending receipt", throwable);

							if (dialog != null)
								dialog.dismiss();

							// After a failure the job stays read-only, but the user can try the
							// receipt again or press done.
							dialog = new AlertDialog.Builder(ReceiptActivity.this).setTitle(R.string.title_error).setMessage(R.string.message_receipt_error).setCancelable(false).setNeutralButton(android.R.string.ok, null).show();
						}
					});
				}
			}
		}).setNegativeButton(android.R.string.cancel, null).show();

		// getButton returns the button only after show(), so this must follow the show call; OK
		// starts disabled until the text is valid.
		final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		button.setEnabled(false);

		edit.addTextChangedListener(new TextWatcherAdapter()
		{
			@Override
			public void afterTextChanged(final Editable s)
			{
				// The text is checked again after every edit, so OK is enabled only while the full
				// input matches.
				button.setEnabled(isValidEmailOrSmsAddress(s.toString()));
			}
		});
	}

	private boolean isValidEmailOrSmsAddress(final String s)
	{
		return emailSmsMatcher.reset(s).matches();
	}

	@Override
	protected MessageListener createMessageListener()
	{
		return new MessageListener()
		{
			@Override
			public void onMessageAvailable(final PollingService.PollingBinder binder)
			{
				// Each handled branch removes its message before acting, so the loop moves
				// forward; START and CLEAR/COMPM return at once, leaving later messages queued.
				while (binder.hasMessages())
				{
					final TallemexMessage message = binder.peekMessage();
					switch (message.getCommand())
					{
						case START:
						{
							binder.removeMessage();

							if (dialog != null)
							{
								dialog.dismiss();
								dialog = null;
							}

							// The job is dropped, polling is soft-stopped and GPS is stopped, then
							// login is brought forward with the activities above it cleared.
							Session.setJob(null);

							stopPollingService(true);
							stopGpsService();

							final Intent loginIntent = new Intent(ReceiptActivity.this, LoginActivity.class);
							loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(loginIntent);
							return;
						}

						case CLEAR:
						case COMPM:
						{
							binder.removeMessage();

							Session.setBusy(false);
							Session.setJob(null);

							if (dialog != null)
							{
								dialog.dismiss();
								dialog = null;
							}

							// CLEAR_TOP with SINGLE_TOP reuses a ClearActivity already on the
							// stack instead of adding a new one.
							final Intent clearIntent = new Intent(ReceiptActivity.this, ClearActivity.class);
							clearIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(clearIntent);
							return;
						}

						case MSG:
						case MSGF:
						case MSGN:
							Util.showMessageDialog(ReceiptActivity.this, log, binder.removeMessage());
							break;

						default:
							// Unknown commands are still removed, so they can't stall the loop.
							log.warn("unhandled message: {}", binder.removeMessage().getCommand().name());
					}
				}
			}
		};
	}

	@Override
	public void onBackPressed()
	{
		if (!Session.getJob().isReadOnly())
			super.onBackPressed();
	}
}
