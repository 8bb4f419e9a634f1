/*
 * Collects two numeric PINs and runs a chain of asynchronous SmartIdService callbacks that confirm
 * the pending add-account transactions held in ApiHelper.addAccountResponse. validatePins checks
 * network and lengths, initialises the service, then passes PIN 1 to confirmAuthPin.
 * confirmAuthPin fetches and confirms the auth CSR transaction, re-initialises the service and
 * registers a Firebase push token through PushTokenListener. confirmSignPin confirms the sign CSR
 * transaction the same way, then either calls deleteExistingAccount when ApiHelper.isRegistering
 * is set or opens Onboarding_Under_Review. All steps share one progressDialog field, and the text
 * watchers keep the cached PIN text, the PIN 2 enabled state and the error labels in step with
 * what is typed.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.NetworkUtils;

import ee.talrolor.smartid.SmartIdService;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.DeleteAccountResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountsResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetTransactionResp;
import ee.talrolor.smartid.inter.ConfirmTransactionListener;
import ee.talrolor.smartid.inter.DeleteAccountListener;
import ee.talrolor.smartid.inter.GetAccountsListener;
import ee.talrolor.smartid.inter.GetTransactionListener;
import ee.talrolor.smartid.inter.InitServiceListener;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ConfirmTransactionResp;

/**
 * Onboarding screen that takes PIN 1 (exactly 4 digits) and PIN 2 (exactly 6 digits) and confirms
 * the pending add-account transactions through SmartIdService. The PIN 2 field stays disabled
 * until PIN 1 holds 4 digits.
 */
public class Onboarding_Authenticate_4DigitPin extends IdleTimeoutActivity {
    /**
     * PIN 2 input. onCreate disables it, and the PIN 1 watcher enables it only while PIN 1 holds
     * exactly 4 digits, clearing it otherwise.
     */
    PinEntryEditText secondPinEntry;
    /**
     * Holds the text of the latest failure, built as "error :" followed by the SmartIdError.
     * Several failure callbacks overwrite it.
     */
    String lastErrorMessage;
    /**
     * Replaced by SmartIdService.getInstance before each initService call. The later
     * getTransaction, confirmTransaction, setPushNotificationToken, getAccounts and deleteAccount
     * calls in a chain go through whichever instance was stored last.
     */
    private SmartIdService smartIdService;
    private PinEntryEditText firstPinEntry;
    Button nextButton;
    /**
     * Tracks whether each PIN currently shows plain digits. onCreate sets both to false, and each
     * toggle flips its own flag and swaps its icon between the visibility-off and eye drawables.
     */
    Boolean pin1Visible;
    Boolean pin2Visible;
    /**
     * Shared by every step. A step that shows a dialog overwrites this field, and callbacks
     * dismiss whatever it holds at that moment. This lets confirmSignPin, which opens no dialog of
     * its own, close the one left by the previous step.
     */
    ProgressDialog progressDialog;
    TextView recipientView;
    TextView renterPinLabel;
    private TextView pin1ErrorView;
    private TextView pin2ErrorView;
    /**
     * Copies of each field's current text, refreshed by the watchers on every change. The toggles
     * write these back into the field after switching its input type.
     */
    public String pin1Text;
    public String pin2Text;
    ImageView pin1ToggleIcon;
    ImageView pin2ToggleIcon;
    TextView titleView;
    TextView messageView;
    /**
     * Uptime stamps in milliseconds. startTime is taken when submission begins and endTime after
     * the sign transaction is confirmed. For example, 1200 and 4700 log "3500 ms".
     */
    private long startTime;
    private long endTime;
    /**
     * Set while the initService call started by validatePins is pending, so a second trigger
     * returns early. Both init callbacks clear it.
     */
    private boolean pinsSubmitting;
    /**
     * True only while the PIN 2 toggle rewrites that field. It tells the PIN 2 watcher not to
     * submit on the resulting text change.
     */
    private boolean pinRewriting;

    /**
     * Confirms PIN 1 in two calls. getTransaction looks up the auth CSR UUID from
     * ApiHelper.addAccountResponse, and confirmTransaction sends the PIN with that transaction's
     * UUID and its first verification code. The service must already be initialised and
     * addAccountResponse must be non-null, because it is dereferenced immediately.
     */
    public void confirmAuthPin(final String pin) {
        // Passing true then false makes the dialog indeterminate and non-cancelable, so the user
        // cannot dismiss it while the chain runs.
        this.progressDialog = ProgressDialog.show(this, "Generating Signature for PIN 1", "Please wait...", true, false);
        this.smartIdService.getTransaction(ApiHelper.appName, ApiHelper.addAccountResponse.getAuthCsrTransactionUUID(), new GetTransactionListener() {
            public void onGetTransactionFailed(String str, SmartIdError smartIdError) {
                // A failed lookup dismisses the dialog and shows the error's own message. The PIN
                // fields keep what was typed.
                Onboarding_Authenticate_4DigitPin.this.progressDialog.dismiss();
                String errorMessage = String.valueOf(smartIdError.getMessage());
                if (errorMessage.length() != 0) {
                    ApiHelper.showAlertDialog(Onboarding_Authenticate_4DigitPin.this, errorMessage);
                } else {
                    ApiHelper.showAlertDialog(Onboarding_Authenticate_4DigitPin.this, smartIdError.getMessage());
                }
            }

            public void onGetTransactionSuccess(String str, GetTransactionResp getTransactionResp) {
                Log.v("getTransactionResp", "" + getTransactionResp);
                Onboarding_Authenticate_4DigitPin.this.smartIdService.confirmTransaction(ApiHelper.appName, pin, getTransactionResp.getTransactionUUID(), getTransactionResp.getVerificationCodes()[0], new ConfirmTransactionListener() {
                    public void onConfirmTransactionFailed(String str, SmartIdError smartIdError) {
                        // Failure handling checks the error in order: the fixed code -31009, then
                        // three other fixed codes, then whether the looked-up message is "Wrong
                        // PIN", and otherwise a generic alert.
                        Onboarding_Authenticate_4DigitPin.this.lastErrorMessage = "error :" + smartIdError;
                        Onboarding_Authenticate_4DigitPin.this.progressDialog.dismiss();
                        String errorCode = "" + smartIdError.getCode();
                        // Codes are compared as strings built from getCode(). This branch uses
                        // this activity's own showAlertDialog, whose button restarts at
                        // Splash_Screen, and empties both fields.
                        if (errorCode.equalsIgnoreCase("-31009")) {
                            Onboarding_Authenticate_4DigitPin.this.showAlertDialog(Onboarding_Authenticate_4DigitPin.this, "Your Jio SecureID account is not activated due to wrong PIN verification. Please try again.");
                            Onboarding_Authenticate_4DigitPin.this.firstPinEntry.setText("");
                            Onboarding_Authenticate_4DigitPin.this.secondPinEntry.setText("");
                        } else if (errorCode.equalsIgnoreCase("-31005") || errorCode.equalsIgnoreCase("-31001") || errorCode.equalsIgnoreCase("-31002")) {
                            Onboarding_Authenticate_4DigitPin.this.showAlertDialog(Onboarding_Authenticate_4DigitPin.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                            Onboarding_Authenticate_4DigitPin.this.firstPinEntry.setText("");
                            Onboarding_Authenticate_4DigitPin.this.secondPinEntry.setText("");
                        } else if (ApiHelper.findErrorMessage("" + smartIdError.getCode()).equalsIgnoreCase("Wrong PIN")) {
                            Onboarding_Authenticate_4DigitPin.this.firstPinEntry.setText("");
                            Onboarding_Authenticate_4DigitPin.this.pin1ErrorView.setVisibility(View.VISIBLE);
                            Onboarding_Authenticate_4DigitPin.this.pin1ErrorView.setText("You have entered incorrect PIN");
                            Onboarding_Authenticate_4DigitPin.this.pin2ErrorView.setVisibility(View.INVISIBLE);
                        } else {
                            // Any other code goes to ApiHelper's alert instead of this class's
                            // restarting dialog, and the fields are left as they are.
                            ApiHelper.showAlertDialog(Onboarding_Authenticate_4DigitPin.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                        }
                    }

                    public void onConfirmTransactionSuccess(String str, ConfirmTransactionResp confirmTransactionResp) {
                        Log.v("confirmTransactionResp", "" + confirmTransactionResp);
                        // PIN 1 was accepted. The PIN 1 dialog is closed and, only when the
                        // network is available, replaced by a PIN 2 dialog before the service is
                        // initialised again.
                        Onboarding_Authenticate_4DigitPin.this.progressDialog.dismiss();
                        if (NetworkUtils.isNetworkAvailable(Onboarding_Authenticate_4DigitPin.this)) {
                            Onboarding_Authenticate_4DigitPin.this.progressDialog = ProgressDialog.show(Onboarding_Authenticate_4DigitPin.this, "Generating Signature for PIN 2", "Please wait...", true, false);
                            // The service is fetched and initialised again before the push token
                            // is registered, even though validatePins already initialised it.
                            Onboarding_Authenticate_4DigitPin.this.smartIdService = SmartIdService.getInstance(Onboarding_Authenticate_4DigitPin.this);
                            Onboarding_Authenticate_4DigitPin.this.smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                                public void onInitServiceFailed(String str, SmartIdError smartIdError) {
                                    Log.v("failure", str);
                                    Onboarding_Authenticate_4DigitPin.this.lastErrorMessage = "error :" + smartIdError;
                                    // If re-initialisation fails, the PIN 2 dialog is dismissed
                                    // and the error's message is shown. The PIN fields are not
                                    // cleared.
                                    Onboarding_Authenticate_4DigitPin.this.progressDialog.dismiss();
                                    String errorMessage = String.valueOf(smartIdError.getMessage());
                                    if (errorMessage.length() != 0) {
                                        ApiHelper.showAlertDialog(Onboarding_Authenticate_4DigitPin.this, errorMessage);
                                    } else {
                                        ApiHelper.showAlertDialog(Onboarding_Authenticate_4DigitPin.this, smartIdError.getMessage());
                                    }
                                }

                                public void onInitServiceSuccess(String str, SmartIdError[] smartIdErrorArr) {
                                    // Requests the Firebase messaging token asynchronously. On
                                    // success the token is registered for ApiHelper.appName with
                                    // the channel named by R.string.pushNotificationChannel, and
                                    // PushTokenListener receives this activity. The PIN 2 dialog
                                    // is not dismissed in this branch.
                                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener((Task<String> task) -> {
                                        if (task.isSuccessful()) {
                                            String result = task.getResult();
                                            Log.d("detectit", "FCM in auth");
                                            Onboarding_Authenticate_4DigitPin.this.smartIdService.setPushNotificationToken(ApiHelper.appName, result, Onboarding_Authenticate_4DigitPin.this.getString(R.string.pushNotificationChannel), new PushTokenListener(Onboarding_Authenticate_4DigitPin.this));
                                        } else {
                                            // If the token task fails, the dialog is closed and
                                            // the exception's message is shown through
                                            // ApiHelper.showAlertDialog.
                                            Onboarding_Authenticate_4DigitPin.this.progressDialog.dismiss();
                                            ApiHelper.showAlertDialog(Onboarding_Authenticate_4DigitPin.this, String.valueOf(task.getException().getMessage()));
                                        }
                                    });
                                }
                            });
                            // Returning here skips the force-exit dialog below, which is reached
                            // only when no network is available after PIN 1 succeeds.
                            return;
                        }
                        ApiHelper.showForceExitDialog(Onboarding_Authenticate_4DigitPin.this);
                    }
                });
            }
        });
    }

    /**
     * Confirms PIN 2 against the sign CSR transaction with the same lookup-then-confirm pair as
     * confirmAuthPin, using the first verification code. It shows no progress dialog itself. Its
     * callbacks dismiss whatever progressDialog holds, such as the PIN 2 dialog opened after PIN 1
     * succeeded.
     */
    public void confirmSignPin(final String pin) {
        this.smartIdService.getTransaction(ApiHelper.appName, ApiHelper.addAccountResponse.getSignCsrTransactionUUID(), new GetTransactionListener() {
            public void onGetTransactionFailed(String str, SmartIdError smartIdError) {
                Onboarding_Authenticate_4DigitPin.this.lastErrorMessage = "error :" + smartIdError;
                Onboarding_Authenticate_4DigitPin.this.progressDialog.dismiss();
                // Unlike the auth lookup, a failed sign lookup shows the message
                // ApiHelper.findErrorMessage maps from the error code, not the error's own
                // message.
                ApiHelper.showAlertDialog(Onboarding_Authenticate_4DigitPin.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
            }

            public void onGetTransactionSuccess(String str, GetTransactionResp getTransactionResp) {
                Log.v("getTransactionResp", "" + getTransactionResp);
                Onboarding_Authenticate_4DigitPin.this.smartIdService.confirmTransaction(ApiHelper.appName, pin, getTransactionResp.getTransactionUUID(), getTransactionResp.getVerificationCodes()[0], new ConfirmTransactionListener() {
                    public void onConfirmTransactionFailed(String str, SmartIdError smartIdError) {
                        Onboarding_Authenticate_4DigitPin.this.progressDialog.dismiss();
                        // Uses the same code order as PIN 1. The fixed-code branches restart
                        // through this activity's alert and empty both fields.
                        String errorCode = String.valueOf(smartIdError.getCode());
                        if (errorCode.equalsIgnoreCase("-31009")) {
                            Onboarding_Authenticate_4DigitPin.this.showAlertDialog(Onboarding_Authenticate_4DigitPin.this, "Your Jio SecureID account is not activated due to wrong PIN verification. Please try again.");
                            Onboarding_Authenticate_4DigitPin.this.firstPinEntry.setText("");
                            Onboarding_Authenticate_4DigitPin.this.secondPinEntry.setText("");
                        } else if (errorCode.equalsIgnoreCase("-31005") || errorCode.equalsIgnoreCase("-31001") || errorCode.equalsIgnoreCase("-31002")) {
                            Onboarding_Authenticate_4DigitPin.this.showAlertDialog(Onboarding_Authenticate_4DigitPin.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                            Onboarding_Authenticate_4DigitPin.this.firstPinEntry.setText("");
                            Onboarding_Authenticate_4DigitPin.this.secondPinEntry.setText("");
                        } else if (ApiHelper.findErrorMessage("" + smartIdError.getCode()).equalsIgnoreCase("Wrong PIN")) {
                            // The wrong-PIN path clears only PIN 2. Its watcher then shows "PIN 2
                            // can’t be blank", which the next lines overwrite. An empty PIN 2
                            // cannot trigger the watcher's auto-submit, which needs 6 digits.
                            Onboarding_Authenticate_4DigitPin.this.secondPinEntry.setText("");
                            Onboarding_Authenticate_4DigitPin.this.pin2ErrorView.setVisibility(View.VISIBLE);
                            Onboarding_Authenticate_4DigitPin.this.pin2ErrorView.setText("You have entered incorrect PIN");
                            Onboarding_Authenticate_4DigitPin.this.pin1ErrorView.setVisibility(View.INVISIBLE);
                        } else {
                            ApiHelper.showAlertDialog(Onboarding_Authenticate_4DigitPin.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                        }
                    }

                    public void onConfirmTransactionSuccess(String str, ConfirmTransactionResp confirmTransactionResp) {
                        Log.v("confirmTransactionResp", "" + str);
                        // Clears the shared add-account response once the sign transaction is
                        // confirmed. Any later call to confirmAuthPin or confirmSignPin would
                        // dereference null unless another response is stored first.
                        ApiHelper.addAccountResponse = null;
                        Onboarding_Authenticate_4DigitPin.this.progressDialog.dismiss();
                        // When re-registering, the old account is removed first.
                        // deleteExistingAccount opens Onboarding_Under_Review itself after a
                        // successful delete, so this path returns without navigating.
                        if (ApiHelper.isRegistering) {
                            Onboarding_Authenticate_4DigitPin.this.deleteExistingAccount();
                            return;
                        }
                        Onboarding_Authenticate_4DigitPin.this.endTime = SystemClock.uptimeMillis();
                        // Logs the whole submission time from validatePins to this point, measured
                        // on the uptime clock.
                        Log.d("detectit", "Execution time SK: " + (Onboarding_Authenticate_4DigitPin.this.endTime - Onboarding_Authenticate_4DigitPin.this.startTime) + " ms");
                        Onboarding_Authenticate_4DigitPin.this.startActivity(new Intent(Onboarding_Authenticate_4DigitPin.this, Onboarding_Under_Review.class));
                        // finish removes this screen so Back does not return to PIN entry.
                        Onboarding_Authenticate_4DigitPin.this.finish();
                    }
                });
            }
        });
    }

    /**
     * Removes a previously existing account. It shows a dialog, initialises the service, lists
     * accounts for ApiHelper.appName and deletes the account at index 0. After a successful delete
     * it opens Onboarding_Under_Review. Only the first listed account is deleted, and no delete is
     * attempted when the list is empty.
     */
    public void deleteExistingAccount() {
        this.progressDialog = ProgressDialog.show(this, "Processing", "Please wait...", true, false);
        this.smartIdService = SmartIdService.getInstance(this);
        this.smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
            public void onInitServiceFailed(String str, SmartIdError smartIdError) {
                Log.v("failure", str);
                Onboarding_Authenticate_4DigitPin.this.lastErrorMessage = "error :" + smartIdError;
                Onboarding_Authenticate_4DigitPin.this.progressDialog.dismiss();
                String errorMessage = String.valueOf(smartIdError.getMessage());
                if (errorMessage.length() != 0) {
                    ApiHelper.showAlertDialog(Onboarding_Authenticate_4DigitPin.this, errorMessage);
                } else {
                    ApiHelper.showAlertDialog(Onboarding_Authenticate_4DigitPin.this, smartIdError.getMessage());
                }
            }

            public void onInitServiceSuccess(String str, SmartIdError[] smartIdErrorArr) {
                try {
                    Onboarding_Authenticate_4DigitPin.this.smartIdService.getAccounts(ApiHelper.appName, new GetAccountsListener() {
                        public void onGetAccountsFailed(String serviceId, SmartIdError error) {
                            Log.v("failure", serviceId);
                            Onboarding_Authenticate_4DigitPin.this.lastErrorMessage = "error :" + error;
                            Onboarding_Authenticate_4DigitPin.this.progressDialog.dismiss();
                            String errorMessage = String.valueOf(error.getMessage());
                            if (errorMessage.length() != 0) {
                                ApiHelper.showAlertDialog(Onboarding_Authenticate_4DigitPin.this, errorMessage);
                            } else {
                                ApiHelper.showAlertDialog(Onboarding_Authenticate_4DigitPin.this, error.getMessage());
                            }
                        }

                        public void onGetAccountsSuccess(String serviceId, GetAccountsResp getAccountsResp) {
                            if (getAccountsResp.getAccounts().size() != 0) {
                                try {
                                    // The two null arguments are passed to deleteAccount
                                    // unchanged. Only the account UUID identifies what is removed.
                                    Onboarding_Authenticate_4DigitPin.this.smartIdService.deleteAccount(ApiHelper.appName, getAccountsResp.getAccounts().get(0).getAccountUUID(), null, null, new DeleteAccountListener() {
                                        public void onDeleteAccountFailed(String str, SmartIdError smartIdError) {
                                            Onboarding_Authenticate_4DigitPin.this.progressDialog.dismiss();
                                            // A failed delete closes the dialog and shows the
                                            // message mapped from the error code. This screen
                                            // stays open.
                                            ApiHelper.showAlertDialog(Onboarding_Authenticate_4DigitPin.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                                        }

                                        public void onDeleteAccountSuccess(String str, DeleteAccountResp deleteAccountResp) {
                                            Onboarding_Authenticate_4DigitPin.this.progressDialog.dismiss();
                                            Onboarding_Authenticate_4DigitPin.this.startActivity(new Intent(Onboarding_Authenticate_4DigitPin.this, Onboarding_Under_Review.class));
                                            Onboarding_Authenticate_4DigitPin.this.finish();
                                        }
                                    });
                                } catch (Exception e) {
                                    // Catches exceptions thrown synchronously by the deleteAccount
                                    // call: the dialog is closed and the message is logged.
                                    Onboarding_Authenticate_4DigitPin.this.progressDialog.dismiss();
                                    Log.d("Error", e.getMessage());
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // This outer catch covers exceptions from the getAccounts call and only logs
                    // the message.
                    Log.v("", e.getMessage());
                }
            }
        });
    }

    /**
     * Called from the Next button, the PIN 2 watcher and the PIN 2 Done key. Without network it
     * only calls ApiHelper.showForceExitDialog. Otherwise the checks run in order and stop at the
     * first failure, showing one error label and hiding the other. For example, PIN 1 "12" with
     * PIN 2 empty shows only the PIN 1 length error.
     */
    public void validatePins() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            String firstPin = this.firstPinEntry.getText().toString();
            if (firstPin.length() == 0) {
                this.pin1ErrorView.setVisibility(View.VISIBLE);
                this.pin1ErrorView.setText("PIN 1 can\u2019t be blank");
                this.pin2ErrorView.setVisibility(View.INVISIBLE);
            } else if (firstPin.length() != 4) {
                this.pin1ErrorView.setVisibility(View.VISIBLE);
                this.pin1ErrorView.setText("PIN 1 cannot be less than 4 digits");
                this.pin2ErrorView.setVisibility(View.INVISIBLE);
            } else if (this.secondPinEntry.getText().toString().length() == 0) {
                this.pin1ErrorView.setVisibility(View.INVISIBLE);
                this.pin2ErrorView.setVisibility(View.VISIBLE);
                this.pin2ErrorView.setText("PIN 2 can\u2019t be blank");
            } else if (this.secondPinEntry.getText().toString().length() != 6) {
                this.pin1ErrorView.setVisibility(View.INVISIBLE);
                this.pin2ErrorView.setVisibility(View.VISIBLE);
                this.pin2ErrorView.setText("PIN 2 cannot be less than 6 digits");
            } else {
                // Reached only with 4 and 6 digits. The flag stops the Next button, the watcher
                // and the Done key from starting overlapping initialisations.
                if (this.pinsSubmitting) {
                    return;
                }
                this.pinsSubmitting = true;
                // The timer starts here, before initialisation, so the logged time also includes
                // initService.
                this.startTime = SystemClock.uptimeMillis();
                this.smartIdService = SmartIdService.getInstance(this);
                // Only after the service initialises does PIN 1 go to confirmAuthPin. PIN 2 stays
                // in its field and is not read anywhere in this chain.
                this.smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                    public void onInitServiceFailed(String str, SmartIdError smartIdError) {
                        Log.v("failure", str);
                        Onboarding_Authenticate_4DigitPin.this.lastErrorMessage = "error :" + smartIdError;
                        Onboarding_Authenticate_4DigitPin.this.pinsSubmitting = false;
                        // No progress dialog has been shown yet on the first attempt
                        if (Onboarding_Authenticate_4DigitPin.this.progressDialog != null) {
                            Onboarding_Authenticate_4DigitPin.this.progressDialog.dismiss();
                        }
                        // The init failure message comes from ApiHelper.findErrorMessage for the
                        // error code. The PINs stay in their fields, so the user can retry.
                        ApiHelper.showAlertDialog(Onboarding_Authenticate_4DigitPin.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                    }

                    public void onInitServiceSuccess(String str, SmartIdError[] smartIdErrorArr) {
                        // The flag is cleared before confirmAuthPin starts, so the guard covers
                        // only the initialisation step.
                        Onboarding_Authenticate_4DigitPin.this.pinsSubmitting = false;
                        Onboarding_Authenticate_4DigitPin.this.pin1ErrorView.setVisibility(View.INVISIBLE);
                        Onboarding_Authenticate_4DigitPin.this.pin2ErrorView.setVisibility(View.INVISIBLE);
                        // The PIN is read again from the field at callback time, not captured when
                        // validation ran.
                        Onboarding_Authenticate_4DigitPin.this.confirmAuthPin(Onboarding_Authenticate_4DigitPin.this.firstPinEntry.getText().toString());
                    }
                });
            }
        } else {
            ApiHelper.showForceExitDialog(this);
        }
    }

    /**
     * Non-cancelable alert whose only button restarts the app at Splash_Screen and finishes this
     * activity. The context argument is not used; the dialog is always attached to this activity.
     */
    public void showAlertDialog(Context context, String str) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        // The layout supplies tv_wrongpin for the fixed heading, tv_jioid for the message and
        // btn_proceed as the only way out, since the dialog is not cancelable.
        dialog.setContentView(R.layout.activity_wronge_image);
        ((TextView) dialog.findViewById(R.id.tv_wrongpin)).setText("Jio SecureID Alert!");
        Button button = (Button) dialog.findViewById(R.id.btn_proceed);
        button.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The dialog is cancelled before Splash_Screen starts and this activity finishes.
                dialog.cancel();
                Onboarding_Authenticate_4DigitPin.this.startActivity(new Intent(Onboarding_Authenticate_4DigitPin.this, Splash_Screen.class));
                Onboarding_Authenticate_4DigitPin.this.finish();
            }
        });
        TextView textView = (TextView) dialog.findViewById(R.id.tv_jioid);
        textView.setText(str);
        dialog.show();
    }

    /**
     * Binds the views, wires the toggles, the Next button, the editor actions and the watchers,
     * and chooses header text from ApiHelper flags. PIN 2 starts disabled with a grey label. The
     * PIN 1 watcher re-enables it and turns the label black once 4 digits are typed.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Opens the keyboard when the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        setContentView(R.layout.activity_submit_with_4_digit_pin);
        this.pin1ErrorView = (TextView) findViewById(R.id.wrongpin1);
        this.pin2ErrorView = (TextView) findViewById(R.id.wrongpin2);
        this.renterPinLabel = (TextView) findViewById(R.id.tv_renterpin);
        this.messageView = (TextView) findViewById(R.id.tv_msg);
        this.titleView = (TextView) findViewById(R.id.textView2);
        this.recipientView = (TextView) findViewById(R.id.tv_to);
        this.pin1ToggleIcon = (ImageView) findViewById(R.id.iv_visible);
        this.pin2ToggleIcon = (ImageView) findViewById(R.id.iv_visible1);
        // The flags must be set before any toggle click, because the listeners unbox them.
        this.pin1Visible = false;
        this.pin2Visible = false;
        // The toggle only acts when the field is empty or complete, matching the watcher that
        // hides the icon for 1 to 3 digits.
        this.pin1ToggleIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Showing switches to a plain number type, and hiding adds
                // TYPE_NUMBER_VARIATION_PASSWORD. Writing pin1Text back fires the PIN 1 watcher.
                // With 4 digits this re-enables PIN 2 and moves focus to it. With 0 digits it
                // shows the blank error.
                if (!Onboarding_Authenticate_4DigitPin.this.pin1Visible.booleanValue() && (Onboarding_Authenticate_4DigitPin.this.firstPinEntry.getText().length() == 4 || Onboarding_Authenticate_4DigitPin.this.firstPinEntry.getText().length() == 0)) {
                    Onboarding_Authenticate_4DigitPin.this.firstPinEntry.setInputType(InputType.TYPE_CLASS_NUMBER);
                    Onboarding_Authenticate_4DigitPin.this.firstPinEntry.setText(Onboarding_Authenticate_4DigitPin.this.pin1Text);
                    Onboarding_Authenticate_4DigitPin.this.pin1Visible = true;
                    Onboarding_Authenticate_4DigitPin.this.pin1ToggleIcon.setBackground(Onboarding_Authenticate_4DigitPin.this.getDrawable(R.drawable.ic_baseline_visibility_off_24));
                } else if (Onboarding_Authenticate_4DigitPin.this.pin1Visible.booleanValue() && (Onboarding_Authenticate_4DigitPin.this.firstPinEntry.getText().length() == 4 || Onboarding_Authenticate_4DigitPin.this.firstPinEntry.getText().length() == 0)) {
                    Onboarding_Authenticate_4DigitPin.this.firstPinEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    Onboarding_Authenticate_4DigitPin.this.firstPinEntry.setText(Onboarding_Authenticate_4DigitPin.this.pin1Text);
                    Onboarding_Authenticate_4DigitPin.this.pin1Visible = false;
                    Onboarding_Authenticate_4DigitPin.this.pin1ToggleIcon.setBackground(Onboarding_Authenticate_4DigitPin.this.getDrawable(R.drawable.ic_baseline_remove_red_eye_24));
                }
            }
        });
        this.pin2ToggleIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Set for the whole handler, so both branches' setText calls run with auto-submit
                // suppressed. The flag is cleared at the end even when neither branch matches, for
                // example with 3 digits.
                Onboarding_Authenticate_4DigitPin.this.pinRewriting = true;
                // Same rule as PIN 1, but the complete length is 6.
                if (!Onboarding_Authenticate_4DigitPin.this.pin2Visible.booleanValue() && (Onboarding_Authenticate_4DigitPin.this.secondPinEntry.getText().length() == 6 || Onboarding_Authenticate_4DigitPin.this.secondPinEntry.getText().length() == 0)) {
                    Onboarding_Authenticate_4DigitPin.this.secondPinEntry.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // Re-setting PIN 2 fires its watcher, which does not submit while
                    // pinRewriting is set.
                    Onboarding_Authenticate_4DigitPin.this.secondPinEntry.setText(Onboarding_Authenticate_4DigitPin.this.pin2Text);
                    Onboarding_Authenticate_4DigitPin.this.pin2Visible = true;
                    Onboarding_Authenticate_4DigitPin.this.pin2ToggleIcon.setBackground(Onboarding_Authenticate_4DigitPin.this.getDrawable(R.drawable.ic_baseline_visibility_off_24));
                } else if (Onboarding_Authenticate_4DigitPin.this.pin2Visible.booleanValue() && (Onboarding_Authenticate_4DigitPin.this.secondPinEntry.getText().length() == 6 || Onboarding_Authenticate_4DigitPin.this.secondPinEntry.getText().length() == 0)) {
                    Onboarding_Authenticate_4DigitPin.this.secondPinEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    Onboarding_Authenticate_4DigitPin.this.secondPinEntry.setText(Onboarding_Authenticate_4DigitPin.this.pin2Text);
                    Onboarding_Authenticate_4DigitPin.this.pin2Visible = false;
                    Onboarding_Authenticate_4DigitPin.this.pin2ToggleIcon.setBackground(Onboarding_Authenticate_4DigitPin.this.getDrawable(R.drawable.ic_baseline_remove_red_eye_24));
                }
                Onboarding_Authenticate_4DigitPin.this.pinRewriting = false;
            }
        });
        this.nextButton = (Button) findViewById(R.id.bt_next);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Onboarding_Authenticate_4DigitPin.this.validatePins();
            }
        });
        // linkedFlag is checked first. When both flags are set, the recovery message shows and the
        // title and recipient stay unchanged.
        if (ApiHelper.linkedFlag) {
            this.messageView.setText("confirm your Jio SecureID recovery");
        } else if (ApiHelper.isRegistering) {
            this.titleView.setText("To Confirm Change");
            this.messageView.setText("enter new PINs");
            // GONE removes the recipient line from the layout entirely, not just from view.
            this.recipientView.setVisibility(View.GONE);
        } else {
            this.messageView.setText("confirm your Jio SecureID activation");
        }
        // PIN 1 takes focus at start. Combined with the visible soft-input mode, typing starts
        // there.
        this.firstPinEntry = (PinEntryEditText) findViewById(R.id.txt_pin_entry);
        this.firstPinEntry.requestFocus();
        this.firstPinEntry.setFocusableInTouchMode(true);
        this.firstPinEntry.setFocusable(true);
        this.secondPinEntry = (PinEntryEditText) findViewById(R.id.txt_pin_entry1);
        // Disabled until PIN 1 is complete, so PIN 2 cannot be filled first and trigger an early
        // submit.
        this.secondPinEntry.setEnabled(false);
        this.renterPinLabel.setTextColor(getResources().getColor(R.color.grey));
        this.firstPinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Returning false lets the keyboard's default handling still run.
                if ((i & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NEXT) {
                    // With 4 digits, Next moves focus to PIN 2 and makes it focusable by touch.
                    if (Onboarding_Authenticate_4DigitPin.this.firstPinEntry.getText().toString().length() != 0 && Onboarding_Authenticate_4DigitPin.this.firstPinEntry.getText().toString().length() == 4) {
                        Onboarding_Authenticate_4DigitPin.this.secondPinEntry.requestFocus();
                        Onboarding_Authenticate_4DigitPin.this.secondPinEntry.setFocusableInTouchMode(true);
                        Onboarding_Authenticate_4DigitPin.this.secondPinEntry.setFocusable(true);
                    } else if (Onboarding_Authenticate_4DigitPin.this.firstPinEntry.getText().toString().length() == 0) {
                        // With PIN 1 empty, PIN 2 is cleared and made unfocusable before the blank
                        // error is shown.
                        Onboarding_Authenticate_4DigitPin.this.secondPinEntry.setFocusableInTouchMode(false);
                        Onboarding_Authenticate_4DigitPin.this.secondPinEntry.setText("");
                        Onboarding_Authenticate_4DigitPin.this.secondPinEntry.setFocusable(false);
                        Onboarding_Authenticate_4DigitPin.this.pin1ErrorView.setVisibility(View.VISIBLE);
                        Onboarding_Authenticate_4DigitPin.this.pin1ErrorView.setText("PIN 1 can\u2019t be blank");
                        Onboarding_Authenticate_4DigitPin.this.pin2ErrorView.setVisibility(View.INVISIBLE);
                    } else if (Onboarding_Authenticate_4DigitPin.this.firstPinEntry.getText().toString().length() < 4) {
                        // With 1 to 3 digits, PIN 2 loses focus and focusability and the length
                        // error is shown. PIN 2's text is left for the watcher to clear.
                        Onboarding_Authenticate_4DigitPin.this.secondPinEntry.setFocusableInTouchMode(false);
                        Onboarding_Authenticate_4DigitPin.this.secondPinEntry.setFocusable(false);
                        Onboarding_Authenticate_4DigitPin.this.secondPinEntry.clearFocus();
                        Onboarding_Authenticate_4DigitPin.this.pin1ErrorView.setVisibility(View.VISIBLE);
                        Onboarding_Authenticate_4DigitPin.this.pin1ErrorView.setText("PIN 1 can\u2019t be less than 4 digits");
                        Onboarding_Authenticate_4DigitPin.this.pin2ErrorView.setVisibility(View.INVISIBLE);
                    }
                }
                return false;
            }
        });
        this.firstPinEntry.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            // Runs on every PIN 1 change, including programmatic setText. It keeps PIN 2 tied to
            // PIN 1: enabled and focused at exactly 4 digits, otherwise emptied and disabled.
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                Onboarding_Authenticate_4DigitPin.this.pin1Text = Onboarding_Authenticate_4DigitPin.this.firstPinEntry.getText().toString();
                if (Onboarding_Authenticate_4DigitPin.this.firstPinEntry.getText().toString().length() == 4) {
                    Onboarding_Authenticate_4DigitPin.this.secondPinEntry.setEnabled(true);
                    Onboarding_Authenticate_4DigitPin.this.secondPinEntry.requestFocus();
                    Onboarding_Authenticate_4DigitPin.this.pin2ErrorView.setVisibility(View.INVISIBLE);
                    Onboarding_Authenticate_4DigitPin.this.renterPinLabel.setTextColor(Onboarding_Authenticate_4DigitPin.this.getResources().getColor(R.color.colorblack));
                } else {
                    // Clearing PIN 2 fires its watcher, which shows "PIN 2 can’t be blank". The
                    // line after the disable hides it again, so the order of these calls matters.
                    Onboarding_Authenticate_4DigitPin.this.secondPinEntry.setText("");
                    Onboarding_Authenticate_4DigitPin.this.secondPinEntry.setEnabled(false);
                    Onboarding_Authenticate_4DigitPin.this.pin2ErrorView.setVisibility(View.INVISIBLE);
                    Onboarding_Authenticate_4DigitPin.this.renterPinLabel.setTextColor(Onboarding_Authenticate_4DigitPin.this.getResources().getColor(R.color.grey));
                }
                // An empty PIN 1, for example after the wrong-PIN path clears it, shows the blank
                // error at once.
                if (Onboarding_Authenticate_4DigitPin.this.firstPinEntry.getText().toString().length() != 0) {
                    Onboarding_Authenticate_4DigitPin.this.pin1ErrorView.setVisibility(View.INVISIBLE);
                } else {
                    Onboarding_Authenticate_4DigitPin.this.pin1ErrorView.setVisibility(View.VISIBLE);
                    Onboarding_Authenticate_4DigitPin.this.pin1ErrorView.setText("PIN 1 can\u2019t be blank");
                }
                if (Onboarding_Authenticate_4DigitPin.this.firstPinEntry.getText().toString().length() != 0 && Onboarding_Authenticate_4DigitPin.this.firstPinEntry.getText().toString().length() != 4) {
                    Onboarding_Authenticate_4DigitPin.this.pin1ToggleIcon.setVisibility(View.INVISIBLE);
                } else {
                    Onboarding_Authenticate_4DigitPin.this.pin1ToggleIcon.setVisibility(View.VISIBLE);
                }
            }
        });
        this.secondPinEntry.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            // Runs on every PIN 2 change, including the toggle's rewrite and the clears made by
            // the PIN 1 watcher and failure handlers.
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                Onboarding_Authenticate_4DigitPin.this.pin2Text = Onboarding_Authenticate_4DigitPin.this.secondPinEntry.getText().toString();
                if (Onboarding_Authenticate_4DigitPin.this.secondPinEntry.getText().toString().length() != 0) {
                    Onboarding_Authenticate_4DigitPin.this.pin2ErrorView.setVisibility(View.INVISIBLE);
                } else {
                    Onboarding_Authenticate_4DigitPin.this.pin2ErrorView.setVisibility(View.VISIBLE);
                    Onboarding_Authenticate_4DigitPin.this.pin2ErrorView.setText("PIN 2 can\u2019t be blank");
                }
                if (Onboarding_Authenticate_4DigitPin.this.secondPinEntry.getText().toString().length() != 0 && Onboarding_Authenticate_4DigitPin.this.secondPinEntry.getText().toString().length() != 6) {
                    Onboarding_Authenticate_4DigitPin.this.pin2ToggleIcon.setVisibility(View.INVISIBLE);
                } else {
                    Onboarding_Authenticate_4DigitPin.this.pin2ToggleIcon.setVisibility(View.VISIBLE);
                }
                // Typing the sixth digit submits without pressing Next, as long as PIN 1 has 4
                // digits and no toggle is rewriting the field. validatePins' own flag absorbs a
                // repeat from the Done key.
                if (!Onboarding_Authenticate_4DigitPin.this.pinRewriting && Onboarding_Authenticate_4DigitPin.this.firstPinEntry.getText().toString().length() == 4 && Onboarding_Authenticate_4DigitPin.this.secondPinEntry.getText().toString().length() == 6) {
                    Onboarding_Authenticate_4DigitPin.this.validatePins();
                }
            }
        });
        this.secondPinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Other actions are left to default handling. Done is
                // ignored while a submission from the PIN 2 watcher is still initialising.
                if ((i & EditorInfo.IME_MASK_ACTION) != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                // Done runs the same validation as Next, so incomplete PINs get the usual error
                // labels.
                Onboarding_Authenticate_4DigitPin.this.validatePins();
                // Done also returns false, so the keyboard's default handling for Done still runs.
                return false;
            }
        });
    }
}
