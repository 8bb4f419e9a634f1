/*
 * Authorization screen that shows three options labelled with two-character codes derived from the
 * request's hashes, lets the user confirm one or reject the request, and times out. onCreate opens
 * a biometric prompt first or goes straight to populateTransaction, which reads the intent extras,
 * starts the one-second countdown and wires the option and reject buttons. An option tap runs
 * startVerification through InitServiceCallback, GetAccountsCallback, GetAccountStatusCallback and
 * VerifyCodeCallback; reject runs an inline chain ending in cancelTransaction. Those helper
 * classes read and write the package-private fields here, so populateTransaction must run before
 * any verification starts.
 */
package com.galsavik.secureid;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.Callback;
import com.galsavik.secureid.api.NetworkUtils;

import ee.talrolor.smartid.SmartIdService;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.CancelTransactionResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountStatusResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountsResp;
import ee.talrolor.smartid.inter.CancelTransactionListener;
import ee.talrolor.smartid.inter.GetAccountStatusListener;
import ee.talrolor.smartid.inter.GetAccountsListener;
import ee.talrolor.smartid.inter.InitServiceListener;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class Transc_Image_Verification extends IdleTimeoutActivity implements Callback {
    /**
     * timeString is the raw "time" extra that seeds the countdown; errorMessage receives "error :"
     * plus the error's text on several failure paths.
     */
    String timeString, errorMessage;
    /**
     * Seconds left for this request: parsed from the "time" extra, decremented once per tick by
     * CountdownRunnable, and forwarded to the PIN screen after a correct pick.
     */
    int remainingSeconds;
    /**
     * Set by startVerification and by the reject button each time they run; the helper callbacks
     * read it from here to issue their next request.
     */
    SmartIdService smartIdService;
    /**
     * Transaction id from the "UUID" extra, used both to verify the chosen code and to cancel on
     * reject.
     */
    String uuid;
    /**
     * Non-cancelable progress dialog; each new request replaces it, and whichever callback ends
     * the flow dismisses it.
     */
    ProgressDialog progressDialog;
    private ImageView rejectButton;
    private TextView typeText, fromText;
    private LinearLayout firstOptionLayout, secondOptionLayout, thirdOptionLayout;
    private TextView firstHashLeft, firstHashRight, secondHashLeft, secondHashRight, thirdHashLeft, thirdHashRight;
    /**
     * Defaults to empty so that messages built from it before the extras are read never contain
     * "null".
     */
    String requestorName = "";
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private Executor executor;
    /**
     * Four-digit strings from the "hash1", "hash2" and "hash3" extras; the one behind the tapped
     * option is sent to the service as the selected code.
     */
    String firstHash;
    String secondHash;
    String thirdHash;
    /**
     * flowStatus stays empty while the request is pending and becomes "Done" once any path
     * finishes; CountdownRunnable stops the timer as soon as it is non-empty. displayText is only
     * passed along to the PIN screen.
     */
    String flowStatus = "",displayText;
    /**
     * Joins code points into a string. Character.toChars gives one char for a code point below
     * 65536 and a surrogate pair above it, so the builder's starting capacity is only a hint, and
     * an invalid code point throws IllegalArgumentException. For example, fromCodePoints(38, 232)
     * yields a two-char string.
     */
    public static String fromCodePoints(int... codePoints) {
        StringBuilder builder = new StringBuilder(codePoints.length);
        for (int codePoint : codePoints) {
            builder.append(Character.toChars(codePoint));
        }
        return builder.toString();
    }
    /**
     * Modal alert used when onResult gets statusCd "0". setCancelable(false) forces the Ok button,
     * which closes every activity of the task with finishAffinity and then ends the process.
     */
    private void showExitAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ExampleID Alert");
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finishAffinity();
                System.exit(0);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Non-cancelable dialog for VerifyCodeCallback's error paths; unlike the restart dialogs, its
     * button shuts the app down instead of returning to the splash screen.
     */
    final void showWrongImageDialog(String msg) {
        final Dialog dialog = new Dialog(Transc_Image_Verification.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);
        TextView alert_jio = (TextView) dialog.findViewById(R.id.tv_wrongpin);
        alert_jio.setText("ExampleID Alert!");
        Button btn_senotp = (Button) dialog.findViewById(R.id.btn_proceed);
        btn_senotp.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
        btn_senotp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAffinity();
                System.exit(0);
            }
        });
        ApiHelper apiHelper = new ApiHelper();
        TextView tv_msg = (TextView) dialog.findViewById(R.id.tv_jioid);
        tv_msg.setText(msg);
        dialog.show();
    }
    /**
     * Starts the verification chain for the chosen hash. The progress dialog must exist before
     * initService is called, because every callback in the chain dismisses it. The hash travels
     * inside InitServiceCallback rather than in a field, so each tap carries its own value.
     */
    public void startVerification(String hashInMemory) {
        progressDialog = ProgressDialog.show(Transc_Image_Verification.this, "Processing",
                "Please wait...", true, false);
        smartIdService = SmartIdService.getInstance(Transc_Image_Verification.this);
        smartIdService.initService(ApiHelper.appName,new InitServiceCallback(this, hashInMemory));
    }

    /**
     * Reacts to a JSON reply carrying a "statusCd" field: "1" opens Auth_Reject as type "Auth",
     * "0" shows errorDesc in the exit alert, and any other code does nothing. A missing field or
     * bad JSON is only printed by the catch below.
     */
    @Override
    public void onResult(String _uuid, String response) throws UnsupportedEncodingException {
        try {
            JSONObject resp = new JSONObject(response);
            String statusCode = resp.getString("statusCd");
            if(statusCode.equalsIgnoreCase("1")){
                Intent intent = new Intent(Transc_Image_Verification.this, Auth_Reject.class);
                intent.putExtra("type", "Auth");
                intent.putExtra("requestorName", requestorName);
                startActivity(intent);
                finish();
            }else if(statusCode.equalsIgnoreCase("0")){
                String errMsg = resp.getString("errorDesc");
                showExitAlert(errMsg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether strong or weak biometrics can be used, then always builds and shows the
     * prompt. Only a successful scan reaches populateTransaction, so the request details stay
     * hidden until then.
     */
    public void checkBiometricAndPrompt(){
        int canAuthenticate = BiometricManager.from(this).canAuthenticate(
                BIOMETRIC_STRONG | BIOMETRIC_WEAK);
        // Every result apart from no enrolment is only logged, and the prompt below is still
        // shown.
        switch (canAuthenticate) {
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
                // Android R and above get the biometric enrolment screen, older versions the
                // fingerprint one; the extra asks for the same strong-or-weak set checked above.
                // The prompt is still shown right after this launch.
                Intent enrollIntent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Settings.ACTION_BIOMETRIC_ENROLL : Settings.ACTION_FINGERPRINT_ENROLL);
                enrollIntent.putExtra(
                        Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, BIOMETRIC_STRONG | BIOMETRIC_WEAK);
                startActivityForResult(enrollIntent, 1111);
                break;
        }

        // Main-thread executor, so the prompt callbacks below may touch views and show dialogs
        // directly.
        executor = ContextCompat.getMainExecutor(this);


        biometricPrompt = new BiometricPrompt(Transc_Image_Verification.this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // 9 is BiometricPrompt.ERROR_LOCKOUT_PERMANENT. 10 and 13 are ERROR_USER_CANCELED
                // and ERROR_NEGATIVE_BUTTON, so cancelling and the Cancel button both lead to the
                // logout dialog. Any other error shows the system's error text.
                if(errorCode == 9){
                    ApiHelper.showDismissFinishDialog(Transc_Image_Verification.this,"Fingerprint Sensor is disabled. Please enable by lock/unlocking your device");
                }else if(errorCode == 10 || errorCode == 13){
                    ApiHelper.showLogoutDialog(Transc_Image_Verification.this,"For your security ExampleID is only used when it is unlocked");
                }else{
                    ApiHelper.showDismissFinishDialog(Transc_Image_Verification.this, errString.toString());
                }
            }

            // A scan that is not recognised leaves the prompt open for another try; nothing else
            // happens here.
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();

            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                populateTransaction();
            }

        });

        // Without a device-credential fallback, BiometricPrompt requires negative button text, so
        // "Cancel" must stay set.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock ExampleID")
                .setSubtitle("Unlock your screen with face or fingerprint")
                .setNegativeButtonText("Cancel")
                .build();

        biometricPrompt.authenticate(promptInfo);

    }

    /**
     * Fills the screen from the intent extras and arms it: it clears this app's notifications,
     * starts the countdown and wires the three option layouts and the reject button. It runs from
     * onCreate or after a successful biometric scan.
     */
    public void populateTransaction(){
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while the codes
        // are visible.
        if (Build.VERSION.SDK_INT >= 11) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        Bundle bundle = getIntent().getExtras();
        fromText = (TextView) findViewById(R.id.tv_from);
        typeText = (TextView) findViewById(R.id.tv_type);
        typeText.setText(getResources().getString(R.string.authorization));
        ApiHelper apiHelper = new ApiHelper();
        // Missing extras fall back to empty strings; a hash that is not exactly four characters
        // leaves its option views as the layout defines them.
        uuid = bundle.getString("UUID", "");
        firstHash = bundle.getString("hash1", "");
        secondHash = bundle.getString("hash2", "");
        thirdHash = bundle.getString("hash3", "");
        requestorName = bundle.getString("requestorName", "");
        try{
            displayText = bundle.getString("displayText", "");
        }catch (Exception e){
            e.printStackTrace();
        }
        timeString = bundle.getString("time", "");
        // parseInt throws NumberFormatException on the empty default, so a numeric "time" extra is
        // required here.
        remainingSeconds = Integer.parseInt(timeString);
        // The first tick runs immediately, then one follows every second. The task stops itself
        // through CountdownRunnable; this Timer is not cancelled here.
        Timer askTimer = new Timer();
        askTimer.schedule(new AuthTimerTask(Transc_Image_Verification.this), 0, 1000);
        try {
            // Shows the requestor as "for " plus its name; any exception here is swallowed.
            fromText.setText("for " + requestorName);
        } catch (Exception el) {
        }


        firstOptionLayout = (LinearLayout)findViewById(R.id.ll_1);
        secondOptionLayout = (LinearLayout)findViewById(R.id.ll_2);
        thirdOptionLayout = (LinearLayout)findViewById(R.id.ll_3);
        firstHashLeft = (TextView)findViewById(R.id.tv_1);
        firstHashRight = (TextView)findViewById(R.id.tv_2);
        TextView firstMiddle = (TextView)findViewById(R.id.tv_3);
        TextView firstHashInfo = (TextView)findViewById(R.id.tv_4);
        secondHashLeft = (TextView)findViewById(R.id.tv_5);
        secondHashRight = (TextView)findViewById(R.id.tv_6);
        TextView secondMiddle = (TextView)findViewById(R.id.tv_7);
        TextView secondHashInfo = (TextView)findViewById(R.id.tv_8);
        thirdHashLeft = (TextView)findViewById(R.id.tv_9);
        thirdHashRight = (TextView)findViewById(R.id.tv_10);
        TextView thirdMiddle = (TextView)findViewById(R.id.tv_11);
        TextView thirdHashInfo = (TextView)findViewById(R.id.tv_12);
        // Each 4-digit hash holds two 2-digit codes that are shifted into printable characters
        if (firstHash.length()!=0) {
            // Digits 00 to 93 become code points 33 to 126, and 94 to 99 become 231 to 236. For
            // "0595", 05 gives 5+33=38 and 95 gives 95+33+104=232. Non-digit characters make
            // parseInt throw.
            if(firstHash.length()==4){
                int first = Integer.parseInt(firstHash.substring(0, 2));
                int second = Integer.parseInt(firstHash.substring(2, 4));
                if(first>93){
                    first=first+33;
                    first=first+104;
                }else{
                    first=first+33;
                }
                if(second>93){
                    second=second+33;
                    second=second+104;
                }else{
                    second=second+33;
                }
                String firstChar = fromCodePoints(first);
                String secondChar = fromCodePoints(second);
                firstHashLeft.setText(firstChar);
                firstHashRight.setText(secondChar);
            }

        }
        // Same mapping as above, for the second option's views.
        if (secondHash.length()!=0) {
            if(secondHash.length()==4){
                int first = Integer.parseInt(secondHash.substring(0, 2));
                int second = Integer.parseInt(secondHash.substring(2, 4));
                if(first>93){
                    first=first+33;
                    first=first+104;
                }else{
                    first=first+33;
                }
                if(second>93){
                    second=second+33;
                    second=second+104;
                }else{
                    second=second+33;
                }
                String firstChar = fromCodePoints(first);
                String secondChar = fromCodePoints(second);
                secondHashLeft.setText(firstChar);
                secondHashRight.setText(secondChar);
            }

        }
        // Same mapping as above, for the third option's views.
        if (thirdHash.length()!=0) {
            if(thirdHash.length()==4){
                int first = Integer.parseInt(thirdHash.substring(0, 2));
                int second = Integer.parseInt(thirdHash.substring(2, 4));
                if(first>93){
                    first=first+33;
                    first=first+104;
                }else{
                    first=first+33;
                }
                if(second>93){
                    second=second+33;
                    second=second+104;
                }else{
                    second=second+33;
                }
                String firstChar = fromCodePoints(first);
                String secondChar = fromCodePoints(second);
                thirdHashLeft.setText(firstChar);
                thirdHashRight.setText(secondChar);
            }

        }
        // Each option tap starts a verification for its own hash when the network is up, and the
        // highlight moves to the tapped option either way. The non-cancelable progress dialog
        // blocks further taps until a callback dismisses it.
        firstOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NetworkUtils.isNetworkAvailable(Transc_Image_Verification.this)){
                    startVerification(firstHash);
                }else{
                    ApiHelper.showInternetErrorDialog(Transc_Image_Verification.this);
                }
                // Highlight: blue background and white text for the tapped option, default
                // background and grey text for the other two.
                firstOptionLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.imagebackgroundblue));
                secondOptionLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.imagebackground));
                thirdOptionLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.imagebackground));
                firstHashLeft.setTextColor(getResources().getColor(R.color.colorwhite));
                firstHashRight.setTextColor(getResources().getColor(R.color.colorwhite));
                secondHashLeft.setTextColor(getResources().getColor(R.color.bg_button_grey));
                secondHashRight.setTextColor(getResources().getColor(R.color.bg_button_grey));
                thirdHashLeft.setTextColor(getResources().getColor(R.color.bg_button_grey));
                thirdHashRight.setTextColor(getResources().getColor(R.color.bg_button_grey));


            }
        });
        // Mirror of the first option for secondHash, highlighting the second layout.
        secondOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NetworkUtils.isNetworkAvailable(Transc_Image_Verification.this)){
                    startVerification(secondHash);
                }else{
                    ApiHelper.showInternetErrorDialog(Transc_Image_Verification.this);
                }
                firstOptionLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.imagebackground));
                secondOptionLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.imagebackgroundblue));
                thirdOptionLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.imagebackground));
                firstHashLeft.setTextColor(getResources().getColor(R.color.bg_button_grey));
                firstHashRight.setTextColor(getResources().getColor(R.color.bg_button_grey));
                secondHashLeft.setTextColor(getResources().getColor(R.color.colorwhite));
                secondHashRight.setTextColor(getResources().getColor(R.color.colorwhite));
                thirdHashLeft.setTextColor(getResources().getColor(R.color.bg_button_grey));
                thirdHashRight.setTextColor(getResources().getColor(R.color.bg_button_grey));
            }
        });
        // Mirror of the first option for thirdHash, highlighting the third layout.
        thirdOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NetworkUtils.isNetworkAvailable(Transc_Image_Verification.this)){
                    startVerification(thirdHash);
                }else{
                    ApiHelper.showInternetErrorDialog(Transc_Image_Verification.this);
                }
                firstOptionLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.imagebackground));
                secondOptionLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.imagebackground));
                thirdOptionLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.imagebackgroundblue));
                firstHashLeft.setTextColor(getResources().getColor(R.color.bg_button_grey));
                firstHashRight.setTextColor(getResources().getColor(R.color.bg_button_grey));
                secondHashLeft.setTextColor(getResources().getColor(R.color.bg_button_grey));
                secondHashRight.setTextColor(getResources().getColor(R.color.bg_button_grey));
                thirdHashLeft.setTextColor(getResources().getColor(R.color.colorwhite));
                thirdHashRight.setTextColor(getResources().getColor(R.color.colorwhite));
            }
        });
        rejectButton=(ImageView)findViewById(R.id.btn_reject);
        // Rejecting runs its own chain: initService, getAccounts, getAccountStatus for the first
        // account, then cancelTransaction with reason "USER_REFUSED". Each failure ends the flow
        // with an alert; success opens Auth_Reject as type "Authz".
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before the network check, so the offline branch below must dismiss it.
                progressDialog = ProgressDialog.show(Transc_Image_Verification.this, "Processing",
                        "Please wait...", true, false);
                if (NetworkUtils.isNetworkAvailable(Transc_Image_Verification.this)) {
                    smartIdService = SmartIdService.getInstance(Transc_Image_Verification.this);
                    // A fresh service call rather than startVerification, so no hash is involved
                    // on this path.
                    smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                        @Override
                        public void onInitServiceFailed(String msg, SmartIdError error) {
                            // Marking the flow done stops the countdown, so the timeout dialog
                            // does not appear over the error alert.
                            flowStatus = "Done";
                            Log.v("failure", msg);
                            errorMessage = "error :" + error;
                            progressDialog.dismiss();
                            String errorDesc = ApiHelper.findErrorMessage(error.getCode() + "");
                            if (error.getMessage().contains("SSL")) {
                                ApiHelper.showAlertDialog(Transc_Image_Verification.this, "Something went wrong. Please check your network connection and try again.");
                            } else if (errorDesc.length() != 0) {
                                ApiHelper.showAlertDialog(Transc_Image_Verification.this, ApiHelper.findErrorMessage(error.getCode() + ""));
                            } else {
                                ApiHelper.showAlertDialog(Transc_Image_Verification.this, "Something went wrong. Please check your network connection and try again.");
                            }

                        }
                        @Override
                        public void onInitServiceSuccess(String resp, SmartIdError[] errors) {
                            // Get accounts available and their status
                            smartIdService.getAccounts(ApiHelper.appName, new GetAccountsListener() {
                                @Override
                                public void onGetAccountsFailed(String message, SmartIdError error) {
                                    flowStatus = "Done";
                                    progressDialog.dismiss();
                                    String errorDesc = ApiHelper.findErrorMessage(error.getCode() + "");
                                    if (error.getMessage().contains("SSL")) {
                                        ApiHelper.showAlertDialog(Transc_Image_Verification.this, "Something went wrong. Please check your network connection and try again.");
                                    } else if (errorDesc.length() != 0) {
                                        ApiHelper.showAlertDialog(Transc_Image_Verification.this, ApiHelper.findErrorMessage(error.getCode() + ""));
                                    } else {
                                        ApiHelper.showAlertDialog(Transc_Image_Verification.this, "Something went wrong. Please check your network connection and try again.");
                                    }
                                }

                                @Override
                                public void onGetAccountsSuccess(String resp, GetAccountsResp getAccountsResp) {
                                    Log.v("getAccountsResp", getAccountsResp + "");
                                    Log.v("Test", "Test");
                                    // Get account's status using accountUUID from the response
                                    smartIdService.getAccountStatus(ApiHelper.appName, getAccountsResp.getAccounts()
                                            .get(0).getAccountUUID(), new GetAccountStatusListener() {
                                        @Override
                                        public void onGetAccountStatusFailed(String msg, SmartIdError error) {
                                            flowStatus = "Done";
                                            errorMessage = "error :" + error;
                                            progressDialog.dismiss();
                                            String errorDesc = ApiHelper.findErrorMessage(error.getCode() + "");
                                            if (error.getMessage().contains("SSL")) {
                                                ApiHelper.showAlertDialog(Transc_Image_Verification.this, "Something went wrong. Please check your network connection and try again.");
                                            } else if (errorDesc.length() != 0) {
                                                ApiHelper.showAlertDialog(Transc_Image_Verification.this, ApiHelper.findErrorMessage(error.getCode() + ""));
                                            } else {
                                                ApiHelper.showAlertDialog(Transc_Image_Verification.this, "Something went wrong. Please check your network connection and try again.");
                                            }
                                        }

                                        @Override
                                        public void onGetAccountStatusSuccess(String resp, GetAccountStatusResp getAccountStatusResp) {
                                            Log.v("getAccountStatusResp", getAccountStatusResp + "");
                                            // Cancels the transaction id read from the extras in
                                            // populateTransaction.
                                            smartIdService.cancelTransaction(ApiHelper.appName, uuid, "USER_REFUSED", new CancelTransactionListener() {
                                                @Override
                                                public void onCancelTransactionFailed(String msg, SmartIdError error) {
                                                    flowStatus = "Done";
                                                    errorMessage = "error :" + error;
                                                    progressDialog.dismiss();
                                                    String errorDesc = ApiHelper.findErrorMessage(error.getCode() + "");
                                                    if (error.getMessage().contains("SSL")) {
                                                        ApiHelper.showAlertDialog(Transc_Image_Verification.this, "Something went wrong. Please check your network connection and try again.");
                                                    } else if (errorDesc.length() != 0) {
                                                        ApiHelper.showAlertDialog(Transc_Image_Verification.this, ApiHelper.findErrorMessage(error.getCode() + ""));
                                                    } else {
                                                        ApiHelper.showAlertDialog(Transc_Image_Verification.this, "Something went wrong. Please check your network connection and try again.");
                                                    }
                                                }

                                                @Override
                                                public void onCancelTransactionSuccess(String msg, CancelTransactionResp cancelTransactionResp) {
                                                    // flowStatus is set before leaving so that the timer
                                                    // task stops on its next tick.
                                                    flowStatus = "Done";
                                                    progressDialog.dismiss();
                                                    Intent intent = new Intent(Transc_Image_Verification.this, Auth_Reject.class);
                                                    intent.putExtra("type", "Authz");
                                                    intent.putExtra("requestorName", requestorName);
                                                    startActivity(intent);
                                                    finish();

                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    });
                } else {
                    // Offline: the dialog shown above is dismissed, and the problem is reported by
                    // a toast rather than an alert.
                    progressDialog.dismiss();
                    Toast.makeText(Transc_Image_Verification.this, "Please check your Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Replaces back navigation with a confirmation dialog. super is never called, so back alone
     * never leaves this screen. The underlined link only closes the dialog, while the proceed
     * button ends the whole app.
     */
    @Override
    public void onBackPressed() {
        final Dialog alertdialog = new Dialog(Transc_Image_Verification.this);
        alertdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertdialog.setCancelable(false);
        alertdialog.setContentView(R.layout.activity_alert);
        TextView cancel = (TextView) alertdialog.findViewById(R.id.cancel);
        cancel.setPaintFlags(cancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertdialog.dismiss();
            }
        });
        Button btn_senotp = (Button)alertdialog.findViewById(R.id.btn_proceed);
        btn_senotp.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
        btn_senotp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishAffinity closes the task's activities before System.exit ends the process.
                finishAffinity();
                System.exit(0);
            }
        });
        ApiHelper apiHelper = new ApiHelper();
        alertdialog.show();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_image);
        // Clears the shared isPinSet flag whenever this screen opens.
        if(ApiHelper.isPinSet){
            ApiHelper.isPinSet = false;
        }
        ApiHelper apiHelper = new ApiHelper();
        // Stored preference strings; either one may be null when it was never saved.
        String isEnabled = apiHelper.getStoredPreference(this,"isEnabled");
        String isDestroyed = apiHelper.getStoredPreference(this,"isDestroyed");
        Log.d("detectit","isDestroyed "+isDestroyed);
        Boolean isPreferenceAvailable = false;
        Boolean isDestroyedValue = false;
        // Both must be present and equal "yes", ignoring case; a null leaves both flags false, and
        // the screen then opens without biometrics.
        if(isEnabled != null && isDestroyed != null){
            isPreferenceAvailable = isEnabled.equalsIgnoreCase("yes");
            isDestroyedValue = isDestroyed.equalsIgnoreCase("yes");
        }
        // Ask for biometric unlock first when both stored flags are set
        if(isPreferenceAvailable && isDestroyedValue){
            // populateTransaction is deferred until the prompt reports success.
            checkBiometricAndPrompt();
        }else{
            populateTransaction();
        }
    }

}
