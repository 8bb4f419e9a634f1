/*
 * Collects a new four-digit PIN twice, checks the two entries on the device, then asks
 * SmartIdService to validate it. If the service reports no errors, it starts registration through
 * SecureIdRequester with this activity as the Callback. onResult then reads the JSON reply and,
 * when it holds an identityToken, opens Change_Create_6DigitPin with the PIN and token; otherwise
 * it shows a blocking dialog. The same initService, validatePins and register chain starts from
 * the Next button, the Done key on the second field, and the second field's watcher through
 * verifyPins. The pinsVerifying flag is shared by these paths, and text watchers gate the second
 * field on the first one holding exactly 4 characters.
 */
package com.galsavik.secureid.ChangePins;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.galsavik.secureid.R;
import com.galsavik.secureid.Splash_Screen;
import com.galsavik.secureid.IdleTimeoutActivity;
import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.NetworkUtils;
import com.galsavik.secureid.api.SecureIdRequester;
import com.galsavik.secureid.api.Callback;

import ee.talrolor.smartid.SmartIdService;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.inter.InitServiceListener;
import ee.talrolor.smartid.inter.ValidatePinListener;
import ee.talrolor.smartid.tse.dto.PinInfo;
import ee.talrolor.smartid.tse.dto.PinValidationError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ValidatePinResp;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Callback so that SecureIdRequester.register can deliver its reply to onResult. The
 * first field's text watcher enables the confirmation field only when the first field holds
 * exactly 4 characters, and clears it otherwise, so the second PIN is always typed against a
 * complete first one.
 */
public class Change_Create_4DigitPin extends IdleTimeoutActivity implements Callback {
    ImageView tickIcon, visibilityIcon;
    private PinEntryEditText pinEntry;
    private PinEntryEditText confirmPinEntry;
    TextView reenterError, pinError, renterPinLabel;
    Button nextButton;
    /**
     * Fetched again with getInstance on every attempt. validatePins is only called from inside
     * onInitServiceSuccess, because the service has to finish initialising before it can validate.
     */
    private SmartIdService smartIdService;
    /**
     * Holds the most recent init failure, written as "error :" followed by the error.
     */
    String lastError;
    /**
     * Copy of the first field's text, refreshed on every change by the first field's watcher. The
     * visibility toggle writes it back into the field after switching the input type.
     */
    public String pinText;
    /**
     * Set to false in onCreate before any click can reach the toggle listener that unboxes it.
     */
    Boolean pinVisible;
    /**
     * True while a validation or registration started by verifyPins is in flight. Next returns
     * early while it is set, and Done returns without acting. verifyPins sets it and clears it on
     * its failure branches; onResult clears it when the reply arrives.
     */
    boolean pinsVerifying;

    // Validates the entered PIN with the SmartID service and, if accepted, requests an identity token
    public void verifyPins() {

        // When offline, nothing is cleared and ApiHelper's force-exit dialog is shown instead.
        if (NetworkUtils.isNetworkAvailable(this)) {
            reenterError.setVisibility(View.INVISIBLE);
            pinError.setVisibility(View.INVISIBLE);

            // The confirmation watcher calls this only when both fields hold 4 matching
            // characters, so on that path the check passes.
            if (pinEntry.getText().toString().length() != 0) {
                // Raised before the asynchronous chain begins, so that Next and Done taps during
                // validation do not start a second chain.
                pinsVerifying = true;
                smartIdService = SmartIdService.getInstance(Change_Create_4DigitPin.this);
                // initService replies asynchronously through this listener, and both outcomes
                // arrive later than the return from this call.
                smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                    @Override
                    public void onInitServiceFailed(String logText, SmartIdError error) {
                        pinsVerifying = false;
                        Log.v("failure", logText);
                        lastError = "error :" + error;

                        // The error text goes through ApiHelper.showAlertDialog on either branch
                        // of this check.
                        String errorMessage = String.valueOf(error.getMessage());
                        if (errorMessage.length() != 0) {
                            ApiHelper.showAlertDialog(Change_Create_4DigitPin.this, errorMessage);
                        } else {
                            ApiHelper.showAlertDialog(Change_Create_4DigitPin.this, error.getMessage());
                        }
                    }

                    @Override
                    public void onInitServiceSuccess(String logText, SmartIdError[] warnings) {

                        // The PIN is sent as a one-entry list keyed "pin". The text is read when
                        // init succeeds, so it is the field's content at that moment that gets
                        // validated.
                        ArrayList<PinInfo> pinList = new ArrayList<>();
                        pinList.add(new PinInfo("pin", pinEntry.getText().toString()));
                        smartIdService.validatePins(ApiHelper.appName, pinList, new ValidatePinListener() {
                            @Override
                            public void onValidatePinFailed(String logText, SmartIdError error) {
                                String errorMessage = String.valueOf(error.getMessage());
                                if (errorMessage.length() != 0) {
                                    ApiHelper.showAlertDialog(Change_Create_4DigitPin.this, errorMessage);
                                } else {
                                    ApiHelper.showAlertDialog(Change_Create_4DigitPin.this, error.getMessage());
                                }
                                // The flag is cleared so that the user can retry. Clearing the
                                // first field fires its watcher, which disables and empties the
                                // second field and leaves the "can't be blank" messages showing.
                                pinsVerifying = false;
                                pinEntry.setText("");
                                confirmPinEntry.setText("");
                            }

                            @Override
                            public void onValidatePinSuccess(String logText, ValidatePinResp result) {
                                // An empty error list means the service accepted the PIN. Any
                                // entry at all rejects it.
                                ArrayList<PinValidationError> errors = result.getErrors();

                                if (errors.size() == 0) {
                                    // ApiHelper.isRegistering is raised before the registration
                                    // request is started.
                                    ApiHelper.isRegistering = true;
                                    SecureIdRequester requester = new SecureIdRequester();
                                    // This activity is passed both as the context and as the
                                    // Callback, so the server reply comes back through onResult.
                                    requester.register(Change_Create_4DigitPin.this, Change_Create_4DigitPin.this);
                                } else {
                                    errors.get(0).getErrorMessage();
                                    // Clearing both fields fires their watchers, which turn the
                                    // blank-field messages on. Those messages are then hidden
                                    // again, so only the toast remains.
                                    pinEntry.setText("");
                                    confirmPinEntry.setText("");
                                    pinError.setVisibility(View.INVISIBLE);
                                    reenterError.setVisibility(View.INVISIBLE);
                                    showErrorToast();
                                    pinsVerifying = false;
                                }
                            }
                        });
                    }
                });
            }
        } else {
            // Offline at the moment verification starts: ApiHelper's force-exit dialog is shown
            // and the PIN is not sent.
            ApiHelper.showForceExitDialog(Change_Create_4DigitPin.this);
        }
    }

    /**
     * The dialog cannot be cancelled by the user. Its only button closes it, finishes every
     * activity in the task with finishAffinity and ends the process with System.exit(0), so any
     * message shown here ends the app. onResult uses it for empty replies, network exceptions and
     * unrecognised replies.
     */
    public void showAlertDialog(Context context, String s) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);
        TextView title = (TextView) dialog.findViewById(R.id.tv_wrongpin);
        title.setText("Acme Secure Alert!");
        Button btnProceed = (Button) dialog.findViewById(R.id.btn_proceed);
        // A null theme is passed to getDrawable, so the drawable resolves without a theme.
        btnProceed.setBackground(context.getResources().getDrawable(R.drawable.btn_proceedblue, null));
        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                finishAffinity();
                System.exit(0);
            }
        });
        // The caller's message is placed in the tv_jioid view, below the fixed title.
        TextView id = dialog.findViewById(R.id.tv_jioid);
        id.setText(s);
        dialog.show();
    }

    /**
     * Shows the PIN-rejected notice as a long toast pinned to the top and stretched across the
     * width. No text is set here, so what the user sees comes entirely from the custom_toast
     * layout and the msg_complexpin background.
     */
    public void showErrorToast() {
        LayoutInflater inflater = getLayoutInflater();

        // The parent passed in is looked up in this activity's own layout. The inflated view is
        // then handed to the Toast as its whole content.
        View toastLayout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_layout));
        LinearLayout llMesssage = (LinearLayout) toastLayout.findViewById(R.id.ll_msg);
        llMesssage.setBackground((getResources().getDrawable(R.drawable.msg_complexpin, null)));
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastLayout);
        toast.show();
    }

    // Handles the identity-token response and moves on to the 6-digit PIN screen
    @Override
    public void onResult(String response, String got) throws UnsupportedEncodingException {
        // Cleared first, so that every outcome below lets Next and Done act again.
        pinsVerifying = false;

        // The empty-body check runs before the response status is looked at. A "success" reply
        // with an empty body therefore still gets the network message and exits the app.
        if (got.length() == 0) {
            showAlertDialog(Change_Create_4DigitPin.this, "Something went wrong. Please check your network connection and try again.");
        } else if (response.equalsIgnoreCase("success")) {

            // The body is parsed only when the response equals "success", ignoring case. The
            // expected shape is {"status":"SUCCESS","data":{"identityToken":...}}, and on failure
            // the reply carries an "error" string instead.
            JSONObject obj = null;

            try {
                obj = new JSONObject(got);
                String status = obj.getString("status");

                // The status is compared ignoring case, so "success" and "SUCCESS" both lead to
                // the token branch.
                if (status.equalsIgnoreCase("SUCCESS")) {
                    JSONObject objChild = null;

                    objChild = obj.getJSONObject("data");
                    // getString throws a JSONException when "data" or "identityToken" is missing.
                    // Control then jumps to the catch, and the screen stays as it is.
                    String val = objChild.getString("identityToken");

                    if (val != null) {
                        // The first PIN travels on as the "Pin1" extra together with the token.
                        // finish() removes this screen, so pressing back from the next one does
                        // not return here.
                        Intent intent = new Intent(Change_Create_4DigitPin.this, Change_Create_6DigitPin.class);
                        intent.putExtra("Pin1", pinEntry.getText().toString());
                        intent.putExtra("identityToken", val);
                        startActivity(intent);
                        finish();
                    }

                } else {
                    // The server's error code is shown as it is, except for two codes that get
                    // generic text. For example, "INVALID_STATE" shows "Something Went wrong.
                    // Please try again", while any other code such as "X" shows "X".
                    String message = obj.getString("error");
                    String toShow = message;
                    if (message.equalsIgnoreCase("SESSION_NOT_FOUND") || message.equalsIgnoreCase("INVALID_STATE")) {
                        toShow = "Something Went wrong. Please try again";
                    }

                    // Unlike showAlertDialog, this dialog's button restarts the flow at
                    // Splash_Screen and finishes this screen, instead of exiting the process.
                    Dialog dialog = new Dialog(Change_Create_4DigitPin.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.activity_wronge_image);
                    TextView title = (TextView) dialog.findViewById(R.id.tv_wrongpin);
                    title.setText("Acme Secure Alert!");
                    Button btnProceed = (Button) dialog.findViewById(R.id.btn_proceed);
                    btnProceed.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
                    btnProceed.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            dialog.cancel();
                            Intent intent = new Intent(Change_Create_4DigitPin.this, Splash_Screen.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    TextView id = dialog.findViewById(R.id.tv_jioid);
                    id.setText(toShow);
                    dialog.show();
                }

            } catch (JSONException e) {
                // Malformed JSON is only logged. No dialog appears and the user stays on this
                // screen, with Next and Done usable again.
                e.printStackTrace();
            }
        } else if (got.contains("SSLException")) {
            // Transport failures are recognised by the exception class name appearing in the body
            // text. A body containing "SSLException" gets the network message, and that dialog
            // exits the app.
            showAlertDialog(Change_Create_4DigitPin.this, "Something went wrong. Please check your network connection and try again.");
        } else if (got.contains("UnknownHostException")) {
            showAlertDialog(Change_Create_4DigitPin.this, "Something went wrong. Please check your network connection and try again.");
        } else {
            // Any other non-success reply is shown as the raw body text in the dialog that exits
            // the app.
            showAlertDialog(Change_Create_4DigitPin.this, got);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks for the soft keyboard to be shown when the window takes focus, so the user can type
        // the PIN straight away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        setContentView(R.layout.activity_create4_digit_pin_for_change);
        reenterError = (TextView) findViewById(R.id.moberror);
        pinError = (TextView) findViewById(R.id.moberror1);
        renterPinLabel = (TextView) findViewById(R.id.tv_renterpin);
        tickIcon = (ImageView) findViewById(R.id.iv_greentick);
        visibilityIcon = (ImageView) findViewById(R.id.iv_visible);
        pinEntry = findViewById(R.id.txt_pin_entry);
        // Focus starts in the first field.
        pinEntry.requestFocus();
        pinEntry.setFocusableInTouchMode(true);
        pinEntry.setFocusable(true);
        confirmPinEntry = findViewById(R.id.txt_pin_entry1);
        // The confirmation field starts disabled and its label starts grey. The first field's
        // watcher enables the field and darkens the label once 4 characters are typed.
        confirmPinEntry.setEnabled(false);
        renterPinLabel.setTextColor(getResources().getColor(R.color.grey));
        // Starts false, so the first tap on the eye icon switches to plain numeric input, which
        // shows the digits.
        pinVisible = false;

        // Toggles between showing and masking the first PIN
        visibilityIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle acts only when the first field is empty or full. With 1 to 3
                // characters the tap does nothing, and the watcher also hides the icon in that
                // range.
                if (!pinVisible && (pinEntry.getText().length() == 4 || pinEntry.getText().length() == 0)) {
                    pinEntry.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // The text is written back from pinText after the input type changes. This
                    // setText fires the first field's watcher again: with 4 characters that
                    // re-enables and focuses the confirmation field, and with 0 it shows the blank
                    // message.
                    pinEntry.setText(pinText);
                    pinVisible = true;
                    visibilityIcon.setBackground(getDrawable(R.drawable.ic_baseline_visibility_off_24));
                } else if (pinVisible && (pinEntry.getText().length() == 4 || pinEntry.getText().length() == 0)) {
                    // Adding the password variation to the numeric class masks the digits again.
                    pinEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    pinEntry.setText(pinText);
                    pinVisible = false;
                    visibilityIcon.setBackground(getDrawable(R.drawable.ic_baseline_remove_red_eye_24));
                }
            }
        });

        nextButton = findViewById(R.id.bt_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while a chain started by verifyPins is still running.
                if (pinsVerifying) return;

                // Proceeds only when both fields hold exactly 4 characters and are equal. For
                // example, "1234" and "1234" pass, while "1234" and "1243" fall through to the
                // error messages below.
                if (pinEntry.getText().toString().length() != 0 && pinEntry.getText().toString().length() == 4 && confirmPinEntry.getText().toString().length() != 0 && confirmPinEntry.getText().toString().length() == 4
                        && pinEntry.getText().toString().equalsIgnoreCase(confirmPinEntry.getText().toString())) {

                    // Offline: the force-exit dialog is shown and nothing is sent.
                    if (!NetworkUtils.isNetworkAvailable(Change_Create_4DigitPin.this)) {
                        ApiHelper.showForceExitDialog(Change_Create_4DigitPin.this);
                    } else {
                        reenterError.setVisibility(View.INVISIBLE);
                        pinError.setVisibility(View.INVISIBLE);
                        if (pinEntry.getText().toString().length() != 0) {
                            // Runs the same init, validate and register chain as verifyPins,
                            // started from the button.
                            smartIdService = SmartIdService.getInstance(Change_Create_4DigitPin.this);
                            smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                                @Override
                                public void onInitServiceFailed(String logText, SmartIdError error) {
                                    Log.v("failure", logText);
                                    lastError = "error :" + error;

                                    String errorMessage = String.valueOf(error.getMessage());
                                    if (errorMessage.length() != 0) {
                                        ApiHelper.showAlertDialog(Change_Create_4DigitPin.this, errorMessage);
                                    } else {
                                        ApiHelper.showAlertDialog(Change_Create_4DigitPin.this, error.getMessage());
                                    }
                                }

                                @Override
                                public void onInitServiceSuccess(String logText, SmartIdError[] warnings) {

                                    ArrayList<PinInfo> pinList = new ArrayList<>();
                                    // The first field is read again at init success, so its
                                    // current content is what the service checks.
                                    pinList.add(new PinInfo("pin", pinEntry.getText().toString()));
                                    smartIdService.validatePins(ApiHelper.appName, pinList, new ValidatePinListener() {
                                        @Override
                                        public void onValidatePinFailed(String logText, SmartIdError error) {
                                            String errorMessage = String.valueOf(error.getMessage());
                                            if (errorMessage.length() != 0) {
                                                ApiHelper.showAlertDialog(Change_Create_4DigitPin.this, errorMessage);
                                            } else {
                                                ApiHelper.showAlertDialog(Change_Create_4DigitPin.this, error.getMessage());
                                            }
                                            // Clearing the fields fires both watchers, which
                                            // disable the second field and show the blank-field
                                            // messages.
                                            pinEntry.setText("");
                                            confirmPinEntry.setText("");
                                        }

                                        @Override
                                        public void onValidatePinSuccess(String logText, ValidatePinResp result) {
                                            ArrayList<PinValidationError> errors = result.getErrors();

                                            // No validation errors: registration starts, and its
                                            // reply arrives in onResult.
                                            if (errors.size() == 0) {
                                                ApiHelper.isRegistering = true;
                                                SecureIdRequester requester = new SecureIdRequester();
                                                requester.register(Change_Create_4DigitPin.this, Change_Create_4DigitPin.this);
                                            } else {
                                                errors.get(0).getErrorMessage();
                                                // Rejected PIN: both fields are cleared, the
                                                // messages the watchers raise during the clear are
                                                // hidden, and the rejection toast appears.
                                                pinEntry.setText("");
                                                confirmPinEntry.setText("");
                                                pinError.setVisibility(View.INVISIBLE);
                                                reenterError.setVisibility(View.INVISIBLE);
                                                showErrorToast();
                                            }
                                        }
                                    });
                                }
                            });
                        }


                    }
                } else {
                    // Only the first failing check, in order, sets a message. A first PIN of 1 to
                    // 3 characters always leaves the second field empty, because the watcher
                    // clears it. For example, "12" with an empty second field shows "Re-enter PIN
                    // 1 can't be blank".
                    if (pinEntry.getText().toString().length() == 0) {
                        pinError.setVisibility(View.VISIBLE);
                        pinError.setText("PIN 1 can’t be blank");
                        reenterError.setVisibility(View.INVISIBLE);
                    } else if (confirmPinEntry.getText().toString().length() == 0) {
                        pinError.setVisibility(View.INVISIBLE);
                        reenterError.setVisibility(View.VISIBLE);
                        reenterError.setText("Re-enter PIN 1 can’t be blank");
                    } else if (confirmPinEntry.getText().toString().length() < 4) {
                        pinError.setVisibility(View.INVISIBLE);
                        reenterError.setVisibility(View.VISIBLE);
                        reenterError.setText("Re-enter PIN 1 can’t be less than 4 digits");
                    } else if (!pinEntry.getText().toString().equalsIgnoreCase(confirmPinEntry.getText().toString())) {
                        // On a mismatch both fields are cleared and focus returns to the first
                        // one. The clears make the watchers show blank messages; the lines that
                        // follow hide the first one and replace the second with the mismatch text.
                        pinEntry.setText("");
                        confirmPinEntry.setText("");
                        pinError.setVisibility(View.INVISIBLE);
                        reenterError.setVisibility(View.VISIBLE);
                        pinEntry.requestFocus();
                        pinEntry.setFocusableInTouchMode(true);
                        pinEntry.setFocusable(true);
                        reenterError.setText("Re-entered PIN does not match");
                    }
                }
            }
        });
        // The keyboard's Done key on the second field runs the same checks and chain as the Next
        // button.
        confirmPinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // While a chain from verifyPins is running, Done does nothing here, and the event
                // is left unconsumed.
                if (pinsVerifying) return false;
                // Only the action bits of actionId are compared, so extra flag bits do not stop a
                // Done from matching.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    if (pinEntry.getText().toString().length() != 0 && pinEntry.getText().toString().length() == 4 && confirmPinEntry.getText().toString().length() != 0 && confirmPinEntry.getText().toString().length() == 4
                            && pinEntry.getText().toString().equalsIgnoreCase(confirmPinEntry.getText().toString())) {

                        if (!NetworkUtils.isNetworkAvailable(Change_Create_4DigitPin.this)) {
                            ApiHelper.showForceExitDialog(Change_Create_4DigitPin.this);
                        } else {
                            reenterError.setVisibility(View.INVISIBLE);
                            pinError.setVisibility(View.INVISIBLE);
                            // The first field holds 4 characters at this point, so this check
                            // passes.
                            if (pinEntry.getText().toString().length() != 0) {
                                smartIdService = SmartIdService.getInstance(Change_Create_4DigitPin.this);
                                // The same init, validate and register chain as verifyPins,
                                // started from the Done key.
                                smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                                    @Override
                                    public void onInitServiceFailed(String logText, SmartIdError error) {
                                        Log.v("failure", logText);
                                        lastError = "error :" + error;
                                        String errorMessage = String.valueOf(error.getMessage());
                                        if (errorMessage.length() != 0) {
                                            ApiHelper.showAlertDialog(Change_Create_4DigitPin.this, errorMessage);
                                        } else {
                                            ApiHelper.showAlertDialog(Change_Create_4DigitPin.this, error.getMessage());
                                        }
                                    }

                                    @Override
                                    public void onInitServiceSuccess(String logText, SmartIdError[] warnings) {

                                        ArrayList<PinInfo> pinList = new ArrayList<>();
                                        // The PIN is read from the first field when init succeeds.
                                        pinList.add(new PinInfo("pin", pinEntry.getText().toString()));
                                        smartIdService.validatePins(ApiHelper.appName, pinList, new ValidatePinListener() {
                                            @Override
                                            public void onValidatePinFailed(String logText, SmartIdError error) {
                                                String errorMessage = String.valueOf(error.getMessage());
                                                if (errorMessage.length() != 0) {
                                                    ApiHelper.showAlertDialog(Change_Create_4DigitPin.this, errorMessage);
                                                } else {
                                                    ApiHelper.showAlertDialog(Change_Create_4DigitPin.this, error.getMessage());
                                                }

                                                // Clearing both fields fires their watchers, which
                                                // disable the second field and show the blank-field
                                                // messages.
                                                pinEntry.setText("");
                                                confirmPinEntry.setText("");
                                            }

                                            @Override
                                            public void onValidatePinSuccess(String logText, ValidatePinResp result) {
                                                ArrayList<PinValidationError> errors = result.getErrors();

                                                // No validation errors: registration starts, and its
                                                // reply arrives in onResult.
                                                if (errors.size() == 0) {
                                                    ApiHelper.isRegistering = true;
                                                    SecureIdRequester requester = new SecureIdRequester();
                                                    requester.register(Change_Create_4DigitPin.this, Change_Create_4DigitPin.this);
                                                } else {
                                                    errors.get(0).getErrorMessage();
                                                    // Rejected PIN: the fields are cleared, the messages
                                                    // raised during the clear are hidden, and the
                                                    // rejection toast appears.
                                                    pinEntry.setText("");
                                                    confirmPinEntry.setText("");
                                                    pinError.setVisibility(View.INVISIBLE);
                                                    reenterError.setVisibility(View.INVISIBLE);
                                                    showErrorToast();
                                                }
                                            }
                                        });
                                    }
                                });
                            }

                        }
                    } else {
                        // The same ordered messages as the Next button: blank first PIN, blank
                        // second PIN, short second PIN, then mismatch.
                        if (pinEntry.getText().toString().length() == 0) {
                            pinError.setVisibility(View.VISIBLE);
                            pinError.setText("PIN 1 can’t be blank");
                            reenterError.setVisibility(View.INVISIBLE);
                        } else if (confirmPinEntry.getText().toString().length() == 0) {
                            pinError.setVisibility(View.INVISIBLE);
                            reenterError.setVisibility(View.VISIBLE);
                            reenterError.setText("Re-enter PIN 1 can’t be blank");
                        } else if (confirmPinEntry.getText().toString().length() < 4) {
                            pinError.setVisibility(View.INVISIBLE);
                            reenterError.setVisibility(View.VISIBLE);
                            reenterError.setText("Re-enter PIN 1 can’t be less than 4 digits");
                        } else if (!pinEntry.getText().toString().equalsIgnoreCase(confirmPinEntry.getText().toString())) {
                            // The fields are cleared and focus returns to the first one, ending
                            // with only the mismatch message visible.
                            pinEntry.setText("");
                            confirmPinEntry.setText("");
                            pinError.setVisibility(View.INVISIBLE);
                            reenterError.setVisibility(View.VISIBLE);
                            pinEntry.requestFocus();
                            pinEntry.setFocusableInTouchMode(true);
                            pinEntry.setFocusable(true);
                            reenterError.setText("Re-entered PIN does not match");
                        }
                    }

                }
                // The event is never reported as consumed, so the keyboard's default handling for
                // the action still runs.
                return false;
            }
        });

        pinEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Kept in step with the field on every edit, so the eye toggle can put the same
                // digits back after changing the input type.
                pinText = pinEntry.getText().toString();
                // Reaching exactly 4 enables the second field and moves focus to it. Any other
                // length disables the second field and clears it. For example, deleting from
                // "1234" to "123" empties the second field.
                if (pinEntry.getText().toString().length() == 4) {
                    confirmPinEntry.setEnabled(true);
                    confirmPinEntry.requestFocus();
                    reenterError.setVisibility(View.INVISIBLE);
                    renterPinLabel.setTextColor(getResources().getColor(R.color.colorblack));
                } else {
                    confirmPinEntry.setEnabled(false);
                    confirmPinEntry.getText().clear();
                    // Clearing the second field fires its watcher, which shows the blank message.
                    // Hiding reenterError after the clear removes that message again.
                    reenterError.setVisibility(View.INVISIBLE);
                    renterPinLabel.setTextColor(getResources().getColor(R.color.grey));
                }

                // The blank message follows the first field. It appears whenever the field becomes
                // empty, including when the code clears it.
                if (pinEntry.getText().toString().length() != 0) {
                    pinError.setVisibility(View.INVISIBLE);
                } else {
                    pinError.setVisibility(View.VISIBLE);
                    pinError.setText("PIN 1 can’t be blank");
                }


                // The tick shows only when the first field is full and equals the second, for
                // example after the eye toggle rewrites the same four digits.
                if (pinEntry.getText().toString().length() != 0 && pinEntry.getText().toString().length() == 4
                        && pinEntry.getText().toString().equalsIgnoreCase(confirmPinEntry.getText().toString())) {

                    tickIcon.setVisibility(View.VISIBLE);

                } else {
                    tickIcon.setVisibility(View.GONE);
                }

                // The eye icon is visible only at 0 or 4 characters, the same range in which its
                // click handler acts.
                if (pinEntry.getText().toString().length() == 0 || pinEntry.getText().toString().length() == 4) {
                    visibilityIcon.setVisibility(View.VISIBLE);
                } else {
                    visibilityIcon.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        confirmPinEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Four characters that match the first PIN show the green tick. Reaching this
                // state is enough to start validation, without pressing Next or Done.
                if (confirmPinEntry.getText().toString().length() != 0 && confirmPinEntry.getText().toString().length() == 4
                        && confirmPinEntry.getText().toString().equalsIgnoreCase(pinEntry.getText().toString())) {

                    tickIcon.setVisibility(View.VISIBLE);
                    reenterError.setVisibility(View.INVISIBLE);
                    tickIcon.setBackground(getResources().getDrawable(R.drawable.tickgreen));
                    // Validation also starts on its own the moment the confirmation reaches 4
                    // matching digits. Next and Done are ignored while that run is in progress.
                    verifyPins();
                } else if (confirmPinEntry.getText().toString().length() != 0 && confirmPinEntry.getText().toString().length() == 4
                        && !confirmPinEntry.getText().toString().equalsIgnoreCase(pinEntry.getText().toString())) {

                    // Four characters that do not match show a red cross and the mismatch text.
                    // The fields are not cleared here; that happens only on Next or Done.
                    tickIcon.setVisibility(View.VISIBLE);
                    tickIcon.setBackground(getResources().getDrawable(R.drawable.redcross));
                    reenterError.setVisibility(View.VISIBLE);
                    reenterError.setText("Re-entered PIN does not match");
                } else {
                    // While the field is partly filled, no message is shown and the tick is
                    // hidden. When it becomes empty, whether by the user or by code clearing it,
                    // the blank message appears.
                    if (confirmPinEntry.getText().toString().length() != 0) {
                        reenterError.setVisibility(View.INVISIBLE);
                    } else {
                        reenterError.setVisibility(View.VISIBLE);
                        reenterError.setText("Re-enter PIN 1 can’t be blank");
                    }
                    tickIcon.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        pinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles the keyboard's Next key on the first field. Only the action bits are
                // compared.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NEXT) {
                    {
                        // A full first PIN moves focus to the second field. This path also
                        // restores the focusability that the two branches below remove.
                        if (pinEntry.getText().toString().length() != 0 && pinEntry.getText().toString().length() == 4) {
                            confirmPinEntry.requestFocus();
                            confirmPinEntry.setFocusableInTouchMode(true);
                            confirmPinEntry.setFocusable(true);
                        } else if (pinEntry.getText().toString().length() == 0) {
                            // An empty first field makes the second one unfocusable, clears it,
                            // and shows the blank message.
                            confirmPinEntry.setFocusableInTouchMode(false);
                            confirmPinEntry.setFocusable(false);
                            confirmPinEntry.setText("");
                            pinError.setVisibility(View.VISIBLE);
                            pinError.setText("PIN 1 can’t be blank");
                            reenterError.setVisibility(View.INVISIBLE);
                        } else if (pinEntry.getText().toString().length() < 4) {
                            // A first PIN of 1 to 3 characters, such as "12", blocks and clears
                            // the second field and shows the short-PIN message.
                            confirmPinEntry.setFocusableInTouchMode(false);
                            confirmPinEntry.setFocusable(false);
                            confirmPinEntry.clearFocus();
                            confirmPinEntry.setText("");
                            pinError.setVisibility(View.VISIBLE);
                            pinError.setText("PIN 1 can’t be less than 4 digits");
                            reenterError.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                // The event is never consumed, so the keyboard's own Next handling still runs
                // after these checks.
                return false;
            }
        });

    }
}
