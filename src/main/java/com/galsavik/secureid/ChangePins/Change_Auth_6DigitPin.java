/*
 * Asks for a 6-digit PIN to approve a pending PIN-change request, confirms it through
 * SmartIdService, and then asks the server to validate the result. submitPin runs the service
 * calls in a fixed order: initService, getAccounts, getAccountStatus for the first account,
 * getPendingOperation, and confirmTransaction with the typed PIN. Each call starts only from
 * inside the success callback of the one before it. After a confirm succeeds, the validation reply
 * comes back through onResult, which opens Change_Pin_Get_Started. A TimeoutTask started in
 * onCreate counts countdownSeconds down once a second, and setting completionState to any
 * non-empty value stops that countdown.
 */
package com.galsavik.secureid.ChangePins;

import android.app.Dialog;
import android.content.Intent;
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
import com.galsavik.secureid.IdleTimeoutActivity;
import com.galsavik.secureid.Max_Pin_exceeded;
import com.galsavik.secureid.R;
import com.galsavik.secureid.Splash_Screen;
import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.Callback;
import com.galsavik.secureid.api.NetworkUtils;
import com.galsavik.secureid.api.SecureIdRequester;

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

import java.io.UnsupportedEncodingException;
import java.util.Timer;

import org.json.JSONObject;

/**
 * Acts as the Callback passed to SecureIdRequester.validate, so the server's validation reply
 * reaches onResult on this same instance.
 */
public class Change_Auth_6DigitPin extends IdleTimeoutActivity implements Callback {
    Button nextButton;
    TextView titleText;
    PinEntryEditText pinEntry;
    ImageView visibilityIcon;
    TextView errorText;
    String requestorName;
    /**
     * Starts false in onCreate; true means the entry shows plain digits instead of masked ones.
     */
    Boolean pinVisible;
    // True while the visibility toggle writes the entry back, so the watcher does not submit.
    private boolean pinRewriting;
    /**
     * The "time" extra, as seconds in text form; an empty string skips the countdown entirely.
     */
    String timeText;
    /**
     * Incremented only in the confirm-failure branch for code -31008.
     */
    int wrongAttempts = 0;
    /**
     * Copy of the entry text, refreshed by the text watcher on every change, so the visibility
     * toggle can write the same digits back after it switches the input type.
     */
    public String pinText;
    private SmartIdService smartIdService;
    /**
     * Set to "ValidateAuthzChangePin" just before the validate request, and onResult acts on a
     * reply only while it holds that value; failure callbacks overwrite it with error text.
     */
    String status="";
    /**
     * Seconds left before the timeout dialog, parsed from timeText and decremented by TimeoutCheck
     * on the UI thread.
     */
    int countdownSeconds;
    /**
     * Empty while the request is still open; any non-empty value makes the next TimeoutCheck tick
     * cancel the countdown without showing the timeout dialog.
     */
    String completionState="";

    /**
     * Shows a non-cancelable dialog with the given message; its only button closes every activity
     * in the task and then ends the process, so this dialog never leads back to the screen.
     */
    private void showErrorDialog(String statusCode) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);
        TextView title = (TextView) dialog.findViewById(R.id.tv_wrongpin);
        title.setText("Acme Guard Alert!");
        Button registerPin1 = dialog.findViewById(R.id.btn_proceed);
        registerPin1.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
        registerPin1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAffinity();
                System.exit(0);
            }
        });
        TextView errorcode = (TextView) dialog.findViewById(R.id.tv_jioid);
        errorcode.setText(statusCode);
        dialog.show();
    }

    /**
     * Checks the entry length and then the network before any service call; each failure callback
     * up to getPendingOperation shows an alert whose text comes from ApiHelper.findErrorMessage
     * for the error code, and that ends the chain.
     */
    public void submitPin()
    {
        // Because the length check comes first, a short or empty entry never reaches the network
        // or the service; for example, "12345" only shows the error text.
        if (pinEntry.getText().toString().length() != 6) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText("PIN 2 can’t be less than 6 digits");
        }
        else if (NetworkUtils.isNetworkAvailable(Change_Auth_6DigitPin.this)) {
            errorText.setVisibility(View.INVISIBLE);
            // Kept in a field because every nested listener below calls back into this same
            // instance.
            smartIdService = SmartIdService.getInstance(Change_Auth_6DigitPin.this);
            smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                @Override
                public void onInitServiceFailed(String requestId, SmartIdError error) {
                    Log.v("failure", requestId);
                    String err = String.valueOf(error.getCode());
                    ApiHelper.showAlertDialog(Change_Auth_6DigitPin.this, ApiHelper.findErrorMessage(error.getCode() + ""));
                }
                //On Success
                @Override
                public void onInitServiceSuccess(String requestId, SmartIdError[] errors) {
                    Log.v("Success", requestId);
                    smartIdService.getAccounts(ApiHelper.appName, new GetAccountsListener() {
                        @Override
                        public void onGetAccountsFailed(String requestId, SmartIdError error) {
                            String err = String.valueOf(error.getCode());
                            ApiHelper.showAlertDialog(Change_Auth_6DigitPin.this, ApiHelper.findErrorMessage(error.getCode() + ""));
                        }

                        @Override
                        public void onGetAccountsSuccess(String requestId, GetAccountsResp getAccountsResp) {
                            Log.v("getAccountsResp", getAccountsResp + "");
                            Log.v("Test", "Test");
                            // Only the first account in the returned list is used, and its UUID
                            // feeds getAccountStatus.
                            smartIdService.getAccountStatus(ApiHelper.appName, getAccountsResp.getAccounts().get(0).getAccountUUID(), new GetAccountStatusListener() {
                                @Override
                                public void onGetAccountStatusFailed(String requestId, SmartIdError error) {
                                    status = "error :" + error;
                                    String err = String.valueOf(error.getCode());
                                    ApiHelper.showAlertDialog(Change_Auth_6DigitPin.this, ApiHelper.findErrorMessage(error.getCode() + ""));
                                }

                                @Override
                                public void onGetAccountStatusSuccess(String requestId, GetAccountStatusResp getAccountStatusResp) {
                                    Log.v("getAccountStatusResp", getAccountStatusResp + "");

                                    // Uses the account UUID that comes back in the status
                                    // response, not the one from the accounts list.
                                    smartIdService.getPendingOperation(ApiHelper.appName, getAccountStatusResp.getAccountUUID(), new GetPendingOperationListener() {
                                        @Override
                                        public void onGetPendingOperationFailed(String requestId, SmartIdError error) {
                                            status = "error :" + error;
                                            String err = String.valueOf(error.getCode());
                                            ApiHelper.showAlertDialog(Change_Auth_6DigitPin.this, ApiHelper.findErrorMessage(error.getCode() + ""));
                                        }

                                        @Override
                                        public void onGetPendingOperationSuccess(String requestId, GetPendingOperationResp getPendingOperationResp) {
                                            Log.v("getPendingOperationResp", getPendingOperationResp + "");
                                            // When the pending operation is not a transaction,
                                            // nothing more happens: no dialog and no navigation,
                                            // and completionState stays empty, so the countdown
                                            // keeps running.
                                            if (getPendingOperationResp.isTransaction()) {
                                                GetTransactionResp getTransactionResp = getPendingOperationResp.getTransactionResp();

                                                // Sends the typed PIN together with the transaction
                                                // UUID and the first of its verification codes.
                                                smartIdService.confirmTransaction(ApiHelper.appName, pinEntry.getText().toString(), getTransactionResp.getTransactionUUID(), getTransactionResp.getVerificationCodes()[0], new ConfirmTransactionListener() {
                                                    @Override
                                                    public void onConfirmTransactionFailed(String requestId, SmartIdError error) {
                                                        // Clears the entry on every failure; the watcher
                                                        // does not submit an empty entry, so clearing it
                                                        // cannot start another attempt.
                                                        pinEntry.setText("");
                                                        // For code 50002, marks the request done and shows a
                                                        // dialog whose button opens Splash_Screen and
                                                        // finishes this screen.
                                                        if (error.getCode() == 50002) {
                                                            completionState = "Done";
                                                            final Dialog dialog2 = new Dialog(Change_Auth_6DigitPin.this);
                                                            dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                            dialog2.setCancelable(false);
                                                            dialog2.setContentView(R.layout.activity_wronge_image);
                                                            Button button = (Button) dialog2.findViewById(R.id.btn_proceed);
                                                            button.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    Intent intent = new Intent(Change_Auth_6DigitPin.this, Splash_Screen.class);
                                                                    startActivity(intent);
                                                                    finish();
                                                                }
                                                            });
                                                            TextView errorcode = (TextView) dialog2.findViewById(R.id.tv_jioid);
                                                            errorcode.setText("Please restart authorization process for " + requestorName);
                                                            dialog2.show();

                                                        } else if (error.getCode() == -31008) {
                                                            wrongAttempts++;
                                                            String err = String.valueOf(error.getCode());
                                                            errorText.setVisibility(View.VISIBLE);
                                                            errorText.setText(getResources().getString(R.string.enteredwrong));

                                                        } else if (error.getCode() == -31019) {
                                                            completionState = "Done";
                                                            // The lock duration comes from the error's account
                                                            // key status, and both branches below open
                                                            // Max_Pin_exceeded with an "hours" extra and then
                                                            // finish this screen.
                                                            int time = error.getServiceAccountKeyStatus().getLockInfo().getLockDurationSec();
                                                            // With 5400 seconds, hourTime is 1 and minTime is
                                                            // 30, which gives "1 hours 30 minutes"; with 7200
                                                            // seconds, minTime is 0 and the extra is just "2
                                                            // hours". Leftover seconds are dropped, so 59
                                                            // seconds gives "0 hours".
                                                            int hourTime = time / 3600;
                                                            int minTime = (time % 3600) / 60;
                                                            if (minTime != 0) {
                                                                Intent intent = new Intent(Change_Auth_6DigitPin.this, Max_Pin_exceeded.class);
                                                                intent.putExtra("hours", hourTime + " hours " + minTime + " minutes");
                                                                startActivity(intent);
                                                                finish();
                                                            } else {
                                                                Intent intent = new Intent(Change_Auth_6DigitPin.this, Max_Pin_exceeded.class);
                                                                intent.putExtra("hours", hourTime + " hours");
                                                                startActivity(intent);
                                                                finish();
                                                            }

                                                        } else if (error.getCode() == -31005 || error.getCode() == -31001 || error.getCode() == -31002) {
                                                            completionState = "Done";
                                                            String err = String.valueOf(error.getCode());
                                                            showErrorDialog(ApiHelper.findErrorMessage(error.getCode() + ""));

                                                        } else {
                                                            completionState = "Done";
                                                            String err = String.valueOf(error.getCode());
                                                            showErrorDialog(ApiHelper.findErrorMessage(error.getCode() + ""));
                                                        }
                                                    }

                                                    @Override
                                                    public void onConfirmTransactionSuccess(String requestId, ConfirmTransactionResp confirmTransactionResp) {
                                                        // Marked done first so the countdown stops while
                                                        // validation is in flight.
                                                        completionState = "Done";
                                                        Log.v("confirmTransactionResp1", confirmTransactionResp + "");
                                                        // Must be set before validate is called, because
                                                        // onResult ignores any reply unless status holds
                                                        // this value.
                                                        status = "ValidateAuthzChangePin";
                                                        SecureIdRequester requester = new SecureIdRequester();
                                                        requester.validate(Change_Auth_6DigitPin.this, Change_Auth_6DigitPin.this);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        } else {
            ApiHelper.showAlertDialog(Change_Auth_6DigitPin.this,"Please check your Internet Connection");
        }
    }


    @Override
    public void onResult(String requestTag, String result) throws UnsupportedEncodingException {
        try {
            JSONObject jsonObject = new JSONObject(result);
            String status1 = jsonObject.getString("status");
            if (status1.equalsIgnoreCase("SUCCESS")&& status.equalsIgnoreCase("ValidateAuthzChangePin")) {
                JSONObject dataOBJ = jsonObject.getJSONObject("data");
                String validate_status = dataOBJ.getString("status");
                if (validate_status.equalsIgnoreCase("COMPLETE")) {
                    Intent intent = new Intent(Change_Auth_6DigitPin.this, Change_Pin_Get_Started.class);
                    startActivity(intent);
                }
            }
        }catch (Exception ignored){

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_pin_for_change);
        // Shows the soft keyboard as the window appears, so the PIN can be typed at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        titleText = (TextView) findViewById(R.id.tv_from);
        try {
            Bundle extras = getIntent().getExtras();
            String strBundle = "";
            // Without extras, requestorName and timeText stay null and the title keeps the text
            // from the layout.
            if (extras != null) {
                strBundle = extras.getString("hash","");
                requestorName = extras.getString("requestorName","");
                timeText = extras.getString("time","");
                titleText.setText(R.string.changePinauthz);
            }
        } catch (Exception ignored) {

        }
        visibilityIcon = (ImageView) findViewById(R.id.iv_visible);
        pinVisible = false;
        visibilityIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pinRewriting = true;
                // Toggles only when the entry is empty or complete, so a click at 1 to 5 digits
                // changes nothing; this matches the watcher hiding the icon at those lengths.
                if (!pinVisible && (pinEntry.getText().length() == 6 || pinEntry.getText().length() == 0)) {
                    pinEntry.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // setText fires the text watcher, which does not submit while pinRewriting is
                    // set.
                    pinEntry.setText(pinText);
                    pinVisible = true;
                    visibilityIcon.setBackground(getDrawable(R.drawable.ic_baseline_visibility_off_24));
                } else if (pinVisible && (pinEntry.getText().length() == 6 || pinEntry.getText().length() == 0)) {
                    // The password variation masks the digits again while keeping the numeric
                    // keyboard.
                    pinEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    pinEntry.setText(pinText);
                    pinVisible = false;
                    visibilityIcon.setBackground(getDrawable(R.drawable.ic_baseline_remove_red_eye_24));
                }
                // Cleared after either branch so that later typing can auto-submit again.
                pinRewriting = false;
            }
        });
        nextButton = (Button) findViewById(R.id.bt_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same path as auto-submit; the length check inside submitPin handles an
                // incomplete entry.
                submitPin();
            }
        });

        try {
            Bundle extras = getIntent().getExtras();
            String strBundle = "";
            if (extras != null) {
                strBundle = extras.getString("hash", "");

            }
        } catch (Exception ignored) {

        }
        // The countdown starts only when a time was passed. With "30", the first tick runs at once
        // and then one runs each second; the count reaches 0 after 30 ticks, and the 31st tick,
        // about 30 seconds in, shows the timeout dialog.
        if (timeText.length() != 0) {
            countdownSeconds = Integer.parseInt(timeText);

            // The timer thread does not touch any views itself; TimeoutTask hands each tick to the
            // UI thread.
            new Timer().schedule(new TimeoutTask(this), 0, 1000);
        }
        errorText = (TextView) findViewById(R.id.moberror1);
        pinEntry = (PinEntryEditText) findViewById(R.id.txt_pin_entry2);
        // Focus together with the visible soft input mode lets typing start without a tap.
        pinEntry.setFocusable(true);
        pinEntry.requestFocus();
        pinEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps pinText in step with the entry for the visibility toggle.
                pinText = pinEntry.getText().toString();
                if (pinEntry.getText().toString().length() != 0) {
                    errorText.setVisibility(View.INVISIBLE);
                } else {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText("PIN 2 can’t be blank");
                }
                // The eye icon shows only when the entry is empty or has 6 digits, the same
                // lengths at which the toggle acts.
                if (pinEntry.getText().toString().length() == 0 || pinEntry.getText().toString().length() == 6) {
                    visibilityIcon.setVisibility(View.VISIBLE);
                } else {

                    visibilityIcon.setVisibility(View.INVISIBLE);
                }
                // Auto-submits on reaching 6 digits unless the toggle is rewriting the text; the
                // non-zero test is already implied by the length being 6.
                if (!pinRewriting && pinEntry.getText().toString().length() != 0 && pinEntry.getText().toString().length() == 6) {
                    // Disables next for 5 seconds after an auto-submit; the editor's Done action
                    // checks isEnabled, so it cannot send the same PIN again in that window.
                    nextButton.setEnabled(false);
                    submitPin();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            nextButton.setEnabled(true);
                        }
                    }, 5000);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        pinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView ETV2, int actionId, KeyEvent event) {
                // Masks actionId down to the action bits so that extra flags do not hide
                // IME_ACTION_DONE.
                int result = actionId & EditorInfo.IME_MASK_ACTION;
                switch (result) {
                    case EditorInfo.IME_ACTION_DONE:
                        if (nextButton.isEnabled()) {
                            submitPin();
                        }
                        break;

                }
                // Returning false lets the default handling of the editor action run as well.
                return false;
            }
        });

    }
}
