/*
 * Collects a new six-digit PIN 2 twice and, once both entries match, runs the key-creation chain
 * for a PIN change. The Next button, the Done key on the re-entry field and typing a matching
 * sixth digit there each start it through initSmartIdService. That method shows a progress dialog
 * and initialises the service with InitServiceCallback, which validates PIN 2 through
 * ValidatePinCallback. Only when no PIN rule is broken does createKeysAndAccount run, which
 * generates keys, encrypts them with the PIN 1 from the intent and the new PIN 2, adds the account
 * and opens Change_Pin_Confirm. Each failure callback in that chain dismisses the shared
 * progressDialog before showing its dialog.
 */
package com.galsavik.secureid.ChangePins;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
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
import com.galsavik.secureid.IdleTimeoutActivity;
import com.galsavik.secureid.R;
import com.galsavik.secureid.Splash_Screen;
import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.Callback;
import com.galsavik.secureid.api.NetworkUtils;

import ee.talrolor.smartid.SmartIdService;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.AddAccountResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.EncryptKeysResp;
import ee.talrolor.smartid.inter.AddAccountListener;
import ee.talrolor.smartid.inter.EncryptKeysListener;
import ee.talrolor.smartid.inter.GenerateKeysListener;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.GenerateKeysResp;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class Change_Create_6DigitPin extends IdleTimeoutActivity implements Callback {
    /**
     * pinEntry holds the new PIN 2 and confirmPinEntry its re-entry; ValidatePinCallback reads and
     * clears both directly, so they must stay package-visible.
     */
    PinEntryEditText pinEntry, confirmPinEntry;
    Button nextButton;
    ImageView greenTick, visibilityToggle;
    /**
     * moberror carries errors for the re-entry field and moberror1 for the first field;
     * renterPinLabel is greyed while the re-entry field is disabled.
     */
    TextView moberror, moberror1, renterPinLabel;
    /**
     * True while PIN 2 is shown as plain digits; it only flips when the first field is empty or
     * holds six digits.
     */
    Boolean pinVisible;
    /**
     * Copy of pinEntry's text, refreshed on every edit, so the visibility toggle can put the
     * digits back after switching the input type.
     */
    public String pinText;
    /**
     * PIN 1 from the intent's "Pin1" extra, used as the first PIN for encryptKeys; it keeps the
     * empty default when the intent has no extras.
     */
    String pin1 = "";
    /**
     * Assigned in initSmartIdService before initService is called, so InitServiceCallback and the
     * nested calls here can rely on it being set.
     */
    SmartIdService smartIdService;
    /**
     * Shown in initSmartIdService; whichever step ends the chain, whether by failure or by moving
     * on, must dismiss it or the screen stays blocked.
     */
    ProgressDialog progressDialog;
    /**
     * Each failure callback stores the error here as "error :" followed by the error's string
     * form.
     */
    String errorMessage;
    /**
     * Token from the "identityToken" extra, forwarded unchanged to addAccount.
     */
    String identityToken = "";

    // Generates the key pair, encrypts the keys with both PINs, then registers the account
    public void createKeysAndAccount(final String pin1Value, final String pin2Value, final String identityToken) {
        // Callbacks are nested so each step starts only after the one before succeeds; getKeyRefs
        // is read at index 0 and 1 below, so the generate response must hold at least two key
        // references.
        smartIdService.generateKeys(ApiHelper.appName, 2, new GenerateKeysListener() {
            @Override
            public void onGenerateKeysSuccess(String s, GenerateKeysResp resp) {
                Log.v("SuccessGenKey", s);
                Log.v("generateKeysResp", resp + "");
                // Key reference 0 is encrypted with pin1Value and key reference 1 with pin2Value;
                // the auth and sign key references in the encrypt response then feed addAccount.
                smartIdService.encryptKeys(ApiHelper.appName,
                        resp.getKeyRefs().get(0),
                        pin1Value,
                        resp.getKeyRefs().get(1),
                        pin2Value, new EncryptKeysListener() {
                            @Override
                            public void onEncryptKeysFailed(String p0, SmartIdError error) {
                                errorMessage = "error :" + error;
                                progressDialog.dismiss();
                                // String.valueOf maps a null message to the text "null", so a null
                                // message still takes the first branch and the dialog gets a
                                // non-null string.
                                String errorMsg = String.valueOf(error.getMessage());
                                if (errorMsg.length() != 0) {
                                    ApiHelper.showAlertDialog(Change_Create_6DigitPin.this, errorMsg);
                                } else {
                                    ApiHelper.showAlertDialog(Change_Create_6DigitPin.this, error.getMessage());
                                }

                            }

                            @Override
                            public void onEncryptKeysSuccess(String p0, EncryptKeysResp resp) {

                                Log.v("encryptKeys+Success", p0);
                                Log.v("encryptKeysResp", resp + "");
                                // Passes the literal "IDENTITYTOKEN", two nulls, the identity
                                // token from the intent and the two encrypted key references from
                                // the previous step.
                                smartIdService.addAccount(ApiHelper.appName,
                                        "IDENTITYTOKEN",
                                        null,
                                        null,
                                        identityToken,
                                        resp.getAuthKeyReference(),
                                        resp.getSignKeyReference(),
                                        new AddAccountListener() {
                                            @Override
                                            public void onAddAccountSuccess(String p0, AddAccountResp p1) {

                                                // Stored in a static ApiHelper field before the
                                                // network check, so the response is kept even when
                                                // the offline branch is taken.
                                                ApiHelper.addAccountResponse = p1;

                                                // The account already exists at this point; the
                                                // network check only chooses between moving on to
                                                // Change_Pin_Confirm and the forced-exit dialog.
                                                if (NetworkUtils.isNetworkConnected(Change_Create_6DigitPin.this)) {
                                                    ApiHelper.isRegistering = true;
                                                    ApiHelper apiHelper = new ApiHelper();
                                                    // Records "Changepins" as "true" through ApiHelper
                                                    // before leaving the screen.
                                                    apiHelper.savePreference(Change_Create_6DigitPin.this, "Changepins", "true");
                                                    Intent intent = new Intent(Change_Create_6DigitPin.this, Change_Pin_Confirm.class);
                                                    startActivity(intent);
                                                    progressDialog.dismiss();
                                                    // Finishing removes this screen, so going back from
                                                    // the confirm screen does not return to PIN entry.
                                                    finish();

                                                } else {
                                                    progressDialog.dismiss();
                                                    ApiHelper.showForceExitDialog(Change_Create_6DigitPin.this);

                                                }

                                            }

                                            @Override
                                            public void onAddAccountFailed(String p0, SmartIdError error) {

                                                Log.v("addAccountResp", error + "");
                                                errorMessage = "error :" + error;
                                                progressDialog.dismiss();
                                                String errorMsg = String.valueOf(error.getMessage());
                                                if (errorMsg.length() != 0) {
                                                    ApiHelper.showAlertDialog(Change_Create_6DigitPin.this, errorMsg);
                                                } else {
                                                    ApiHelper.showAlertDialog(Change_Create_6DigitPin.this, error.getMessage());
                                                }
                                            }
                                        });

                            }
                        });

            }

            @Override
            public void onGenerateKeysFailed(String s, SmartIdError error) {
                errorMessage = "error :" + error;
                progressDialog.dismiss();
                // Error code -32603 leads to a dialog that returns to the splash screen and clears
                // both PIN fields; every other code gets a plain alert. Both texts come from
                // ApiHelper.findErrorMessage, looked up by the code as a string.
                if (String.valueOf(error.getCode()).equalsIgnoreCase("-32603")) {
                    showSplashRedirectDialog(Change_Create_6DigitPin.this, ApiHelper.findErrorMessage(error.getCode() + ""));
                    // Clearing PIN 2 also fires its watcher, which clears and disables the
                    // re-entry field.
                    pinEntry.setText("");
                    confirmPinEntry.setText("");
                } else {
                    ApiHelper.showAlertDialog(Change_Create_6DigitPin.this, ApiHelper.findErrorMessage(error.getCode() + ""));
                }
            }

            // Progress updates from key generation are ignored.
            @Override
            public void onGenerateKeysProgress(String s, int i, int i1) {

            }
        });
    }

    /**
     * Shows an indeterminate, non-cancelable progress dialog, then initialises the service.
     * InitServiceCallback takes PIN 2 before PIN 1, matching its constructor, and swaps them back
     * when calling createKeysAndAccount. Example: pin1 "111111" with a new PIN "222222" reaches
     * createKeysAndAccount as ("111111", "222222", token).
     */
    public void initSmartIdService(final String pin1Value, final String pin2Value, final String identityToken) {
        progressDialog = ProgressDialog.show(Change_Create_6DigitPin.this, "Processing", "Please wait...", true, false);
        smartIdService = SmartIdService.getInstance(Change_Create_6DigitPin.this);
        smartIdService.initService(ApiHelper.appName, new InitServiceCallback(this, pin2Value, pin1Value, identityToken));

    }

    /**
     * Used by the re-entry watcher, which has already checked the match; this path does not
     * recheck it and only guards against an empty PIN 2 and no network.
     */
    public void submitPin() {
        if (NetworkUtils.isNetworkConnected(this)) {
            if (pinEntry.getText().toString().length() != 0) {
                initSmartIdService(pin1, pinEntry.getText().toString(), identityToken);
            }
        } else {
            ApiHelper.showForceExitDialog(this);

        }
    }

    /**
     * Shows a non-cancelable alert whose only button closes every activity in the task and then
     * ends the process; onResult uses it for empty, unparsable or transport-failed responses.
     */
    public void showExitDialog(Context context, String msg) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);
        TextView tv_wrongpin = dialog.findViewById(R.id.tv_wrongpin);
        tv_wrongpin.setText("Acme Guard Alert!");
        Button yesBtn = dialog.findViewById(R.id.btn_proceed);
        yesBtn.setBackground(context.getResources().getDrawable(R.drawable.btn_proceedblue, null));
        yesBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                // finishAffinity closes this task's activities before System.exit stops the
                // process.
                finishAffinity();
                System.exit(0);
            }
        });
        ApiHelper apiHelper = new ApiHelper();
        TextView tv_digit = dialog.findViewById(R.id.tv_jioid);
        tv_digit.setText(msg);
        dialog.show();
    }

    /**
     * Inflates the custom toast layout with the complex-PIN background and shows it long, at the
     * top and full width; ValidatePinCallback calls it when PIN 2 breaks a service rule.
     */
    public void showComplexPinToast() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_layout));
        LinearLayout ll = layout.findViewById(R.id.ll_msg);
        ll.setBackground(getResources().getDrawable(R.drawable.msg_complexpin, null));
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Uses the same dialog layout as showExitDialog, but its button opens Splash_Screen and
     * finishes this activity instead of exiting. The dialog is built on this activity and not on
     * the passed context.
     */
    public void showSplashRedirectDialog(Context context, String msg) {

        final Dialog dialog = new Dialog(Change_Create_6DigitPin.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);
        TextView tv_wrongpin = (TextView) dialog.findViewById(R.id.tv_wrongpin);
        tv_wrongpin.setText("Acme Guard Alert!");
        Button yesBtn = (Button) dialog.findViewById(R.id.btn_proceed);
        yesBtn.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
        yesBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                // The splash screen is started before finish, so the task is not left empty.
                Intent intent = new Intent(Change_Create_6DigitPin.this, Splash_Screen.class);
                startActivity(intent);
                finish();
            }
        });
        ApiHelper apiHelper = new ApiHelper();
        TextView tv_digit = dialog.findViewById(R.id.tv_jioid);
        tv_digit.setText(msg);
        dialog.show();
    }

    /**
     * An empty result always exits. A "success" status parses result as JSON and opens
     * Change_Pin_Confirm when status is SUCCESS and data.message is OK. Any other status shows an
     * exit dialog.
     */
    @Override
    public void onResult(String s, String result) throws UnsupportedEncodingException {

        ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
        // The empty check comes first, so even a "success" status with no body goes to the exit
        // dialog.
        if (result.length() == 0) {
            showExitDialog(Change_Create_6DigitPin.this, "Something went wrong. Please check your network connection and try again.");
        } else if (s.equalsIgnoreCase("success")) {
            try {
                JSONObject responseObject = new JSONObject(result);
                if (responseObject.getString("status").equalsIgnoreCase("SUCCESS")) {
                    JSONObject data = responseObject.getJSONObject("data");
                    if (data.getString("message").equalsIgnoreCase("OK")) {
                        Intent intent = new Intent(Change_Create_6DigitPin.this, Change_Pin_Confirm.class);
                        startActivity(intent);
                        progressDialog.dismiss();
                        finish();
                    }
                } else {
                    // A non-SUCCESS status reads the "error" field and shows it in a dialog whose
                    // button leads back to the splash screen.
                    String err = responseObject.getString("error");
                    final Dialog dialog = new Dialog(Change_Create_6DigitPin.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.activity_wronge_image);
                    TextView tv_wrongpin = (TextView) dialog.findViewById(R.id.tv_wrongpin);
                    tv_wrongpin.setText("Acme Guard Alert!");
                    Button yesBtn = (Button) dialog.findViewById(R.id.btn_proceed);
                    yesBtn.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
                    yesBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.cancel();
                            Intent intent = new Intent(Change_Create_6DigitPin.this, Splash_Screen.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    ApiHelper apiHelper = new ApiHelper();
                    TextView tv_digit = dialog.findViewById(R.id.tv_jioid);
                    tv_digit.setText(err);
                    dialog.show();
                }
            } catch (JSONException e) {

                e.printStackTrace();
                showExitDialog(Change_Create_6DigitPin.this, "Something went wrong. Please check your network connection and try again.");
            }
        } else {
            // Transport failures are recognised by exception class names inside the result text
            // and mapped to the same generic message.
            if (result.contains("SSLException")) {
                showExitDialog(Change_Create_6DigitPin.this, "Something went wrong. Please check your network connection and try again.");
            } else if (result.contains("UnknownHostException")) {
                showExitDialog(Change_Create_6DigitPin.this, "Something went wrong. Please check your network connection and try again.");
            } else {
                // Any other failure shows the result text itself.
                showExitDialog(Change_Create_6DigitPin.this, result);
            }
        }
    }

    /**
     * Wires the screen. The re-entry field starts disabled and greyed until PIN 2 has six digits,
     * PIN 1 and the identity token come from the intent extras, and listeners on both fields drive
     * the error labels, the tick icon and submission.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Asks for the soft keyboard to be shown when the window opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        setContentView(R.layout.activity_create6_digit_pin_for_change);
        moberror = (TextView) findViewById(R.id.moberror);
        moberror1 = (TextView) findViewById(R.id.moberror1);
        renterPinLabel = (TextView) findViewById(R.id.tv_renterpin);
        LayoutInflater inflater = getLayoutInflater();
        // Shows the top toast with the PIN 1 verified background as soon as the screen opens.
        View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_layout));
        LinearLayout ll = layout.findViewById(R.id.ll_msg);
        ll.setBackground(getResources().getDrawable(R.drawable.msg_pin1verified, null));
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();

        visibilityToggle = (ImageView) findViewById(R.id.iv_visible);
        // The field starts masked, so the first tap switches it to plain digits.
        pinVisible = false;
        visibilityToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input type switches only when the field is empty or full; at other lengths
                // the tap does nothing, and the watcher hides the icon then anyway. Writing
                // pinText back fires the watcher, so at six digits focus moves to the re-entry
                // field again.
                if (!pinVisible && (pinEntry.getText().length() == 6 || pinEntry.getText().length() == 0)) {
                    pinEntry.setInputType(InputType.TYPE_CLASS_NUMBER);
                    pinEntry.setText(pinText);
                    pinVisible = true;
                    visibilityToggle.setBackground(getDrawable(R.drawable.ic_baseline_visibility_off_24));
                } else if (pinVisible && (pinEntry.getText().length() == 6 || pinEntry.getText().length() == 0)) {
                    // Adding the password variation to the number class masks the digits again.
                    pinEntry.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
                    pinEntry.setText(pinText);
                    pinVisible = false;
                    visibilityToggle.setBackground(getDrawable(R.drawable.ic_baseline_remove_red_eye_24));
                }
            }
        });
        nextButton = (Button) findViewById(R.id.bt_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Submission needs both fields at exactly six digits with equal text; for digits,
                // equalsIgnoreCase gives the same result as equals.
                if ((pinEntry.getText().toString().length() != 0) &&
                        (pinEntry.getText().toString().length() == 6) &&
                        (confirmPinEntry.getText().toString().length() != 0) &&
                        (confirmPinEntry.getText().toString().length() == 6) &&
                        (pinEntry.getText().toString().equalsIgnoreCase(confirmPinEntry.getText().toString()))) {
                    moberror.setVisibility(View.INVISIBLE);
                    moberror1.setVisibility(View.INVISIBLE);

                    if (NetworkUtils.isNetworkConnected(Change_Create_6DigitPin.this)) {
                        if (pinEntry.getText().toString().length() != 0) {
                            initSmartIdService(pin1, pinEntry.getText().toString(), identityToken);
                        }
                    } else {
                        // Offline, the forced-exit dialog from ApiHelper is shown instead of
                        // starting the chain.
                        ApiHelper.showForceExitDialog(Change_Create_6DigitPin.this);

                    }

                } else {
                    // Errors are checked in order and only the first that applies is shown.
                    // Example: with three digits in PIN 2, the watcher has already cleared the
                    // re-entry field, so the blank re-entry message appears.
                    if (pinEntry.getText().toString().length() == 0) {
                        moberror1.setVisibility(View.VISIBLE);
                        moberror1.setText("PIN 2 can’t be blank");
                        moberror.setVisibility(View.INVISIBLE);
                    } else if (confirmPinEntry.getText().toString().length() == 0) {
                        moberror1.setVisibility(View.INVISIBLE);
                        moberror.setVisibility(View.VISIBLE);
                        moberror.setText("Re-enter PIN 2 can’t be blank");
                    } else if (confirmPinEntry.getText().toString().length() < 6) {
                        moberror1.setVisibility(View.INVISIBLE);
                        moberror.setVisibility(View.VISIBLE);
                        moberror.setText("Re-enter PIN 2 can’t be less than 6 digits");


                    } else if (!pinEntry.getText().toString().equalsIgnoreCase(confirmPinEntry.getText().toString())) {
                        // On a mismatch both fields are cleared and focus goes back to PIN 2, so
                        // the user starts over.
                        pinEntry.setText("");
                        confirmPinEntry.setText("");
                        moberror1.setVisibility(View.INVISIBLE);
                        moberror.setVisibility(View.VISIBLE);
                        pinEntry.requestFocus();
                        pinEntry.setFocusableInTouchMode(true);
                        pinEntry.setFocusable(true);
                        moberror.setText("Re-entered PIN does not match");
                    }

                }
            }
        });


        Bundle extras = getIntent().getExtras();

        // Without extras, pin1 and identityToken keep their empty defaults.
        if (extras != null) {
            pin1 = extras.getString("Pin1");
            identityToken = extras.getString("identityToken");
        }

        greenTick = (ImageView) findViewById(R.id.iv_greentick);
        // The listeners set above reference pinEntry and confirmPinEntry, which are only assigned
        // here; that works because listeners run after onCreate returns.
        pinEntry = (PinEntryEditText) findViewById(R.id.txt_pin_entry);
        pinEntry.requestFocus();
        pinEntry.setFocusableInTouchMode(true);
        pinEntry.setFocusable(true);
        confirmPinEntry = (PinEntryEditText) findViewById(R.id.txt_pin_entry1);
        // Stays disabled until the PIN 2 watcher sees six digits.
        confirmPinEntry.setEnabled(false);
        renterPinLabel.setTextColor(getResources().getColor(R.color.grey));

        pinEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

                // Refreshed on every edit so the visibility toggle always restores the current
                // text.
                pinText = pinEntry.getText().toString();
                // Six digits unlock the re-entry field and move focus to it; any other length
                // clears and disables it, so each edit to PIN 2 discards an earlier re-entry.
                if (pinEntry.getText().toString().length() == 6) {

                    confirmPinEntry.setEnabled(true);
                    confirmPinEntry.requestFocus();

                    moberror.setVisibility(View.INVISIBLE);
                    renterPinLabel.setTextColor(getResources().getColor(R.color.colorblack));

                } else {
                    // Clearing the re-entry text fires its watcher, which shows the blank re-entry
                    // message; moberror is hidden again two lines later, so this order matters.
                    confirmPinEntry.setText("");
                    confirmPinEntry.setEnabled(false);
                    moberror.setVisibility(View.INVISIBLE);
                    renterPinLabel.setTextColor(getResources().getColor(R.color.grey));
                }

                if (pinEntry.getText().toString().length() != 0) {
                    moberror1.setVisibility(View.INVISIBLE);
                } else {

                    moberror1.setVisibility(View.VISIBLE);
                    moberror1.setText("PIN 2 can’t be blank");
                }
                // The tick shows from this side only when PIN 2 reaches six digits while the
                // re-entry already holds the same text.
                if ((pinEntry.getText().toString().length() != 0) &&
                        (pinEntry.getText().toString().length() == 6) &&
                        (pinEntry.getText().toString().equalsIgnoreCase(confirmPinEntry.getText().toString()))) {

                    greenTick.setVisibility(View.VISIBLE);

                } else {
                    greenTick.setVisibility(View.GONE);
                }

                // The eye icon is hidden mid-entry, matching the length rule the toggle uses.
                if (pinEntry.getText().toString().length() == 0 || pinEntry.getText().toString().length() == 6) {
                    visibilityToggle.setVisibility(View.VISIBLE);
                } else {
                    visibilityToggle.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        pinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // IME_MASK_ACTION strips flag bits, so only the action id is compared.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NEXT) {

                    if (pinEntry.getText().toString().length() != 0 && pinEntry.getText().toString().length() == 6) {
                        confirmPinEntry.requestFocus();
                        confirmPinEntry.setFocusableInTouchMode(true);
                        confirmPinEntry.setFocusable(true);
                    } else if (pinEntry.getText().toString().length() == 0) {
                        confirmPinEntry.setFocusableInTouchMode(false);
                        confirmPinEntry.setText("");
                        confirmPinEntry.setFocusable(false);

                        moberror1.setVisibility(View.VISIBLE);
                        moberror1.setText("PIN 2 can’t be blank");
                        moberror.setVisibility(View.INVISIBLE);

                    } else if (pinEntry.getText().toString().length() < 6) {

                        // A short PIN 2 also blocks the re-entry field and reports the length
                        // instead.
                        confirmPinEntry.setFocusableInTouchMode(false);
                        confirmPinEntry.setFocusable(false);
                        confirmPinEntry.clearFocus();
                        moberror1.setVisibility(View.VISIBLE);
                        moberror1.setText("PIN 2 can’t be less than 6 digits");
                        moberror.setVisibility(View.INVISIBLE);

                    }

                }
                // Returning false leaves the key unconsumed, so the default editor action still
                // runs.
                return false;
            }


        });
        confirmPinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the re-entry field repeats the Next button's checks, error order and
                // submission.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {

                    if ((pinEntry.getText().toString().length() != 0) &&
                            (pinEntry.getText().toString().length() == 6) &&
                            (confirmPinEntry.getText().toString().length() != 0) &&
                            (confirmPinEntry.getText().toString().length() == 6) &&
                            (pinEntry.getText().toString().equalsIgnoreCase(confirmPinEntry.getText().toString()))) {
                        moberror.setVisibility(View.INVISIBLE);
                        moberror1.setVisibility(View.INVISIBLE);

                        if (NetworkUtils.isNetworkConnected(Change_Create_6DigitPin.this)) {
                            if (pinEntry.getText().toString().length() != 0) {
                                initSmartIdService(pin1, pinEntry.getText().toString(), identityToken);
                            }
                        } else {
                            ApiHelper.showForceExitDialog(Change_Create_6DigitPin.this);

                        }

                    } else {
                        if (pinEntry.getText().toString().length() == 0) {
                            moberror1.setVisibility(View.VISIBLE);
                            moberror1.setText("PIN 2 can’t be blank");
                            moberror.setVisibility(View.INVISIBLE);
                        } else if (confirmPinEntry.getText().toString().length() == 0) {
                            moberror1.setVisibility(View.INVISIBLE);
                            moberror.setVisibility(View.VISIBLE);
                            moberror.setText("Re-enter PIN 2 can’t be blank");
                        } else if (confirmPinEntry.getText().toString().length() < 6) {
                            moberror1.setVisibility(View.INVISIBLE);
                            moberror.setVisibility(View.VISIBLE);
                            moberror.setText("Re-enter PIN 2 can’t be less than 6 digits");


                        } else if (!pinEntry.getText().toString().equalsIgnoreCase(confirmPinEntry.getText().toString())) {
                            // Both fields are cleared on a mismatch, and focus returns to PIN 2,
                            // as with the Next button.
                            pinEntry.setText("");
                            confirmPinEntry.setText("");
                            moberror1.setVisibility(View.INVISIBLE);
                            moberror.setVisibility(View.VISIBLE);
                            pinEntry.requestFocus();
                            pinEntry.setFocusableInTouchMode(true);
                            pinEntry.setFocusable(true);
                            moberror.setText("Re-entered PIN does not match");
                        }

                    }

                }
                return false;
            }
        });

        confirmPinEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {


            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

                // A full, matching re-entry submits at once through submitPin, so typing the sixth
                // matching digit starts the chain without pressing Next or Done.
                if ((confirmPinEntry.getText().toString().length() != 0) &&
                        (confirmPinEntry.getText().toString().length() == 6) &&
                        (confirmPinEntry.getText().toString().equalsIgnoreCase(pinEntry.getText().toString()))) {

                    greenTick.setVisibility(View.VISIBLE);
                    moberror.setVisibility(View.INVISIBLE);
                    greenTick.setBackground(getResources().getDrawable(R.drawable.tickgreen));
                    submitPin();
                } else if ((confirmPinEntry.getText().toString().length() != 0) &&
                        (confirmPinEntry.getText().toString().length() == 6) &&
                        (!confirmPinEntry.getText().toString().equalsIgnoreCase(pinEntry.getText().toString()))) {

                    // A full mismatch shows the red cross and the message but keeps both fields so
                    // the user can correct them.
                    greenTick.setVisibility(View.VISIBLE);
                    greenTick.setBackground(getResources().getDrawable(R.drawable.redcross));

                    moberror.setVisibility(View.VISIBLE);
                    moberror.setText("Re-entered PIN does not match");

                } else {
                    // A partial re-entry hides the error. An empty re-entry, including the clear
                    // done by PIN 2's watcher, shows the blank message.
                    if (confirmPinEntry.getText().toString().length() != 0) {
                        moberror.setVisibility(View.INVISIBLE);
                    } else {
                        moberror.setVisibility(View.VISIBLE);
                        moberror.setText("Re-enter PIN 2 can’t be blank");
                    }
                    greenTick.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
    }

}
