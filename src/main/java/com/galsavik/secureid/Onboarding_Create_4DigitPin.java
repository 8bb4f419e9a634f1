/*
 * Collects a 4-digit first PIN twice, checks the two entries against each other on the device and,
 * once they match, asks the SmartIdService to validate the PIN before opening
 * Onboarding_Create_6DigitPin with the PIN as the "Pin1" extra. onCreate wires two
 * PinEntryEditText fields. The first field's watcher enables the re-entry field only at exactly 4
 * characters and clears it otherwise. The re-entry watcher submits as soon as the entries match.
 * The Next button, that watcher and the re-entry Done key all lead to the same two-stage call,
 * initService then validatePins, guarded by pinSubmitInProgress, which every failure branch
 * resets. onResult, the Callback method, separately handles a JSON server reply and routes to the
 * next screen, a login screen or an alert.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.Callback;
import com.galsavik.secureid.api.NetworkUtils;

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
 * Implements Callback so that a result string and a response body can be delivered to onResult;
 * every other entry point is a UI listener registered in onCreate.
 */
public class Onboarding_Create_4DigitPin extends IdleTimeoutActivity implements Callback {

    /**
     * pinEntry holds PIN 1 and confirmPinEntry holds its re-entry; confirmPinEntry stays disabled
     * and empty while pinEntry has any length other than 4.
     */
    private PinEntryEditText pinEntry, confirmPinEntry;

    /**
     * Despite the names, reEnterError is bound to moberror and sits under the re-entry field,
     * while pinError is bound to moberror1 and sits under PIN 1.
     */
    TextView reEnterError;
    TextView pinError;
    TextView reEnterLabel;
    /**
     * Shows the green tick drawable when the re-entry matches and the red cross drawable when 4
     * re-entered digits differ.
     */
    ImageView tickImage;
    Button nextButton;
    /**
     * Made visible for 5 seconds by showMessageBriefly when the service rejects the PIN; the
     * rejection text itself is not displayed.
     */
    ImageView messageImage;
    /**
     * Toggles masking of PIN 1, but only reacts when PIN 1 has 0 or 4 characters, which is also
     * the only time the watcher shows it.
     */
    ImageButton visibilityButton;
    /**
     * Written only in onInitServiceFailed, as "error :" followed by the error's string form.
     */
    String lastError;
    /**
     * Copy of pinEntry's text, refreshed on every change; the visibility toggle writes it back
     * into the field after switching the input type.
     */
    public String pinText;
    /**
     * Boxed flag set to false in onCreate before any click can happen; the == comparisons unbox
     * it, so it must be non-null by the first click.
     */
    Boolean pinVisible;
    /**
     * Fetched with getInstance on each submit, then reused inside the init callback to call
     * validatePins; it is null until the first submit.
     */
    private SmartIdService smartIdService = null;
    /**
     * True while a service run started by a submit is still pending.
     */
    private boolean pinSubmitInProgress = false;


    /**
     * Checks, in this order: PIN 1 blank, PIN 1 short, re-entry blank, re-entry short, mismatch.
     * Only the first failing check is reported. Submission needs both entries to be exactly 4
     * characters and equal. The re-entry watcher calls this as soon as the fourth matching digit
     * is typed, so Next does not start a second run while that one is pending.
     */
    public void validateAndSubmit() {
        // The != 0 tests are already covered by == 4, and for digits equalsIgnoreCase behaves like
        // equals. Example: "1234" with "1234" enters this branch; "1234" with "1243" skips it and
        // falls to the mismatch branch.
        if (pinEntry.getText().toString().length() != 0 && pinEntry.getText().toString().length() == 4 && confirmPinEntry.getText().toString().length() != 0 && confirmPinEntry.getText().toString().length() == 4 && pinEntry.getText().toString().equalsIgnoreCase(confirmPinEntry.getText().toString())) {
            // When offline, the internet error dialog is shown and pinSubmitInProgress is left
            // untouched, so a later attempt can still start a run.
            if (NetworkUtils.isNetworkAvailable(Onboarding_Create_4DigitPin.this)) {
                reEnterError.setVisibility(View.INVISIBLE);
                pinError.setVisibility(View.INVISIBLE);
                // The flag is set before initService starts, so any trigger arriving before a
                // callback resets it does nothing here.
                if (pinEntry.getText().toString().length() != 0 && !pinSubmitInProgress) {
                    pinSubmitInProgress = true;
                    smartIdService = SmartIdService.getInstance(Onboarding_Create_4DigitPin.this);
                    smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                        @Override
                        public void onInitServiceSuccess(String url, SmartIdError[] errors) {
                            // Only PIN 1 is sent, as a single PinInfo named "pin"; the re-entry is
                            // known to be equal at this point.
                            ArrayList<PinInfo> pinlist = new ArrayList<PinInfo>();
                            pinlist.add(new PinInfo("pin", pinEntry.getText().toString()));
                            smartIdService.validatePins(ApiHelper.appName, pinlist, new ValidatePinListener() {
                                @Override
                                public void onValidatePinSuccess(String jsonMap, ValidatePinResp validatePinResponse) {
                                    // A successful call can still carry validation errors; only an
                                    // empty list counts as acceptance.
                                    ArrayList<PinValidationError> pinErrList = validatePinResponse.getErrors();
                                    if (pinErrList.size() == 0) {

                                        // The flag is not reset on acceptance because finish()
                                        // ends this screen, so back navigation from the next
                                        // screen does not return here.
                                        Intent otpintent = new Intent(Onboarding_Create_4DigitPin.this, Onboarding_Create_6DigitPin.class);
                                        otpintent.putExtra("Pin1", pinEntry.getText().toString());
                                        startActivity(otpintent);
                                        finish();
                                    } else {
                                        // Clearing pinEntry fires its watcher, which shows the PIN
                                        // 1 blank message, and clearing confirmPinEntry fires the
                                        // re-entry watcher, which shows its blank message; the two
                                        // hide calls after the clears remove both again before the
                                        // message image appears.
                                        String errMsg = pinErrList.get(0).getErrorMessage();
                                        pinSubmitInProgress = false;
                                        pinEntry.setText("");
                                        confirmPinEntry.setText("");
                                        pinError.setVisibility(View.INVISIBLE);
                                        reEnterError.setVisibility(View.INVISIBLE);
                                        showMessageBriefly();

                                    }
                                }

                                @Override
                                public void onValidatePinFailed(String jsonMap, SmartIdError error) {

                                    // The service message goes to ApiHelper's alert, then both
                                    // fields are cleared; no labels are hidden here, so the
                                    // blank-field messages set by the watchers remain under the
                                    // alert.
                                    String errMsg = String.valueOf(error.getMessage());
                                    if(errMsg.length() != 0){
                                        ApiHelper.showAlertDialog(Onboarding_Create_4DigitPin.this, errMsg);
                                    }else{
                                        ApiHelper.showAlertDialog(Onboarding_Create_4DigitPin.this, error.getMessage());
                                    }
                                    pinSubmitInProgress = false;
                                    pinEntry.setText("");
                                    confirmPinEntry.setText("");
                                }
                            });
                        }

                        @Override
                        public void onInitServiceFailed(String url, SmartIdError error) {
                            // The url is logged under the tag "failure". The flag is reset but the
                            // fields are kept, so pressing Next retries with the same entries.
                            Log.v("failure",url);
                            pinSubmitInProgress = false;
                            lastError = "error :" + error;
                            String errMsg = String.valueOf(error.getMessage());
                            if(errMsg.length() != 0){
                                ApiHelper.showAlertDialog(Onboarding_Create_4DigitPin.this, errMsg);
                            }else{
                                ApiHelper.showAlertDialog(Onboarding_Create_4DigitPin.this, error.getMessage());
                            }
                        }

                    });
                }
            }else{
                ApiHelper.showInternetErrorDialog(Onboarding_Create_4DigitPin.this);
            }
        } else if (pinEntry.getText().toString().length() == 0) {
            pinError.setVisibility(View.VISIBLE);
            pinError.setText("PIN 1 can’t be blank");
            reEnterError.setVisibility(View.INVISIBLE);
        } else if (pinEntry.getText().toString().length() < 4) {
            pinError.setVisibility(View.VISIBLE);
            pinError.setText("PIN 1 can’t be less than 4 digits");
            reEnterError.setVisibility(View.INVISIBLE);
        } else if (confirmPinEntry.getText().toString().length() == 0) {
            pinError.setVisibility(View.INVISIBLE);
            reEnterError.setVisibility(View.VISIBLE);
            reEnterError.setText("Re-enter PIN 1 can’t be blank");
        } else if (confirmPinEntry.getText().toString().length() < 4) {
            pinError.setVisibility(View.INVISIBLE);
            reEnterError.setVisibility(View.VISIBLE);
            reEnterError.setText("Re-enter PIN 1 can’t be less than 4 digits");
        } else if (!pinEntry.getText().toString().equalsIgnoreCase(confirmPinEntry.getText().toString())) {
            pinEntry.setText("");
            confirmPinEntry.setText("");
            pinError.setVisibility(View.INVISIBLE);
            reEnterError.setVisibility(View.VISIBLE);
            pinEntry.requestFocus();
            pinEntry.setFocusableInTouchMode(true);
            pinEntry.setFocusable(true);
            reEnterError.setText("Re-entered PIN does not match");
        }
    }


    /**
     * Non-cancelable alert whose OK button finishes every activity in the task and then ends the
     * process with System.exit(0). onResult uses it for empty and transport-level failures, unlike
     * the ApiHelper dialog used on the service paths.
     */
    public void showAlertDialog(final Context context, String msg) {
        final Dialog wrongdialog = new Dialog(context);
        wrongdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        wrongdialog.setCancelable(false);
        wrongdialog.setContentView(R.layout.activity_wronge_image);
        TextView alert = wrongdialog.findViewById(R.id.tv_wrongpin);
        alert.setText("Acme Identity Alert!");
        Button ok = wrongdialog.findViewById(R.id.btn_proceed);
        // The drawable is resolved with a null theme, so no theme attributes are applied to it.
        ok.setBackground(context.getResources().getDrawable(R.drawable.btn_proceedblue, null));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wrongdialog.cancel();
                finishAffinity();
                System.exit(0);
            }
        });
        TextView tv = wrongdialog.findViewById(R.id.tv_jioid);
        tv.setText(msg);
        wrongdialog.show();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one. Each call posts its own hide: calls at 0 s and 3 s hide the image at 5 s, and the 8 s
     * hide finds it already gone.
     */
    public void showMessageBriefly() {
        messageImage.setVisibility(View.VISIBLE);
        messageImage.bringToFront();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                messageImage.setVisibility(View.GONE);
            }
        }, 5000);
    }

    @Override
    public void onResult(String returnValue, String response) throws UnsupportedEncodingException {
        ContextWrapper wrapper = new ContextWrapper(getApplicationContext());
        // An empty body leads to the alert that closes the app, whatever returnValue says.
        if (response.length() == 0) {
            showAlertDialog(this,"Something went wrong. Please check your network connection and try again.");
        }else {
            // A returnValue of "success" (any case) means the body is parsed as JSON; any other
            // value means the body is treated as error text.
            if(returnValue.equalsIgnoreCase("success")){
                try {
                    // getString and getJSONObject throw JSONException when a key is missing; the
                    // catch below only prints the stack trace, so no dialog is shown in that case.
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("status").equalsIgnoreCase("SUCCESS")) {
                        // The identityToken from the nested data object is passed on together with
                        // PIN 1 to the 6-digit screen.
                        String dataString = jsonObject.getJSONObject("data").getString("identityToken");
                        if (dataString != null) {
                            Intent conformPinIntent = new Intent(Onboarding_Create_4DigitPin.this, Onboarding_Create_6DigitPin.class);
                            conformPinIntent.putExtra("Pin1", pinEntry.getText().toString());
                            conformPinIntent.putExtra("identityToken", dataString);
                            startActivity(conformPinIntent);
                            finish();
                        }
                    } else {
                        // The "error" code chooses the dialog: ACCOUNT_EXIST gets the
                        // login/support dialog, SESSION_NOT_FOUND and INVALID_STATE get nothing,
                        // and any other code is shown raw.
                        String errorCode = jsonObject.getString("error");
                        if (errorCode.equalsIgnoreCase("ACCOUNT_EXIST")) {
                            final Dialog dialog = new Dialog(Onboarding_Create_4DigitPin.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setCancelable(false);
                            dialog.setContentView(R.layout.dedupe_error);
                            TextView textView1 = (TextView) dialog.findViewById(R.id.tv_jioid1);
                            TextView textView2 = (TextView) dialog.findViewById(R.id.tv_jioid2);
                            // Both texts pass through Html.fromHtml so their markup is turned into
                            // styled text rather than shown as tags.
                            textView1.setText(Html.fromHtml("<font>If </font><font style=bold>you have created Acme Identity </font><font>with this Aadhaar card</font>"));
                            textView2.setText(Html.fromHtml("<font>If you own the Aadhaar card, but </font><font style=bold>you haven't created Acme Identity.</font>"));
                            Button btn_login = dialog.findViewById(R.id.btn_login);
                            btn_login.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens Add_Login_JSID and finishes this screen.
                                    Intent addlodin = new Intent(Onboarding_Create_4DigitPin.this, Add_Login_JSID.class);
                                    startActivity(addlodin);
                                    finish();
                                }
                            });
                            Button btn_support = dialog.findViewById(R.id.btn_support);
                            btn_support.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The support page is opened with ACTION_VIEW only when
                                    // online; the dialog is non-cancelable and this listener does
                                    // not dismiss it.
                                    if (NetworkUtils.isNetworkAvailable(Onboarding_Create_4DigitPin.this)) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://identity.example/product/#/feedback"));
                                        startActivity(intent);
                                    }else{
                                        ApiHelper.showNetworkErrorDialog(Onboarding_Create_4DigitPin.this);
                                    }
                                }
                            });
                            dialog.show();
                        }else if(errorCode.equalsIgnoreCase("SESSION_NOT_FOUND") || errorCode.equalsIgnoreCase("INVALID_STATE")){
                            // No dialog for these errors
                        } else {
                            // Same layout as showAlertDialog, but OK restarts at Splash_Screen
                            // instead of ending the process.
                            final Dialog wrongdialog = new Dialog(Onboarding_Create_4DigitPin.this);
                            wrongdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            wrongdialog.setCancelable(false);
                            wrongdialog.setContentView(R.layout.activity_wronge_image);
                            TextView alert = wrongdialog.findViewById(R.id.tv_wrongpin);
                            alert.setText("Acme Identity Alert!");
                            Button ok = wrongdialog.findViewById(R.id.btn_proceed);
                            ok.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    wrongdialog.cancel();
                                    Intent splashintent = new Intent(Onboarding_Create_4DigitPin.this, Splash_Screen.class);
                                    startActivity(splashintent);
                                    finish();
                                }
                            });
                            TextView tv = wrongdialog.findViewById(R.id.tv_jioid);
                            tv.setText(errorCode);
                            wrongdialog.show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                // Responses containing "SSLException" or "UnknownHostException" get the generic
                // network message; any other text is shown verbatim. Example:
                // "java.net.UnknownHostException: host" gets the generic text.
                if (response.contains("SSLException")) {
                    showAlertDialog(this,"Something went wrong. Please check your network connection and try again.");
                } else if (response.contains("UnknownHostException")) {
                    showAlertDialog(this,"Something went wrong. Please check your network connection and try again.");
                } else {
                    showAlertDialog(this, response);
                }

            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for the soft keyboard to be shown when the screen opens, since input is typed at
        // once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        setContentView(R.layout.activity_create_4_digit_pin);
        messageImage = (ImageView) findViewById(R.id.iv_msg);
        reEnterError = (TextView) findViewById(R.id.moberror);
        pinError = (TextView) findViewById(R.id.moberror1);
        reEnterLabel = (TextView) findViewById(R.id.tv_renterpin);
        tickImage = (ImageView) findViewById(R.id.iv_greentick);
        visibilityButton = (ImageButton) findViewById(R.id.iv_visible);
        pinEntry = (PinEntryEditText) findViewById(R.id.txt_pin_entry);
        // PIN 1 takes focus first.
        pinEntry.requestFocus();
        pinEntry.setFocusableInTouchMode(true);
        pinEntry.setFocusable(true);
        confirmPinEntry = (PinEntryEditText) findViewById(R.id.txt_pin_entry1);
        // The re-entry starts disabled with a grey label; the pinEntry watcher enables it and
        // turns the label black at 4 characters.
        confirmPinEntry.setEnabled(false);
        reEnterLabel.setTextColor(getResources().getColor(R.color.grey));

        pinVisible = false;
        visibilityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored at lengths 1 to 3. Changing the input type is followed by
                // setText(pinText) to restore the digits; that setText fires the watcher, which
                // stores the same value again in pinText.
                if (pinVisible == false && (pinEntry.getText().length() == 4 || pinEntry.getText().length() == 0)) {
                    pinEntry.setInputType(InputType.TYPE_CLASS_NUMBER);
                    pinEntry.setText(pinText);
                    pinVisible = true;
                    visibilityButton.setBackground(getDrawable(R.drawable.ic_baseline_visibility_off_24));
                } else if (pinVisible == true && (pinEntry.getText().length() == 4 || pinEntry.getText().length() == 0)) {
                    // The number password variation masks the digits again.
                    pinEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    pinEntry.setText(pinText);
                    pinVisible = false;
                    visibilityButton.setBackground(getDrawable(R.drawable.ic_baseline_remove_red_eye_24));
                }
            }
        });
        nextButton = (Button) findViewById(R.id.bt_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    validateAndSubmit();
            }
        });

        confirmPinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // The mask keeps only the action bits of actionId, so flags combined with DONE do
                // not break the comparison. Returning false below lets the default Done handling
                // continue.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    // Same submit path as validateAndSubmit, written inline. This chain has no
                    // short-PIN-1 branch; since the pinEntry watcher clears the re-entry whenever
                    // PIN 1 is not 4 characters, a short PIN 1 reports the re-entry blank message.
                    if (pinEntry.getText().toString().length() != 0 && pinEntry.getText().toString().length() == 4 && confirmPinEntry.getText().toString().length() != 0 && confirmPinEntry.getText().toString().length() == 4 && pinEntry.getText().toString().equalsIgnoreCase(confirmPinEntry.getText().toString())) {
                        if (NetworkUtils.isNetworkAvailable(Onboarding_Create_4DigitPin.this)) {
                            reEnterError.setVisibility(View.INVISIBLE);
                            pinError.setVisibility(View.INVISIBLE);
                            // This shares pinSubmitInProgress with validateAndSubmit, so Done
                            // cannot start a second run while one from the watcher or Next is
                            // pending.
                            if (pinEntry.getText().toString().length() != 0 && !pinSubmitInProgress) {
                                pinSubmitInProgress = true;
                                smartIdService = SmartIdService.getInstance(Onboarding_Create_4DigitPin.this);
                                smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                                    @Override
                                    public void onInitServiceSuccess(String url, SmartIdError[] errors) {
                                        ArrayList<PinInfo> pinlist = new ArrayList<PinInfo>();
                                        pinlist.add(new PinInfo("pin", pinEntry.getText().toString()));
                                        smartIdService.validatePins(ApiHelper.appName, pinlist, new ValidatePinListener() {
                                            @Override
                                            public void onValidatePinSuccess(String jsonMap, ValidatePinResp validatePinResponse) {
                                                ArrayList<PinValidationError> pinErrList = validatePinResponse.getErrors();
                                                if (pinErrList.size() == 0) {

                                                    Intent otpintent = new Intent(Onboarding_Create_4DigitPin.this, Onboarding_Create_6DigitPin.class);
                                                    otpintent.putExtra("Pin1", pinEntry.getText().toString());
                                                    startActivity(otpintent);
                                                    finish();
                                                } else {
                                                    // As in validateAndSubmit, the labels are hidden
                                                    // after the clears so that the watchers' blank
                                                    // messages do not remain.
                                                    String errMsg = pinErrList.get(0).getErrorMessage();
                                                    pinSubmitInProgress = false;
                                                    pinEntry.setText("");
                                                    confirmPinEntry.setText("");
                                                    pinError.setVisibility(View.INVISIBLE);
                                                    reEnterError.setVisibility(View.INVISIBLE);
                                                    showMessageBriefly();

                                                }
                                            }

                                            @Override
                                            public void onValidatePinFailed(String jsonMap, SmartIdError error) {

                                                String errMsg = String.valueOf(error.getMessage());
                                                if(errMsg.length() != 0){
                                                    ApiHelper.showAlertDialog(Onboarding_Create_4DigitPin.this, errMsg);
                                                }else{
                                                    ApiHelper.showAlertDialog(Onboarding_Create_4DigitPin.this, error.getMessage());
                                                }
                                                // The flag is reset after the alert so that a fresh
                                                // entry can submit again.
                                                pinSubmitInProgress = false;
                                                pinEntry.setText("");
                                                confirmPinEntry.setText("");
                                            }
                                        });
                                    }

                                    @Override
                                    public void onInitServiceFailed(String url, SmartIdError error) {
                                        // The entries are kept and the flag is reset, so Done or
                                        // Next can retry.
                                        Log.v("failure",url);
                                        pinSubmitInProgress = false;
                                        lastError = "error :" + error;
                                        String errMsg = String.valueOf(error.getMessage());
                                        if(errMsg.length() != 0){
                                            ApiHelper.showAlertDialog(Onboarding_Create_4DigitPin.this, errMsg);
                                        }else{
                                            ApiHelper.showAlertDialog(Onboarding_Create_4DigitPin.this, error.getMessage());
                                        }
                                    }

                                });
                            }
                        }else{
                            ApiHelper.showInternetErrorDialog(Onboarding_Create_4DigitPin.this);
                        }
                    } else if (pinEntry.getText().toString().length() == 0) {
                        pinError.setVisibility(View.VISIBLE);
                        pinError.setText("PIN 1 can’t be blank");
                        reEnterError.setVisibility(View.INVISIBLE);
                    } else if (confirmPinEntry.getText().toString().length() == 0) {
                        pinError.setVisibility(View.INVISIBLE);
                        reEnterError.setVisibility(View.VISIBLE);
                        reEnterError.setText("Re-enter PIN 1 can’t be blank");
                    } else if (confirmPinEntry.getText().toString().length() < 4) {
                        pinError.setVisibility(View.INVISIBLE);
                        reEnterError.setVisibility(View.VISIBLE);
                        reEnterError.setText("Re-enter PIN 1 can’t be less than 4 digits");
                    } else if (!pinEntry.getText().toString().equalsIgnoreCase(confirmPinEntry.getText().toString())) {
                        // The clears run first and the mismatch text is set last, overriding the
                        // re-entry watcher's blank message.
                        pinEntry.setText("");
                        confirmPinEntry.setText("");
                        pinError.setVisibility(View.INVISIBLE);
                        reEnterError.setVisibility(View.VISIBLE);
                        pinEntry.requestFocus();
                        pinEntry.setFocusableInTouchMode(true);
                        pinEntry.setFocusable(true);
                        reEnterError.setText("Re-entered PIN does not match");
                    }
                }

                return false;
            }
        });

        pinEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // pinText is updated before the other checks so the visibility toggle always
                // restores the latest text.
                pinText = pinEntry.getText().toString();
                // Editing PIN 1 always invalidates the re-entry. Example: "1234" enables and
                // focuses the re-entry field, and deleting one digit to reach "123" disables and
                // clears it.
                if (pinEntry.getText().toString().length() == 4) {
                    confirmPinEntry.setEnabled(true);
                    confirmPinEntry.requestFocus();
                    reEnterError.setVisibility(View.INVISIBLE);
                    reEnterLabel.setTextColor(getResources().getColor(R.color.colorblack));
                } else {
                    confirmPinEntry.setEnabled(false);
                    // clear() fires the re-entry watcher, which shows its blank message; the next
                    // line hides it again.
                    confirmPinEntry.getText().clear();
                    reEnterError.setVisibility(View.INVISIBLE);
                    reEnterLabel.setTextColor(getResources().getColor(R.color.grey));
                }
                if (pinEntry.getText().toString().length() != 0) {
                    pinError.setVisibility(View.INVISIBLE);
                } else {
                    pinError.setVisibility(View.VISIBLE);
                    pinError.setText("PIN 1 can’t be blank");
                }
                // The tick shows only when both texts are equal at 4 characters; right after PIN 1
                // reaches 4, the re-entry is usually empty, so the tick stays hidden.
                if (pinEntry.getText().toString().length() != 0 && pinEntry.getText().toString().length() == 4 && pinEntry.getText().toString().equalsIgnoreCase(confirmPinEntry.getText().toString())) {
                    tickImage.setVisibility(View.VISIBLE);

                } else {
                    tickImage.setVisibility(View.GONE);
                }
                // The visibility button is visible exactly when its click handler would act.
                if (pinEntry.getText().toString().length() == 0 || pinEntry.getText().toString().length() == 4) {

                    visibilityButton.setVisibility(View.VISIBLE);
                } else {
                    visibilityButton.setVisibility(View.INVISIBLE);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        confirmPinEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Three cases: 4 matching digits show the green tick and submit, 4 differing
                // digits show the red cross and the mismatch text, and shorter input hides the
                // tick.
                if (confirmPinEntry.getText().toString().length() != 0 && confirmPinEntry.getText().toString().length() == 4 && confirmPinEntry.getText().toString().equalsIgnoreCase(pinEntry.getText().toString())) {
                    tickImage.setVisibility(View.VISIBLE);
                    reEnterError.setVisibility(View.INVISIBLE);
                    tickImage.setBackground(getResources().getDrawable(R.drawable.tickgreen));
                    // Submitting runs synchronously inside the watcher, so the service call starts
                    // while the fourth digit is still being handled.
                    validateAndSubmit();
                } else if (confirmPinEntry.getText().toString().length() != 0 && confirmPinEntry.getText().toString().length() == 4 && !confirmPinEntry.getText().toString().equalsIgnoreCase(pinEntry.getText().toString())) {
                    tickImage.setVisibility(View.VISIBLE);
                    tickImage.setBackground(getResources().getDrawable(R.drawable.redcross));
                    reEnterError.setVisibility(View.VISIBLE);
                    reEnterError.setText("Re-entered PIN does not match");
                } else {
                    // An empty re-entry shows the blank message; a partial re-entry hides any
                    // message.
                    if (confirmPinEntry.getText().toString().length() != 0) {
                        reEnterError.setVisibility(View.INVISIBLE);
                    } else {
                        reEnterError.setVisibility(View.VISIBLE);
                        reEnterError.setText("Re-enter PIN 1 can’t be blank");
                    }
                    tickImage.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        pinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Next on PIN 1 moves focus only at 4 characters. Otherwise the re-entry is made
                // unfocusable and emptied; that state lasts until a later Next with 4 characters
                // makes it focusable again.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NEXT) {

                    if (pinEntry.getText().toString().length() != 0 && pinEntry.getText().toString().length() == 4) {
                        confirmPinEntry.requestFocus();
                        confirmPinEntry.setFocusableInTouchMode(true);
                        confirmPinEntry.setFocusable(true);
                    } else if (pinEntry.getText().toString().length() == 0) {
                        confirmPinEntry.setFocusableInTouchMode(false);
                        confirmPinEntry.setFocusable(false);
                        confirmPinEntry.setText("");
                        pinError.setVisibility(View.VISIBLE);
                        pinError.setText("PIN 1 can’t be blank");
                        reEnterError.setVisibility(View.INVISIBLE);
                    } else if (pinEntry.getText().toString().length() < 4) {
                        confirmPinEntry.setFocusableInTouchMode(false);
                        confirmPinEntry.setFocusable(false);
                        confirmPinEntry.clearFocus();
                        confirmPinEntry.setText("");
                        pinError.setVisibility(View.VISIBLE);
                        pinError.setText("PIN 1 can’t be less than 4 digits");
                        reEnterError.setVisibility(View.INVISIBLE);
                    }

                }
                // Returning false lets the default Next handling continue after these checks.
                return false;
            }
        });
    }

}
