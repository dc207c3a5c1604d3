/*
 * Collects the fare, extras and tip for the session's current job, shows a running total, and
 * offers a way to pay. For some NT jobs the amounts are sent to the server and the screen waits;
 * otherwise the operator chooses cash or credit. A credit payment reads card data through the
 * audio swipe reader and submits a SmarterPayment. Server messages from the polling service drive
 * the later steps: clearing, completing, restarting or handing over to direct payment. All dialogs
 * share the single inherited dialog field. The credit button is enabled or disabled by the reader
 * and payment callbacks.
 */
package com.tallemex.tranairlite.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tallemex.audioswipe.Swipe;
import com.tallemex.audioswipe.SwipeCallback;
import com.tallemex.audioswipe.SwipeError;
import com.tallemex.audioswipe.Track2Matcher;
import com.tallemex.tranairlite.DeviceManager;
import com.tallemex.tranairlite.Job;
import com.tallemex.tranairlite.JobStatus;
import com.tallemex.tranairlite.R;
import com.tallemex.tranairlite.Session;
import com.tallemex.tranairlite.Settings;
import com.tallemex.tranairlite.net.Command;
import com.tallemex.tranairlite.net.Comms;
import com.tallemex.tranairlite.net.MessageListener;
import com.tallemex.tranairlite.net.PollingService;
import com.tallemex.tranairlite.net.RequestCallbackAdapter;
import com.tallemex.tranairlite.net.TallemexMessage;
import com.tallemex.tranairlite.smarterpayments.CardUtil;
import com.tallemex.tranairlite.smarterpayments.PaymentCallback;
import com.tallemex.tranairlite.smarterpayments.PaymentResult;
import com.tallemex.tranairlite.smarterpayments.SmarterPayment;
import com.tallemex.tranairlite.smarterpayments.TransType;

import java.math.BigDecimal;

public class FareActivity extends SuperActivity {    
    private Button sendButton;
    private Button cashButton;
    private Button creditButton;
    private TextView totalText;
    private CurrencyInput currencyInput;
    /**
     * Obtained from DeviceManager in onCreate; swipeCallback is added to it there and removed in
     * onDestroy.
     */
    private Swipe swipe;
    private SwipeCallback swipeCallback;
    private PaymentCallback paymentCallback;
    /**
     * Reused for every swipe. find must return true before getCard or getExpYYMM are read.
     */
    private final Track2Matcher track2Matcher = new Track2Matcher();
    /**
     * Holds the last credit or gift card request so a DUPLICATE result can resend it with force
     * set. It is rebuilt on each good swipe and set to null after an APPROVED or other final
     * result.
     */
    private SmarterPayment.Builder builder;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fare);
        
        // Currency input
        
        currencyInput = CurrencyInput.getInstance(Settings.getCurrencyCode());
        currencyInput.setGroupingUsed(true);
        currencyInput.setSelectOnFocus(true);
        
        // Currency symbols
        
        TextView currencySymbol1 = (TextView) findViewById(R.id.currencySymbol1);
        currencySymbol1.setText(currencyInput.getCurrencySymbol());
        TextView currencySymbol2 = (TextView) findViewById(R.id.currencySymbol2);
        currencySymbol2.setText(currencyInput.getCurrencySymbol());
        TextView currencySymbol3 = (TextView) findViewById(R.id.currencySymbol3);
        currencySymbol3.setText(currencyInput.getCurrencySymbol());
        
        // Input
        
        EditText fareText = (EditText) findViewById(R.id.fareText);
        EditText extrasText = (EditText) findViewById(R.id.extrasText);
        EditText tipText = (EditText) findViewById(R.id.tipText);
        
        currencyInput.configureInput(fareText, true);
        currencyInput.configureInput(extrasText, true);
        currencyInput.configureInput(tipText, true);
        
        // The job's fare is updated only when the text equals the canonical formatted form of its
        // parsed value. Text that does not round-trip, or that throws NumberFormatException, is
        // ignored, so the job keeps its previous fare.
        fareText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                try {
                    BigDecimal fare = currencyInput.parse(text);
                    // The comparison is what rejects input that parses but is not yet in the form
                    // the formatter would produce.
                    if (!text.equals(currencyInput.format(fare, false))) return;
                    Session.getJob().setFare(fare);
                    setTotalText();
                }
                catch (NumberFormatException e) {
                }
            }
        });
        
        // Same round-trip check as the fare field, applied to extras.
        extrasText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                try {
                    BigDecimal extras = currencyInput.parse(text);
                    if (!text.equals(currencyInput.format(extras, false))) return;
                    Session.getJob().setExtras(extras);
                    setTotalText();
                }
                catch (NumberFormatException e) {
                }
            }
        });
        
        // Same round-trip check as the fare field, applied to the tip.
        tipText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                try {
                    BigDecimal tip = currencyInput.parse(text);
                    if (!text.equals(currencyInput.format(tip, false))) return;
                    Session.getJob().setTip(tip);
                    setTotalText();
                }
                catch (NumberFormatException e) {
                }
            }
        });
        
        // Total
        
        totalText = (TextView) findViewById(R.id.totalText);
        
        // Payment callback
        
        paymentCallback = new PaymentCallback() {
            @Override
            public void onError(Throwable t) {
                log.warn("error processing payment", t);
                showDialog(R.string.title_payment_error,
                        t.getMessage(),
                        android.R.string.ok,
                        null);
                
                creditButton.setEnabled(true);
            }
            
            @Override
            public void onHttpError(int responseCode, String response) {
                log.warn("HTTP {}", responseCode);
                showDialog(R.string.title_payment_error,
                        "HTTP " + responseCode,
                        android.R.string.ok,
                        null);
                
                creditButton.setEnabled(true);
            }
            
            @Override
            public void onResult(final PaymentResult result) {
                // Closes the processing wait dialog before the result is acted on.
                dismissDialog();
                
                // APPROVED is success. DUPLICATE is a duplicate transaction and can be retried.
                // Any other value is shown as an error.
                if (result.getResult() == PaymentResult.APPROVED) {
                    builder = null;
                    Session.getJob().setPaymentResult(result);
                    Intent intent = new Intent(FareActivity.this, ReceiptActivity.class);
                    startActivity(intent);
                }
                else if (result.getResult() == PaymentResult.DUPLICATE) {
                    if (dialog != null) dialog.dismiss();
                    dialog = new AlertDialog.Builder(FareActivity.this)
                        .setTitle(R.string.title_payment_error)
                        .setMessage(R.string.message_duplicate_transaction)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Depends on builder still holding the request from onSwipe,
                                // because this branch never sets it to null.
                                builder.setForce(true);
                                dialog = Util.createWaitDialog(FareActivity.this, R.string.message_processing_payment);
                                dialog.show();
                                
                                SmarterPayment payment;
                                if (result.getCardType().equals("EGC")) payment = builder.buildGiftCardTransaction();
                                else payment = builder.buildCreditTransaction();
                                
                                // Reuses paymentCallback, so the retry's result comes back through
                                // this same onResult.
                                payment.execute(FareActivity.this, paymentCallback);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
                }
                else {
                    // A declined or other final result discards the request, so no duplicate retry
                    // can follow it.
                    builder = null;
                    
                    String message;
                    // The result's message is preferred when it is non-empty; otherwise the
                    // response message text is shown.
                    if (result.getMessage().length() > 0) message = result.getMessage();
                    else message = result.getRespMsg();
                    
                    showDialog(R.string.title_payment_error,
                            message,
                            android.R.string.ok,
                            null);
                }
                
                // Runs after all three branches, so the button is enabled again even while the
                // duplicate prompt is showing.
                creditButton.setEnabled(true);
            }
        };
        
        // Swipe callback
        
        swipeCallback = new SwipeCallback() {
            @Override
            public void onConnected() {
                dismissDialog();
                dialog = Util.createWaitDialog(FareActivity.this, R.string.message_detecting_swipe);
                dialog.show();
            }
            
            @Override
            public void onDetected() {
                dismissDialog();
                creditButton.setEnabled(true);
                Toast.makeText(FareActivity.this, R.string.message_detected_swipe, Toast.LENGTH_LONG).show();
            }
            
            @Override
            public void onRemoved() {
                creditButton.setEnabled(false);
                showDialog(R.string.title_credit_payment,
                        R.string.message_no_msr,
                        android.R.string.ok,
                        null);
            }
            
            @Override
            public void onReady() {
                // The cancel button aborts the pending read via cancelSwipe.
                showDialog(R.string.title_credit_payment,
                        R.string.message_msr_ready,
                        android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                swipe.cancelSwipe();
                            }
                        });
            }
            
            @Override
            public void onCancel() {
                dismissDialog();
                creditButton.setEnabled(true);
                Toast.makeText(FareActivity.this, R.string.message_swipe_canceled, Toast.LENGTH_LONG).show();
            }
            
            @Override
            public void onTimeout() {
                dismissDialog();
                creditButton.setEnabled(true);
                Toast.makeText(FareActivity.this, R.string.message_swipe_timeout, Toast.LENGTH_LONG).show();
            }
            
            @Override
            public void onSwipe(String data) {
                // Parses track 2 from the raw data. The expiration is optional and is passed as
                // null when the track lacks one.
                if (track2Matcher.find(data)) {
                    String card = track2Matcher.getCard();
                    String expYYMM = track2Matcher.hasExpiration() ? track2Matcher.getExpYYMM() : null;
                    
                    Util.playSound(FareActivity.this, R.raw.swipe_success);
                    
                    // The request carries the raw mag data, the card and expiration, the unit id
                    // as invoice, and the job total at the moment of the swipe. A later change to
                    // the fare does not change this amount.
                    builder = new SmarterPayment.Builder(
                            Settings.getPaymentUrl(),
                            Settings.getPaymentUser(),
                            Settings.getPaymentPassword())
                            .setMagData(data)
                            .setCard(card)
                            .setExpYYMM(expYYMM)
                            .setInvoice(Settings.getUnitId())
                            .setAmount(Session.getJob().getTotal());
                    

                    SmarterPayment payment;
                    // Cards that CardUtil classes as gift cards are redeemed as gift card
                    // transactions; all others are credit sales.
                    if (CardUtil.isGiftCard(card)) {
                        builder.setTransType(TransType.Redeem);
                        payment = builder.buildGiftCardTransaction();
                    }
                    else {
                        builder.setTransType(TransType.Sale);
                        payment = builder.buildCreditTransaction();
                    }
                    
                    // The reader's dialog is replaced by a processing wait dialog. That dialog
                    // stays up until paymentCallback dismisses or replaces it.
                    dismissDialog();
                    dialog = Util.createWaitDialog(FareActivity.this, R.string.message_processing_payment);
                    dialog.show();
                    payment.execute(FareActivity.this, paymentCallback);
                }
                else {
                    // The data held no track 2 match, so no request is built and the operator may
                    // swipe again.
                    Util.playSound(FareActivity.this, R.raw.swipe_error);
                    showDialog(R.string.title_error,
                            R.string.message_bogus_swipe,
                            android.R.string.ok,
                            null);
                    
                    creditButton.setEnabled(true);
                }
            }
            
            @Override
            public void onError(SwipeError type, String message, Throwable t) {
                // Falls back to the error type's name when no message is given.
                String text = (message == null) ? type.name() : message;
                showDialog(R.string.title_error,
                        text,
                        android.R.string.ok,
                        null);
                
                // Only these two error types re-enable the button. After other errors it keeps its
                // current state, which is disabled once a swipe has been started.
                if (type == SwipeError.INVALID_SWIPE || type == SwipeError.OTHER) {
                    creditButton.setEnabled(true);
                }
            }
        };
        
        // Add swipe callback
        
        swipe = DeviceManager.getSwipe();
        swipe.setTimeout(30);
        swipe.addCallback(swipeCallback);
        
        // Sets the starting state. With no reader connected, a notice is shown. With a reader
        // connected but not yet detected, a wait dialog stays up until a swipe callback replaces
        // it.
        if (!swipe.isConnected()) {
            showDialog(R.string.title_credit_payment,
                    R.string.message_no_msr,
                    android.R.string.ok,
                    null);
        }
        else if (!swipe.isDetected()) {
            dismissDialog();
            dialog = Util.createWaitDialog(this, R.string.message_detecting_swipe);
            dialog.show();
        }
        
        // Send button
        
        sendButton = (Button) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Amounts are sent in hundredths, joined by "^" and followed by two literal zeros.
                // For example, a fare of 12.50 and extras of 3.00 give "1250^300^0^0". The tip is
                // not included.
                Job job = Session.getJob();
                String params = job.getFare().movePointRight(2) + "^" +
                        job.getExtras().movePointRight(2) + "^" +
                        "0" + "^" +
                        "0";

                // Only success is handled here. Cancelling the resulting dialog marks the job
                // PAYMENT, and configureButtons then swaps the send button for cash and credit.
                Comms.sendMessage(FareActivity.this,
                        new TallemexMessage(Command.CMPM, Session.getJob().getId(), params),
                        new RequestCallbackAdapter() {
                            @Override
                            public void onSuccess(String msg) {
                                showDialog(R.string.title_nt_payment,
                                        R.string.message_nt_payment,
                                        android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Session.getJob().setStatus(JobStatus.PAYMENT);
                                        configureButtons();
                                    }
                                });
                            }
                        });
            }
        });
        
        // Cash button
        
        cashButton = (Button) findViewById(R.id.cashButton);
        // Goes straight to the receipt. No payment result is stored on the job here.
        cashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FareActivity.this, ReceiptActivity.class);
                startActivity(intent);
            }
        });

        // Credit button
        
        creditButton = (Button) findViewById(R.id.creditButton);
        creditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap cannot start another read. The wait dialog lasts
                // until a reader callback replaces it.
                creditButton.setEnabled(false);
                dismissDialog();
                dialog = Util.createWaitDialog(FareActivity.this, R.string.message_preparing_swipe);
                dialog.show();
                swipe.getSwipe();
            }
        });
        
        // Update buttons
        
        configureButtons();
        
        // If the job is already complete, start receipt
        
        if (Session.getJob().getStatus() == JobStatus.COMPLETE) {
            log.debug("FareActivity starting ReceiptActivity");
            Intent intent = new Intent(this, ReceiptActivity.class);
            startActivity(intent);
        }
    }
    
    /**
     * An NT job that is LOADED or in NT_PAYMENT shows only the send button. Every other job shows
     * cash and credit, with credit enabled only while the reader reports detection.
     */
    private void configureButtons() {
        Job job = Session.getJob();
        if (job.isNtJob() && (job.getStatus() == JobStatus.LOADED || job.getStatus() == JobStatus.NT_PAYMENT)) {
            sendButton.setVisibility(View.VISIBLE);
            cashButton.setVisibility(View.GONE);
            creditButton.setVisibility(View.GONE);
        }
        else {
            sendButton.setVisibility(View.GONE);
            cashButton.setVisibility(View.VISIBLE);
            creditButton.setVisibility(View.VISIBLE);
            creditButton.setEnabled(swipe.isDetected());
        }
    }
    
    @Override
    protected void onDestroy() {
        // Pairs with addCallback in onCreate so the callback does not stay registered after the
        // activity is destroyed.
        super.onDestroy();
        swipe.removeCallback(swipeCallback);
    }
    
    private void setTotalText() {
        // Called after each accepted edit; reads the job's total, not the field contents.
        totalText.setText(currencyInput.format(Session.getJob().getTotal(), true));
    }
    
    @Override
    public void onBackPressed() {
        // For a manual-payment job, back does not leave directly. A CLEAR is sent and the wait
        // dialog remains until the server's CLEAR message reaches the listener, which finishes the
        // activity. A send failure only closes the dialog.
        if (Session.getJob().isManualPayment()) {
            dismissDialog();
            dialog = Util.createWaitDialog(this, android.R.string.cancel);
            dialog.show();

            Comms.sendMessage(this,
                    new TallemexMessage(Command.CLEAR),
                    new RequestCallbackAdapter() {
                        @Override
                        public void onFailure(String msg, Throwable t) {
                            dismissDialog();
                        }
                    });
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected MessageListener createMessageListener() {
        // Drains the binder in order, peeking to choose a case and then removing the message.
        // Cases that leave the screen return at once, leaving any later messages in the binder;
        // the others break and keep looping.
        return new MessageListener() {
            @Override
            public void onMessageAvailable(PollingService.PollingBinder binder) {
                while (binder.hasMessages()) {
                    final TallemexMessage message;
                    Intent intent;
                    switch (binder.peekMessage().getCommand()) {
                        // Resets the session's busy flag and job, then closes this screen.
                        case CLEAR:
                            binder.removeMessage();
                            
                            Session.setBusy(false);
                            Session.setJob(null);
                            
                            dismissDialog();
                            finish();
                            return;
                            
                        // The message is kept final so the OK handler can pass its params on to
                        // completeJob. The job is marked COMPLETE before the operator confirms.
                        case CMPGM:
                            message = binder.removeMessage();
                            
                            dismissDialog();
                            Session.getJob().setStatus(JobStatus.COMPLETE);
                            
                            showDialog(R.string.title_nt_payment,
                                    R.string.message_paid_in_app,
                                    android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    FareActivity.this.dialog =
                                            Util.createWaitDialog(FareActivity.this, R.string.message_completing_job);
                                    FareActivity.this.dialog.show();
                                    completeJob(message);
                                }
                            });
                            break;
                        // The server has completed the job. CLEAR_TOP with SINGLE_TOP brings an
                        // existing ClearActivity forward and finishes the activities above it.
                        case COMPM:
                            binder.removeMessage();
                            
                            dismissDialog();
                            
                            Session.setJob(null);
                            
                            intent = new Intent(FareActivity.this, ClearActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            return;
                            
                        // Marking the job PAYMENT takes it out of the send-only states, so
                        // configureButtons on OK shows cash and credit.
                        case EPMTM:
                            binder.removeMessage();
                            
                            dismissDialog();
                            
                            Session.getJob().setStatus(JobStatus.PAYMENT);
                            
                            showDialog(R.string.title_nt_payment,
                                    R.string.message_pay_directly,
                                    android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            configureButtons();
                                        }
                                    });
                            return;
                            
                        // Informational messages are shown, and the loop continues with the next
                        // message.
                        case MSG:
                        case MSGF:
                        case MSGN:
                            Util.showMessageDialog(FareActivity.this, log, binder.removeMessage());
                            break;
                            
                        // Drops the job, stops polling and GPS, and returns to the login screen.
                        case START:
                            binder.removeMessage();
                            
                            dismissDialog();
                            
                            Session.setJob(null);

                            stopPollingService(true);
                            stopGpsService();

                            intent = new Intent(FareActivity.this, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            return;
                            
                        // The message is removed even when unhandled. Otherwise hasMessages would
                        // stay true and the loop would peek at the same message forever.
                        default:
                            log.warn("unhandled message: {}", binder.removeMessage().getCommand().name());
                            break;
                    }
                }
            }
        };
    }
    
    /**
     * Sends COMPM carrying the CMPGM params. Only failure is handled here, by closing the wait
     * dialog; leaving the screen happens when the listener receives COMPM.
     */
    private void completeJob(TallemexMessage cmpgm) {
        dismissDialog();
        dialog = Util.createWaitDialog(this, R.string.message_completing_job);
        dialog.show();
        
        TallemexMessage compm = new TallemexMessage(Command.COMPM, cmpgm.getParams());
        
        Comms.sendMessage(this, compm, new RequestCallbackAdapter() {
            @Override
            public void onFailure(String msg, Throwable t) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
    }
    
    /**
     * Shows a non-cancelable dialog with one neutral button, after dismissing any current dialog
     * so the field refers only to the visible one. A null listener makes the button just close the
     * dialog.
     */
    private void showDialog(int titleId, int messageId, int buttonId, DialogInterface.OnClickListener listener) {
        dismissDialog();
        
        dialog = new AlertDialog.Builder(this)
            .setTitle(titleId)
            .setMessage(messageId)
            .setCancelable(false)
            .setNeutralButton(buttonId, listener)
            .show();
    }
    
    /**
     * Same as the other overload, but takes a message string instead of a resource id, for texts
     * from exceptions and results.
     */
    private void showDialog(int titleId, String message, int buttonId, DialogInterface.OnClickListener listener) {
        dismissDialog();
        
        dialog = new AlertDialog.Builder(this)
            .setTitle(titleId)
            .setMessage(message)
            .setCancelable(false)
            .setNeutralButton(buttonId, listener)
            .show();
    }
    
    /**
     * Setting the field to null makes repeated calls harmless and lets callers test it for null.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
