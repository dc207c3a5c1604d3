/*
 * Runs the login screen. A safety agreement is shown on every resume, and the login button then
 * drives a fixed chain: getConfig, then checkUpdate (optionally downloadUpdate and installUpdate),
 * then checkGateway and sendLoginCommand, after which server replies arrive through the polling
 * service's message listener. The shared loginDialog field carries both progress and cancellation:
 * 1 after config, 2 after LOGON is sent, 3 on the LOGON reply, and its Cancel button nulls it so
 * later steps that test for null go no further. The listener either opens the next activity or
 * resets the screen so the user can try again. Every exit choice on this screen goes through
 * exitApp, which stops services and kills the process.
 */
package com.tallemex.tranairlite.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tallemex.audioswipe.SwipeType;
import com.tallemex.tranairlite.App;
import com.tallemex.tranairlite.DeviceManager;
import com.tallemex.tranairlite.Job;
import com.tallemex.tranairlite.R;
import com.tallemex.tranairlite.Session;
import com.tallemex.tranairlite.Settings;
import com.tallemex.tranairlite.net.Command;
import com.tallemex.tranairlite.net.Comms;
import com.tallemex.tranairlite.net.DownloadCallback;
import com.tallemex.tranairlite.net.DownloadTask;
import com.tallemex.tranairlite.net.MessageListener;
import com.tallemex.tranairlite.net.PollingService;
import com.tallemex.tranairlite.net.RequestCallback;
import com.tallemex.tranairlite.net.TallemexMessage;

import java.io.File;
import java.util.Locale;

/**
 * Relies on members inherited through SuperActivity: log, the polling and GPS start, stop and bind
 * helpers, and the createMessageListener and isBindServices hooks overridden below.
 */
public class LoginActivity extends SuperActivity {

    private EditText unitIdText;
    private Button loginButton;
    private EditText pinText;
    /**
     * Built once in onCreate and shown again on every onResume. It is not cancelable, so only OK,
     * Cancel or the Back key handler close it.
     */
    private AlertDialog safetyDialog;
    /**
     * Null whenever no login attempt is running. Most steps and callbacks check it, so nulling it
     * after Cancel or a failure stops the rest of the chain.
     */
    private ProgressDialog loginDialog;

    /**
     * Advertised versions count as updates only with this prefix. The prefix plus
     * App.getVersionName() names the running build, for example tranairlite-2.4.
     */
    private static final String UPDATE_VERSION_PREFIX = "tranairlite-";
    /**
     * Request code passed with the installer intent and matched in onActivityResult.
     */
    private static final int REQUEST_INSTALL_APK = 13013;
    /**
     * Menu group id for the swipe type items. Menu ids and activity request codes are separate
     * spaces, so sharing the number with REQUEST_INSTALL_APK does not collide.
     */
    private static final int MENU_GROUP_SWIPE_TYPE = 13013;

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.activity_login);

        // prepare safety dialog
        safetyDialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon_warning)
                .setTitle(R.string.title_safety_agreement).setMessage(R.string.message_safety_agreement)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Accepting only runs the GPS check; login itself still waits for the
                        // button.
                        checkGps();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        exitApp();
                    }
                }).setCancelable(false).create();

        // Back on the non-cancelable agreement counts as refusal: the dialog closes and the app
        // exits. Other keys return false, so default handling continues.
        safetyDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    exitApp();
                    handled = true;
                }
                return handled;
            }
        });

        // setup login fields & button
        unitIdText = (EditText) findViewById(R.id.unitIdText);
        loginButton = (Button) findViewById(R.id.loginButton);
        pinText = (EditText) findViewById(R.id.pinText);

        // Enables login only for a valid unit ID, checked in upper case with Locale.US so the
        // device locale cannot change how letters convert, as Turkish does for i.
        unitIdText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(final Editable editable) {
                final String val = editable.toString().toUpperCase(Locale.US);
                loginButton.setEnabled(Settings.isValidUnitId(val));
            }
        });

        // populate most recent unit Id value
        unitIdText.setText(Settings.getUnitId());
        // The setText above already fired the watcher, so the button matches the stored ID. A
        // valid stored ID also moves focus straight to the PIN field.
        if (Settings.isValidUnitId(Settings.getUnitId())) {
            pinText.requestFocus(); // give focus to the pin
        }

        // setup login button listener
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // disable the login button
                loginButton.setEnabled(false);

                // hide the keyboard
                final View focus = getCurrentFocus();
                // Hiding the keyboard needs a focused view's window token; with nothing focused
                // there is nothing to hide.
                if (focus != null) {
                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // save the unit ID
                final String unitId = unitIdText.getText().toString();
                // Stored as typed before the request chain starts, and kept even if the login
                // later fails.
                Settings.setUnitId(unitId);

                // show the login dialog
                showLoginDialog();

                // start login process
                getConfig();
            }
        });

        // initialize device manager
        DeviceManager.initialize(LoginActivity.this);
    }

    private void showLoginDialog() {
        loginDialog = new ProgressDialog(this);
        loginDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        loginDialog.setCancelable(false);
        // Cancel aborts pending Comms requests for this activity, stops polling, re-enables login
        // and nulls loginDialog so any callback that arrives later stops at its null check.
        loginDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Comms.cancelRequests(LoginActivity.this);
                        stopPollingService(true);
                        loginButton.setEnabled(true);
                        loginDialog = null;
                    }
                });
        // Three steps: config fetched, LOGON sent, LOGON reply received.
        loginDialog.setMax(3);
        loginDialog.setTitle(R.string.button_login);
        loginDialog.setMessage("");
        loginDialog.show();
    }

    /**
     * Does nothing if the attempt was already cancelled. On success it moves to checkUpdate; on
     * failure the next step depends on whether a config was stored earlier.
     */
    private void getConfig() {
        if (loginDialog != null) {
            loginDialog.setMessage(getString(R.string.message_getting_config));

            Comms.getConfig(this, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    loginDialog.setProgress(1);
                    checkUpdate();
                }

                @Override
                public void onFailure(String response, Throwable t) {
                    // An empty dispatch URL is taken as no config ever loaded, so the attempt
                    // ends. Otherwise the user may go on with the stored config.
                    if (Settings.getDispatchUrl().equals("")) {
                        // no config available
                        if (loginDialog != null) {
                            loginDialog.dismiss();
                            loginDialog = null;
                        }
                        loginButton.setEnabled(true);
                        new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.title_error)
                                .setMessage(R.string.message_config_failure)
                                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (loginDialog != null) {
                                            loginDialog.dismiss();
                                            loginDialog = null;
                                        }
                                        loginButton.setEnabled(true);
                                    }
                                })
                                .setCancelable(false).show();
                    } else {
                        // old config available
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(R.string.title_error)
                                .setMessage(R.string.message_config_fallback)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Going on with the old config skips checkUpdate and
                                                // goes straight to checkGateway.
                                                if (loginDialog != null) {
                                                    loginDialog.setProgress(1);
                                                    checkGateway();
                                                }
                                            }
                                        })
                                .setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (loginDialog != null) {
                                                    loginDialog.dismiss();
                                                    loginDialog = null;
                                                }
                                                loginButton.setEnabled(true);
                                            }
                                        })
                                .setCancelable(false)
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Offers an update when the advertised version has the prefix and differs from the running
     * one. With version name 2.4, tranairlite-2.5 prompts, tranairlite-2.4 does not, and a value
     * without the prefix, including an empty one, is ignored. Only equality is tested, so any
     * different version, older or newer, prompts. Declining continues to checkGateway.
     */
    private void checkUpdate() {
        final String current = UPDATE_VERSION_PREFIX + App.getVersionName();
        final String available = Settings.getAvailableVersion();
        if (available.startsWith(UPDATE_VERSION_PREFIX) && !available.equals(current)) {

            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle(R.string.title_version_update)
                    .setMessage(R.string.message_version_update)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    downloadUpdate();
                                }
                            })
                    .setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    checkGateway();
                                }
                            })
                    .setCancelable(false)
                    .show();
        } else {
            checkGateway();
        }
    }

    /**
     * Downloads the advertised version as an APK named from Settings.getAvailableVersion() plus
     * .apk. The base address comes from the tranairlite.updateUrl system property or its built-in
     * default. A separate 0 to 100 dialog tracks DownloadTask; completion closes both dialogs and
     * hands off to installUpdate, while an error leads to showUpdateFailedDialog.
     */
    private void downloadUpdate() {
        final String fileName = Settings.getAvailableVersion() + ".apk";
        final String url = System.getProperty("tranairlite.updateUrl", "https://update.example/tranair/repository/") + fileName;
        final ProgressDialog progressDialog = new ProgressDialog(this);

        final DownloadCallback callback = new DownloadCallback() {
            @Override
            public void onProgress(int progress) {
                progressDialog.setProgress(progress);
            }

            @Override
            public void onComplete() {
                // dismiss dialogs
                progressDialog.dismiss();
                if (loginDialog != null) {
                    loginDialog.dismiss();
                    loginDialog = null;
                }
                installUpdate(fileName);
            }

            @Override
            public void onError(Throwable t) {
                progressDialog.dismiss();
                log.warn("download failed", t);
                showUpdateFailedDialog();
            }
        };

        final DownloadTask task = new DownloadTask(url, callback);

        // show download dialog
        progressDialog.setTitle(R.string.title_updating);
        // The {} placeholder in the message text is replaced with the APK file name.
        progressDialog.setMessage(getString(R.string.message_updating).replace("{}", fileName));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel stops the download task and offers the update-failed choice, so login can
                // continue without the update.
                task.cancel(true);
                log.debug("update canceled");
                showUpdateFailedDialog();
            }
        });
        progressDialog.show();

        // start downloading
        task.execute();
    }

    /**
     * Looks for the APK under the external storage root, by the same name downloadUpdate built. It
     * opens the file through a file Uri with the APK MIME type, so whatever activity handles that
     * type is launched, and the result returns under REQUEST_INSTALL_APK. If no activity handles
     * the intent, the failure dialog appears instead.
     */
    private void installUpdate(final String fileName) {
        // start install Intent
        final File storageRoot = Environment.getExternalStorageDirectory();
        final File file = new File(storageRoot, fileName);
        final Uri uri = Uri.fromFile(file);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivityForResult(intent, REQUEST_INSTALL_APK);
        } catch (ActivityNotFoundException e) {
            log.warn("error opening update apk", e);
            showUpdateFailedDialog();
        }
    }

    /**
     * Reached after a download error, a cancelled download, a failed installer launch or any
     * return from the installer. Yes resumes the login chain at checkGateway; No exits the app.
     */
    private void showUpdateFailedDialog() {
        new AlertDialog.Builder(LoginActivity.this)
                .setTitle(R.string.title_update_failed)
                .setMessage(R.string.message_update_failed)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // a download handed to the installer closed the login dialog
                        if (loginDialog == null) showLoginDialog();
                        checkGateway();
                    }
                })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                exitApp();
                            }
                        }
                )
                .setCancelable(false)
                .show();
    }

    /**
     * A missing payment processor only warns. LOGON is still sent once the user presses OK.
     */
    private void checkGateway() {
        if ("".equals(Settings.getPaymentProcessor())) {
            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle(R.string.title_warning)
                    .setMessage(R.string.message_no_gateway)
                    .setCancelable(false)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendLoginCommand();
                        }
                    })
                    .show();
        } else {
            sendLoginCommand();
        }
    }

    /**
     * Sends LOGON carrying the PIN, and is skipped entirely if the attempt was cancelled. Success
     * moves progress to 2 and starts and binds polling, because the actual answer comes later as a
     * LOGON message in the listener. Failure ends the attempt with an error dialog and re-enables
     * the button.
     */
    private void sendLoginCommand() {
        if (loginDialog != null) {
            loginDialog.setMessage(getString(R.string.message_sending_login));
            // send LOGON command
            final String pin = pinText.getText().toString();
            TallemexMessage message = new TallemexMessage(Command.LOGON, pin);
            Comms.sendMessage(LoginActivity.this, message, new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    if (loginDialog != null) {
                        loginDialog.setProgress(2);
                        loginDialog.setMessage(getString(R.string.message_awaiting_auth));
                        startPollingService();
                        bindPollingService();
                    }
                }

                @Override
                public void onFailure(String response, Throwable t) {
                    if (loginDialog != null) {
                        loginDialog.dismiss();
                        loginDialog = null;
                    }
                    new AlertDialog.Builder(LoginActivity.this)
                            .setTitle(R.string.title_error)
                            .setMessage(R.string.message_login_failure)
                            .setNeutralButton(android.R.string.ok, null)
                            .show();
                    loginButton.setEnabled(true);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A busy session is only logged. The agreement is still shown on every resume, including
        // returns from GPS settings or the installer.
        if (Session.isBusy()) {
            log.warn("session is busy on resume");
        }
        safetyDialog.show();
    }

    /**
     * Only warns when the GPS provider is off. Yes opens location settings in a new task; No
     * leaves login available without GPS.
     */
    private void checkGps() {
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        final boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.title_warning)
                    .setMessage(R.string.message_gps_disabled)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }).setNegativeButton(android.R.string.no, null)
                    .setCancelable(false).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The PIN is cleared whenever the screen leaves the foreground, so it must be typed again
        // after returning.
        pinText.setText("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops Comms requests that were started with this activity as their context.
        Comms.cancelRequests(this);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the whole app, not just this screen.
        exitApp();
    }

    /**
     * Stops polling and GPS, releases DeviceManager, finishes, then kills the process. Polling is
     * stopped with false here, while the Cancel paths pass true.
     */
    private void exitApp() {
        stopPollingService(false);
        stopGpsService();
        DeviceManager.destroy();
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the installer, whatever the resultCode, shows the update-failed dialog
        // so the user can go on logging in or exit.
        if (requestCode == REQUEST_INSTALL_APK) {
            showUpdateFailedDialog();
        }
    }

    @Override
    protected MessageListener createMessageListener() {
        return new MessageListener() {
            @Override
            public void onMessageAvailable(final PollingService.PollingBinder binder) {
                while (binder.hasMessages()) {
                    switch (binder.peekMessage().getCommand()) {
                        // The LOGON reply completes the progress at 3. If affirmative, polling is
                        // restarted, the login data is parsed into Settings, GPS starts and
                        // ClearActivity opens. If negative, polling stops and the loop moves on to
                        // later messages.
                        case LOGON:
                            if (loginDialog != null) {
                                loginDialog.setProgress(3);
                                loginDialog.dismiss();
                                loginDialog = null;
                            }
                            loginButton.setEnabled(true);
                            final TallemexMessage loginMessage = binder.removeMessage();
                            if (loginMessage.isAffirmative()) {
                                startPollingService();
                                Settings.parseLoginResponse(loginMessage);
                                startGpsService();
                                final Intent intent = new Intent(LoginActivity.this, ClearActivity.class);
                                startActivity(intent);
                                return;
                            } else {
                                stopPollingService(false);
                                continue;
                            }
                        case MSG:
                        case MSGF:
                        case MSGN:
                            // Each message command is removed and shown to the user. Only the
                            // texts tested below end the attempt; otherwise polling keeps waiting
                            // for LOGON.
                            final TallemexMessage msg = binder.removeMessage();
                            Util.showMessageDialog(LoginActivity.this, log, msg);
                            // an invalid PIN or unassigned unit ends the login attempt
                            final String text = msg.getParam(0);
                            if (text.startsWith("Invalid PIN") || text.startsWith("Not assigned")) {
                                // cancel polling service
                                stopPollingService(false);
                                if (loginDialog != null) {
                                    loginDialog.dismiss();
                                    loginDialog = null;
                                }
                                // enable login button
                                loginButton.setEnabled(true);
                            }
                            continue;
                        // A job start received during login: the job is parsed into Session and
                        // ClearActivity opens. Polling is not restarted here, unlike the LOGON and
                        // START branches.
                        case STARTM:
                            // dismiss login dialog
                            if (loginDialog != null) {
                                loginDialog.dismiss();
                                loginDialog = null;
                            }
                            startGpsService();
                            final TallemexMessage startMessage = binder.removeMessage();
                            Session.setJob(Job.parseJob(startMessage));
                            final Intent intent = new Intent(LoginActivity.this, ClearActivity.class);
                            startActivity(intent);
                            return;
                        // Opens JobOfferActivity without removing the JOBOM message, so it stays
                        // at the head of the binder queue.
                        case JOBOM:
                            // dismiss login dialog
                            if (loginDialog != null) {
                                loginDialog.dismiss();
                                loginDialog = null;
                            }
                            startGpsService();
                            // start job offer activity
                            final Intent jobOfferIntent = new Intent(LoginActivity.this, JobOfferActivity.class);
                            startActivity(jobOfferIntent);
                            return;
                        // The first parameter decides the outcome. O fails the login with a toast
                        // and stops polling with true. A single space starts polling and GPS and
                        // opens ClearActivity. Any other value is dropped and the loop continues.
                        case START:
                            final String[] params = binder.removeMessage().getParams();
                            if ("O".equals(params[0])) {
                                // dismiss login dialog
                                if (loginDialog != null) {
                                    loginDialog.dismiss();
                                    loginDialog = null;
                                }
                                stopPollingService(true);
                                Toast.makeText(LoginActivity.this, getString(R.string.toast_login_failed), Toast.LENGTH_LONG).show();
                                loginButton.setEnabled(true);
                            } else if (" ".equals(params[0])) {
                                startPollingService();
                                startGpsService();
                                final Intent startIntent = new Intent(LoginActivity.this, ClearActivity.class);
                                startActivity(startIntent);
                                return;
                            }
                            continue;
                        default:
                            // Unknown commands are removed and logged, so the loop cannot stall on
                            // them.
                            log.warn("unhandled message: {}", binder.removeMessage().getCommand().name());
                            continue;
                    }

                }

            }
        };
    }

    @Override
    protected boolean isBindServices() {
        // This screen returns false here and binds the polling service itself in sendLoginCommand.
        return false;
    }

    /**
     * Items use the SwipeType ordinal as both id and order. That lets getItem(ordinal) below find
     * the current type, and lets onOptionsItemSelected map an id back through SwipeType.values().
     * The group is exclusively checkable, so only one item shows as checked.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // add swipe types submenu
        final SubMenu subMenu = menu.addSubMenu(R.string.menu_title_swipe);
        for (final SwipeType swipeType : SwipeType.values()) {
            subMenu.add(MENU_GROUP_SWIPE_TYPE, swipeType.ordinal(), swipeType.ordinal(), swipeType.desc());
        }
        subMenu.setGroupCheckable(MENU_GROUP_SWIPE_TYPE, true, true);

        // check the current swipe type
        final SwipeType type = Settings.getSwipeType();
        subMenu.getItem(type.ordinal()).setChecked(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        if (item.getGroupId() == MENU_GROUP_SWIPE_TYPE) {
            // handle swipe type selection
            final SwipeType oldValue = Settings.getSwipeType();
            // For example, the item with id 1 selects SwipeType.values()[1]. DeviceManager is
            // reinitialized only when the type actually changes; items outside the group return
            // false.
            final SwipeType newValue = SwipeType.values()[item.getItemId()];
            if (newValue != oldValue) {
                log.debug("swipe type changed to {}", newValue.name());
                Settings.setSwipeType(newValue);
                DeviceManager.initialize(this);
            }
            item.setChecked(true);
            handled = true;
        }
        return handled;
    }

}
