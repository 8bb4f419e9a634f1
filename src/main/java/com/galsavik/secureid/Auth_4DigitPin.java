/*
 * Runs a PIN confirmation screen that approves an authentication request through SmartIdService,
 * sometimes behind a biometric prompt first. onCreate either shows the biometric prompt or builds
 * the screen directly. setupPinScreen reads the request from the launching intent and wires the
 * PIN field, visibility toggle, Next button and an optional per-second countdown; a full
 * four-digit entry calls submitPin. submitPin chains initService, getAccounts and
 * getAccountStatus, then either confirms the transaction named by the intent's hash and UUID or
 * fetches the account's pending operation and confirms that, each call issued from the previous
 * call's success callback. The status field links these paths to the countdown, since any
 * non-empty value makes the next countdown tick cancel the timer task before it can show its
 * timeout dialog. Lifecycle callbacks store an isDestroyed preference that the next onCreate reads
 * to choose the biometric path.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleObserver;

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
 * The screen's views and request data are kept in fields because the nested SmartIdService
 * callbacks, the countdown task and the toggle listener read them long after setupPinScreen has
 * returned.
 */
public class Auth_4DigitPin extends AppCompatActivity implements LifecycleObserver {
    /**
     * Filled once in setupPinScreen with "for " followed by the requestorName extra.
     */
    private TextView tvFrom;
    /**
     * Inline message under the PIN field. It shows the blank-PIN, short-PIN and wrong-PIN texts
     * and is hidden again once the entry is non-empty or a submit passes the length check.
     */
    private TextView errorText;
    /**
     * Set from SmartIdService.getInstance at the start of each chain in submitPin; every nested
     * callback of that chain calls the next step through this field.
     */
    private SmartIdService smartIdService;
    private TextView displayTextView;
    /**
     * The executor and both biometric fields are assigned only in startBiometricAuth, so they stay
     * null when onCreate goes straight to setupPinScreen.
     */
    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    /**
     * Looked up in onCreate rather than setupPinScreen because setupPinScreen attaches its click
     * listener and the text watcher disables and re-enables it.
     */
    Button nextButton;
    /**
     * requestorName, uuid, transactionHash, timeout and displayText come from intent extras in
     * setupPinScreen. transactionHash and timeout start as empty strings, and an empty value means
     * "not given": no countdown for timeout, and the pending-operation path for transactionHash.
     * errorMessage holds the text of the last account-status or pending-operation failure.
     */
    String requestorName,displayText,transactionHash="",timeout="",uuid,errorMessage;
    /**
     * Kept in step with the entry by the text watcher on every change, so the visibility toggle
     * can write the same digits back after it switches the input type.
     */
    public String pinText;
    PinEntryEditText pinEntry;
    /**
     * Visible only while the entry holds 0 or 4 characters; the watcher switches it on every
     * change.
     */
    ImageView visibilityToggle;
    /**
     * wrongPinCount grows by one for each -31008 confirm failure in this instance.
     * remainingSeconds is the countdown value, loaded from the timeout extra and lowered once per
     * timer tick.
     */
    int wrongPinCount=0,remainingSeconds;
    /**
     * Empty until a final outcome. Success, lock, restart, exit and most error branches set it to
     * "Done", which the countdown treats as a stop signal.
     */
    String status="";
    /**
     * Uptime in milliseconds; startTime is reset at the top of every submitPin call, and endTime
     * is only taken on a successful confirm in the hash branch.
     */
    private long startTime, endTime;
    /**
     * A Boolean object that stays null until setupPinScreen sets it to false; true means the
     * digits are shown as plain numbers.
     */
    Boolean pinVisible;
    // True while the visibility toggle writes the entry back, so the watcher does not submit.
    private boolean pinRewriting;

    /**
     * Shows a non-cancelable alert with the given body text. Its only button sets status so the
     * countdown stops, then closes the whole task and ends the process, so the user cannot go back
     * into the flow from this alert.
     */
    private void showErrorDialog(String errorMessage) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancel disabled, back presses and taps outside do not close the dialog; the proceed
        // button is the only way out.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);

        TextView tv_wrongpin = (TextView) dialog.findViewById(R.id.tv_wrongpin);
        // Title view of the shared alert layout; the message passed in goes into tv_jioid below.
        tv_wrongpin.setText("Jio SecureID Alert!");

        Button btn_proceed = (Button) dialog.findViewById(R.id.btn_proceed);
        btn_proceed.setBackground((getResources().getDrawable(R.drawable.btn_proceedblue, null)));

        btn_proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                status="Done";
                // finishAffinity closes this activity and the ones below it in the same task;
                // System.exit(0) then ends the process instead of leaving it idle.
                finishAffinity();
                System.exit(0);
            }
        });
        ApiHelper apiHelper=new ApiHelper();
        TextView tv_jioid = (TextView) dialog.findViewById(R.id.tv_jioid);
        tv_jioid.setText(errorMessage);
        dialog.show();

    }
    /**
     * Checks whether weak biometrics can be used, then builds and shows the prompt whatever that
     * check returned. Only a successful match goes on to setupPinScreen; after an error alert the
     * PIN screen stays unset, so the layout is visible with none of its listeners attached.
     */
    public void startBiometricAuth() {
        BiometricManager biometricManager = BiometricManager.from(this);
        // No case here returns, so every result, including ones not listed, falls through to
        // creating and showing the prompt. The switch only logs or opens enrollment.
        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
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
                enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                        BiometricManager.Authenticators.BIOMETRIC_WEAK);
                // Request code 1111. The enrollment screen is started while this method goes on to
                // show the prompt right after.
                startActivityForResult(enrollIntent, 1111);
                break;
        }

        // Create a new instance and kicks off the prompt on the provided activity.
        executor = ContextCompat.getMainExecutor(this);

        biometricPrompt = new BiometricPrompt(Auth_4DigitPin.this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);


                // Codes 9, 10 and 13 show their own alert; other errors show the system's error
                // text. The PIN screen is not set up after any error.
                if(errorCode==9) {
                    ApiHelper.showWarningAlert(Auth_4DigitPin.this, "Fingerprint Sensor is disabled. Please enable by lock/unlocking your device");

                }
                else if(errorCode==10){
                    ApiHelper.showSecurityAlert(Auth_4DigitPin.this, "For your security JioSecure ID is only used when it is unlocked");
                }else if(errorCode==13){
                    ApiHelper.showSecurityAlert(Auth_4DigitPin.this, "For your security JioSecure ID is only used when it is unlocked");
                }else{
                    ApiHelper.showWarningAlert(Auth_4DigitPin.this, errString.toString());
                }


            }
            @Override
            public void onAuthenticationFailed() {
                // Called when a biometric is read but not matched. Only super runs, so no alert
                // appears and the prompt stays with the system for another try.
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Runs on the main executor, so building the PIN screen here touches views on the
                // UI thread, just as the direct call from onCreate does.
                setupPinScreen();
            }
        });

        // A prompt limited to biometrics without device credential must have negative button text
        // or build() throws. Pressing Cancel arrives in onAuthenticationError above, not in a
        // separate callback.
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
        builder.setTitle("Unlock Jio SecureID");
        builder.setSubtitle("Unlock your screen with face or fingerprint");
        builder.setNegativeButtonText("Cancel");
        promptInfo = builder.build();

        biometricPrompt.authenticate(promptInfo);



    }
    /**
     * Builds the PIN screen once, after setContentView, either directly from onCreate or after a
     * successful biometric match. It reads the request extras, then wires the visibility toggle,
     * the Next button, the optional countdown, the text watcher and the keyboard Done action.
     * Every later step depends on the fields set here.
     */
    public void setupPinScreen(){

        // Asks for the soft keyboard to be shown when this window gets focus, so PIN entry can
        // start without a tap.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        tvFrom = (TextView) findViewById(R.id.tv_from);
        displayTextView = (TextView) findViewById(R.id.displayText);
        visibilityToggle = (ImageView) findViewById(R.id.iv_visible);

        // Resets the shared ApiHelper.screenFlag; after this block it is false whichever value it
        // had before.
        if(ApiHelper.screenFlag)
        {
            ApiHelper.screenFlag=false;
        }

        // Any exception in this block, such as getExtras returning null, is caught and leaves
        // transactionHash empty, which sends submitPin down the pending-operation path. Fields set
        // before the failure keep their values; fields not yet reached keep their initial ones.
        try {
            Bundle extras = getIntent().getExtras();

            // The only extra read without a default, so it is null when the intent does not carry
            // it; the other four fall back to "".
            requestorName = extras.getString("requestorName");
            uuid = extras.getString("UUID", "");
            transactionHash = extras.getString("hash", "");
            timeout = extras.getString("time", "");
            displayText = extras.getString("displayText", "");

            // The two labels are written inside the try, so a missing extras bundle leaves them
            // with the layout's own text.
            tvFrom.setText("for "+requestorName);
            displayTextView.setText(displayText);

        }
        catch (Exception ex)
        {
            transactionHash="";
        }

         // Set before the toggle listener is attached, because the listener reads pinVisible as a
         // boolean on its first click.
         pinVisible = false;
        visibilityToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is raised before either setText call and lowered after both branches,
                // so each rewrite passes through the watcher without submitting.
                pinRewriting = true;
                // The toggle acts only on an empty or complete entry. For example, with "12" typed
                // neither branch runs and only the flag is set and cleared.
                if (!pinVisible&&(pinEntry.getText().length() == 4||pinEntry.getText().length() == 0)) {
                    // Plain TYPE_CLASS_NUMBER shows the digits. Changing the input type can clear
                    // or reformat the field, which is why pinText is written back right after.
                    pinEntry.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // Writes the watcher's copy back into the field. For example, "1234" on screen
                    // is shown as plain "1234", with no second submitPin because pinRewriting is
                    // still true.
                    pinEntry.setText(pinText);
                    pinVisible = true;
                    visibilityToggle.setBackground(getDrawable(R.drawable.ic_baseline_visibility_off_24));
                } else if (pinVisible&&(pinEntry.getText().length() == 4||pinEntry.getText().length() == 0)) {
                    // Adding the password variation masks the digits again; the same write-back of
                    // pinText follows.
                    pinEntry.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
                    pinEntry.setText(pinText);
                    pinVisible = false;

                    visibilityToggle.setBackground(getDrawable(R.drawable.ic_baseline_remove_red_eye_24));
                }
                pinRewriting = false;
            }
        });


        // A tap on Next submits whatever is in the field; submitPin itself rejects anything other
        // than four characters.
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                submitPin();
            }
        });

        // An empty timeout extra means no countdown and no timeout dialog on this screen.
        if (timeout.length()!=0) {

            // The extra must hold a decimal integer; it is taken as a count of one-second ticks.
            remainingSeconds = Integer.parseInt(timeout);

            // java.util.Timer runs the task on its own background thread. Each tick only posts to
            // the UI thread, so status, remainingSeconds and the dialog are all handled on the
            // main thread.
            Timer t = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // cancel() stops the enclosing TimerTask
                            if (status.length()!=0) {
                                cancel();
                            }
                            else if (remainingSeconds == 0) {
                                cancel();

                                Dialog dialog = new Dialog(Auth_4DigitPin.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                // Not cancelable, so the only way out of the timeout alert is the
                                // try-again button.
                                dialog.setCancelable(false);
                                dialog.setContentView(R.layout.activity_wronge_image);

                                TextView tv_wrongpin = (TextView) dialog.findViewById(R.id.tv_wrongpin);
                                tv_wrongpin.setText("Authentication Failed");

                                Button btn_proceed = (Button) dialog.findViewById(R.id.btn_proceed);
                                btn_proceed.setBackground((getResources().getDrawable(R.drawable.btn_proceedtryagain, null)));

                                btn_proceed.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The try-again button closes the alert, starts
                                        // Splash_Screen and finishes this screen, so a new request
                                        // has to begin from the splash screen.
                                        dialog.cancel();
                                        Intent intent = new Intent(Auth_4DigitPin.this, Splash_Screen.class);
                                        startActivity(intent);
                                        finish();

                                    }
                                });
                                ApiHelper apiHelper=new ApiHelper();
                                TextView tv_jioid = (TextView) dialog.findViewById(R.id.tv_jioid);
                                // Body text of the timeout alert; the title set above reads
                                // "Authentication Failed".
                                tv_jioid.setText("Authentication request failed due to timeout.");
                                dialog.show();


                            } else {
                                // Runs only while status is empty and the count is above zero, so
                                // the value never goes below zero.
                                remainingSeconds--;
                            }
                        }
                    });
                }
            };

            // A delay of 0 and a period of 1000 ms: the first tick runs at once and then one runs
            // every second until the task cancels itself.
            t.schedule(tt, 0, 1000);
        }
        // errorText and pinEntry are looked up after the toggle and Next listeners are attached.
        // This works because those listeners only read the fields when clicked, by which time both
        // are set.
        errorText = (TextView) findViewById(R.id.moberror1);
        pinEntry = (PinEntryEditText) findViewById(R.id.txt_pin_entry2);
        // Focus goes to the PIN field so the keyboard requested above types into it right away.
        pinEntry.setFocusable(true);
        pinEntry.requestFocus();


        // All logic is in onTextChanged, which runs on every edit, including the clears after a
        // failed confirm and the toggle's rewrites.
        pinEntry.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Updated before any check, so pinText always matches the field, even during a
                // toggle rewrite.
                pinText = pinEntry.getText().toString();
                // An empty field shows the blank-PIN text. After a failed confirm clears the
                // entry, this text appears first and a wrong-PIN branch then replaces it.
                if (pinEntry.getText().toString().length() != 0) {
                    errorText.setVisibility(View.INVISIBLE);
                } else {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText("PIN 1 can’t be blank");


                }

                //Set visibility icon here
                if (pinEntry.getText().toString().length() == 0 || pinEntry.getText().toString().length() == 4) {
                    visibilityToggle.setVisibility(View.VISIBLE);

                } else {
                    visibilityToggle.setVisibility(View.INVISIBLE);
                }

                //Set pin 4-digit complete
                if (!pinRewriting && pinEntry.getText().toString().length() != 0 && pinEntry.getText().toString().length() == 4) {

                    // Next stays disabled for 5000 ms after an automatic submit, so a tap right
                    // after the fourth digit does not start a second service chain within that
                    // window.
                    nextButton.setEnabled(false);

                    submitPin();
                    // A Handler made with no arguments uses the current thread's looper, which is
                    // the UI thread here, so the re-enable runs on the main thread.
                    Handler handler = new Handler();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextButton.setEnabled(true);
                        }
                    }, 5000);
                }
            }


            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });

        // The keyboard's Done action also submits. The mask keeps only the action bits of actionId
        // before the comparison.
        pinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_DONE:

                        submitPin();
                        break;
                    default:
                        return false;
                }

                // Both branches return false, so the editor action is reported as not consumed and
                // the keyboard's default handling still runs after submitPin.
                return false;
            }

        });

    }

    /**
     * Checks length and connectivity, then starts one of two SmartIdService chains. Each call is
     * made from the previous call's success callback, so nothing after initService runs unless
     * every step before it succeeded. A non-empty transactionHash confirms that transaction with
     * the intent's UUID; an empty one fetches the account's pending operation and confirms that.
     */
    public void submitPin(){
        // Taken before the checks, so the time logged on success covers the whole chain from this
        // call to the confirm callback.
        startTime = SystemClock.uptimeMillis();
        // Any length other than four, including zero, stops here with the short-PIN text and no
        // service call.
        if (pinEntry.getText().toString().length() != 4) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText("PIN 1 can’t be less than 4 digits");

        }
        else if(NetworkUtils.isOnline(Auth_4DigitPin.this))
        {
            errorText.setVisibility(View.INVISIBLE);

            // Hash branch: the intent named the transaction, so it is confirmed directly with the
            // intent's UUID and hash, without asking for the pending operation.
            if (transactionHash.length() != 0) {
                smartIdService = SmartIdService.getInstance(Auth_4DigitPin.this);

                // Every call in the chain passes the same ApiHelper.smartIdTag.
                smartIdService.initService(ApiHelper.smartIdTag,
                        new InitServiceListener() {
                            @Override
                            public void onInitServiceFailed(String message, SmartIdError smartIdError) {
                                // Init failure shows an alert through ApiHelper.showAlert and sets
                                // status, so the countdown stops.
                                status = "Done";
                                Log.v("failure", message);
                                String appErrorMessage = ApiHelper.getErrorMessage("" + smartIdError.getCode());
                                // The error mapping used in the failure callbacks: a message
                                // containing "SSL" gets the generic network text; otherwise the
                                // text from ApiHelper.getErrorMessage for the code is shown when
                                // non-empty, and the generic text is shown when it is empty.
                                if (smartIdError.getMessage().contains("SSL")) {
                                    ApiHelper.showAlert(Auth_4DigitPin.this, "Something went wrong. Please check your network connection and try again.");

                                } else if (appErrorMessage.length() != 0) {

                                    ApiHelper.showAlert(Auth_4DigitPin.this, ApiHelper.getErrorMessage("" + smartIdError.getCode()));

                                } else {
                                    ApiHelper.showAlert(Auth_4DigitPin.this, "Something went wrong. Please check your network connection and try again.");

                                }

                            }

                            @Override
                            public void onInitServiceSuccess(String message, SmartIdError[] warnings) {

                                Log.v("Success", message);

                                // getAccounts runs only after initService succeeds; its response
                                // gives the account whose status is checked next.
                                smartIdService.getAccounts(ApiHelper.smartIdTag,
                                        new GetAccountsListener() {
                                            @Override
                                            public void onGetAccountsFailed(String s, SmartIdError smartIdError) {
                                                String appErrorMessage = ApiHelper.getErrorMessage("" + smartIdError.getCode());
                                                if (smartIdError.getMessage().contains("SSL")) {
                                                    ApiHelper.showAlert(Auth_4DigitPin.this, "Something went wrong. Please check your network connection and try again.");

                                                } else if (appErrorMessage.length() != 0) {

                                                    ApiHelper.showAlert(Auth_4DigitPin.this, ApiHelper.getErrorMessage("" + smartIdError.getCode()));

                                                } else {
                                                    ApiHelper.showAlert(Auth_4DigitPin.this, "Something went wrong. Please check your network connection and try again.");

                                                }
                                            }

                                            @Override
                                            public void onGetAccountsSuccess(String s, GetAccountsResp getAccountsResp) {
                                                Log.v("getAccountsResp", "" + getAccountsResp);

                                                //success in fetching the accounts
                                                Log.v("Test", "Test");

                                                // Uses the first account in the response. The list
                                                // must hold at least one entry, because get(0)
                                                // throws on an empty list.
                                                smartIdService.getAccountStatus(ApiHelper.smartIdTag,
                                                        getAccountsResp.getAccounts().get(0).getAccountUUID(),

                                                        new GetAccountStatusListener() {
                                                            @Override
                                                            public void onGetAccountStatusFailed(String s, SmartIdError smartIdError) {
                                                                // Sets status and keeps the error text in the
                                                                // errorMessage field before choosing the alert with
                                                                // the same mapping as init.
                                                                status = "Done";
                                                                errorMessage = "error :" + smartIdError;
                                                                String appErrorMessage = ApiHelper.getErrorMessage("" + smartIdError.getCode());
                                                                if (smartIdError.getMessage().contains("SSL")) {
                                                                    ApiHelper.showAlert(Auth_4DigitPin.this, "Something went wrong. Please check your network connection and try again.");

                                                                } else if (appErrorMessage.length() != 0) {

                                                                    ApiHelper.showAlert(Auth_4DigitPin.this, ApiHelper.getErrorMessage("" + smartIdError.getCode()));

                                                                } else {
                                                                    ApiHelper.showAlert(Auth_4DigitPin.this, "Something went wrong. Please check your network connection and try again.");

                                                                }

                                                            }

                                                            @Override
                                                            public void onGetAccountStatusSuccess(String s, GetAccountStatusResp getAccountStatusResp) {

                                                                Log.v("getAccountStatusResp", "" + getAccountStatusResp);
                                                                // Sends the typed PIN with the intent's UUID and
                                                                // transaction hash. The PIN is read from the field
                                                                // at this moment, not from the value when submit
                                                                // began.
                                                                smartIdService.confirmTransaction(ApiHelper.smartIdTag,
                                                                        pinEntry.getText().toString(),
                                                                        uuid,
                                                                        transactionHash,
                                                                        new ConfirmTransactionListener() {
                                                                            @Override
                                                                            public void onConfirmTransactionFailed(String s, SmartIdError smartIdError) {
                                                                                // Every confirm failure clears the entry first.
                                                                                // Through the watcher this shows the blank-PIN text
                                                                                // and the toggle icon, and the branches below may
                                                                                // then overwrite errorText.
                                                                                pinEntry.setText("");

                                                                                // Code 50002 shows a non-cancelable dialog asking to
                                                                                // restart for the requestor; its button returns to
                                                                                // Splash_Screen and finishes this screen.
                                                                                if (smartIdError.getCode() == 50002) {

                                                                                    status = "Done";
                                                                                    Dialog dialog = new Dialog(Auth_4DigitPin.this);
                                                                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                                                    dialog.setCancelable(false);
                                                                                    dialog.setContentView(R.layout.activity_wronge_image);

                                                                                    // This dialog keeps the layout's default title text
                                                                                    // and button background, unlike the timeout and
                                                                                    // error alerts, which set their own.
                                                                                    Button btn_proceed = (Button) dialog.findViewById(R.id.btn_proceed);

                                                                                    btn_proceed.setOnClickListener(new View.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(View view) {
                                                                                            Intent intent = new Intent(Auth_4DigitPin.this, Splash_Screen.class);
                                                                                            startActivity(intent);
                                                                                            finish();

                                                                                        }
                                                                                    });
                                                                                    ApiHelper apiHelper=new ApiHelper();
                                                                                    TextView tv_jioid = (TextView) dialog.findViewById(R.id.tv_jioid);
                                                                                    tv_jioid.setText("Please restart authentication process for " + requestorName);
                                                                                    dialog.show();
                                                                                } else {
                                                                                    // Code -31008 is handled as a wrong PIN: the count
                                                                                    // goes up and the wrong-PIN string is shown. Status
                                                                                    // is not set, so the countdown keeps running and the
                                                                                    // user can type again.
                                                                                    if (smartIdError.getCode() == -31008) {

                                                                                        wrongPinCount++;
                                                                                        String msg = String.valueOf(smartIdError.getCode());
                                                                                        errorText.setVisibility(View.VISIBLE);
                                                                                        errorText.setText(getResources().getString(R.string.enteredwrong));

                                                                                    } else {

                                                                                        // Code -31019 carries lock information. The lock
                                                                                        // duration is turned into text for Max_Pin_exceeded,
                                                                                        // and this screen finishes.
                                                                                        if (smartIdError.getCode() == -31019) {
                                                                                            status="Done";

                                                                                            // Read through
                                                                                            // getServiceAccountKeyStatus().getLockInfo(), so the
                                                                                            // error must carry both for this code.
                                                                                            int seconds = smartIdError.getServiceAccountKeyStatus().getLockInfo().getLockDurationSec();

                                                                                            int hours = seconds / 3600;

                                                                                            // Whole hours, then the minutes left over; leftover
                                                                                            // seconds are dropped. For example, 5400 s gives
                                                                                            // hours 1 and minutes 30.
                                                                                            int minutes = (seconds % 3600) / 60;


                                                                                            // 5400 s sends "1 hours 30 minutes", 7200 s sends "2
                                                                                            // hours" and 3661 s sends "1 hours 1 minutes".
                                                                                            // Anything under 60 s sends "0 hours".
                                                                                            if (minutes != 0) {
                                                                                                Intent intent = new Intent(Auth_4DigitPin.this, Max_Pin_exceeded.class);
                                                                                                intent.putExtra("hours", hours + " hours " + minutes + " minutes");
                                                                                                startActivity(intent);
                                                                                                finish();

                                                                                            } else {
                                                                                                Intent intent = new Intent(Auth_4DigitPin.this, Max_Pin_exceeded.class);
                                                                                                intent.putExtra("hours", hours + " hours");
                                                                                                startActivity(intent);
                                                                                                finish();

                                                                                            }
                                                                                        } else {
                                                                                            // These three codes always use showErrorDialog,
                                                                                            // whose button ends the app, with the mapped text
                                                                                            // when there is one and the generic text otherwise.
                                                                                            if (smartIdError.getCode() == -31005 || smartIdError.getCode() == -31001 || smartIdError.getCode() == -31002 ) {
                                                                                                status = "Done";
                                                                                                if (ApiHelper.getErrorMessage("" +smartIdError.getCode()).length() != 0) {


                                                                                                    showErrorDialog(ApiHelper.getErrorMessage("" + smartIdError.getCode()));
                                                                                                } else {
                                                                                                    String errorMessage = "Something went wrong. Please check your network connection and try again.";
                                                                                                    showErrorDialog(errorMessage);
                                                                                                }

                                                                                            } else {
                                                                                                status = "Done";
                                                                                                String appErrorMessage = ApiHelper.getErrorMessage("" + smartIdError.getCode());
                                                                                                // A mapped text equal to "RP request not found",
                                                                                                // ignoring case, is replaced by an expiry warning
                                                                                                // that names the requestor and asks to restart from
                                                                                                // the calling app or portal.
                                                                                                if (ApiHelper.getErrorMessage("" + smartIdError.getCode()).equalsIgnoreCase("RP request not found")) {
                                                                                                    String errorMessage = "AUTHENTICATION request from " + requestorName + " has been expired due to timeout or security concerns." +
                                                                                                            " Please go back to the same App or Portal and re-initiate your session";

                                                                                                    ApiHelper.showWarningAlert(Auth_4DigitPin.this, errorMessage);
                                                                                                } else {
                                                                                                    // For other codes an SSL message gets a plain alert,
                                                                                                    // while mapped and generic texts go to
                                                                                                    // showErrorDialog and so lead to closing the app.
                                                                                                    if (smartIdError.getMessage().contains("SSL")) {
                                                                                                        ApiHelper.showAlert(Auth_4DigitPin.this, "Something went wrong. Please check your network connection and try again.");

                                                                                                    } else if (appErrorMessage.length() != 0) {

                                                                                                        showErrorDialog(ApiHelper.getErrorMessage("" + smartIdError.getCode()));
                                                                                                    } else {
                                                                                                        String errorMessage = "Something went wrong. Please check your network connection and try again.";
                                                                                                        showErrorDialog(errorMessage);

                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }


                                                                                    }

                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onConfirmTransactionSuccess(String s, ConfirmTransactionResp confirmTransactionResp) {


                                                                                Log.v("confirmTransactionResp1", "" + confirmTransactionResp);

                                                                                // Set before navigating, so the countdown's next
                                                                                // tick cancels the task even if the activity is
                                                                                // still finishing.
                                                                                status = "Done";
                                                                                endTime = SystemClock.uptimeMillis();

                                                                                // Calculate execution time
                                                                                long executionTime = endTime - startTime;
                                                                                Log.d("detectit", "Execution time SK: " + executionTime + " ms");
                                                                                // An empty ApiHelper.externalCaller opens
                                                                                // Auth_Accepted with the type "Auth" and the
                                                                                // requestor name; a non-empty one only finishes this
                                                                                // screen, leaving the screen below to show next.
                                                                                if (ApiHelper.externalCaller.length()==0) {

                                                                                    Intent intent = new Intent(Auth_4DigitPin.this, Auth_Accepted.class);
                                                                                    intent.putExtra("type", "Auth");
                                                                                    intent.putExtra("requestor", requestorName);
                                                                                    startActivity(intent);
                                                                                    finish();
                                                                                }
                                                                                else {
                                                                                    finish();

                                                                                }
                                                                            }
                                                                        }
                                                                );
                                                            }
                                                        }
                                                );
                                            }
                                        }
                                );
                            }
                        });
            } else {
                // Pending-operation branch: the same init, accounts and status steps run, but the
                // operation to confirm is fetched from the service instead of coming from the
                // intent.
                smartIdService = SmartIdService.getInstance(Auth_4DigitPin.this);

                smartIdService.initService(ApiHelper.smartIdTag,
                        new InitServiceListener() {
                            @Override
                            public void onInitServiceFailed(String message, SmartIdError smartIdError) {
                                // Same handling as init failure in the hash branch: status set,
                                // then the SSL, mapped or generic alert.
                                status = "Done";
                                Log.v("failure", message);
                                String appErrorMessage = ApiHelper.getErrorMessage("" + smartIdError.getCode());
                                if (smartIdError.getMessage().contains("SSL")) {
                                    ApiHelper.showAlert(Auth_4DigitPin.this, "Something went wrong. Please check your network connection and try again.");

                                } else if (appErrorMessage.length() != 0) {

                                    ApiHelper.showAlert(Auth_4DigitPin.this, ApiHelper.getErrorMessage("" + smartIdError.getCode()));

                                } else {
                                    ApiHelper.showAlert(Auth_4DigitPin.this, "Something went wrong. Please check your network connection and try again.");

                                }

                            }

                            @Override
                            public void onInitServiceSuccess(String message, SmartIdError[] warnings) {

                                Log.v("Success", message);

                                smartIdService.getAccounts(ApiHelper.smartIdTag,
                                        new GetAccountsListener() {
                                            // As in the hash branch, this failure leaves status
                                            // unchanged and only shows the mapped alert.
                                            @Override
                                            public void onGetAccountsFailed(String s, SmartIdError smartIdError) {
                                                String appErrorMessage = ApiHelper.getErrorMessage("" + smartIdError.getCode());
                                                if (smartIdError.getMessage().contains("SSL")) {
                                                    ApiHelper.showAlert(Auth_4DigitPin.this, "Something went wrong. Please check your network connection and try again.");

                                                } else if (appErrorMessage.length() != 0) {

                                                    ApiHelper.showAlert(Auth_4DigitPin.this, ApiHelper.getErrorMessage("" + smartIdError.getCode()));

                                                } else {
                                                    ApiHelper.showAlert(Auth_4DigitPin.this, "Something went wrong. Please check your network connection and try again.");

                                                }
                                            }

                                            @Override
                                            public void onGetAccountsSuccess(String s, GetAccountsResp getAccountsResp) {
                                                Log.v("getAccountsResp", "" + getAccountsResp);

                                                //success in fetching the accounts
                                                Log.v("Test", "Test");

                                                // Again the first account of the list is used, so at
                                                // least one account must be present.
                                                smartIdService.getAccountStatus(ApiHelper.smartIdTag,
                                                        getAccountsResp.getAccounts().get(0).getAccountUUID(),

                                                        new GetAccountStatusListener() {
                                                            @Override
                                                            public void onGetAccountStatusFailed(String s, SmartIdError smartIdError) {
                                                                status = "Done";
                                                                errorMessage = "error :" + smartIdError;
                                                                String appErrorMessage = ApiHelper.getErrorMessage("" + smartIdError.getCode());
                                                                if (smartIdError.getMessage().contains("SSL")) {
                                                                    ApiHelper.showAlert(Auth_4DigitPin.this, "Something went wrong. Please check your network connection and try again.");

                                                                } else if (appErrorMessage.length() != 0) {

                                                                    ApiHelper.showAlert(Auth_4DigitPin.this, ApiHelper.getErrorMessage("" + smartIdError.getCode()));

                                                                } else {
                                                                    ApiHelper.showAlert(Auth_4DigitPin.this, "Something went wrong. Please check your network connection and try again.");

                                                                }

                                                            }

                                                            @Override
                                                            public void onGetAccountStatusSuccess(String s, GetAccountStatusResp getAccountStatusResp) {

                                                                Log.v("getAccountStatusResp", "" + getAccountStatusResp);

                                                                // The pending operation is asked for with the UUID
                                                                // from the status response, not the one from the
                                                                // accounts list.
                                                                smartIdService.getPendingOperation(ApiHelper.smartIdTag,
                                                                        getAccountStatusResp.getAccountUUID(),
                                                                        new GetPendingOperationListener() {
                                                                            @Override
                                                                            public void onGetPendingOperationFailed(String s, SmartIdError smartIdError) {
                                                                                status = "Done";
                                                                                errorMessage = "error :" + smartIdError;
                                                                                String appErrorMessage = ApiHelper.getErrorMessage("" + smartIdError.getCode());
                                                                                // An "RP request not found" mapping gives the same
                                                                                // expiry warning as the confirm failures; other
                                                                                // codes use the SSL, mapped or generic alert.
                                                                                if (ApiHelper.getErrorMessage("" + smartIdError.getCode()).equalsIgnoreCase("RP request not found")) {
                                                                                    String errorMessage = "AUTHENTICATION request from " + requestorName + " has been expired due to timeout or security concerns." +
                                                                                            " Please go back to the same App or Portal and re-initiate your session";

                                                                                    ApiHelper.showWarningAlert(Auth_4DigitPin.this, errorMessage);
                                                                                } else {
                                                                                    if (smartIdError.getMessage().contains("SSL")) {
                                                                                        ApiHelper.showAlert(Auth_4DigitPin.this, "Something went wrong. Please check your network connection and try again.");

                                                                                    } else if (appErrorMessage.length() != 0) {

                                                                                        ApiHelper.showAlert(Auth_4DigitPin.this, ApiHelper.getErrorMessage("" + smartIdError.getCode()));

                                                                                    } else {
                                                                                        ApiHelper.showAlert(Auth_4DigitPin.this, "Something went wrong. Please check your network connection and try again.");

                                                                                    }
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onGetPendingOperationSuccess(String s, GetPendingOperationResp getPendingOperationResp) {
                                                                                Log.v("getPendingOperationResp", "" + getPendingOperationResp);

                                                                                //Confirms the pending operation if it is a transaction
                                                                                if (getPendingOperationResp.isTransaction())
                                                                                {
                                                                                    GetTransactionResp transactionResp = getPendingOperationResp.getTransactionResp();
                                                                                    // Confirms with the transaction's own UUID and the
                                                                                    // first of its verification codes in the places
                                                                                    // where the hash branch passes the intent's UUID and
                                                                                    // hash. The codes array must have at least one
                                                                                    // element.
                                                                                    smartIdService.confirmTransaction(ApiHelper.smartIdTag,
                                                                                            pinEntry.getText().toString(),
                                                                                            transactionResp.getTransactionUUID(),
                                                                                            transactionResp.getVerificationCodes()[0],
                                                                                            new ConfirmTransactionListener() {
                                                                                                @Override
                                                                                                public void onConfirmTransactionFailed(String s, SmartIdError smartIdError) {

                                                                                                    // Cleared here too, so the watcher shows the
                                                                                                    // blank-PIN state before any wrong-PIN or alert
                                                                                                    // handling below.
                                                                                                    pinEntry.setText("");

                                                                                                    // Same restart dialog as the hash branch: status set
                                                                                                    // and a button back to Splash_Screen.
                                                                                                    if (smartIdError.getCode() == 50002) {

                                                                                                        status = "Done";
                                                                                                        Dialog dialog = new Dialog(Auth_4DigitPin.this);
                                                                                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                                                                        dialog.setCancelable(false);
                                                                                                        dialog.setContentView(R.layout.activity_wronge_image);

                                                                                                        Button btn_proceed = (Button) dialog.findViewById(R.id.btn_proceed);

                                                                                                        btn_proceed.setOnClickListener(new View.OnClickListener() {
                                                                                                            @Override
                                                                                                            public void onClick(View view) {
                                                                                                                Intent intent = new Intent(Auth_4DigitPin.this, Splash_Screen.class);
                                                                                                                startActivity(intent);
                                                                                                                finish();
                                                                                                            }
                                                                                                        });
                                                                                                        ApiHelper apiHelper=new ApiHelper();
                                                                                                        TextView tv_jioid = (TextView) dialog.findViewById(R.id.tv_jioid);
                                                                                                        tv_jioid.setText("Please restart authentication process for " + requestorName);
                                                                                                        dialog.show();
                                                                                                    } else {
                                                                                                        // Wrong PIN again: counted, message shown, status
                                                                                                        // left empty so another four digits submit again.
                                                                                                        if (smartIdError.getCode() == -31008) {
                                                                                                            wrongPinCount++;
                                                                                                            String msg = String.valueOf(smartIdError.getCode());
                                                                                                                errorText.setVisibility(View.VISIBLE);
                                                                                                                errorText.setText(getResources().getString(R.string.enteredwrong));

                                                                                                        } else {//Account Locked
                                                                                                            if (smartIdError.getCode() == -31019) {
                                                                                                                status="Done";
                                                                                                                // Same lock-duration handling as the hash branch;
                                                                                                                // for example, 9000 s becomes "2 hours 30 minutes".
                                                                                                                int seconds = smartIdError.getServiceAccountKeyStatus().getLockInfo().getLockDurationSec();
                                                                                                                // calculating hours
                                                                                                                int hours = seconds / 3600;
                                                                                                                // calculating remaining minutes
                                                                                                                int minutes = (seconds % 3600) / 60;


                                                                                                                if (minutes != 0) {
                                                                                                                    Intent intent = new Intent(Auth_4DigitPin.this, Max_Pin_exceeded.class);
                                                                                                                    intent.putExtra("hours", hours + " hours " + minutes + " minutes");
                                                                                                                    startActivity(intent);
                                                                                                                    finish();

                                                                                                                } else {
                                                                                                                    Intent intent = new Intent(Auth_4DigitPin.this, Max_Pin_exceeded.class);
                                                                                                                    intent.putExtra("hours", hours + " hours");
                                                                                                                    startActivity(intent);
                                                                                                                    finish();

                                                                                                                }
                                                                                                            }
                                                                                                            else {
                                                                                                                // These three codes end in showErrorDialog here as
                                                                                                                // well, using the mapped text when it is non-empty.
                                                                                                                if (smartIdError.getCode() == -31005 || smartIdError.getCode() == -31001 || smartIdError.getCode() == -31002 ) {
                                                                                                                    status = "Done";
                                                                                                                    if (ApiHelper.getErrorMessage("" +smartIdError.getCode()).length() != 0) {


                                                                                                                        showErrorDialog(ApiHelper.getErrorMessage("" + smartIdError.getCode()));
                                                                                                                    } else {
                                                                                                                        String errorMessage = "Something went wrong. Please check your network connection and try again.";
                                                                                                                        showErrorDialog(errorMessage);
                                                                                                                    }

                                                                                                                } else {
                                                                                                                    status = "Done";
                                                                                                                   String appErrorMessage = ApiHelper.getErrorMessage("" + smartIdError.getCode());
                                                                                                                    // The same case-insensitive "RP request not found"
                                                                                                                    // check swaps in the expiry warning naming the
                                                                                                                    // requestor.
                                                                                                                    if (ApiHelper.getErrorMessage("" + smartIdError.getCode()).equalsIgnoreCase("RP request not found")) {
                                                                                                                        String errorMessage = "AUTHENTICATION request from " + requestorName + " has been expired due to timeout or security concerns." +
                                                                                                                                " Please go back to the same App or Portal and re-initiate your session";

                                                                                                                        ApiHelper.showWarningAlert(Auth_4DigitPin.this, errorMessage);
                                                                                                                    } else {
                                                                                                                        if (smartIdError.getMessage().contains("SSL")) {
                                                                                                                            ApiHelper.showAlert(Auth_4DigitPin.this, "Something went wrong. Please check your network connection and try again.");

                                                                                                                        } else if (appErrorMessage.length() != 0) {

                                                                                                                            showErrorDialog(ApiHelper.getErrorMessage("" + smartIdError.getCode()));
                                                                                                                        } else {
                                                                                                                            String errorMessage = "Something went wrong. Please check your network connection and try again.";
                                                                                                                            showErrorDialog(errorMessage);

                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }


                                                                                                        }

                                                                                                    }
                                                                                                }

                                                                                                @Override
                                                                                                public void onConfirmTransactionSuccess(String s, ConfirmTransactionResp confirmTransactionResp) {
                                                                                                    // Status is set first, as in the hash branch. No
                                                                                                    // execution time is measured on this path.
                                                                                                    status = "Done";
                                                                                                    Log.v("confirmTransactionResp1", "" + confirmTransactionResp);


                                                                                                    // Same routing as the hash branch: Auth_Accepted
                                                                                                    // when no external caller is recorded, otherwise
                                                                                                    // just finish.
                                                                                                    if (ApiHelper.externalCaller.length()==0) {

                                                                                                        Intent intent = new Intent(Auth_4DigitPin.this, Auth_Accepted.class);
                                                                                                        intent.putExtra("type", "Auth");
                                                                                                        intent.putExtra("requestor", requestorName);
                                                                                                        startActivity(intent);
                                                                                                        finish();
                                                                                                    }
                                                                                                    else {
                                                                                                        finish();

                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                    );
                                                                                }
                                                                            }
                                                                        }
                                                                );

                                                            }
                                                        }
                                                );
                                            }
                                        }
                                );
                            }
                        });
            }
        }
        else
        {
            // Offline submits only get this alert; the entry stays filled and status stays empty.
            ApiHelper.showAlert(Auth_4DigitPin.this, "Please check your Internet Connection");

        }
    }
    /**
     * Replaces the default back behaviour with a confirm dialog; super is not called, so pressing
     * back never finishes the screen by itself.
     */
    @Override
    public void onBackPressed() {

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so only the underlined cancel text or the proceed button closes it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_alert);

        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        // Adds the underline flag to the existing paint flags so the cancel text looks like a link
        // without losing its other flags.
        cancel.setPaintFlags(cancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing only closes the dialog; the PIN screen, any countdown and any call
                // chain in progress carry on.
                dialog.dismiss();

            }
        });

        Button btn_proceed = (Button) dialog.findViewById(R.id.btn_proceed);
        btn_proceed.setBackground((getResources().getDrawable(R.drawable.btn_proceedblue, null)));

        btn_proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Proceed behaves like the button in showErrorDialog: status set so the countdown
                // stops, then the task and the process end.
                status="Done";
                finishAffinity();
                System.exit(0);
            }
        });
        ApiHelper apiHelper=new ApiHelper();

        dialog.show();

    }
    /**
     * Chooses the entry path from two stored preferences. Biometrics are asked for only when both
     * isEnabled and isDestroyed read "yes", ignoring case. isDestroyed is read before this
     * instance's onResume writes "no", so it reflects how the previous instance was last left.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication_pin1);

        // Must come after setContentView and before either path, because setupPinScreen wires this
        // button directly.
        nextButton = (Button) findViewById(R.id.bt_next);

        ApiHelper ia = new ApiHelper();
        String isEnabled = ia.getStoredPreference(this, "isEnabled");
        String isDestroyed = ia.getStoredPreference(this, "isDestroyed");
        Log.d("detectit", "ActivityAuthenticationPin onCreate : ");
        Log.d("detectit", "isDestroyed " + isDestroyed);
        Boolean isEnabledVal = false;
        Boolean isDestroyedVal = false;
        // If either value is missing, both flags stay false. For example, isEnabled "YES" with
        // isDestroyed null goes to the PIN screen, while "yes" with "Yes" goes to biometrics.
        if (isEnabled != null && isDestroyed != null) {
            isEnabledVal = isEnabled.equalsIgnoreCase("yes");
            isDestroyedVal = isDestroyed.equalsIgnoreCase("yes");
        }
        // Any other combination, such as "yes" and "no", builds the PIN screen right away with no
        // prompt.
        if (isEnabledVal == true && isDestroyedVal == true) {

            startBiometricAuth();
        } else {
            setupPinScreen();
        }


    }
    /**
     * Writes isDestroyed "yes" so the next onCreate asks for biometrics first when isEnabled is
     * also "yes".
     */
    @Override
    protected void onDestroy() {
        ApiHelper ia = new ApiHelper();
        ia.savePreference(getApplicationContext(), "isDestroyed", "yes");
        Log.d("detectit", "ActivityAuthenticationPin onDestroy");
        super.onDestroy();
    }

    /**
     * While this screen is in the foreground the stored value is "no"; an onCreate that reads "no"
     * opens the PIN screen directly.
     */
    @Override
    public void onResume() {
        ApiHelper ia = new ApiHelper();
        ia.savePreference(getApplicationContext(), "isDestroyed", "no");
        Log.d("detectit", "ActivityAuthenticationPin onResume");
        super.onResume();

    }

    /**
     * Also writes "yes", so a screen that only went to the background counts the same as a
     * destroyed one for the next onCreate.
     */
    @Override
    protected void onStop() {

        ApiHelper ia = new ApiHelper();
        ia.savePreference(getApplicationContext(), "isDestroyed", "yes");
        Log.d("detectit", "ActivityAuthenticationPin onStop");
        super.onStop();
    }

}
