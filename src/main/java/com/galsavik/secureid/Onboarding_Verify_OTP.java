/*
 * Runs the phone-number OTP step of onboarding: it sends a code to the stored number, takes the
 * six digits the user types, verifies them and moves to the next screen according to the server's
 * reply. onCreate reads the number and country code from preferences and starts the first send.
 * The text watcher, the next button and the resend link each start a request through
 * SecureIdRequester with this activity as the Callback. Every reply comes back to onResult, which
 * uses the shared requestType field to tell which request it answers. The otpSendPending flag
 * holds verification back until the send reply has arrived, and onResult then verifies any code
 * typed in the meantime.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.NetworkUtils;
import com.galsavik.secureid.api.SecureIdRequester;
import com.galsavik.secureid.api.Callback;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Callback so that SecureIdRequester delivers every reply to onResult. Only one
 * requestType is kept at a time, so the request that set it last decides how the next reply is
 * read.
 */
public class Onboarding_Verify_OTP extends AppCompatActivity implements Callback {
    /**
     * Static, so this field points at the input view of whichever instance of this screen ran
     * onCreate most recently.
     */
    public static EditText otpInput;
    private String phoneNumber;
    private String countryCode;
    TextView phoneNumberView;
    TextView otpErrorView;
    TextView recoverInfoView;
    Button nextButton;
    public TextView resendButton;
    public TextView resendTimerView;
    LinearLayout otpSuccessLayout;
    /**
     * Filled from the "name" extra in onCreate. Bundle.getString returns null when the key is
     * absent, which is why later checks test flowName for null before comparing it.
     */
    private String flowName = "";
    /**
     * Filled from the "Recovery" extra and may be null for the same reason. A value of "Recovery"
     * switches the title and the no-account dialog to the recovery wording.
     */
    private String recoveryMode = "";
    /**
     * Null until startResendTimer first runs. cancelResendTimer checks for this.
     */
    CountDownTimer resendTimer = null;
    /**
     * Set to "sendotp", "verifyotp" or "AddDevice" just before each request. onResult branches on
     * it because replies carry no marker of their own.
     */
    public String requestType = "";
    /**
     * True from an OTP send request until the next reply arrives. Verification waits until then.
     */
    private boolean otpSendPending = false;
    /**
     * Counts resend clicks that went on to send a request. Clicks with counts 0, 1 and 2 send and
     * raise the count to 1, 2 and 3. A click at 3 shows the attempts-used dialog instead, so the
     * user gets three resends.
     */
    int resendAttempts = 0;

    /**
     * Uptime stamps for the logged durations in onResult. This one is set only on the "+91" send
     * path.
     */
    private long otpSendStartMillis;
    private long responseTime;
    private long autoVerifyStartMillis;
    private long manualVerifyStartMillis;

    /**
     * Asks Play services' SMS Retriever to start listening for an incoming verification SMS. It is
     * called once in onCreate and again on every resend, so each new code has a fresh listening
     * window.
     */
    public void startSmsRetriever() {
        SmsRetriever.getClient(this).startSmsRetriever();
        IntentFilter intentFilter = new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
    }

    /**
     * Stops the countdown if one was ever created. Before the first startResendTimer this does
     * nothing.
     */
    void cancelResendTimer() {
        if (resendTimer != null)
            resendTimer.cancel();
    }

    /**
     * Shows a non-cancellable alert with the given message. Its proceed button closes every
     * activity in the task with finishAffinity and then ends the process with System.exit(0).
     * onResult uses it for transport errors and empty replies, so those leave the app rather than
     * return to the flow.
     */
    public void showAlertDialog(final Context context, String message) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);
        TextView title = (TextView) dialog.findViewById(R.id.tv_wrongpin);
        title.setText("Acme ID Alert!");
        Button proceedbutton = (Button) dialog.findViewById(R.id.btn_proceed);
        Drawable drawable = context.getResources().getDrawable(R.drawable.btn_proceedblue, null);
        proceedbutton.setBackground(drawable);
        proceedbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                finishAffinity();
                System.exit(0);
            }
        });

        ApiHelper apiHelper = new ApiHelper();
        TextView tvjioid = (TextView) dialog.findViewById(R.id.tv_jioid);
        tvjioid.setText(message);

        dialog.show();
    }

    /**
     * Back does not call super, so it never leaves the screen directly. It opens a non-cancellable
     * dialog instead.
     */
    @Override
    public void onBackPressed() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_alert);

        TextView restart = (TextView) dialog.findViewById(R.id.cancel);
        restart.setPaintFlags(restart.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The underlined cancel link only dismisses the dialog, which keeps the user on this
        // screen.
        restart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button proceedbutton = (Button) dialog.findViewById(R.id.btn_proceed);
        Drawable drawable = getResources().getDrawable(R.drawable.btn_proceedblue, null);
        proceedbutton.setBackground(drawable);
        // Proceed restarts the app flow at Splash_Screen and finishes this screen.
        proceedbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Onboarding_Verify_OTP.this, Splash_Screen.class);
                startActivity(i);
                finish();
            }
        });

        ApiHelper apiHelper = new ApiHelper();

        dialog.show();
    }

    /**
     * Starts a 30-second countdown that ticks once a second. It is started on each resend click
     * and again when a send reply succeeds, and the field keeps only the newest timer.
     */
    void startResendTimer() {
        resendTimer = new CountDownTimer(30000, 1000) {

            // Integer division shows whole seconds: 29,400 ms left shows "Seconds remaining: 29".
            // The resend link is greyed and disabled again on every tick, so it stays locked for
            // the whole 30 seconds.
            public void onTick(long millisUntilFinished) {
                resendTimerView.setText("Seconds remaining: " + millisUntilFinished / 1000);
                resendButton.setTextColor(getResources().getColor(R.color.bg_button_grey));
                resendButton.setEnabled(false);
            }

            // At the end the countdown text is cleared and the resend link gets its active colour
            // back and is enabled.
            public void onFinish() {
                cancelResendTimer();
                resendTimerView.setText("");
                resendButton.setTextColor(getResources().getColor(R.color.bg_screensplash));
                resendButton.setEnabled(true);
            }
        }.start();
    }

    /**
     * Works in this order: bind views, start SMS listening, set the title from the extras, wire
     * the resend and next buttons, send the first OTP, and attach the six-digit watcher last.
     * Because the watcher comes last, clearing the input earlier in this method cannot start a
     * verification.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_otp_trigger);
        recoverInfoView = findViewById(R.id.tv_recoverInfo);
        recoverInfoView.setVisibility(View.INVISIBLE);
        phoneNumberView = findViewById(R.id.tv_sim1_number1);
        otpSuccessLayout = findViewById(R.id.otpsuccess);
        otpErrorView = findViewById(R.id.otperror);
        TextView titleView = findViewById(R.id.tv_title);
        startSmsRetriever();

        // get the Bundle Data for the add device and recovery flows
        Bundle extras = getIntent().getExtras();
        // Without extras no title text is set, so the layout's own title stays.
        if (extras != null) {
            flowName = extras.getString("name");
            recoveryMode = extras.getString("Recovery");
            // A null Recovery extra and any value other than "Recovery" both get the
            // create-account title. Only "Recovery" shows the recover wording and makes the
            // recovery info text visible.
            if (recoveryMode != null) {
                if (recoveryMode.equalsIgnoreCase("Recovery")) {
                    titleView.setText(Html.fromHtml("<font color=#224797>" + "Enter OTP "
                            + "</font> <font color=#000000>to recover your Acme ID account" + "</font>"));
                    recoverInfoView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setText(Html.fromHtml("<font color=#224797>" + "Enter OTP "
                            + "</font> <font color=#000000>to create your Acme ID account" + "</font>"));
                }
            } else {
                titleView.setText(Html.fromHtml("<font color=#224797>" + "Enter OTP "
                        + "</font> <font color=#000000>to create your Acme ID account" + "</font>"));
            }
        }

        otpInput = findViewById(R.id.et_otp);
        // Runs before the watcher is attached, so clearing the field here does not trigger
        // verification.
        otpInput.setText("");
        nextButton = findViewById(R.id.bt_next);
        resendTimerView = findViewById(R.id.resendotptimer);

        resendButton = findViewById(R.id.resendotp);
        // Resend checks the network first. With no connection it only shows the no-network dialog
        // and does not use up an attempt.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isConnected(Onboarding_Verify_OTP.this)) {
                    // After three resends the dialog offers only a way back to
                    // Onboarding_Create_Account, and no further OTP is requested from this screen.
                    if (resendAttempts >= 3) {
                        final Dialog dialog = new Dialog(Onboarding_Verify_OTP.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.activity_wronge_image);
                        TextView title = (TextView) dialog.findViewById(R.id.tv_wrongpin);
                        title.setText("Acme ID Alert!");
                        Button proceedbutton = (Button) dialog.findViewById(R.id.btn_proceed);
                        Drawable drawable = getResources().getDrawable(R.drawable.btn_proceedblue, null);
                        proceedbutton.setBackground(drawable);
                        proceedbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                                Intent i = new Intent(Onboarding_Verify_OTP.this, Onboarding_Create_Account.class);
                                startActivity(i);
                                finish();
                            }
                        });

                        ApiHelper apiHelper = new ApiHelper();
                        TextView tvjioid = (TextView) dialog.findViewById(R.id.tv_jioid);
                        tvjioid.setText("You have used all the attempts."
                                + "Please try again after some time.");

                        dialog.show();
                    } else {
                        // Restarts SMS listening for the new code and hides any success or error
                        // banner left from the previous code.
                        startSmsRetriever();
                        otpSuccessLayout.setVisibility(View.INVISIBLE);
                        otpErrorView.setVisibility(View.INVISIBLE);
                        try {
                            // The countdown starts and the count goes up before the request is
                            // built, so both happen even if a later step in this try throws.
                            startResendTimer();
                            resendAttempts = resendAttempts + 1;
                            ApiHelper apiHelper = new ApiHelper();
                            // The number and country code are read from preferences again on every
                            // resend rather than reusing the fields.
                            phoneNumber = apiHelper.getPreference(Onboarding_Verify_OTP.this, ApiHelper.mobileNumberKey);
                            countryCode = apiHelper.getPreference(Onboarding_Verify_OTP.this, "cc");
                            // Saves the combined number, for example "+1" and "5550100" as "+1" +
                            // "5550100" = "+15550100". The no-account and already-exists dialogs
                            // in onResult read it back for their messages.
                            apiHelper.savePreference(Onboarding_Verify_OTP.this, ApiHelper.KEY_PHONE_NUMBER, countryCode + phoneNumber);
                            phoneNumberView.setText(countryCode + phoneNumber);
                            requestType = "sendotp";
                            // Set before the request so that six digits typed while the send is in
                            // flight wait for the reply instead of verifying against a code that
                            // is not yet issued.
                            otpSendPending = true;
                            SecureIdRequester requester = new SecureIdRequester();
                            // For "+91" the bare number is sent. Any other code is sent as code,
                            // dash, number, for example "+1" and "5550100" becomes "+1-5550100".
                            if (countryCode.equals("+91")) {
                                otpSendStartMillis = SystemClock.uptimeMillis();
                                requester.createOtp(Onboarding_Verify_OTP.this, phoneNumber, Onboarding_Verify_OTP.this);
                            } else {
                                requester.createOtp(Onboarding_Verify_OTP.this, countryCode + "-" + phoneNumber, Onboarding_Verify_OTP.this);
                            }
                        } catch (Exception e) {

                        }
                    }
                } else {
                    ApiHelper.showNoNetworkDialog(Onboarding_Verify_OTP.this);
                }
            }
        });

        // Manual verify works only with a connection and exactly six trimmed characters while no
        // send is pending. Any other length does nothing and shows no message. onResult also calls
        // this button through performClick once a send reply arrives.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isConnected(Onboarding_Verify_OTP.this)) {
                    if (otpInput.getText().toString().trim().length() != 0) {
                        if (otpInput.getText().toString().trim().length() == 6 && !otpSendPending) {
                            final JSONObject requestDataJSON = new JSONObject();
                            requestType = "verifyotp";
                            SecureIdRequester requester = new SecureIdRequester();
                            manualVerifyStartMillis = SystemClock.uptimeMillis();
                            // Sends the trimmed code. requestType was set to "verifyotp" just
                            // before, so the reply takes the verify branch in onResult.
                            requester.verifyOtp(Onboarding_Verify_OTP.this, otpInput.getText().toString().trim(), Onboarding_Verify_OTP.this);
                        }
                    }
                } else {
                    ApiHelper.showNoNetworkDialog(Onboarding_Verify_OTP.this);
                }
            }
        });

        // Sends the first OTP as soon as the screen opens, using the same number format as resend.
        // This send does not count toward resendAttempts. It saves no combined number and does not
        // start the countdown here, because the countdown starts when the send reply succeeds.
        try {
            ApiHelper apiHelper = new ApiHelper();
            phoneNumber = apiHelper.getPreference(this, ApiHelper.mobileNumberKey);
            countryCode = apiHelper.getPreference(this, "cc");
            phoneNumberView.setText(countryCode + phoneNumber);
            requestType = "sendotp";
            SecureIdRequester requester = new SecureIdRequester();
            // Without a connection otpSendPending stays false and no request goes out, so typed
            // digits are not held back on that path.
            if (countryCode.equals("+91")) {
                if (NetworkUtils.isConnected(this)) {
                    otpSendStartMillis = SystemClock.uptimeMillis();
                    otpSendPending = true;
                    requester.createOtp(this, phoneNumber, this);
                } else {
                    ApiHelper.showNoNetworkDialog(this);
                }
            } else {
                if (NetworkUtils.isConnected(this)) {
                    otpSendPending = true;
                    requester.createOtp(this, countryCode + "-" + phoneNumber, this);
                } else {
                    ApiHelper.showNoNetworkDialog(this);
                }
            }
        } catch (Exception e) {

        }

        // verify automatically as soon as six digits are entered
        otpInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Exactly six characters, untrimmed, hide the error and enable next. Any other
                // length disables next and hides the error again. Clearing the field from onResult
                // takes this route.
                if (s.length() == 6) {
                    otpErrorView.setVisibility(View.INVISIBLE);
                    nextButton.setEnabled(true);
                    // While a send is pending the verify is skipped. The sendotp branch of
                    // onResult clicks next later if six digits are still present.
                    if (otpSendPending) {
                        return;
                    }

                    requestType = "verifyotp";
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("phoneNr", phoneNumber);
                        jsonObject.put("otp", s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (NetworkUtils.isConnected(Onboarding_Verify_OTP.this)) {
                        SecureIdRequester requester = new SecureIdRequester();
                        autoVerifyStartMillis = SystemClock.uptimeMillis();
                        // Automatic verify sends the six characters as typed. It sets requestType
                        // and its own start stamp, like the manual path.
                        requester.verifyOtp(Onboarding_Verify_OTP.this, s.toString(), Onboarding_Verify_OTP.this);
                    } else {
                        ApiHelper.showNoNetworkDialog(Onboarding_Verify_OTP.this);
                    }
                } else {
                    otpErrorView.setVisibility(View.INVISIBLE);
                    nextButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Single entry point for every reply, whichever of the three requests produced it. The pending
     * flag is cleared first, whatever the outcome, so both verify paths are open again after any
     * reply. Two durations are logged against the last send and the last automatic verify start.
     */
    @Override
    public void onResult(String status, String result) throws UnsupportedEncodingException {
        responseTime = SystemClock.uptimeMillis();
        otpSendPending = false;
        Log.d("detectit", "Execution time: " + (responseTime - otpSendStartMillis) + " ms");
        Log.d("detectit", "Execution time: " + (responseTime - autoVerifyStartMillis) + " ms");

        // For an "error" status, SSL and unknown-host failures get a generic network message, and
        // any other error text is shown as received. Every case goes through showAlertDialog,
        // which ends the app when confirmed.
        if (status.equalsIgnoreCase("error")) {
            if (result.contains("SSLException")) {
                showAlertDialog(this, "Something went wrong. Please check your network connection and try again.");
            } else if (result.contains("UnknownHostException")) {
                showAlertDialog(this, "Something went wrong. Please check your network connection and try again.");
            } else {
                showAlertDialog(this, result);
            }
        } else if (status.equalsIgnoreCase("success")) {
            // A success status with an empty body is treated like a network failure.
            if (result.length() == 0) {
                showAlertDialog(this, "Something went wrong. Please check your network connection and try again.");
            } else {
                // Handles the reply to newDeviceAuthenticate. On SUCCESS the data.verificationCode
                // value goes to Add_Auth_Other_Device as the "VCODE" extra and this screen
                // finishes. Any exception here, such as a missing key, is swallowed and the screen
                // stays as it is.
                if (requestType != null && requestType.equalsIgnoreCase("AddDevice")) {
                    try {
                        JSONObject responseJson = new JSONObject(result);
                        String statusval = responseJson.getString("status");
                        if (statusval.equalsIgnoreCase("SUCCESS")) {
                            String vcode = responseJson.getJSONObject("data").getString("verificationCode");
                            Intent intent = new Intent(Onboarding_Verify_OTP.this, Add_Auth_Other_Device.class);
                            intent.putExtra("VCODE", vcode);
                            startActivity(intent);
                            finish();
                        } else if (statusval.equalsIgnoreCase("ERROR")) {
                            String errormessage = responseJson.getString("error");
                            // USER_NOT_FOUND gets its own dialog that leads to
                            // Onboarding_Create_Account. Every other error string goes to
                            // ApiHelper.showErrorDialog.
                            if (errormessage.equalsIgnoreCase("USER_NOT_FOUND")) {
                                final Dialog dialog = new Dialog(this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setCancelable(false);
                                dialog.setContentView(R.layout.activity_wronge_image);
                                TextView title = (TextView) dialog.findViewById(R.id.tv_wrongpin);
                                title.setText("Acme ID Alert!");
                                Button proceedbutton = (Button) dialog.findViewById(R.id.btn_proceed);
                                Drawable drawable = getResources().getDrawable(R.drawable.btn_proceedblue, null);
                                proceedbutton.setBackground(drawable);
                                proceedbutton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.cancel();
                                        Intent i = new Intent(Onboarding_Verify_OTP.this, Onboarding_Create_Account.class);
                                        startActivity(i);
                                        finish();
                                    }
                                });

                                ApiHelper apiHelper = new ApiHelper();
                                TextView tvjioid = (TextView) dialog.findViewById(R.id.tv_jioid);
                                tvjioid.setText("We are not able to detect User on Old phone. " +
                                        "Please check are you using the same phone");

                                dialog.show();
                            } else {
                                ApiHelper.showErrorDialog(this, errormessage);
                            }
                        }
                    } catch (Exception e) {

                    }
                } else {
                    try {
                        JSONObject responseJson = new JSONObject(result);
                        String statusval = responseJson.getString("status");
                        if (statusval.equalsIgnoreCase("SUCCESS")) {
                            // A successful send shows the success banner and starts the resend
                            // lock. Because the pending flag was cleared at the top of this
                            // method, performClick now passes the next button's check and verifies
                            // a code the user typed during the send.
                            if (requestType.equalsIgnoreCase("sendotp")) {
                                otpSuccessLayout.setVisibility(View.VISIBLE);
                                startResendTimer();
                                // An OTP typed while the send was pending is verified now.
                                if (otpInput.getText().toString().trim().length() == 6) {
                                    nextButton.performClick();
                                }
                            } else if (requestType.equalsIgnoreCase("verifyotp")) {
                                Intent intent = new Intent(Onboarding_Verify_OTP.this, Onboarding_Terms_Conditions.class);
                                startActivity(intent);

                            } else {
                                // Any other requestType is routed by the string in data.status.
                                // "0" leads to the no-account dialog in the add-device or recovery
                                // flows and to the terms screen otherwise. "1" or "2" lead to
                                // device authentication or the already-exists dialog. Other values
                                // do nothing.
                                String data_status = responseJson.getJSONObject("data").getString("status");
                                if (data_status.equalsIgnoreCase("0")) {
                                    // Flow checks come in a fixed order: add-device first, then
                                    // recovery. A screen opened with both extras takes the
                                    // add-device path.
                                    if (flowName != null && flowName.equalsIgnoreCase("AddDevice")) {
                                        final Dialog dialog = new Dialog(this);
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog.setCancelable(false);
                                        dialog.setContentView(R.layout.activity_adddeviceuser_exists);
                                        Button proceedbutton = (Button) dialog.findViewById(R.id.btn_proceed);
                                        // Proceed goes back to Onboarding_Enter_Mobile to try
                                        // another number. The underlined restart link below goes
                                        // to Onboarding_Create_Account instead.
                                        proceedbutton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent i = new Intent(Onboarding_Verify_OTP.this, Onboarding_Enter_Mobile.class);
                                                startActivity(i);
                                                finish();
                                            }
                                        });

                                        ApiHelper apiHelper = new ApiHelper();
                                        TextView tvjioid = (TextView) dialog.findViewById(R.id.tv_jioid);
                                        tvjioid.setText("No Acme ID created for " + apiHelper.getPreference(this, ApiHelper.KEY_PHONE_NUMBER));
                                        TextView restart = (TextView) dialog.findViewById(R.id.restart);
                                        restart.setPaintFlags(restart.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                        restart.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent i = new Intent(Onboarding_Verify_OTP.this, Onboarding_Create_Account.class);
                                                startActivity(i);
                                                finish();
                                            }
                                        });

                                        dialog.show();
                                    } else if (recoveryMode != null && recoveryMode.equalsIgnoreCase("Recovery")) {
                                        final Dialog dialog = new Dialog(this);
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog.setCancelable(false);
                                        dialog.setContentView(R.layout.activity_adddeviceuser_exists);
                                        Button proceedbutton = (Button) dialog.findViewById(R.id.btn_proceed);
                                        proceedbutton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent i = new Intent(Onboarding_Verify_OTP.this, Onboarding_Enter_Mobile.class);
                                                startActivity(i);
                                                finish();
                                            }
                                        });

                                        ApiHelper apiHelper = new ApiHelper();
                                        TextView tvjioid = (TextView) dialog.findViewById(R.id.tv_jioid);
                                        tvjioid.setText("No Acme ID created for " + apiHelper.getPreference(this, ApiHelper.KEY_PHONE_NUMBER));
                                        TextView restart = (TextView) dialog.findViewById(R.id.restart);
                                        restart.setPaintFlags(restart.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                        restart.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent i = new Intent(Onboarding_Verify_OTP.this, Onboarding_Create_Account.class);
                                                startActivity(i);
                                                finish();
                                            }
                                        });

                                        dialog.show();
                                    } else {
                                        // Outside the add-device and recovery flows a "0" status
                                        // goes to the terms screen and finishes this one.
                                        Intent intent = new Intent(Onboarding_Verify_OTP.this, Onboarding_Terms_Conditions.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                } else if (data_status.equalsIgnoreCase("1") || data_status.equalsIgnoreCase("2")) {
                                    if (flowName != null && flowName.equalsIgnoreCase("AddDevice")) {
                                        if (NetworkUtils.isConnected(this)) {
                                            // Switching requestType before the call makes the next
                                            // onResult take the AddDevice branch at the top.
                                            requestType = "AddDevice";
                                            SecureIdRequester requester = new SecureIdRequester();
                                            requester.newDeviceAuthenticate(Onboarding_Verify_OTP.this, Onboarding_Verify_OTP.this);
                                        } else {
                                            ApiHelper.showNoNetworkDialog(Onboarding_Verify_OTP.this);
                                        }
                                    } else if (recoveryMode != null) {
                                        if (!recoveryMode.equalsIgnoreCase("Recovery")) {
                                            final Dialog dialog = new Dialog(this);
                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialog.setCancelable(false);
                                            dialog.setContentView(R.layout.activity_user_exists);
                                            Button proceedbutton = (Button) dialog.findViewById(R.id.btn_proceed);
                                            ImageButton needhelpbutton = (ImageButton) dialog.findViewById(R.id.btn_needhelp);
                                            proceedbutton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Proceed in the already-exists dialog opens
                                                    // Add_Login_JSID and finishes this screen.
                                                    Intent i = new Intent(Onboarding_Verify_OTP.this, Add_Login_JSID.class);
                                                    startActivity(i);
                                                    finish();
                                                }
                                            });
                                            needhelpbutton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // The help button opens a help page in the browser
                                                    // only when connected. Otherwise it shows
                                                    // ApiHelper's no-network alert.
                                                    if (NetworkUtils.isConnected(Onboarding_Verify_OTP.this)) {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                                Uri.parse("https://acme.example/product/#/Faq#recovery"));
                                                        startActivity(intent);
                                                    } else {
                                                        ApiHelper.showNoNetworkAlert(Onboarding_Verify_OTP.this);
                                                    }
                                                }
                                            });

                                            ApiHelper apiHelper = new ApiHelper();
                                            TextView tvjioid = (TextView) dialog.findViewById(R.id.tv_jioid);
                                            tvjioid.setText("Acme ID " + apiHelper.getPreference(this, ApiHelper.KEY_PHONE_NUMBER) + " already exists.");

                                            TextView restart = (TextView) dialog.findViewById(R.id.restart);
                                            restart.setPaintFlags(restart.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                            restart.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Intent i = new Intent(Onboarding_Verify_OTP.this, Onboarding_Create_Account.class);
                                                    startActivity(i);
                                                    finish();
                                                }
                                            });

                                            dialog.show();
                                        }
                                    } else {
                                        // A null recoveryMode gets the same already-exists dialog
                                        // as a non-recovery value: proceed, a help link and an
                                        // underlined restart link to Onboarding_Create_Account.
                                        final Dialog dialog = new Dialog(this);
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog.setCancelable(false);
                                        dialog.setContentView(R.layout.activity_user_exists);
                                        Button proceedbutton = (Button) dialog.findViewById(R.id.btn_proceed);
                                        ImageButton needhelpbutton = (ImageButton) dialog.findViewById(R.id.btn_needhelp);
                                        proceedbutton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent i = new Intent(Onboarding_Verify_OTP.this, Add_Login_JSID.class);
                                                startActivity(i);
                                                finish();
                                            }
                                        });
                                        needhelpbutton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (NetworkUtils.isConnected(Onboarding_Verify_OTP.this)) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("https://acme.example/product/#/Faq#recovery"));
                                                    startActivity(intent);
                                                } else {
                                                    ApiHelper.showNoNetworkAlert(Onboarding_Verify_OTP.this);
                                                }
                                            }
                                        });

                                        ApiHelper apiHelper = new ApiHelper();
                                        TextView tvjioid = (TextView) dialog.findViewById(R.id.tv_jioid);
                                        tvjioid.setText("Acme ID " + apiHelper.getPreference(this, ApiHelper.KEY_PHONE_NUMBER) + " already exists.");

                                        TextView restart = (TextView) dialog.findViewById(R.id.restart);
                                        restart.setPaintFlags(restart.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                        restart.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent i = new Intent(Onboarding_Verify_OTP.this, Onboarding_Create_Account.class);
                                                startActivity(i);
                                                finish();
                                            }
                                        });

                                        dialog.show();
                                    }
                                }
                            }
                        } else if (statusval.equalsIgnoreCase("ERROR")) {
                            // Error codes are matched with contains, so a code with extra text
                            // around it still matches. The first matching test in this chain wins.
                            String errorCode = responseJson.getString("error");

                            // Too many OTP tries hands over to Max_OTP_exceeded and finishes this
                            // screen.
                            if (errorCode.contains("OTP_MAX_RETRY_COUNT_REACHED")) {
                                Intent intent = new Intent(Onboarding_Verify_OTP.this, Max_OTP_exceeded.class);
                                startActivity(intent);
                                finish();
                            } else if (errorCode.contains("OTP_EXPIRED")) {
                                // Clearing the input runs the watcher with length 0, which
                                // disables next before the expired dialog sends the user to
                                // Splash_Screen.
                                otpInput.setText("");
                                final Dialog dialog = new Dialog(Onboarding_Verify_OTP.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setCancelable(false);
                                dialog.setContentView(R.layout.activity_wronge_image);
                                TextView title = (TextView) dialog.findViewById(R.id.tv_wrongpin);
                                title.setText("Acme ID Alert!");
                                Button proceedbutton = (Button) dialog.findViewById(R.id.btn_proceed);
                                Drawable drawable = getResources().getDrawable(R.drawable.btn_proceedblue, null);
                                proceedbutton.setBackground(drawable);
                                proceedbutton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.cancel();
                                        Intent i = new Intent(Onboarding_Verify_OTP.this, Splash_Screen.class);
                                        startActivity(i);
                                        finish();
                                    }
                                });

                                ApiHelper apiHelper = new ApiHelper();
                                TextView tvjioid = (TextView) dialog.findViewById(R.id.tv_jioid);
                                tvjioid.setText("OTP EXPIRED.");

                                dialog.show();
                            } else if (errorCode.contains("OTP_INVALID")) {
                                // The order matters. setText("") fires the watcher, which hides
                                // otpErrorView, so the error view must be shown after it. The red
                                // text colour is not reset by the watcher and stays for the next
                                // attempt.
                                otpInput.setText("");
                                otpErrorView.setVisibility(View.VISIBLE);
                                otpInput.setTextColor(getResources().getColor(R.color.colorRed));
                            } else if (errorCode.contains("SESSION_NOT_FOUND")) {
                                // A missing server session is handled like expiry: the input is
                                // cleared and confirming the dialog goes back to Splash_Screen.
                                otpInput.setText("");
                                final Dialog dialog = new Dialog(Onboarding_Verify_OTP.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setCancelable(false);
                                dialog.setContentView(R.layout.activity_wronge_image);
                                TextView title = (TextView) dialog.findViewById(R.id.tv_wrongpin);
                                title.setText("Acme ID Alert!");
                                Button proceedbutton = (Button) dialog.findViewById(R.id.btn_proceed);
                                Drawable drawable = getResources().getDrawable(R.drawable.btn_proceedblue, null);
                                proceedbutton.setBackground(drawable);
                                proceedbutton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.cancel();
                                        Intent i = new Intent(Onboarding_Verify_OTP.this, Splash_Screen.class);
                                        startActivity(i);
                                        finish();
                                    }
                                });

                                ApiHelper apiHelper = new ApiHelper();
                                TextView tvjioid = (TextView) dialog.findViewById(R.id.tv_jioid);
                                tvjioid.setText("OTP is expired, try again");

                                dialog.show();
                            } else {
                                // Any other error code is shown as it stands, and confirming it
                                // goes back to Splash_Screen.
                                final Dialog dialog = new Dialog(this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setCancelable(false);
                                dialog.setContentView(R.layout.activity_wronge_image);
                                TextView title = (TextView) dialog.findViewById(R.id.tv_wrongpin);
                                title.setText("Acme ID Alert!");
                                Button proceedbutton = (Button) dialog.findViewById(R.id.btn_proceed);
                                Drawable drawable = getResources().getDrawable(R.drawable.btn_proceedblue, null);
                                proceedbutton.setBackground(drawable);
                                proceedbutton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.cancel();
                                        Intent i = new Intent(Onboarding_Verify_OTP.this, Splash_Screen.class);
                                        startActivity(i);
                                        finish();
                                    }
                                });

                                ApiHelper apiHelper = new ApiHelper();
                                TextView tvjioid = (TextView) dialog.findViewById(R.id.tv_jioid);
                                tvjioid.setText(errorCode);

                                dialog.show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
