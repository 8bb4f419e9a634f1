/*
 * Collects the user's current 4-digit PIN before a PIN change and confirms it against the pending
 * SmartIdService transaction. Once four digits are typed, the next button is tapped or the
 * keyboard Done action fires, a chain of asynchronous calls runs: initService, getAccounts,
 * getAccountStatus, getPendingOperation, then confirmTransaction. Each call starts only from the
 * previous call's success callback. A confirmed PIN hands off to SecureIdRequester, whose replies
 * come back through onResult. flowState steps those replies through validate and authorise, and
 * then checkPendingAuthentication opens the next screen. Meanwhile a Timer counts down
 * remainingSeconds and shows a timeout dialog unless resultStatus has been set non-empty, which
 * every terminal outcome does.
 */
package com.galsavik.secureid.ChangePins;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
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
import com.galsavik.secureid.Auth_4DigitPin;
import com.galsavik.secureid.Auth_Image_Verification;
import com.galsavik.secureid.IdleTimeoutActivity;
import com.galsavik.secureid.Max_Pin_exceeded;
import com.galsavik.secureid.R;
import com.galsavik.secureid.Splash_Screen;
import com.galsavik.secureid.Transc_Image_Verification;
import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.Callback;
import com.galsavik.secureid.api.NetworkUtils;
import com.galsavik.secureid.api.SecureIdRequester;

import ee.talrolor.smartid.SmartIdService;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.CreateTransactionForRpRequestResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountStatusResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountsResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetPendingOperationResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetTransactionResp;
import ee.talrolor.smartid.inter.ConfirmTransactionListener;
import ee.talrolor.smartid.inter.CreateTransactionForRPRequestListener;
import ee.talrolor.smartid.inter.GetAccountStatusListener;
import ee.talrolor.smartid.inter.GetAccountsListener;
import ee.talrolor.smartid.inter.GetPendingOperationListener;
import ee.talrolor.smartid.inter.InitServiceListener;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ConfirmTransactionResp;

import java.io.UnsupportedEncodingException;
import java.util.Timer;

import org.json.JSONObject;

/**
 * Implements Callback so that SecureIdRequester can deliver each server reply to onResult. The
 * activity is passed both as the context and as that callback.
 */
public class Change_Auth_4DigitPin extends IdleTimeoutActivity implements Callback {

    /**
     * Seconds left before the timeout dialog appears. It is set from the time extra and lowered by
     * one on each CountdownTick that still finds resultStatus empty.
     */
    int remainingSeconds;
    private TextView headerText;
    /**
     * Tells onResult how to read the next server reply: ValidateChangePin, then authorize, then
     * ValidateAuthzChangePin. Several failure callbacks overwrite it with an "error :" string,
     * which matches no onResult branch, so later replies are ignored.
     */
    String flowState = "";
    String requestorName;
    /**
     * Raw time extra. An empty value means no countdown is started, and that includes the case
     * where the extras could not be read.
     */
    String timeLimit = "";
    /**
     * Counts confirmations that failed with code -31008.
     */
    int wrongPinAttempts = 0;
    Button nextButton;
    private TextView errorText;
    PinEntryEditText pinEntry;
    /**
     * Copy of the field's text, refreshed on every edit. The visibility toggle uses it to put the
     * same digits back after changing the input type.
     */
    public String pinValue;
    ImageView visibilityIcon;
    /**
     * True while the digits are shown in clear. It is set to false in onCreate before the toggle
     * listener can read it.
     */
    Boolean pinVisible;
    /**
     * Set from SmartIdService.getInstance by confirmPin, the Done handler and
     * checkPendingAuthentication. startRpTransaction never fetches an instance itself; it uses
     * whichever one was stored last.
     */
    private SmartIdService smartIdService;
    /**
     * Empty while the request is still open. Every terminal outcome sets it to Done, and the next
     * CountdownTick then cancels the timer instead of counting down or showing the timeout dialog.
     * A -31008 failure, a getAccounts failure and a chain with no pending transaction all leave it
     * empty, so the countdown keeps running.
     */
    String resultStatus = "";
    /**
     * Stops the same four digits from being submitted twice. confirmPin sets it once the network
     * check passes. The TextWatcher clears it whenever the length is anything but 4, including
     * when a failed confirmation empties the field.
     */
    boolean pinSubmitted = false;

    /**
     * Wires up the PIN field, the visibility toggle, the next button and the Done action, and
     * starts the countdown when a time limit was passed in.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication_pin_for_change);
        // Shows the soft keyboard as the window opens, since the PIN is typed straight into
        // pinEntry, which takes focus further down.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        headerText = (TextView) findViewById(R.id.tv_from);
        // If the intent carries no extras, getString throws a NullPointerException and the empty
        // catch swallows it. That leaves requestorName null, timeLimit empty and the header text
        // unchanged, and onCreate carries on.
        try {
            Bundle extras = getIntent().getExtras();
            this.requestorName = extras.getString("requestorName");
            String assuranceHash = extras.getString("hash", "");
            this.timeLimit = extras.getString("time", "");
            headerText.setText(R.string.changePinauthn);


        } catch (Exception e) {
        }

        visibilityIcon = findViewById(R.id.iv_visible);
        pinVisible = false;
        // The toggle acts only when the PIN is empty or complete; taps at lengths 1 to 3 do
        // nothing. The TextWatcher hides this icon at exactly those lengths. pinEntry is assigned
        // further down, but it is read only on a tap, which comes after onCreate has returned.
        visibilityIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!pinVisible && (pinEntry.getText().length() == 4 || pinEntry.getText().length() == 0)) {
                    //eye off icon
                    pinEntry.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // pinValue is written back after the input type changes. This setText fires
                    // the TextWatcher, so with four digits and pinSubmitted still false, the
                    // toggle itself starts confirmPin. After a submission, pinSubmitted stops a
                    // second one.
                    pinEntry.setText(pinValue);
                    pinVisible = true;
                    visibilityIcon.setBackground(getDrawable(R.drawable.ic_baseline_visibility_off_24));
                } else if (pinVisible && (pinEntry.getText().length() == 4 || pinEntry.getText().length() == 0)) {
                    // eye icon
                    pinEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    pinEntry.setText(pinValue);
                    pinVisible = false;
                    // The icon shows the state a tap will switch to: eye-off while digits are
                    // visible, eye while they are masked.
                    visibilityIcon.setBackground(getDrawable(R.drawable.ic_baseline_remove_red_eye_24));
                }
            }
        });

        nextButton = (Button) findViewById(R.id.bt_next);
        // A tap calls confirmPin directly, without the pinSubmitted check that the TextWatcher
        // applies, so each tap with four digits starts a new confirmation chain.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmPin();
            }
        });


        // Example: time "30" gives remainingSeconds 30. The task runs at once and then every 1000
        // ms, so the value reaches 0 after 30 ticks. The 31st tick, about 30 seconds in, shows the
        // timeout dialog. A non-numeric time makes parseInt throw NumberFormatException out of
        // onCreate.
        if (this.timeLimit.length() != 0) {
            remainingSeconds = Integer.parseInt(this.timeLimit);
            Timer timer = new Timer();
            // The task is scheduled before errorText and pinEntry are looked up. It never touches
            // them: each tick reads only resultStatus and remainingSeconds, and it builds its own
            // dialog on the UI thread.
            timer.schedule(new CountdownTask(this), 0, 1000);
        }
        errorText = (TextView) findViewById(R.id.moberror1);
        pinEntry = findViewById(R.id.txt_pin_entry2);
        pinEntry.setFocusable(true);
        pinEntry.requestFocus();

        // All the work happens in onTextChanged. It also runs for programmatic setText calls, such
        // as the visibility toggle and the reset after a failed confirmation.
        pinEntry.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // pinValue is refreshed before any check, so the toggle always restores the latest
                // text.
                pinValue = pinEntry.getText().toString();
                // Any length other than 4 re-arms automatic submission. Clearing the field after a
                // failed confirmation is what allows the next four digits to be sent.
                if (pinValue.length() != 4) {
                    pinSubmitted = false;
                }
                // An empty field shows the blank-PIN message. Any input hides the error line, so
                // an old error disappears as soon as typing resumes.
                if (pinEntry.getText().toString().length() != 0) {
                    errorText.setVisibility(View.INVISIBLE);
                } else {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText("PIN 1 can’t be blank");
                }
                // The eye icon is visible only at length 0 or 4, the same lengths at which its
                // click handler acts.
                if (pinEntry.getText().toString().length() != 0 && pinEntry.getText().toString().length() != 4) {
                    visibilityIcon.setVisibility(View.INVISIBLE);
                } else {
                    visibilityIcon.setVisibility(View.VISIBLE);
                }
                // Reaching four digits submits automatically, but only once per entry. If
                // confirmPin fails the network check, pinSubmitted stays false, and the next edit
                // that lands on four digits tries again.
                if (pinEntry.getText().toString().length() != 0 && pinEntry.getText().toString().length() == 4 && !pinSubmitted) {
                    confirmPin();
                    // Five seconds after an automatic submission, the next button is set enabled.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextButton.setEnabled(true);
                        }
                    }, 5000);
                }
            }
        });

        // Handles the keyboard Done action with an inline copy of the confirmPin chain and the
        // same callbacks. Unlike confirmPin, this path does not set pinSubmitted, so the
        // TextWatcher guard is not raised by it.
        pinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_MASK_ACTION strips the option bits so that only the action id is compared.
                // The handler does nothing once the PIN has already been submitted.
                if ((id & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE && !pinSubmitted) {
                    // Fewer than four digits shows the length error and sends nothing.
                    if (pinEntry.getText().toString().length() != 4) {
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText("PIN 1 can’t be less than 4 digits");
                    } else if (NetworkUtils.isNetworkAvailable(Change_Auth_4DigitPin.this)) {
                        errorText.setVisibility(View.INVISIBLE);
                        // The service instance is stored in the field before initService, because
                        // the nested callbacks all call through smartIdService.
                        smartIdService = SmartIdService.getInstance(Change_Auth_4DigitPin.this);
                        smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                            @Override
                            public void onInitServiceSuccess(String s, SmartIdError[] errors) {
                                Log.v("Success", s);
                                smartIdService.getAccounts(ApiHelper.appName, new GetAccountsListener() {
                                    @Override
                                    public void onGetAccountsSuccess(String requestId, GetAccountsResp getAccountsResp) {
                                        Log.v("getAccountsResp", "" + getAccountsResp);

                                        Log.v("Test", "Test");
                                        // Only the first account returned is used. Its UUID goes
                                        // to getAccountStatus, and the account UUID in the status
                                        // response then goes to getPendingOperation.
                                        smartIdService.getAccountStatus(ApiHelper.appName, getAccountsResp.getAccounts().get(0).getAccountUUID(), new GetAccountStatusListener() {
                                            @Override
                                            public void onGetAccountStatusSuccess(String s, GetAccountStatusResp getAccountStatusResp) {
                                                Log.v("getAccountStatusResp", "" + getAccountStatusResp);
                                                smartIdService.getPendingOperation(ApiHelper.appName, getAccountStatusResp.getAccountUUID(), new GetPendingOperationListener() {
                                                    @Override
                                                    public void onGetPendingOperationSuccess(String s, GetPendingOperationResp getPendingOperationResp) {
                                                        Log.v("getPendingOperationResp", "" + getPendingOperationResp);

                                                        // Only a pending transaction is confirmed. Any other
                                                        // pending operation ends the chain with no UI change
                                                        // and resultStatus still empty, so the countdown
                                                        // continues.
                                                        if (getPendingOperationResp.isTransaction()) {
                                                            GetTransactionResp getTransactionResp = getPendingOperationResp.getTransactionResp();
                                                            // Sends the typed PIN with the transaction UUID and
                                                            // the first verification code of the pending
                                                            // transaction.
                                                            smartIdService.confirmTransaction(ApiHelper.appName, pinEntry.getText().toString(), getTransactionResp.getTransactionUUID(), getTransactionResp.getVerificationCodes()[0], new ConfirmTransactionListener() {
                                                                @Override
                                                                public void onConfirmTransactionFailed(String requestId, SmartIdError error) {
                                                                    // Clearing the field fires the TextWatcher, which
                                                                    // resets pinSubmitted and writes the blank-PIN
                                                                    // message. Some of the branches below then overwrite
                                                                    // that message with their own.
                                                                    pinEntry.setText("");
                                                                    // Code 50002 ends this attempt with a non-cancelable
                                                                    // dialog that names requestorName. Its button starts
                                                                    // Splash_Screen and finishes this activity.
                                                                    if (error.getCode() == 50002) {
                                                                        resultStatus = "Done";
                                                                        Dialog dialog = new Dialog(Change_Auth_4DigitPin.this);
                                                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                                        dialog.setCancelable(false);
                                                                        dialog.setContentView(R.layout.activity_wronge_image);
                                                                        Button proceed = (Button) dialog.findViewById(R.id.btn_proceed);
                                                                        proceed.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View view) {
                                                                                Intent intent = new Intent(Change_Auth_4DigitPin.this, Splash_Screen.class);
                                                                                startActivity(intent);
                                                                                finish();
                                                                            }
                                                                        });
                                                                        // This local TextView belongs to the dialog and
                                                                        // shadows the activity's errorText field for the
                                                                        // rest of this branch.
                                                                        TextView errorText = (TextView) dialog.findViewById(R.id.tv_jioid);
                                                                        errorText.setText("Please restart authentication process for " + requestorName);
                                                                        dialog.show();
                                                                    } else if (error.getCode() == -31008) {
                                                                        wrongPinAttempts = wrongPinAttempts + 1;
                                                                        String errorCode = String.valueOf(error.getCode());
                                                                        errorText.setVisibility(View.VISIBLE);
                                                                        errorText.setText(getResources().getString(R.string.enteredwrong));
                                                                    } else if (error.getCode() == -31019) {
                                                                        resultStatus = "Done";
                                                                        int seconds = error.getServiceAccountKeyStatus().getLockInfo().getLockDurationSec();
                                                                        int hours = seconds / 3600;
                                                                        int temp = seconds % 3600;
                                                                        int mins = temp / 60;

                                                                        if (mins != 0) {
                                                                            Intent intent = new Intent(Change_Auth_4DigitPin.this, Max_Pin_exceeded.class);
                                                                            intent.putExtra("hours", hours + " hours" + " " + mins + " minutes");
                                                                            startActivity(intent);
                                                                            finish();
                                                                        } else {
                                                                            Intent intent = new Intent(Change_Auth_4DigitPin.this, Max_Pin_exceeded.class);
                                                                            intent.putExtra("hours", hours + " hours");
                                                                            startActivity(intent);
                                                                            finish();
                                                                        }
                                                                    } else if (error.getCode() == -31005 || error.getCode() == -31001 || error.getCode() == -31002) {
                                                                        resultStatus = "Done";
                                                                        String errorCode = String.valueOf(error.getCode());
                                                                        showErrorDialog(ApiHelper.findErrorMessage(errorCode + ""));
                                                                    } else {
                                                                        resultStatus = "Done";
                                                                        String errorCode = String.valueOf(error.getCode());
                                                                        showErrorDialog(ApiHelper.findErrorMessage(errorCode + ""));
                                                                    }
                                                                }

                                                                @Override
                                                                public void onConfirmTransactionSuccess(String requestId, ConfirmTransactionResp confirmTransactionResp) {
                                                                    // Success marks the request Done to stop the
                                                                    // countdown. flowState is then set before validate,
                                                                    // so the reply that reaches onResult is read as the
                                                                    // ValidateChangePin step.
                                                                    resultStatus = "Done";
                                                                    Log.v("confirmTransactionResp1", "" + confirmTransactionResp);
                                                                    SecureIdRequester secureIdRequester = new SecureIdRequester();
                                                                    flowState = "ValidateChangePin";
                                                                    secureIdRequester.validate(Change_Auth_4DigitPin.this, Change_Auth_4DigitPin.this);

                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void onGetPendingOperationFailed(String s, SmartIdError error) {
                                                        // A failure at this step stops the countdown,
                                                        // records the error in flowState and shows
                                                        // ApiHelper's alert with the message for the code.
                                                        resultStatus = "Done";
                                                        flowState = "error :" + error;
                                                        String errorCode = String.valueOf(error.getCode());
                                                        ApiHelper.showAlertDialog(Change_Auth_4DigitPin.this, ApiHelper.findErrorMessage(errorCode + ""));
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onGetAccountStatusFailed(String s, SmartIdError error) {
                                                resultStatus = "Done";
                                                flowState = "error :" + error;
                                                String errorCode = String.valueOf(error.getCode());
                                                ApiHelper.showAlertDialog(Change_Auth_4DigitPin.this, ApiHelper.findErrorMessage(errorCode + ""));
                                            }
                                        });
                                    }

                                    // Unlike the other failure callbacks, this one leaves
                                    // resultStatus and flowState untouched, so the countdown keeps
                                    // running behind the alert.
                                    @Override
                                    public void onGetAccountsFailed(String s, SmartIdError error) {
                                        String errorCode = String.valueOf(error.getCode());
                                        ApiHelper.showAlertDialog(Change_Auth_4DigitPin.this, ApiHelper.findErrorMessage(error.getCode() + ""));
                                    }
                                });
                            }

                            @Override
                            public void onInitServiceFailed(String s, SmartIdError error) {
                                // A failed service start also ends the request, which stops the
                                // countdown, and shows the message for the returned code.
                                resultStatus = "Done";
                                Log.v("failure", s);
                                String errorCode = String.valueOf(error.getCode());
                                ApiHelper.showAlertDialog(Change_Auth_4DigitPin.this, ApiHelper.findErrorMessage(error.getCode() + ""));
                            }
                        });

                    } else {
                        // Without a network connection nothing is sent, and pinSubmitted keeps its
                        // current value.
                        ApiHelper.showAlertDialog(Change_Auth_4DigitPin.this, "Please check your Internet Connection");
                    }
                }
                // Returning false lets the editor's default handling of the action go ahead.
                return false;
            }
        });
    }


    /**
     * Drives the server steps after a confirmed PIN. A SUCCESS reply in the ValidateChangePin
     * state whose data.status is COMPLETE moves on to authorize. The next SUCCESS reply, in the
     * authorize state, looks for the next pending operation. Replies with any other status or
     * data.status, or arriving under any other flowState, are ignored, and JSON errors fall into
     * the empty catch.
     */
    @Override
    public void onResult(String url, String result) throws UnsupportedEncodingException {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // Both status values are compared ignoring case. A reply without a status key throws
            // JSONException, which the empty catch swallows.
            if (jsonObject.getString("status").equalsIgnoreCase("SUCCESS")) {
                if (flowState.equalsIgnoreCase("ValidateChangePin")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (data.getString("status").equalsIgnoreCase("COMPLETE")) {
                        // flowState must change before authorise is called, because its reply is
                        // routed by the new value.
                        flowState = "authorize";
                        SecureIdRequester secureIdRequester = new SecureIdRequester();
                        secureIdRequester.authorise(this, this);
                    }
                } else if (flowState.equalsIgnoreCase("authorize")) {
                    // ApiHelper.currentFlow is set to ChangePin before the next screen is looked
                    // up.
                    ApiHelper.currentFlow = "ChangePin";
                    // No onResult branch matches ValidateAuthzChangePin, so any later reply does
                    // nothing.
                    flowState = "ValidateAuthzChangePin";
                    checkPendingAuthentication();
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Replaces the default back navigation with a confirmation dialog, so back never leaves this
     * screen directly.
     */
    @Override
    public void onBackPressed() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_alert);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        // Keeps the existing paint flags and adds the underline, so the cancel text reads as a
        // link.
        cancel.setPaintFlags(cancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button proceed = (Button) dialog.findViewById(R.id.btn_proceed);
        proceed.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting Done first lets a tick that is still queued cancel the timer.
                // finishAffinity then closes this task's activities, and System.exit ends the
                // process.
                resultStatus = "Done";
                finishAffinity();
                System.exit(0);
            }
        });
        dialog.show();
    }


    /**
     * Called from onResult once authorisation succeeds. It runs the same initService, getAccounts,
     * getAccountStatus, getPendingOperation chain as confirmPin, but opens the next screen instead
     * of confirming a PIN. A pending transaction opens an image or 6-digit PIN screen, and a
     * pending RP request is passed on to startRpTransaction.
     */
    public void checkPendingAuthentication() {
        // The instance is kept in the field because startRpTransaction reuses it rather than
        // fetching its own.
        smartIdService = SmartIdService.getInstance(this);
        smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
            @Override
            public void onInitServiceSuccess(String s, SmartIdError[] errors) {
                smartIdService.getAccounts(ApiHelper.appName, new GetAccountsListener() {
                    @Override
                    public void onGetAccountsSuccess(String requestId, GetAccountsResp getAccountsResp) {

                        smartIdService.getAccountStatus(ApiHelper.appName, getAccountsResp.getAccounts().get(0).getAccountUUID(), new GetAccountStatusListener() {
                            @Override
                            public void onGetAccountStatusSuccess(String s, GetAccountStatusResp getAccountStatusResp) {
                                Log.v("getAccountStatusResp", "" + getAccountStatusResp);
                                smartIdService.getPendingOperation(ApiHelper.appName, getAccountStatusResp.getAccountUUID(), new GetPendingOperationListener() {
                                    @Override
                                    public void onGetPendingOperationSuccess(String s, GetPendingOperationResp getPendingOperationResp) {
                                        Log.v("getPendingOperationResp", "" + getPendingOperationResp);
                                        if (getPendingOperationResp.isTransaction()) {
                                            GetTransactionResp getTransactionResp = getPendingOperationResp.getTransactionResp();
                                            // AUTHENTICATION and other transaction types are
                                            // routed alike. Three verification codes open
                                            // Transc_Image_Verification with the codes as hash1 to
                                            // hash3, plus the RP name and the TTL in seconds as
                                            // text. Any other count opens Change_Auth_6DigitPin
                                            // with only the RP name.
                                            if (getTransactionResp.getTransactionType().equals("AUTHENTICATION")) {
                                                String[] verificationCodes = getTransactionResp.getVerificationCodes();
                                                if (verificationCodes.length == 3) {
                                                    Intent intent = new Intent(Change_Auth_4DigitPin.this, Transc_Image_Verification.class);
                                                    intent.putExtra("hash1", verificationCodes[0]);
                                                    intent.putExtra("hash2", verificationCodes[1]);
                                                    intent.putExtra("hash3", verificationCodes[2]);
                                                    intent.putExtra("requestorName", getTransactionResp.getRpName());
                                                    intent.putExtra("time", getTransactionResp.getTtlSec() + "");
                                                    // NEW_TASK together with CLEAR_TOP starts the next
                                                    // screen. Unlike the paths in startRpTransaction,
                                                    // these paths do not finish this activity.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                } else {
                                                    Intent intent = new Intent(Change_Auth_4DigitPin.this, Change_Auth_6DigitPin.class);
                                                    intent.putExtra("requestorName", getTransactionResp.getRpName());
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                }
                                            } else {
                                                String[] verificationCodes = getTransactionResp.getVerificationCodes();
                                                if (verificationCodes.length == 3) {
                                                    Intent intent = new Intent(Change_Auth_4DigitPin.this, Transc_Image_Verification.class);
                                                    intent.putExtra("hash1", verificationCodes[0]);
                                                    intent.putExtra("hash2", verificationCodes[1]);
                                                    intent.putExtra("hash3", verificationCodes[2]);
                                                    intent.putExtra("requestorName", getTransactionResp.getRpName());
                                                    intent.putExtra("time", getTransactionResp.getTtlSec() + "");
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                } else {
                                                    Intent intent = new Intent(Change_Auth_4DigitPin.this, Change_Auth_6DigitPin.class);
                                                    intent.putExtra("requestorName", getTransactionResp.getRpName());
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                }
                                            }
                                        } else if (getPendingOperationResp.getRpRequestResp() != null)
                                            startRpTransaction(getPendingOperationResp.getRpRequestResp().getRequestType(), getPendingOperationResp.getRpRequestResp().getRpRequestUUID(), getPendingOperationResp.getRpRequestResp().getAccountUUID());
                                    }

                                    @Override
                                    public void onGetPendingOperationFailed(String s, SmartIdError error) {
                                        // Only code -31001 gets a dialog, whose button just
                                        // dismisses it; every other failure here is only logged.
                                        // The code is compared as text, so it must equal the
                                        // String.valueOf form "-31001".
                                        if (String.valueOf(error.getCode()).equalsIgnoreCase("-31001")) {
                                            Dialog dialog = new Dialog(Change_Auth_4DigitPin.this);
                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialog.setCancelable(false);
                                            dialog.setContentView(R.layout.activity_pendingtrans);
                                            Button proceed = (Button) dialog.findViewById(R.id.btn_proceed);
                                            proceed.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            dialog.show();

                                        }
                                        // getAccountStatusResp is the response of the enclosing
                                        // success callback, captured by this inner listener.
                                        Log.v("getAccountStatusResp", "" + String.valueOf(getAccountStatusResp));
                                    }
                                });
                            }

                            @Override
                            public void onGetAccountStatusFailed(String s, SmartIdError error) {
                                // A status failure is logged and then shown as ApiHelper's alert
                                // for the code. No state here changes.
                                Log.v("getAccountStatusResp", "" + error);
                                String errorCode = String.valueOf(error.getCode());
                                ApiHelper.showAlertDialog(Change_Auth_4DigitPin.this, ApiHelper.findErrorMessage(errorCode + ""));
                            }
                        });
                    }

                    @Override
                    public void onGetAccountsFailed(String s, SmartIdError error) {
                        String errorCode = String.valueOf(error.getCode());
                        ApiHelper.showAlertDialog(Change_Auth_4DigitPin.this, ApiHelper.findErrorMessage(errorCode + ""));
                    }
                });
            }

            @Override
            public void onInitServiceFailed(String s, SmartIdError error) {
                String errorCode = String.valueOf(error.getCode());
                ApiHelper.showAlertDialog(Change_Auth_4DigitPin.this, ApiHelper.findErrorMessage(errorCode + ""));
            }
        });
    }


    /*
    This will help to continue authentication for RP request
     */
    public void startRpTransaction(String requestType, String rpRequestUuid, String accountUuid) {
        // Needs smartIdService to be set already, as checkPendingAuthentication does. An
        // AUTHENTICATION request opens Auth_Image_Verification when there are three codes,
        // otherwise Auth_4DigitPin. Any other request type opens Transc_Image_Verification or
        // Change_Auth_6DigitPin. Every success path passes the RP name and TTL, then finishes this
        // activity.
        if (requestType.equalsIgnoreCase("AUTHENTICATION")) {
            try {
                // Creates a transaction from the RP request UUID and account UUID. Its
                // verification codes decide which screen comes next.
                smartIdService.createTransactionForRPRequest(ApiHelper.appName, rpRequestUuid, accountUuid, new CreateTransactionForRPRequestListener() {
                    @Override
                    public void onCreateTransactionForRPRequestSuccess(String s, CreateTransactionForRpRequestResp createTransactionForRpRequestResp) {
                        String[] verificationCodes = createTransactionForRpRequestResp.getVerificationCodes();
                        if (verificationCodes.length == 3) {
                            Intent intent = new Intent(Change_Auth_4DigitPin.this, Auth_Image_Verification.class);
                            intent.putExtra("hash1", verificationCodes[0]);
                            intent.putExtra("hash2", verificationCodes[1]);
                            intent.putExtra("hash3", verificationCodes[2]);
                            intent.putExtra("requestorName", createTransactionForRpRequestResp.getRpName());
                            intent.putExtra("time", createTransactionForRpRequestResp.getTtlSec() + "");
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(Change_Auth_4DigitPin.this, Auth_4DigitPin.class);
                            intent.putExtra("requestorName", createTransactionForRpRequestResp.getRpName());
                            intent.putExtra("time", createTransactionForRpRequestResp.getTtlSec() + "");
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onCreateTransactionForRPRequestFailed(String s, SmartIdError error) {
                        String errorCode = String.valueOf(error.getCode());
                        // A failure shows ApiHelper's dialog that is dismissed and finishes the
                        // activity, with the message for the code.
                        ApiHelper.showDismissFinishDialog(Change_Auth_4DigitPin.this, ApiHelper.findErrorMessage(error.getCode() + ""));
                    }
                });
            } catch (Exception e) {
                // Only the AUTHENTICATION branch is wrapped in try. An exception thrown while
                // starting the call is logged under an empty tag.
                Log.v("", e.getMessage());
            }
        } else {
            // Non-authentication requests go through the same call without a surrounding try.
            smartIdService.createTransactionForRPRequest(ApiHelper.appName, rpRequestUuid, accountUuid, new CreateTransactionForRPRequestListener() {
                @Override
                public void onCreateTransactionForRPRequestSuccess(String s, CreateTransactionForRpRequestResp createTransactionForRpRequestResp) {
                    String[] verificationCodes = createTransactionForRpRequestResp.getVerificationCodes();
                    if (verificationCodes.length == 3) {
                        Intent intent = new Intent(Change_Auth_4DigitPin.this, Transc_Image_Verification.class);
                        intent.putExtra("hash1", verificationCodes[0]);
                        intent.putExtra("hash2", verificationCodes[1]);
                        intent.putExtra("hash3", verificationCodes[2]);
                        intent.putExtra("requestorName", createTransactionForRpRequestResp.getRpName());
                        intent.putExtra("time", createTransactionForRpRequestResp.getTtlSec() + "");
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(Change_Auth_4DigitPin.this, Change_Auth_6DigitPin.class);
                        intent.putExtra("requestorName", createTransactionForRpRequestResp.getRpName());
                        intent.putExtra("time", createTransactionForRpRequestResp.getTtlSec() + "");
                        startActivity(intent);
                        finish();
                    }
                }

                @Override
                public void onCreateTransactionForRPRequestFailed(String s, SmartIdError error) {
                    String errorCode = String.valueOf(error.getCode());
                    ApiHelper.showDismissFinishDialog(Change_Auth_4DigitPin.this, ApiHelper.findErrorMessage(error.getCode() + ""));
                }
            });
        }
    }

    /**
     * Used by the next button and by the TextWatcher at four digits. It needs exactly four digits
     * and a network connection. It marks the PIN as submitted, then runs initService, getAccounts,
     * getAccountStatus, getPendingOperation and confirmTransaction, each from the previous success
     * callback. The confirmation result leads to a retry, a restart, the lock screen, the exit
     * dialog, or the onResult steps.
     */
    public void confirmPin() {
        if (pinEntry.getText().toString().length() != 4) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText("PIN 1 can’t be less than 4 digits");
        } else if (NetworkUtils.isNetworkAvailable(Change_Auth_4DigitPin.this)) {
            // Set before the asynchronous chain starts, so an edit made while it runs, such as a
            // visibility toggle, does not submit again.
            pinSubmitted = true;
            errorText.setVisibility(View.INVISIBLE);
            smartIdService = SmartIdService.getInstance(Change_Auth_4DigitPin.this);
            smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                @Override
                public void onInitServiceSuccess(String s, SmartIdError[] errors) {
                    Log.v("Success", s);
                    smartIdService.getAccounts(ApiHelper.appName, new GetAccountsListener() {
                        @Override
                        public void onGetAccountsSuccess(String requestId, GetAccountsResp getAccountsResp) {
                            Log.v("getAccountsResp", "" + getAccountsResp);

                            Log.v("Test", "Test");
                            // Only the first account is used, exactly as in the Done path.
                            smartIdService.getAccountStatus(ApiHelper.appName, getAccountsResp.getAccounts().get(0).getAccountUUID(), new GetAccountStatusListener() {
                                @Override
                                public void onGetAccountStatusSuccess(String s, GetAccountStatusResp getAccountStatusResp) {
                                    Log.v("getAccountStatusResp", "" + getAccountStatusResp);
                                    smartIdService.getPendingOperation(ApiHelper.appName, getAccountStatusResp.getAccountUUID(), new GetPendingOperationListener() {
                                        @Override
                                        public void onGetPendingOperationSuccess(String s, GetPendingOperationResp getPendingOperationResp) {
                                            Log.v("getPendingOperationResp", "" + getPendingOperationResp);

                                            // Without a pending transaction the chain stops
                                            // silently and the countdown keeps running.
                                            if (getPendingOperationResp.isTransaction()) {
                                                GetTransactionResp getTransactionResp = getPendingOperationResp.getTransactionResp();
                                                // Sends the PIN with the transaction UUID and the
                                                // first verification code.
                                                smartIdService.confirmTransaction(ApiHelper.appName, pinEntry.getText().toString(), getTransactionResp.getTransactionUUID(), getTransactionResp.getVerificationCodes()[0], new ConfirmTransactionListener() {
                                                    @Override
                                                    public void onConfirmTransactionFailed(String requestId, SmartIdError error) {
                                                        // Emptying the field clears pinSubmitted through the
                                                        // TextWatcher, so the next four digits are submitted
                                                        // again.
                                                        pinEntry.setText("");
                                                        // 50002 leads to a restart dialog naming
                                                        // requestorName, whose button returns to
                                                        // Splash_Screen.
                                                        if (error.getCode() == 50002) {
                                                            resultStatus = "Done";
                                                            Dialog dialog = new Dialog(Change_Auth_4DigitPin.this);
                                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                            dialog.setCancelable(false);
                                                            dialog.setContentView(R.layout.activity_wronge_image);
                                                            Button proceed = (Button) dialog.findViewById(R.id.btn_proceed);
                                                            proceed.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    Intent intent = new Intent(Change_Auth_4DigitPin.this, Splash_Screen.class);
                                                                    startActivity(intent);
                                                                    finish();
                                                                }
                                                            });
                                                            TextView errorText = (TextView) dialog.findViewById(R.id.tv_jioid);
                                                            errorText.setText("Please restart authentication process for " + requestorName);
                                                            dialog.show();
                                                        } else if (error.getCode() == -31008) {
                                                            // The attempt count rises and the wrong-PIN text is
                                                            // shown. resultStatus is not set, so the user can
                                                            // retry before the countdown ends.
                                                            wrongPinAttempts = wrongPinAttempts + 1;
                                                            String errorCode = String.valueOf(error.getCode());
                                                            errorText.setVisibility(View.VISIBLE);
                                                            errorText.setText(getResources().getString(R.string.enteredwrong));
                                                        } else if (error.getCode() == -31019) {
                                                            resultStatus = "Done";
                                                            // Example: 3660 seconds gives hours 1, remainder 60
                                                            // and mins 1, so Max_Pin_exceeded receives "1 hours
                                                            // 1 minutes".
                                                            int seconds = error.getServiceAccountKeyStatus().getLockInfo().getLockDurationSec();
                                                            int hours = seconds / 3600;
                                                            int temp = seconds % 3600;
                                                            int mins = temp / 60;

                                                            if (mins != 0) {
                                                                Intent intent = new Intent(Change_Auth_4DigitPin.this, Max_Pin_exceeded.class);
                                                                intent.putExtra("hours", hours + " hours" + " " + mins + " minutes");
                                                                startActivity(intent);
                                                                finish();
                                                            } else {
                                                                Intent intent = new Intent(Change_Auth_4DigitPin.this, Max_Pin_exceeded.class);
                                                                intent.putExtra("hours", hours + " hours");
                                                                startActivity(intent);
                                                                finish();
                                                            }
                                                        } else if (error.getCode() == -31005 || error.getCode() == -31001 || error.getCode() == -31002) {
                                                            resultStatus = "Done";
                                                            String errorCode = String.valueOf(error.getCode());
                                                            // The message text, not the code, is what
                                                            // showErrorDialog puts into the dialog body.
                                                            showErrorDialog(ApiHelper.findErrorMessage(errorCode + ""));
                                                        } else {
                                                            resultStatus = "Done";
                                                            String errorCode = String.valueOf(error.getCode());
                                                            showErrorDialog(ApiHelper.findErrorMessage(errorCode + ""));
                                                        }
                                                    }

                                                    @Override
                                                    public void onConfirmTransactionSuccess(String requestId, ConfirmTransactionResp confirmTransactionResp) {
                                                        resultStatus = "Done";
                                                        Log.v("confirmTransactionResp1", "" + confirmTransactionResp);
                                                        SecureIdRequester secureIdRequester = new SecureIdRequester();
                                                        // flowState is set before validate is called, so
                                                        // onResult treats the reply as the validation step.
                                                        flowState = "ValidateChangePin";
                                                        secureIdRequester.validate(Change_Auth_4DigitPin.this, Change_Auth_4DigitPin.this);

                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onGetPendingOperationFailed(String s, SmartIdError error) {
                                            // Failures after a successful account lookup mark the
                                            // request Done and record the error in flowState
                                            // before the alert.
                                            resultStatus = "Done";
                                            flowState = "error :" + error;
                                            String errorCode = String.valueOf(error.getCode());
                                            ApiHelper.showAlertDialog(Change_Auth_4DigitPin.this, ApiHelper.findErrorMessage(errorCode + ""));
                                        }
                                    });
                                }

                                @Override
                                public void onGetAccountStatusFailed(String s, SmartIdError error) {
                                    resultStatus = "Done";
                                    flowState = "error :" + error;
                                    String errorCode = String.valueOf(error.getCode());
                                    ApiHelper.showAlertDialog(Change_Auth_4DigitPin.this, ApiHelper.findErrorMessage(errorCode + ""));
                                }
                            });
                        }

                        @Override
                        public void onGetAccountsFailed(String s, SmartIdError error) {
                            // resultStatus is not set here, so the countdown may still reach zero
                            // and show its timeout dialog.
                            String errorCode = String.valueOf(error.getCode());
                            ApiHelper.showAlertDialog(Change_Auth_4DigitPin.this, ApiHelper.findErrorMessage(error.getCode() + ""));
                        }
                    });
                }

                @Override
                public void onInitServiceFailed(String s, SmartIdError error) {
                    resultStatus = "Done";
                    Log.v("failure", s);
                    String errorCode = String.valueOf(error.getCode());
                    ApiHelper.showAlertDialog(Change_Auth_4DigitPin.this, ApiHelper.findErrorMessage(error.getCode() + ""));
                }
            });
        } else {
            // Offline, nothing is sent and pinSubmitted stays false, so the next edit reaching
            // four digits tries again.
            ApiHelper.showAlertDialog(Change_Auth_4DigitPin.this, "Please check your Internet Connection");
        }
    }

    /**
     * Shows a non-cancelable dialog whose only way out exits the app. The parameter named
     * errorCode carries the message text looked up by the caller, and it is written into the
     * dialog body.
     */
    private void showErrorDialog(String errorCode) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);
        TextView showtext = (TextView) dialog.findViewById(R.id.tv_wrongpin);
        // The layout's title line is overwritten with a fixed alert title.
        showtext.setText("Acme Auth Alert!");
        Button proceed = (Button) dialog.findViewById(R.id.btn_proceed);
        // The proceed button gets the blue background to set it apart from the restart variant
        // used for timeouts.
        proceed.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting Done stops the countdown before finishAffinity closes the task and
                // System.exit ends the process.
                resultStatus = "Done";
                finishAffinity();
                System.exit(0);
            }
        });
        TextView errorText = (TextView) dialog.findViewById(R.id.tv_jioid);
        errorText.setText(errorCode);
        dialog.show();
    }
}
