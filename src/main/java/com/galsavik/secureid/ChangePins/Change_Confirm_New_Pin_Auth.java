/*
 * The activity collects a new 4-digit PIN 1 and a 6-digit PIN 2, checks their lengths, and then
 * uses the SmartIdService to confirm account transactions with them. After the length checks pass,
 * validatePinsAndSubmit initialises the service, and authenticateWithPin confirms the auth CSR
 * transaction from ApiHelper.addAccountResponse with PIN 1, reinitialises the service and
 * registers a Firebase push token. signWithPin confirms the sign CSR transaction, clears
 * addAccountResponse, and then either runs deleteExistingAccount or opens Onboarding_Under_Review.
 * Text watchers keep pin1Value and pin2Value in step with the fields. The pinsSubmitting and
 * pinRewriting flags decide when a submission may start, and one shared progressDialog is shown
 * and dismissed across these asynchronous steps.
 */
package com.galsavik.secureid.ChangePins;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.google.firebase.messaging.FirebaseMessaging;
import com.galsavik.secureid.IdleTimeoutActivity;
import com.galsavik.secureid.Onboarding_Under_Review;
import com.galsavik.secureid.R;
import com.galsavik.secureid.Splash_Screen;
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
 * All view references and listeners are set up in onCreate, so the other public methods rely on
 * onCreate having run before they are called.
 */
public class Change_Confirm_New_Pin_Auth extends IdleTimeoutActivity {

    /**
     * Stays disabled with a grey label until PIN 1 holds exactly 4 digits; the PIN 1 watcher
     * enables it and clears it again.
     */
    PinEntryEditText pin2Entry;

    /**
     * Only wires up views and listeners; no service call starts here, so nothing is submitted
     * until both fields are complete or the user presses Next or Done.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the keyboard on open, because PIN 1 takes focus straight away further down.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        setContentView(R.layout.activity_authenticate_with4digit_pin_for_change_pins);

        // Inline error labels under each field; the watchers, the editor actions and
        // validatePinsAndSubmit all show, hide or rewrite them.
        wrongPin1View = (TextView) findViewById(R.id.wrongpin1);
        wrongPin2View = (TextView) findViewById(R.id.wrongpin2);
        reenterPinLabel = (TextView) findViewById(R.id.tv_renterpin);

        messageView = (TextView) findViewById(R.id.tv_msg);
        headingView = (TextView) findViewById(R.id.textView2);
        TextView toView = (TextView) findViewById(R.id.tv_to);

        pin1VisibilityIcon = (ImageView) findViewById(R.id.iv_visible);
        pin2VisibilityIcon = (ImageView) findViewById(R.id.iv_visible1);
        // Both flags start false, so the first tap on either eye icon switches its field to plain
        // number input.
        pin1Visible = false;
        pin2Visible = false;
        pin1VisibilityIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle does nothing for a part-typed PIN 1 (lengths 1 to 3); the watcher
                // also hides this icon at those lengths. Writing pin1Value back after the input
                // type changes fires the PIN 1 watcher: at 4 digits it re-enables and focuses PIN
                // 2, and at 0 it clears PIN 2.
                if (pin1Visible == false && (pin1Entry.getText().length() == 4 || pin1Entry.getText().length() == 0)) {
                    pin1Entry.setInputType(InputType.TYPE_CLASS_NUMBER);
                    pin1Entry.setText(pin1Value);
                    pin1Visible = true;
                    pin1VisibilityIcon.setBackground(getDrawable(R.drawable.ic_baseline_visibility_off_24));
                } else if (pin1Visible == true && (pin1Entry.getText().length() == 4 || pin1Entry.getText().length() == 0)) {
                    // The password variation masks the digits again.
                    pin1Entry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    pin1Entry.setText(pin1Value);
                    pin1Visible = false;
                    pin1VisibilityIcon.setBackground(getDrawable(R.drawable.ic_baseline_remove_red_eye_24));
                }
            }
        });
        pin2VisibilityIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText fires the PIN 2 watcher, which does not submit while pinRewriting is set.
                pinRewriting = true;
                // Same rule as PIN 1, with 6 digits as the full length.
                if (pin2Visible == false && (pin2Entry.getText().length() == 6 || pin2Entry.getText().length() == 0)) {
                    pin2Entry.setInputType(InputType.TYPE_CLASS_NUMBER);
                    pin2Entry.setText(pin2Value);
                    pin2Visible = true;
                    pin2VisibilityIcon.setBackground(getDrawable(R.drawable.ic_baseline_visibility_off_24));
                } else if (pin2Visible == true && (pin2Entry.getText().length() == 6 || pin2Entry.getText().length() == 0)) {
                    pin2Entry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    pin2Entry.setText(pin2Value);
                    pin2Visible = false;
                    pin2VisibilityIcon.setBackground(getDrawable(R.drawable.ic_baseline_remove_red_eye_24));
                }
                // Reset after both branches, including a tap on a part-typed field where neither
                // branch ran, so the auto-submit in the PIN 2 watcher works again for real typing.
                pinRewriting = false;
            }
        });

        nextButton = (Button) findViewById(R.id.bt_next);
        // Next runs the same validation path as the Done key and the auto-submit, so all three
        // show the same messages.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validatePinsAndSubmit();
            }
        });
        // The flags are checked in order, so linkedFlag wins: with linkedFlag and isRegistering
        // both true, the recovery text is shown and the heading is left as it is.
        if (ApiHelper.linkedFlag) {
            messageView.setText("confirm your Jio SecureID recovery");
        } else if (ApiHelper.isRegistering) {
            headingView.setText("To Confirm Change");
            messageView.setText("enter new PINs");

        } else
            messageView.setText("confirm your Jio SecureID activation");

        // PIN 1 gets focus first, which matches the visible soft-input mode set above.
        pin1Entry = (PinEntryEditText) findViewById(R.id.txt_pin_entry);
        pin1Entry.requestFocus();
        pin1Entry.setFocusableInTouchMode(true);
        pin1Entry.setFocusable(true);
        pin2Entry = (PinEntryEditText) findViewById(R.id.txt_pin_entry1);
        // PIN 2 starts disabled with a grey label; both change only when the PIN 1 watcher sees
        // exactly 4 digits.
        pin2Entry.setEnabled(false);
        reenterPinLabel.setTextColor(getResources().getColor(R.color.grey));

        // Handles the keyboard's Next action on PIN 1; it moves focus or shows an inline error,
        // but never submits.
        pin1Entry.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Masking with IME_MASK_ACTION compares only the action bits, so IME option flags
                // set alongside the action do not stop the match.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NEXT) {

                    // Focus moves on only at exactly 4 digits; the next two branches cover blank
                    // and short input.
                    if (pin1Entry.getText().toString().length() != 0 && pin1Entry.getText().toString().length() == 4) {
                        pin2Entry.requestFocus();
                        pin2Entry.setFocusableInTouchMode(true);
                        pin2Entry.setFocusable(true);

                    } else if (pin1Entry.getText().toString().length() == 0) {
                        pin2Entry.setFocusableInTouchMode(false);
                        pin2Entry.setText("");
                        pin2Entry.setFocusable(false);

                        wrongPin1View.setVisibility(View.VISIBLE);
                        wrongPin1View.setText("PIN 1 can’t be blank");
                        wrongPin2View.setVisibility(View.INVISIBLE);

                    } else if (pin1Entry.getText().toString().length() < 4) {
                        pin2Entry.setFocusableInTouchMode(false);
                        pin2Entry.setFocusable(false);
                        pin2Entry.clearFocus();

                        wrongPin1View.setVisibility(View.VISIBLE);
                        wrongPin1View.setText("PIN 1 can’t be less than 4 digits");
                        wrongPin2View.setVisibility(View.INVISIBLE);
                    }
                }
                // Returning false leaves the event unconsumed, so the field's default handling of
                // the action still runs.
                return false;
            }
        });


        // This function is to change the focus to next edit text automatically..
        pin1Entry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // pin1Value follows the field on every edit; the eye toggle writes it back after
                // changing the input type.
                pin1Value = pin1Entry.getText().toString();
                // Any edit that leaves PIN 1 at a length other than 4 empties and disables PIN 2.
                // Example: with 4 and 6 digits entered, deleting one PIN 1 digit wipes PIN 2.
                if (pin1Entry.getText().toString().length() == 4) {
                    pin2Entry.setEnabled(true);
                    pin2Entry.requestFocus();

                    wrongPin2View.setVisibility(View.INVISIBLE);
                    reenterPinLabel.setTextColor(getResources().getColor(R.color.colorblack));
                } else {
                    // Emptying PIN 2 fires its watcher, which shows "PIN 2 can't be blank"; hiding
                    // wrongPin2View two lines down removes that message again.
                    pin2Entry.setText("");
                    pin2Entry.setEnabled(false);
                    wrongPin2View.setVisibility(View.INVISIBLE);
                    reenterPinLabel.setTextColor(getResources().getColor(R.color.grey));
                }

                // Shows the blank message as soon as PIN 1 is emptied, without waiting for Next or
                // submit.
                if (pin1Entry.getText().toString().length() != 0)
                    wrongPin1View.setVisibility(View.INVISIBLE);
                else {

                    wrongPin1View.setVisibility(View.VISIBLE);
                    wrongPin1View.setText("PIN 1 can’t be blank");
                }

                if (pin1Entry.getText().toString().length() != 0) {
                    int length = pin1Entry.getText().toString().length();

                }
                // The eye icon shows only for an empty or complete PIN 1, matching the 0-or-4 rule
                // in the toggle's click handler.
                if (pin1Entry.getText().toString().length() != 0 && pin1Entry.getText().toString().length() != 4) {
                    pin1VisibilityIcon.setVisibility(View.INVISIBLE);
                } else {
                    pin1VisibilityIcon.setVisibility(View.VISIBLE);
                }
            }

        });

        pin2Entry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // pin2Value follows the field for the eye toggle, in the same way as pin1Value.
                pin2Value = pin2Entry.getText().toString();


                // Emptying PIN 2 shows its blank message straight away.
                if (pin2Entry.getText().toString().length() != 0)
                    wrongPin2View.setVisibility(View.INVISIBLE);
                else {

                    wrongPin2View.setVisibility(View.VISIBLE);
                    wrongPin2View.setText("PIN 2 can’t be blank");

                }

                if (pin2Entry.getText().toString().length() != 0) {
                    int length = pin2Entry.getText().toString().length();

                }
                // Same visibility rule as PIN 1's icon, with 6 as the full length.
                if (pin2Entry.getText().toString().length() != 0 && pin2Entry.getText().toString().length() != 6) {
                    pin2VisibilityIcon.setVisibility(View.INVISIBLE);
                } else {
                    pin2VisibilityIcon.setVisibility(View.VISIBLE);
                }

                // This auto-submits as soon as both fields are full (4 and 6 digits), unless the
                // visibility toggle is only writing the same digits back. The Next button and the
                // Done key call the same method, which starts no new submission while one is
                // still initialising.
                if (!pinRewriting && pin1Entry.getText().toString().length() == 4 && pin2Entry.getText().toString().length() == 6) {
                    validatePinsAndSubmit();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The Done key on PIN 2 submits through the same validation as the Next button.
        pin2Entry.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the action bits are compared, as in the PIN 1 listener.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {

                    validatePinsAndSubmit();
                }
                return false;
            }
        });
    }

    /**
     * Checks run in order and only the first failure is shown. Example: PIN 1 "12" with PIN 2
     * empty shows only the PIN 1 length message. When the device is offline, no check runs and the
     * force-exit dialog is shown instead.
     */
    public void validatePinsAndSubmit() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            if (pin1Entry.getText().toString().length() == 0) {

                wrongPin1View.setVisibility(View.VISIBLE);
                wrongPin1View.setText("PIN 1 can’t be blank");
                wrongPin2View.setVisibility(View.INVISIBLE);
            } else if (pin1Entry.getText().toString().length() != 4) {
                wrongPin1View.setVisibility(View.VISIBLE);
                wrongPin1View.setText("PIN 1 cannot be less than 4 digits");
                wrongPin2View.setVisibility(View.INVISIBLE);
            } else if (pin2Entry.getText().toString().length() == 0) {
                wrongPin1View.setVisibility(View.INVISIBLE);
                wrongPin2View.setVisibility(View.VISIBLE);
                wrongPin2View.setText("PIN 2 can’t be blank");
            } else if (pin2Entry.getText().toString().length() != 6) {
                wrongPin1View.setVisibility(View.INVISIBLE);
                wrongPin2View.setVisibility(View.VISIBLE);
                wrongPin2View.setText("PIN 2 cannot be less than 6 digits");

            } else {
                // pinsSubmitting is set before initService and cleared in both of its callbacks,
                // so repeated calls made while initialisation is pending return here without
                // starting a second one.
                if (pinsSubmitting) {
                    return;
                }
                pinsSubmitting = true;

                // A fresh instance is taken on each submission, and the field is replaced so the
                // later steps use the one initialised here.
                smartIdService = SmartIdService.getInstance(Change_Confirm_New_Pin_Auth.this);
                smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                    @Override
                    public void onInitServiceFailed(String requestId, SmartIdError smartIdError) {
                        Log.v("failure", requestId);
                        lastErrorMessage = "error :" + smartIdError;
                        pinsSubmitting = false;
                        // No progress dialog has been shown yet on the first attempt
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // The numeric error code is turned into a string because findErrorMessage
                        // looks messages up by that text.
                        ApiHelper.showAlertDialog(Change_Confirm_New_Pin_Auth.this, ApiHelper.findErrorMessage(smartIdError.getCode() + ""));

                    }

                    @Override
                    public void onInitServiceSuccess(String requestId, SmartIdError[] smartIdErrors) {
                        // The flag is cleared before the transaction steps run, so the guard
                        // covers only the initialisation call.
                        pinsSubmitting = false;
                        wrongPin1View.setVisibility(View.INVISIBLE);
                        wrongPin2View.setVisibility(View.INVISIBLE);
                        // PIN 1 is read from the field rather than from pin1Value; both hold the
                        // same text after any edit.
                        authenticateWithPin(pin1Entry.getText().toString());

                    }
                });

            }
        } else {
            ApiHelper.showForceExitDialog(this);
        }
    }

    /**
     * Needs ApiHelper.addAccountResponse set and smartIdService initialised, because it reads the
     * auth CSR transaction UUID and calls the service straight away. The chain is: fetch the
     * transaction, confirm it with this PIN, then reinitialise the service and register the push
     * token.
     */
    public void authenticateWithPin(final String pin) {

        // call get transactions api
        progressDialog = ProgressDialog.show(this, "Generating Signature for PIN 1", "Please wait...", true, false);
        // The progress dialog shown just before this call is indeterminate and not cancelable;
        // each callback below dismisses it before showing its result.
        smartIdService.getTransaction(ApiHelper.appName, ApiHelper.addAccountResponse.getAuthCsrTransactionUUID(), new GetTransactionListener() {
            @Override
            public void onGetTransactionSuccess(String requestId, GetTransactionResp getTransactionResp) {
                Log.v("getTransactionResp", getTransactionResp + "");
                // Only the first verification code in the response is passed on, so the array must
                // hold at least one entry.
                smartIdService.confirmTransaction(ApiHelper.appName, pin, getTransactionResp.getTransactionUUID(), getTransactionResp.getVerificationCodes()[0], new ConfirmTransactionListener() {
                    @Override
                    public void onConfirmTransactionFailed(String requestId, SmartIdError smartIdError) {

                        lastErrorMessage = "error :" + smartIdError;
                        progressDialog.dismiss();

                        String error = smartIdError.getCode() + "";
                        // Code -31009 shows a fixed message through this class's showAlertDialog,
                        // whose button restarts at Splash_Screen; both fields are cleared.
                        if (error.equalsIgnoreCase("-31009")) {
                            showAlertDialog(Change_Confirm_New_Pin_Auth.this, "Your Jio SecureID account is not activated due to wrong PIN verification. Please try again.");
                            pin1Entry.setText("");
                            pin2Entry.setText("");
                        }
                        // Codes -31005, -31001 and -31002 show the looked-up message in the same
                        // restarting dialog and clear both fields.
                        if (error.equalsIgnoreCase("-31005") || error.equalsIgnoreCase("-31001") || error.equalsIgnoreCase("-31002")) {
                            showAlertDialog(Change_Confirm_New_Pin_Auth.this, ApiHelper.findErrorMessage(smartIdError.getCode() + ""));
                            pin1Entry.setText("");
                            pin2Entry.setText("");
                        } else {
                            // A lookup result of "Wrong PIN", compared without regard to case,
                            // keeps the user on this screen with an inline error; any other code
                            // shows the ApiHelper alert dialog.
                            if (ApiHelper.findErrorMessage(smartIdError.getCode() + "").equalsIgnoreCase("Wrong PIN")) {

                                // Emptying PIN 1 fires its watcher, which also empties and
                                // disables PIN 2, so both PINs must be typed again.
                                pin1Entry.setText("");
                                wrongPin1View.setVisibility(View.VISIBLE);
                                wrongPin1View.setText("You have entered incorrect PIN");
                                wrongPin2View.setVisibility(View.INVISIBLE);
                            } else {
                                ApiHelper.showAlertDialog(Change_Confirm_New_Pin_Auth.this, ApiHelper.findErrorMessage(smartIdError.getCode() + ""));
                            }

                        }
                    }

                    @Override
                    public void onConfirmTransactionSuccess(String requestId, ConfirmTransactionResp confirmTransactionResp) {
                        Log.v("confirmTransactionResp", confirmTransactionResp + "");
                        // The first dialog is dismissed before the network check, so an offline
                        // device sees only the force-exit dialog.
                        progressDialog.dismiss();
                        if (NetworkUtils.isNetworkAvailable(Change_Confirm_New_Pin_Auth.this)) {

                            // A second progress dialog covers the reinitialisation and token
                            // registration steps.
                            progressDialog = ProgressDialog.show(Change_Confirm_New_Pin_Auth.this, "Generating Signature for PIN 2", "Please wait...", true, false);
                            smartIdService = SmartIdService.getInstance(Change_Confirm_New_Pin_Auth.this);
                            // The service is initialised again before the push token is set, and
                            // smartIdService is replaced by the instance used here.
                            smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                                @Override
                                public void onInitServiceFailed(String requestId, SmartIdError smartIdError) {
                                    Log.v("failure", requestId);
                                    lastErrorMessage = "error :" + smartIdError;
                                    progressDialog.dismiss();
                                    // String.valueOf gives the text "null" for a null message, so
                                    // the else branch is reached only for an empty message.
                                    String result = String.valueOf(smartIdError.getMessage());
                                    if (result.length() != 0)
                                        ApiHelper.showAlertDialog(Change_Confirm_New_Pin_Auth.this, result);
                                    else
                                        ApiHelper.showAlertDialog(Change_Confirm_New_Pin_Auth.this, smartIdError.getMessage());
                                }

                                @Override
                                public void onInitServiceSuccess(String requestId, SmartIdError[] smartIdErrors) {
                                    // The token is fetched asynchronously. The push token is
                                    // registered with the service only when the fetch succeeds; a
                                    // failed fetch closes the dialog and shows its error.
                                    FirebaseMessaging.getInstance().getToken()
                                            .addOnCompleteListener(task -> {
                                                if (task.isSuccessful()) {
                                                    String token = task.getResult();
                                                    Log.d("detectit", "FCM in CP auth" + token);
                                                    // The token is registered under the channel name
                                                    // from the pushNotificationChannel string resource.
                                                    // PushTokenListener receives this activity, and the
                                                    // progress dialog is not dismissed on this path
                                                    // within this method.
                                                    smartIdService.setPushNotificationToken(ApiHelper.appName, token, getString(R.string.pushNotificationChannel),
                                                            new PushTokenListener(Change_Confirm_New_Pin_Auth.this));
                                                } else {
                                                    progressDialog.dismiss();
                                                    // String.valueOf is used so that a null exception
                                                    // message is still shown as text.
                                                    ApiHelper.showAlertDialog(Change_Confirm_New_Pin_Auth.this, String.valueOf(task.getException().getMessage()));
                                                }
                                            });

                                }
                            });
                        } else {
                            ApiHelper.showForceExitDialog(Change_Confirm_New_Pin_Auth.this);
                        }

                    }

                });
            }

            // Ends the chain before any confirmation step; the message is shown as received, not
            // looked up by code.
            @Override
            public void onGetTransactionFailed(String requestId, SmartIdError smartIdError) {
                progressDialog.dismiss();
                String error = String.valueOf(smartIdError.getMessage());
                if (error.length() != 0)
                    ApiHelper.showAlertDialog(Change_Confirm_New_Pin_Auth.this, error);
                else
                    ApiHelper.showAlertDialog(Change_Confirm_New_Pin_Auth.this, smartIdError.getMessage());
            }

        });
    }


    /**
     * Has the same shape as authenticateWithPin, but uses the sign CSR transaction UUID and shows
     * no progress dialog of its own. Its callbacks dismiss progressDialog, so a dialog must
     * already be showing and smartIdService must already be initialised.
     */
    public void signWithPin(final String pin) {

        smartIdService.getTransaction(ApiHelper.appName, ApiHelper.addAccountResponse.getSignCsrTransactionUUID(), new GetTransactionListener() {
            @Override
            public void onGetTransactionSuccess(String requestId, GetTransactionResp getTransactionResp) {
                Log.v("getTransactionResp", getTransactionResp + "");
                // As in authenticateWithPin, only the first verification code is used.
                smartIdService.confirmTransaction(ApiHelper.appName, pin, getTransactionResp.getTransactionUUID(), getTransactionResp.getVerificationCodes()[0], new ConfirmTransactionListener() {
                    @Override
                    public void onConfirmTransactionFailed(String requestId, SmartIdError smartIdError) {
                        progressDialog.dismiss();
                        String error = String.valueOf(smartIdError.getCode());
                        // The else-if chain gives each code exactly one outcome.
                        if (error.equalsIgnoreCase("-31009")) {
                            showAlertDialog(Change_Confirm_New_Pin_Auth.this, "Your Jio SecureID account is not activated due to wrong PIN verification. Please try again.");
                            pin1Entry.setText("");
                            pin2Entry.setText("");
                        } else if (error.equalsIgnoreCase("-31005") || error.equalsIgnoreCase("-31001") || error.equalsIgnoreCase("-31002")) {
                            showAlertDialog(Change_Confirm_New_Pin_Auth.this, ApiHelper.findErrorMessage(smartIdError.getCode() + ""));
                            pin1Entry.setText("");
                            pin2Entry.setText("");
                        } else {
                            // A wrong PIN here clears only PIN 2, and the error is shown under PIN
                            // 2 instead of PIN 1.
                            if (ApiHelper.findErrorMessage(smartIdError.getCode() + "").equalsIgnoreCase("Wrong PIN")) {

                                // Emptying PIN 2 fires its watcher and shows the blank message;
                                // the next two lines overwrite it with the wrong-PIN text.
                                pin2Entry.setText("");
                                wrongPin2View.setVisibility(View.VISIBLE);
                                wrongPin2View.setText("You have entered incorrect PIN");
                                wrongPin1View.setVisibility(View.INVISIBLE);
                            } else {
                                ApiHelper.showAlertDialog(Change_Confirm_New_Pin_Auth.this, ApiHelper.findErrorMessage(smartIdError.getCode() + ""));
                            }


                        }
                    }

                    @Override
                    public void onConfirmTransactionSuccess(String requestId, ConfirmTransactionResp confirmTransactionResp) {
                        Log.v("confirmTransactionResp", requestId + "");


                        // Cleared after a successful signing. Both transaction methods read the
                        // UUIDs from it, so it has to be set again before either one runs another
                        // time.
                        ApiHelper.addAccountResponse = null;
                        progressDialog.dismiss();
                        // isRegistering decides whether the first stored account is deleted before
                        // the user moves on to Onboarding_Under_Review.
                        if (ApiHelper.isRegistering) {
                            deleteExistingAccount();
                        } else {

                            Intent callback = new Intent(Change_Confirm_New_Pin_Auth.this, Onboarding_Under_Review.class);
                            startActivity(callback);
                            finish();

                        }
                    }

                });
            }

            @Override
            public void onGetTransactionFailed(String requestId, SmartIdError smartIdError) {
                lastErrorMessage = "error :" + smartIdError;
                progressDialog.dismiss();
                String error = String.valueOf(smartIdError.getCode());
                ApiHelper.showAlertDialog(Change_Confirm_New_Pin_Auth.this, ApiHelper.findErrorMessage(smartIdError.getCode() + ""));
            }
        });
    }

    /**
     * Shows its own progress dialog, reinitialises the service, lists the accounts and deletes the
     * one at index 0. It opens Onboarding_Under_Review only after that deletion succeeds.
     */
    public void deleteExistingAccount() {

        progressDialog = ProgressDialog.show(Change_Confirm_New_Pin_Auth.this, "Processing", "Please wait...", true, false);
        smartIdService = SmartIdService.getInstance(Change_Confirm_New_Pin_Auth.this);
        smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
            @Override
            public void onInitServiceFailed(String requestId, SmartIdError smartIdError) {
                Log.v("failure", requestId);
                lastErrorMessage = "error :" + smartIdError;
                progressDialog.dismiss();

                // As above, a null message becomes the text "null", so the fallback branch runs
                // only for an empty message.
                String result = String.valueOf(smartIdError.getMessage());
                if (result.length() != 0)
                    ApiHelper.showAlertDialog(Change_Confirm_New_Pin_Auth.this, result);
                else
                    ApiHelper.showAlertDialog(Change_Confirm_New_Pin_Auth.this, smartIdError.getMessage());
            }

            @Override
            public void onInitServiceSuccess(String requestId, SmartIdError[] smartIdErrors) {

                // Catches only exceptions thrown while the getAccounts call is being made, not
                // failures reported later through the listener.
                try {
                    smartIdService.getAccounts(ApiHelper.appName, new GetAccountsListener() {
                        @Override
                        public void onGetAccountsFailed(String s, SmartIdError smartIdError) {
                            Log.v("failure", s);
                            lastErrorMessage = "error :" + smartIdError;
                            progressDialog.dismiss();

                            String result = String.valueOf(smartIdError.getMessage());
                            if (result.length() != 0)
                                ApiHelper.showAlertDialog(Change_Confirm_New_Pin_Auth.this, result);
                            else
                                ApiHelper.showAlertDialog(Change_Confirm_New_Pin_Auth.this, smartIdError.getMessage());
                        }

                        @Override
                        public void onGetAccountsSuccess(String s, GetAccountsResp getAccountsResp) {
                            // Acts only when the list is non-empty, and it deletes just the first
                            // account even if there are several.
                            if (getAccountsResp.getAccounts().size() != 0) {
                                try {

                                    smartIdService.deleteAccount(ApiHelper.appName, getAccountsResp.getAccounts().get(0).getAccountUUID(), null, null, new DeleteAccountListener() {
                                        @Override
                                        public void onDeleteAccountFailed(String s, SmartIdError smartIdError) {
                                            progressDialog.dismiss();
                                            ApiHelper.showAlertDialog(Change_Confirm_New_Pin_Auth.this, ApiHelper.findErrorMessage(smartIdError.getCode() + ""));
                                        }

                                        @Override
                                        public void onDeleteAccountSuccess(String s, DeleteAccountResp deleteAccountResp) {
                                            progressDialog.dismiss();
                                            Intent callback = new Intent(Change_Confirm_New_Pin_Auth.this, Onboarding_Under_Review.class);
                                            startActivity(callback);
                                            finish();
                                        }
                                    });
                                } catch (Exception e) {
                                    progressDialog.dismiss();
                                    Log.d("Error", e.getMessage());
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.v("", e.getMessage());
                }
            }
        });

    }

    /**
     * Builds a non-cancelable alert with a fixed title line and the given message. Its only button
     * closes the alert, restarts at Splash_Screen and finishes this activity, so the user leaves
     * this screen after any alert shown this way.
     */
    public void showAlertDialog(Context context, String message) {
        final Dialog dialog = new Dialog(Change_Confirm_New_Pin_Auth.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.activity_wronge_image);

        TextView wrng = (TextView) dialog.findViewById(R.id.tv_wrongpin);

        wrng.setText("Jio SecureID Alert!");


        final Button dialogButton = dialog.findViewById(R.id.btn_proceed);
        // Gives the button the blue proceed background, loaded with a null theme.
        dialogButton.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
        dialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.cancel();
                Intent callback = new Intent(Change_Confirm_New_Pin_Auth.this, Splash_Screen.class);
                startActivity(callback);
                finish();
            }
        });
        // The message goes into the tv_jioid view of the dialog layout, below the fixed title
        // text.
        TextView wrngMesage = (TextView) dialog.findViewById(R.id.tv_jioid);
        wrngMesage.setText(message);

        dialog.show();


    }


    /**
     * Inline error labels, one under each PIN field.
     */
    private TextView wrongPin1View;
    private TextView wrongPin2View;
    TextView reenterPinLabel;
    private PinEntryEditText pin1Entry;
    /**
     * Shared by every step of the chain. Each callback dismisses whichever dialog was shown last,
     * so a new dialog is created only after the previous one has been dismissed.
     */
    ProgressDialog progressDialog;
    /**
     * Replaced on each getInstance call; the transaction and account calls use whichever instance
     * was initialised most recently.
     */
    private SmartIdService smartIdService;
    /**
     * Holds the latest error as text and is written in several failure callbacks.
     */
    String lastErrorMessage;
    /**
     * Guards validatePinsAndSubmit while a service initialisation is pending.
     */
    private boolean pinsSubmitting;
    /**
     * True only while the PIN 2 eye toggle writes the field back, which stops the watcher from
     * auto-submitting.
     */
    private boolean pinRewriting;
    Button nextButton;
    TextView headingView;

    TextView messageView;
    ImageView pin1VisibilityIcon;
    ImageView pin2VisibilityIcon;
    /**
     * Boxed flags set to false in onCreate before the click listeners can read them, so the ==
     * false tests unbox a non-null value.
     */
    Boolean pin1Visible;
    Boolean pin2Visible;
    /**
     * Null until the first edit of the field; after that each watcher keeps its value equal to the
     * field's text.
     */
    public String pin1Value;
    public String pin2Value;
}
