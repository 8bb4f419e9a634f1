/*
 * Activity where the user enters a six-digit PIN to confirm a pending transaction through
 * SmartIdService. onCreate either shows a biometric prompt first or goes straight to setupViews,
 * depending on two stored preferences, and onStop and onDestroy write one of them back. setupViews
 * reads the request from the launching intent's extras, starts a one-second PinTimeoutTask timer
 * and wires the PIN field, visibility toggle and next button; the field and button lead to
 * submitPin. submitPin validates the entry, then chains initService, getAccounts, getAccountStatus
 * and confirmTransaction callbacks, adding getPendingOperation when no hash extra was given, and
 * each listener callback that ends the chain dismisses the progress dialog and then navigates,
 * alerts or shows an inline error.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.NetworkUtils;

import ee.talrolor.smartid.SmartIdService;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountStatusResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountsResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetPendingOperationResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetTransactionResp;
import ee.talrolor.smartid.inter.ConfirmTransactionListener;
import ee.talrolor.smartid.inter.GetAccountStatusListener;
import ee.talrolor.smartid.inter.GetAccountsListener;
import ee.talrolor.smartid.inter.GetPendingOperationListener;
import ee.talrolor.smartid.inter.InitServiceListener;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ConfirmTransactionResp;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

/**
 * Request data lives in fields because the nested SmartIdService listeners read it after submitPin
 * has already returned.
 */
public class Transc_Pin_6digit extends AppCompatActivity {

    /**
     * Mirror of the PIN field's text, refreshed by the TextWatcher on every change and read back
     * by the visibility toggle.
     */
    public String pinValue;
    TextView fromText, displayTextView,errorText;
    ImageView visibilityIcon;
    Button nextButton;
    /**
     * Null until setupViews sets it to false; true while the digits are shown in plain number
     * input.
     */
    Boolean pinVisible;
    // True while the visibility toggle writes the entry back, so the watcher does not submit.
    private boolean pinRewriting;
    /**
     * Only requestHash gets an initial value; the other strings stay null until setupViews reads
     * the intent extras. requestHash is read again later with an empty fallback, and whether it is
     * empty picks the submitPin path.
     */
    String requestUuid,requestorName, timeText,displayText,errorMessage,requestHash = "";
    /**
     * Set to "Done" by most SmartIdService outcomes in submitPin; a -31008 confirm failure leaves
     * it unchanged.
     */
    String requestStatus = "";
    /**
     * Modal, non-cancelable spinner created for each submission and dismissed by whichever
     * listener callback ends the chain.
     */
    ProgressDialog progressDialog;
    PinEntryEditText pinEntry;
/**
 * Incremented on each confirm failure with code -31008.
 */
int wrongPinCount=0;
    /**
     * Seconds left on the request, parsed from the "time" extra just before the timer starts.
     */
    int countdownSeconds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_pin2);
        // Asks for the soft keyboard to be shown when the window gets focus, so the PIN can be
        // typed straight away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Clears the static isPinSet flag on every creation; the check only skips a write when it
        // is already false.
        if (ApiHelper.isPinSet) {
            ApiHelper.isPinSet = false;
        }

        fromText= (TextView)findViewById(R.id.tv_from);
        displayTextView= (TextView)findViewById(R.id.displayText);
        nextButton = (Button)findViewById(R.id.bt_next);
        errorText = (TextView) findViewById(R.id.moberror1);
        pinEntry= (PinEntryEditText)findViewById(R.id.txt_pin_entry2);

        ApiHelper apiHelper = new ApiHelper();
        String isEnabled = apiHelper.getStoredPreference(Transc_Pin_6digit.this,"isEnabled");
        String isDestroyed = apiHelper.getStoredPreference(Transc_Pin_6digit.this,"isDestroyed");

        Log.d("detectit", "isDestroyed " + isDestroyed);
        Boolean finalIsEnabled = false;
        Boolean finalIsDestroy = false;
        // Both flags stay false unless both preferences are present. A value counts as true only
        // when it is "yes" in any letter case, so "YES" enables a flag and "no" or "1" does not.
        if (isEnabled!=null && isDestroyed!=null) {
            finalIsEnabled = isEnabled.equalsIgnoreCase("yes") ? true : false;
            finalIsDestroy = isDestroyed.equalsIgnoreCase("yes") ? true : false;
        }

        // The biometric prompt is shown only when both flags are true, and setupViews then runs
        // from its success callback instead of from here. onStop and onDestroy are the writers of
        // isDestroyed in this class.
        if (finalIsEnabled && finalIsDestroy) {
            setupBiometric();
        }else {
            setupViews();
        }
    }

    /**
     * Kept as fields so the prompt and its callback outlive setupBiometric.
     */
    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * The canAuthenticate result only logs or, when nothing is enrolled, opens the enrollment
     * settings; in every case the method goes on to build and show the prompt below.
     */
    public void setupBiometric() {
        BiometricManager biometricManager = BiometricManager.from(this);
        switch (biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.d("detectit", "App can authenticate using biometrics.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e("detectit", "No biometric features available on this device.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e("detectit", "Biometric features are currently unavailable.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                // Prompts the user to create credentials that your app accepts.
                final Intent enrollIntent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Settings.ACTION_BIOMETRIC_ENROLL : Settings.ACTION_FINGERPRINT_ENROLL);
                // The extra limits enrollment to weak biometrics, matching the authenticator
                // passed to canAuthenticate; below API level R the older fingerprint enrollment
                // action is used instead.
                enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                        BiometricManager.Authenticators.BIOMETRIC_WEAK);
                // Enrollment is launched and the method continues without waiting for its result.
                startActivityForResult(enrollIntent, 1111);
                break;
        }

        // The main executor delivers every callback on the UI thread, so setupViews and the alerts
        // can touch views directly.
        executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(Transc_Pin_6digit.this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Permanent lockout, user cancel and the Cancel button get their own alert. Any
                // other error shows the system's error text.
                if(errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT){
                    ApiHelper.showClosingAlert(Transc_Pin_6digit.this, "Fingerprint Sensor is disabled. Please enable by lock/unlocking your device");
                }else if(errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON){
                    ApiHelper.showLockedAlert(Transc_Pin_6digit.this, "For your security Example Auth is only used when it is unlocked");
                }else{
                    ApiHelper.showClosingAlert(Transc_Pin_6digit.this, errString.toString());
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // A face or fingerprint that is not recognized only calls through; the prompt
                // stays open for another try and nothing changes on screen.
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // The PIN screen is wired only after a successful unlock, so no extras are read
                // and no timer starts before that.
                setupViews();
            }

        });

        BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder();
        promptInfoBuilder.setTitle("Unlock Example Auth");
        promptInfoBuilder.setSubtitle("Unlock your screen with face or fingerprint");
        // A negative button text is required when device credentials are not allowed, and build()
        // throws without it. Pressing it ends in ERROR_NEGATIVE_BUTTON in the callback above.
        promptInfoBuilder.setNegativeButtonText("Cancel");

        promptInfo = promptInfoBuilder.build();

        biometricPrompt.authenticate(promptInfo);

    }

    /**
     * Called from onCreate or from the biometric success callback; reads the request extras, then
     * wires the toggle, button, countdown and PIN field.
     */
    public void setupViews(){
        // getExtras() returns null when the intent carries no extras, and the catch swallows the
        // resulting exception. Fields read before the failure keep their values and the rest stay
        // null.
        try {
            requestUuid = getIntent().getExtras().getString("UUID", "");
            requestHash = getIntent().getExtras().getString("hash","");
            requestorName = getIntent().getExtras().getString("requestorName", "");
            timeText = getIntent().getExtras().getString("time", "");
            fromText.setText("for " + requestorName);

            displayText = getIntent().getExtras().getString("displayText","");
            displayTextView.setText(displayText);
        }catch (Exception e){
        }

        visibilityIcon= (ImageView)findViewById(R.id.iv_visible);
        // Toggle state starts as hidden, so the first accepted click switches to plain number
        // input.
        pinVisible = false;
        visibilityIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling is allowed only with an empty or complete PIN, the same lengths at
                // which the icon is shown. The text is set again after changing input type.
                // setText also fires the TextWatcher, which does not submit while pinRewriting is
                // set.
                pinRewriting = true;
                if (!pinVisible && (pinEntry.getText().length() == 6 || pinEntry.getText().length()==0))
                {
                    // Plain TYPE_CLASS_NUMBER shows the digits; the branch below adds the password
                    // variation to mask them again.
                    pinEntry.setInputType(InputType.TYPE_CLASS_NUMBER);
                    pinEntry.setText(pinValue);
                    pinVisible = true;
                    visibilityIcon.setBackground(getDrawable(R.drawable.ic_baseline_visibility_off_24));
                }
                else if (pinVisible && (pinEntry.getText().length() == 6 || pinEntry.getText().length()==0))
                {
                    pinEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    pinEntry.setText(pinValue);
                    pinVisible = false;
                    visibilityIcon.setBackground(getDrawable(R.drawable.ic_baseline_remove_red_eye_24));
                }
                // Cleared only after both setText calls, so the watcher callbacks they fire
                // synchronously all see the flag set.
                pinRewriting = false;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same entry point as auto-submit and the keyboard Done action; submitPin does its
                // own length check.
                submitPin();
            }
        });

        // Read again with an empty fallback so requestHash is never null when submitPin calls
        // length() on it. Bundle.getString with a default returns that default when the key is
        // missing.
        try {
            requestHash = getIntent().getExtras().getString("hash","");
        }catch (Exception e){
            requestHash = "";
        }

        // Counts down the request lifetime once per second
        countdownSeconds = Integer.parseInt(timeText);
        // The parse above needs a numeric "time" extra, e.g. "120" gives 120; a null or
        // non-numeric value throws NumberFormatException before this timer exists. The Timer runs
        // PinTimeoutTask on its own background thread, immediately and then every 1000 ms.
        Timer timer = new Timer();
        TimerTask timeoutTask = new PinTimeoutTask(this);
        timer.schedule(timeoutTask, 0,1000);

        // Focus together with the SOFT_INPUT_STATE_VISIBLE window mode brings the keyboard up on
        // the PIN field.
        pinEntry.setFocusable(true);pinEntry.requestFocus();

        // Every text change, typed or set in code, runs onTextChanged below, which drives the
        // blank message, the icon and auto-submit.
        pinEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {

                // pinValue is refreshed before the checks, so the toggle always writes back the
                // latest digits.
                pinValue = pinEntry.getText().toString();
                // An empty field shows the blank message. This also happens when a failed
                // confirmation clears the field with setText(""), before that callback sets its
                // own message.
                if (pinEntry.getText().toString().length() == 0){
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText("PIN 2 can\u2019t be blank");
                } else {
                    errorText.setVisibility(View.INVISIBLE);
                }

                // The icon is visible at exactly the lengths the toggle accepts, 0 and 6; at 3
                // digits, for example, it is hidden and a click would change nothing.
                if ((pinEntry.getText().toString().length() == 0 || pinEntry.getText().toString().length() == 6))
                {
                    visibilityIcon.setVisibility(View.VISIBLE);
                }else{
                    visibilityIcon.setVisibility(View.INVISIBLE);
                }

                // Reaching six characters submits at once unless the toggle is rewriting the text,
                // which would otherwise submit the same PIN again on every show or hide.
                if (!pinRewriting && (pinEntry.getText().toString().length() != 0) && (pinEntry.getText().toString().length() == 6))
                {
                    submitPin();

                   // new Handler() binds to the main looper because TextWatcher callbacks run on
                   // the UI thread; the button is set enabled 5000 ms after the submit.
                   new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextButton.setEnabled(true);
                        }
                    }, 5000);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        pinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the action bits of actionId are compared, so flag bits do not hide a Done
                // action. Returning false lets the default editor handling continue.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    submitPin();
                }
                return false;
            }
        });
    }

    /**
     * Checks length, then connectivity, then starts the service chain. Five digits, for example,
     * only set the inline error and nothing is sent.
     */
    public void  submitPin() {

        if (pinEntry.getText().toString().length() != 6)
        {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText("PIN 2 can\u2019t be less than 6 digits");
        }else if(!NetworkUtils.isOnline(Transc_Pin_6digit.this)){
            ApiHelper.showAlert(Transc_Pin_6digit.this, "Please check your Internet Connection");
        }else{
            errorText.setVisibility(View.INVISIBLE);
            // A non-empty hash means the intent already named the transaction, so requestUuid and
            // requestHash are confirmed directly. An empty hash takes the else branch, which first
            // asks the service for the pending operation.
            if (requestHash.length() != 0) {

                // Indeterminate and not cancelable, so the user cannot leave it; each callback
                // that ends the chain below dismisses it.
                progressDialog = ProgressDialog.show(Transc_Pin_6digit.this, "Processing", "Please wait...", true, false);

                // The field is assigned before initService so the nested listeners reach the same
                // instance through it.
                smartIdService = SmartIdService.getInstance(Transc_Pin_6digit.this);
                final InitServiceListener initServiceListener = new InitServiceListener() {
                    @Override
                    public void onInitServiceSuccess(String traceID, SmartIdError[] serviceErrors) {
                        Log.v("Success", traceID);
                        // Runs only after a successful init. Each later call is made from the
                        // success callback of the one before, so the steps never overlap.
                        smartIdService.getAccounts(ApiHelper.appName, new GetAccountsListener() {
                            @Override
                            public void onGetAccountsSuccess(String traceID, GetAccountsResp getAccountsResp) {
                                Log.v("getAccountsResp", "" + getAccountsResp);
                                Log.v("Test", "Test");
                                // Uses the first returned account. The list must hold at least one
                                // entry, because get(0) on an empty list throws
                                // IndexOutOfBoundsException.
                                smartIdService.getAccountStatus(ApiHelper.appName, getAccountsResp.getAccounts().get(0).getAccountUUID(), new GetAccountStatusListener() {
                                    @Override
                                    public void onGetAccountStatusSuccess(String traceID, GetAccountStatusResp getAccountStatusResp) {
                                        Log.v("getAccountStatusResp", "" + getAccountStatusResp);

                                        // The PIN is read from the field at confirm time, together
                                        // with the UUID and hash taken from the intent extras.
                                        smartIdService.confirmTransaction(ApiHelper.appName, pinEntry.getText().toString(), requestUuid, requestHash, new ConfirmTransactionListener() {
                                            @Override
                                            public void onConfirmTransactionSuccess(String traceID, ConfirmTransactionResp confirmTransactionResp) {
                                                requestStatus = "Done";
                                                Log.v("confirmTransactionResp1", "" + confirmTransactionResp);
                                                progressDialog.dismiss();
                                                // An empty currentFlow leads to the acceptance
                                                // screen; otherwise the screen just closes.
                                                if (ApiHelper.currentFlow.length() == 0) {
                                                    Intent i = new Intent(Transc_Pin_6digit.this, Auth_Accepted.class);
                                                    i.putExtra("type", "Authz");
                                                    i.putExtra("requestor", requestorName);
                                                    startActivity(i);
                                                    finish();
                                                } else {
                                                    finish();
                                                }
                                            }

                                            @Override
                                            public void onConfirmTransactionFailed(String traceID, SmartIdError smartIdError) {
                                                progressDialog.dismiss();
                                                // Clearing the entry fires the watcher, which shows
                                                // the blank message. Branches that set errorText
                                                // replace it, and the emptied field is ready for a
                                                // new PIN.
                                                pinEntry.setText("");
                                                // Code 50002 shows a fixed dialog whose proceed
                                                // button starts Splash_Screen and finishes this
                                                // screen; error codes here are compared as long
                                                // values.
                                                if (smartIdError.getCode() == 50002L) {
                                                    requestStatus = "Done";
                                                    final Dialog dialog = new Dialog(Transc_Pin_6digit.this);
                                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                    // Not cancelable, so back presses and outside taps
                                                    // cannot dismiss it; the proceed button is the only
                                                    // way out.
                                                    dialog.setCancelable(false);
                                                    dialog.setContentView(R.layout.activity_wronge_image);
                                                    Button bt_proceed = (Button) dialog.findViewById(R.id.btn_proceed);
                                                    bt_proceed.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Intent i = new Intent(Transc_Pin_6digit.this, Splash_Screen.class);
                                                            startActivity(i);
                                                            finish();
                                                        }
                                                    });

                                                    ApiHelper apiHelper = new ApiHelper();
                                                    TextView messageText = (TextView) dialog.findViewById(R.id.tv_jioid);
                                                    messageText.setText("Please restart authorization process for " + requestorName);
                                                    dialog.show();
                                                } else if (smartIdError.getCode() == -31008L) {
                                                    // Code -31008 keeps the screen open with the
                                                    // enteredwrong string and an emptied field. It is
                                                    // the only confirm failure that leaves requestStatus
                                                    // unchanged.
                                                    wrongPinCount++;
                                                    String errorCode = String.valueOf(smartIdError.getCode());
                                                    errorText.setVisibility(View.VISIBLE);
                                                    errorText.setText(getResources().getString(R.string.enteredwrong));
                                                } else if (smartIdError.getCode() == -31019L) {
                                                    requestStatus = "Done";
                                                    // The error must carry lock info for this code. The
                                                    // lock duration is split into whole hours and
                                                    // leftover minutes, and any remaining seconds are
                                                    // dropped. For example, 5400 gives "1 hours 30
                                                    // minutes", 7200 gives minutes 0 and just "2 hours",
                                                    // 90 gives "0 hours 1 minutes" and 59 gives "0
                                                    // hours". Max_Pin_exceeded receives the text under
                                                    // "hours".
                                                    int seconds = smartIdError.getServiceAccountKeyStatus().getLockInfo().getLockDurationSec();
                                                    int hours = seconds / 3600;
                                                    int minutes = (seconds % 3600) / 60;
                                                    if (minutes != 0) {
                                                        Intent i = new Intent(Transc_Pin_6digit.this, Max_Pin_exceeded.class);
                                                        i.putExtra("hours", hours + " hours " + minutes + " minutes");
                                                        startActivity(i);
                                                        finish();
                                                    } else {
                                                        Intent i = new Intent(Transc_Pin_6digit.this, Max_Pin_exceeded.class);
                                                        i.putExtra("hours", hours + " hours");
                                                        startActivity(i);
                                                        finish();
                                                    }
                                                } else if (smartIdError.getCode() == -31005L || smartIdError.getCode() == -31001L || smartIdError.getCode() == -31002L) {
                                                    requestStatus = "Done";
                                                    if (ApiHelper.findErrorMessage("" + smartIdError.getCode()).length() != 0) {
                                                        showAlertDialog(ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                                                    } else {
                                                        showAlertDialog("Something went wrong. Please check your network connection and try again.");
                                                    }
                                                } else {
                                                    requestStatus = "Done";
                                                    // Other codes are looked up into a local
                                                    // errorMessage that hides the field of the same
                                                    // name. A case-insensitive match on "RP request not
                                                    // found" gets the expiry alert naming the requestor
                                                    // instead of the looked-up text.
                                                    String errorMessage = ApiHelper.findErrorMessage("" + smartIdError.getCode());
                                                    if (ApiHelper.findErrorMessage("" + smartIdError.getCode()).equalsIgnoreCase("RP request not found")) {
                                                        ApiHelper.showClosingAlert(Transc_Pin_6digit.this, "AUTHORIZATION request from " + requestorName + " has been expired due to timeout or security concerns. Please go back to the same App or Portal and re-initiate your session");
                                                    } else {
                                                        if (errorMessage.length() != 0) {
                                                            showAlertDialog(ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                                                        } else {
                                                            showAlertDialog("Something went wrong. Please check your network connection and try again.");
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onGetAccountStatusFailed(String traceID, SmartIdError smartIdError) {
                                        // This failure goes to ApiHelper.showAlert rather than
                                        // showAlertDialog, and the error's string form is stored
                                        // in the errorMessage field.
                                        requestStatus = "Done";
                                        errorMessage = "error :" + smartIdError;
                                        progressDialog.dismiss();
                                        if (ApiHelper.findErrorMessage("" + smartIdError.getCode()).length() != 0) {
                                            ApiHelper.showAlert(Transc_Pin_6digit.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                                        } else {
                                            ApiHelper.showAlert(Transc_Pin_6digit.this, "Something went wrong. Please check your network connection and try again.");
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onGetAccountsFailed(String traceID, SmartIdError smartIdError) {
                                // getAccounts and initService failures map the code the same way:
                                // the findErrorMessage text when it is non-empty, otherwise the
                                // generic network message.
                                requestStatus = "Done";
                                progressDialog.dismiss();
                                if (ApiHelper.findErrorMessage("" + smartIdError.getCode()).length() != 0) {
                                    ApiHelper.showAlert(Transc_Pin_6digit.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                                } else {
                                    ApiHelper.showAlert(Transc_Pin_6digit.this, "Something went wrong. Please check your network connection and try again.");
                                }
                            }
                        });
                    }

                    @Override
                    public void onInitServiceFailed(String traceID, SmartIdError smartIdError) {
                        requestStatus = "Done";
                        progressDialog.dismiss();
                        Log.v("failure", traceID);
                        if (ApiHelper.findErrorMessage("" + smartIdError.getCode()).length() != 0) {
                            ApiHelper.showAlert(Transc_Pin_6digit.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                        } else {
                            ApiHelper.showAlert(Transc_Pin_6digit.this, "Something went wrong. Please check your network connection and try again.");
                        }
                    }
                };

                // Nothing after this call in submitPin depends on the result, which arrives only
                // through the listener.
                smartIdService.initService(ApiHelper.appName, initServiceListener);
            }else {
                // Same spinner and service setup as above; this chain adds getPendingOperation
                // between the status check and the confirmation.
                progressDialog = ProgressDialog.show(Transc_Pin_6digit.this, "Processing", "Please wait...", true, false);

                smartIdService = SmartIdService.getInstance(Transc_Pin_6digit.this);
                final InitServiceListener initServiceListener = new InitServiceListener() {
                    @Override
                    public void onInitServiceSuccess(String traceID, SmartIdError[] serviceErrors) {
                        Log.v("Success", traceID);
                        smartIdService.getAccounts(ApiHelper.appName, new GetAccountsListener() {
                            @Override
                            public void onGetAccountsSuccess(String traceID, GetAccountsResp getAccountsResp) {
                                Log.v("getAccountsResp", "" + getAccountsResp);
                                Log.v("Test", "Test");
                                // As in the hash path, the first account is used, so the list must
                                // not be empty.
                                smartIdService.getAccountStatus(ApiHelper.appName, getAccountsResp.getAccounts().get(0).getAccountUUID(), new GetAccountStatusListener() {
                                    @Override
                                    public void onGetAccountStatusSuccess(String traceID, GetAccountStatusResp getAccountStatusResp) {
                                        Log.v("getAccountStatusResp", "" + getAccountStatusResp);
                                        // The account UUID for the pending-operation query comes
                                        // from the status response, not from the accounts list.
                                        smartIdService.getPendingOperation(ApiHelper.appName, getAccountStatusResp.getAccountUUID(), new GetPendingOperationListener() {
                                            @Override
                                            public void onGetPendingOperationSuccess(String traceID, GetPendingOperationResp getPendingOperationResp) {
                                                Log.v("getPendingOperationResp", "" + getPendingOperationResp);
                                                // Only a pending transaction is confirmed. Any other
                                                // pending operation just dismisses the spinner and
                                                // leaves the screen waiting with the PIN still
                                                // entered.
                                                if (getPendingOperationResp.isTransaction()) {
                                                    GetTransactionResp getTransactionResp = getPendingOperationResp.getTransactionResp();
                                                    // The pending transaction's UUID and first
                                                    // verification code take the place of requestUuid
                                                    // and requestHash; the codes array must hold at
                                                    // least one entry.
                                                    smartIdService.confirmTransaction(ApiHelper.appName, pinEntry.getText().toString(), getTransactionResp.getTransactionUUID(), getTransactionResp.getVerificationCodes()[0], new ConfirmTransactionListener() {
                                                        @Override
                                                        public void onConfirmTransactionSuccess(String traceID, ConfirmTransactionResp confirmTransactionResp) {
                                                            requestStatus = "Done";
                                                            Log.v("confirmTransactionResp1", "" + confirmTransactionResp);
                                                            progressDialog.dismiss();
                                                            // Success is handled as in the hash path: an empty
                                                            // ApiHelper.currentFlow opens Auth_Accepted with
                                                            // type "Authz" and the requestor, and any other
                                                            // value only finishes.
                                                            if (ApiHelper.currentFlow.length() == 0) {
                                                                Intent i = new Intent(Transc_Pin_6digit.this, Auth_Accepted.class);
                                                                i.putExtra("type", "Authz");
                                                                i.putExtra("requestor", requestorName);
                                                                startActivity(i);
                                                                finish();
                                                            } else {
                                                                finish();
                                                            }
                                                        }

                                                        @Override
                                                        public void onConfirmTransactionFailed(String traceID, SmartIdError smartIdError) {
                                                            progressDialog.dismiss();
                                                            // Failures are handled code by code as in the hash
                                                            // path; clearing the field again runs the watcher
                                                            // before the branch's message is set.
                                                            pinEntry.setText("");
                                                            if (smartIdError.getCode() == 50002L) {
                                                                requestStatus = "Done";
                                                                final Dialog dialog = new Dialog(Transc_Pin_6digit.this);
                                                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                                dialog.setCancelable(false);
                                                                dialog.setContentView(R.layout.activity_wronge_image);
                                                                Button bt_proceed = (Button) dialog.findViewById(R.id.btn_proceed);
                                                                bt_proceed.setOnClickListener(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        Intent i = new Intent(Transc_Pin_6digit.this, Splash_Screen.class);
                                                                        startActivity(i);
                                                                        finish();
                                                                    }
                                                                });

                                                                ApiHelper apiHelper = new ApiHelper();
                                                                TextView messageText = (TextView) dialog.findViewById(R.id.tv_jioid);
                                                                messageText.setText("Please restart authorization process for " + requestorName);
                                                                dialog.show();
                                                            } else if (smartIdError.getCode() == -31008L) {

                                                                // The field is now empty and the screen stays, so a
                                                                // new six-digit entry submits again through the
                                                                // watcher.
                                                                wrongPinCount++;
                                                                String errorCode = String.valueOf(smartIdError.getCode());
                                                                errorText.setVisibility(View.VISIBLE);
                                                                errorText.setText(getResources().getString(R.string.enteredwrong));
                                                            } else if (smartIdError.getCode() == -31019L) {
                                                                requestStatus = "Done";
                                                                // Same duration split as above; for example, 3660
                                                                // seconds gives "1 hours 1 minutes".
                                                                int seconds = smartIdError.getServiceAccountKeyStatus().getLockInfo().getLockDurationSec();
                                                                int hours = seconds / 3600;
                                                                int minutes = (seconds % 3600) / 60;
                                                                if (minutes != 0) {
                                                                    Intent i = new Intent(Transc_Pin_6digit.this, Max_Pin_exceeded.class);
                                                                    i.putExtra("hours", hours + " hours " + minutes + " minutes");
                                                                    startActivity(i);
                                                                    finish();
                                                                } else {
                                                                    Intent i = new Intent(Transc_Pin_6digit.this, Max_Pin_exceeded.class);
                                                                    i.putExtra("hours", hours + " hours");
                                                                    startActivity(i);
                                                                    finish();
                                                                }
                                                            } else if (smartIdError.getCode() == -31005L || smartIdError.getCode() == -31001L || smartIdError.getCode() == -31002L) {
                                                                requestStatus = "Done";
                                                                if (ApiHelper.findErrorMessage("" + smartIdError.getCode()).length() != 0) {
                                                                    showAlertDialog(ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                                                                } else {
                                                                    showAlertDialog("Something went wrong. Please check your network connection and try again.");
                                                                }
                                                            } else {
                                                                requestStatus = "Done";
                                                                String errorMessage = ApiHelper.findErrorMessage("" + smartIdError.getCode());
                                                                // The "RP request not found" text again triggers the
                                                                // expiry alert with the requestor name.
                                                                if (ApiHelper.findErrorMessage("" + smartIdError.getCode()).equalsIgnoreCase("RP request not found")) {
                                                                    ApiHelper.showClosingAlert(Transc_Pin_6digit.this, "AUTHORIZATION request from " + requestorName + " has been expired due to timeout or security concerns. Please go back to the same App or Portal and re-initiate your session");
                                                                } else {
                                                                    if (errorMessage.length() != 0) {
                                                                        showAlertDialog(ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                                                                    } else {
                                                                        showAlertDialog("Something went wrong. Please check your network connection and try again.");
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    // With no transaction pending, nothing is confirmed
                                                    // and requestStatus stays as it was.
                                                    progressDialog.dismiss();
                                                }
                                            }

                                            @Override
                                            public void onGetPendingOperationFailed(String traceID, SmartIdError smartIdError) {
                                                // The errorMessage field gets the error's string
                                                // form; the local declared next shadows it for the
                                                // lookup, so the field is not changed again.
                                                errorMessage = "error :" + smartIdError;
                                                progressDialog.dismiss();
                                                String errorMessage = ApiHelper.findErrorMessage("" + smartIdError.getCode());
                                                if (ApiHelper.findErrorMessage("" + smartIdError.getCode()).equalsIgnoreCase("RP request not found")) {
                                                    ApiHelper.showClosingAlert(Transc_Pin_6digit.this, "AUTHORIZATION request from " + requestorName + " has been expired due to timeout or security concerns. Please go back to the same App or Portal and re-initiate your session");
                                                } else {
                                                    if (errorMessage.length() != 0) {
                                                        ApiHelper.showAlert(Transc_Pin_6digit.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                                                    } else {
                                                        ApiHelper.showAlert(Transc_Pin_6digit.this, "Something went wrong. Please check your network connection and try again.");
                                                    }
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onGetAccountStatusFailed(String traceID, SmartIdError smartIdError) {
                                        // Unlike the hash path, this failure leaves requestStatus
                                        // unchanged.
                                        errorMessage = "error :" + smartIdError;
                                        progressDialog.dismiss();
                                        if (ApiHelper.findErrorMessage("" + smartIdError.getCode()).length() != 0) {
                                            ApiHelper.showAlert(Transc_Pin_6digit.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                                        } else {
                                            ApiHelper.showAlert(Transc_Pin_6digit.this, "Something went wrong. Please check your network connection and try again.");
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onGetAccountsFailed(String traceID, SmartIdError smartIdError) {
                                requestStatus = "Done";
                                progressDialog.dismiss();
                                if (ApiHelper.findErrorMessage("" + smartIdError.getCode()).length() != 0) {
                                    ApiHelper.showAlert(Transc_Pin_6digit.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                                } else {
                                    ApiHelper.showAlert(Transc_Pin_6digit.this, "Something went wrong. Please check your network connection and try again.");
                                }
                            }
                        });
                    }

                    @Override
                    public void onInitServiceFailed(String traceID, SmartIdError smartIdError) {
                        requestStatus = "Done";
                        progressDialog.dismiss();
                        Log.v("failure", traceID);
                        if (ApiHelper.findErrorMessage("" + smartIdError.getCode()).length() != 0) {
                            ApiHelper.showAlert(Transc_Pin_6digit.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                        } else {
                            ApiHelper.showAlert(Transc_Pin_6digit.this, "Something went wrong. Please check your network connection and try again.");
                        }
                    }
                };

                // Starts this chain the same way, with the no-hash listener.
                smartIdService.initService(ApiHelper.appName, initServiceListener);
            }

        }
    }

    /**
     * Reuses the activity_wronge_image layout with its title replaced and a blue proceed button.
     * The dialog cannot be cancelled, so the button is its only exit.
     */
    private void showAlertDialog(String msg){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);
        TextView textView = (TextView)dialog.findViewById(R.id.tv_wrongpin);
        textView.setText("Example Auth Alert!");
        Button bt_proceed=(Button) dialog.findViewById(R.id.btn_proceed);
        bt_proceed.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue,null));
        bt_proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishAffinity closes the activities of this task, and System.exit(0) then ends
                // the process.
                finishAffinity();
                System.exit(0);
            }
        });
        ApiHelper apiHelper = new ApiHelper();
        TextView messageText = (TextView)dialog.findViewById(R.id.tv_jioid);
        messageText.setText(msg);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Writes "yes" under isDestroyed through the application context; onCreate reads this
        // value on a later launch to decide on the biometric prompt.
        ApiHelper apiHelper = new ApiHelper();
        apiHelper.savePreference(getApplicationContext(), "isDestroyed", "yes");
        Log.d("detectit","ActivityRejectRequest onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // onStop writes the same value, so leaving the screen without destroying it, such as
        // switching apps, also leads to the biometric prompt on the next onCreate when isEnabled
        // is "yes".
        ApiHelper apiHelper = new ApiHelper();
        apiHelper.savePreference(getApplicationContext(), "isDestroyed", "yes");
        Log.d("detectit","ActivityRejectRequest onStop");
        super.onStop();
    }

    /**
     * Assigned in submitPin before initService; the nested listeners call each next step through
     * this field.
     */
    private SmartIdService smartIdService;
}
