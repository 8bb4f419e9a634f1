/*
 * Shows an "application in review" screen with a looping three-dot animation while it asks an
 * identity service about the device's first account, then moves to a success, activation or
 * failure screen. onCreate sets the texts from stored preference flags and static ApiHelper flags,
 * starts the dot timer and, when a network is present, calls startAccountCheck. startAccountCheck
 * chains three asynchronous calls (init, account list, account status), each issued from the
 * previous call's success callback. Any failure shows an alert and leaves the screen in place. The
 * timer keeps running until onDestroy cancels it.
 */
package com.galsavik.secureid;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galsavik.secureid.ChangePins.Change_Pin_Success;
import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.NetworkUtils;

import ee.talrolor.smartid.SmartIdService;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountStatusResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountsResp;
import ee.talrolor.smartid.inter.GetAccountStatusListener;
import ee.talrolor.smartid.inter.GetAccountsListener;
import ee.talrolor.smartid.inter.InitServiceListener;

import java.util.Timer;
import java.util.TimerTask;

public class Onboarding_Under_Review extends AppCompatActivity {

    private SmartIdService smartIdService;
    private TextView firstDot;
    private TextView secondDot;
    private TextView thirdDot;
    /**
     * Current frame of the dot animation, cycling 0 to 3; it is only read and written on the UI
     * thread inside the timer's runnable.
     */
    int animationStep = 0;
    private TextView messageText;
    private TextView messageText2;
    private TextView messageText3;
    private TextView mainMessageText;
    private Timer timer;

    /**
     * changePinsFlag and recoverAccFlag hold the stored "Changepins" and "RecoverAcc" preference
     * strings read in onCreate, and changePinsFlag is read again when the account check finishes;
     * lastError keeps the text of the latest service error.
     */
    String changePinsFlag, lastError, recoverAccFlag;

    @SuppressLint("MissingInflatedId")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smartidcreation);

        firstDot = findViewById(R.id.dot1);
        secondDot = findViewById(R.id.dot2);
        thirdDot = findViewById(R.id.dot3);

        messageText = findViewById(R.id.tv_msg);
        messageText2 = findViewById(R.id.tv_msg2);

        messageText3 = findViewById(R.id.tv_msg3);
        messageText3.setVisibility(View.GONE);

        mainMessageText = findViewById(R.id.tv_msgMain);

        ApiHelper apiHelper = new ApiHelper();

        // Both font spans use the same colour, and the br tags break the headline over three
        // lines.
        String htmlText = "<font color=#224797>Data is successfully <br>submitted and your<br></font><font color=#224797>application is in review</font>";
        String text = htmlText;
        mainMessageText.setText(Html.fromHtml(text));

        SharedPreferences prefs = getSharedPreferences("temp", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // commit() writes the "FromFlowSuccess" marker to the "temp" preferences synchronously,
        // before the rest of onCreate runs.
        editor.putString("FromFlowSuccess", "true").commit();

        // A failure reading either preference is only printed and leaves that flag null, which the
        // checks below treat as not set.
        try {
            changePinsFlag = apiHelper.getStoredPreference(this,"Changepins");
            recoverAccFlag = apiHelper.getStoredPreference(this, "RecoverAcc");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // for ChangePins
        if (ApiHelper.isRegistering) {
            // isRegistering is tested first, so it wins over the stored flag. Both change-pin
            // cases hide the top block and the second message and show the close-the-app text,
            // while the recovery cases below only reveal the third message.
            LinearLayout top = findViewById(R.id.ll_top);
            top.setVisibility(View.GONE);
            messageText2.setVisibility(View.GONE);
            messageText = findViewById(R.id.tv_msg);
            messageText.setText(R.string.closetheapp_changepins);

        } else if (changePinsFlag != null && changePinsFlag.equalsIgnoreCase("true")) {

            LinearLayout top = findViewById(R.id.ll_top);
            top.setVisibility(View.GONE);
            messageText2.setVisibility(View.GONE);
            messageText = findViewById(R.id.tv_msg);
            messageText.setText(R.string.closetheapp_changepins);

        } else if (ApiHelper.linkedFlag) {
            // Persisting RecoverAcc here means a later launch without linkedFlag still takes the
            // next branch and shows the third message.
            apiHelper.savePreference(this, "RecoverAcc", "true");
            messageText3.setVisibility(View.VISIBLE);

        } else if (recoverAccFlag != null && recoverAccFlag.equalsIgnoreCase("true")) {
            messageText3.setVisibility(View.VISIBLE);
        }


        // Start a timer to update the dot animation every 500 ms
        timer = new Timer();
        // With zero delay and a 500 ms period, the first frame appears at once and a full cycle of
        // four frames takes two seconds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // We need to update the UI on the main thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Check the current animation step and update accordingly
                        if (animationStep == 0) {
                            animationStep++;
                            firstDot.setVisibility(View.VISIBLE);
                            secondDot.setVisibility(View.INVISIBLE);
                            thirdDot.setVisibility(View.INVISIBLE);
                        } else if (animationStep == 1) {
                            animationStep++;
                            firstDot.setVisibility(View.VISIBLE);
                            secondDot.setVisibility(View.VISIBLE);
                        } else if (animationStep == 2) {
                            animationStep++;
                            firstDot.setVisibility(View.VISIBLE);
                            secondDot.setVisibility(View.VISIBLE);
                            thirdDot.setVisibility(View.VISIBLE);
                        } else if (animationStep == 3) {
                            animationStep = 0;
                            firstDot.setVisibility(View.INVISIBLE);
                            secondDot.setVisibility(View.INVISIBLE);
                            thirdDot.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }, 0, 500);

        // Without a network the account check never starts and the force-exit dialog is shown
        // instead. startAccountCheck repeats the same test because it is also called again from
        // its own callback.
        if (NetworkUtils.isNetworkAvailable(this)) {
            startAccountCheck();
        } else {
            ApiHelper.showForceExitDialog(Onboarding_Under_Review.this);
        }

    }

    /**
     * Only the first account returned by the service is examined. If the account list is empty,
     * nothing further happens and the screen keeps animating.
     */
    public void startAccountCheck() {

        if (NetworkUtils.isNetworkAvailable(this)) {

            smartIdService = SmartIdService.getInstance(this);

            smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                @Override
                public void onInitServiceFailed(String txnId, SmartIdError error) {
                    Log.v("failure", txnId);
                    lastError = "error :" + error;
                    String message = String.valueOf(error.getMessage());
                    // Any non-empty message is shown as it is; the same alert handling is repeated
                    // for the account list and account status failures.
                    if (message.length() != 0) {
                        ApiHelper.showAlertDialog(Onboarding_Under_Review.this, message);
                    } else if (error.getMessage().contains("SSL")) {
                        ApiHelper.showAlertDialog(Onboarding_Under_Review.this, "Something went wrong. Please check your network connection and try again.");
                    } else
                        ApiHelper.showAlertDialog(Onboarding_Under_Review.this, error.getMessage());

                }

                @Override
                public void onInitServiceSuccess(String txnId, SmartIdError[] warnings) {
                    try {
                        // The try only covers exceptions thrown while issuing getAccounts; errors
                        // reported later arrive through onGetAccountsFailed.
                        smartIdService.getAccounts(ApiHelper.appName, new GetAccountsListener() {
                            @Override
                            public void onGetAccountsFailed(String txnId, SmartIdError error) {
                                Log.v("failure", txnId);
                                lastError = "error :" + error;
                                String message = String.valueOf(error.getMessage());
                                if (message.length() != 0) {
                                    ApiHelper.showAlertDialog(Onboarding_Under_Review.this, message);
                                } else if (error.getMessage().contains("SSL")) {
                                    ApiHelper.showAlertDialog(Onboarding_Under_Review.this, "Something went wrong. Please check your network connection and try again.");
                                } else
                                    ApiHelper.showAlertDialog(Onboarding_Under_Review.this, error.getMessage());

                            }

                            @Override
                            public void onGetAccountsSuccess(String txnId, GetAccountsResp resp) {
                                if (resp.getAccounts().size() != 0) {

                                    smartIdService.getAccountStatus(ApiHelper.appName, resp.getAccounts().get(0).getAccountUUID(), new GetAccountStatusListener() {
                                        @Override
                                        public void onGetAccountStatusFailed(String txnId, SmartIdError error) {
                                            Log.v("failure", txnId);
                                            lastError = "error :" + error;
                                            String message = String.valueOf(error.getMessage());
                                            if (message.length() != 0) {
                                                ApiHelper.showAlertDialog(Onboarding_Under_Review.this, message);
                                            } else if (error.getMessage().contains("SSL")) {
                                                ApiHelper.showAlertDialog(Onboarding_Under_Review.this, "Something went wrong. Please check your network connection and try again.");
                                            } else
                                                ApiHelper.showAlertDialog(Onboarding_Under_Review.this, error.getMessage());

                                        }

                                        @Override
                                        public void onGetAccountStatusSuccess(String txnId, GetAccountStatusResp resp) {

                                            // Status ENABLED with registration state COMPLETE and
                                            // result OK finishes onboarding. State CERTIFICATION
                                            // restarts the whole init, list and status chain, and
                                            // any result code other than OK opens the failure
                                            // screen, as does any status other than ENABLED. An
                                            // ENABLED account with result OK and a state other
                                            // than COMPLETE or CERTIFICATION matches no branch and
                                            // leaves the screen waiting, with no further call.
                                            if (resp.getStatus().equalsIgnoreCase("ENABLED")) {
                                                String state = resp.getRegistration().getState();
                                                String resultCode = resp.getRegistration().getResultCode();
                                                // The null checks come first, so a missing state or
                                                // result code falls through to the later branches
                                                // instead of throwing here.
                                                if (state != null && resultCode != null
                                                        && state.equalsIgnoreCase("COMPLETE") && resultCode.equalsIgnoreCase("OK")) {

                                                    Log.v("confirmTransactionResp", "" + txnId);

                                                    // Clears the shared add-account response once the
                                                    // registration is confirmed complete.
                                                    ApiHelper.addAccountResponse = null;

                                                    // Routing follows the same order as onCreate:
                                                    // isRegistering first, then the stored change-pin
                                                    // flag, and both go to Change_Pin_Success; otherwise
                                                    // the activation screen opens. Each branch calls
                                                    // finish so this screen leaves the back stack.
                                                    if (ApiHelper.isRegistering) {
                                                        Intent i = new Intent(Onboarding_Under_Review.this, Change_Pin_Success.class);
                                                        startActivity(i);
                                                        finish();
                                                    } else if (changePinsFlag != null && changePinsFlag.equalsIgnoreCase("true")) {
                                                        Intent i = new Intent(Onboarding_Under_Review.this, Change_Pin_Success.class);
                                                        startActivity(i);
                                                        finish();
                                                    } else {// going forward for activation flow
                                                        Intent i = new Intent(Onboarding_Under_Review.this, Onboarding_JSID_Activated.class);
                                                        startActivity(i);
                                                        finish();
                                                    }


                                                } else if (state != null && state.equalsIgnoreCase("CERTIFICATION")) {
                                                    // Re-runs init, account list and status at once,
                                                    // with no delay, each time the state is still
                                                    // CERTIFICATION.
                                                    startAccountCheck();

                                                } else if (resultCode != null && !resultCode.equalsIgnoreCase("OK")) {
                                                    Intent intent = new Intent(Onboarding_Under_Review.this, ActivityAccountFailed.class);
                                                    startActivity(intent);
                                                    finish();
                                                }

                                            } else {
                                                Intent i = new Intent(Onboarding_Under_Review.this, ActivityAccountFailed.class);
                                                startActivity(i);
                                                finish();
                                            }
                                        }
                                    });
                                }
                            }
                        });

                    } catch (Exception e) {
                        Log.v("", e.getMessage());
                    }
                }
            });

        } else {
            ApiHelper.showForceExitDialog(Onboarding_Under_Review.this);
        }

    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the timer so no further animation frames are scheduled after the
        // activity is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the screen; it opens a confirmation dialog that cannot be cancelled,
        // so only its two buttons close it.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_alert);
        ((TextView) dialog.findViewById(R.id.tv_msg)).setText("Are you sure you want to exit Jio SecureID application!");
        TextView button = dialog.findViewById(R.id.cancel);
        button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The underlined cancel text only dismisses the dialog and stays on this screen.
        button.setOnClickListener(v -> dialog.dismiss());
        Button button1 = dialog.findViewById(R.id.btn_proceed);
        Drawable d = getResources().getDrawable(R.drawable.btn_proceedblue, null);
        button1.setBackground(d);
        // Proceed finishes every activity in this task and then ends the process with System.exit.
        button1.setOnClickListener(v -> {
            finishAffinity();
            System.exit(0);
        });
        dialog.show();
    }

}
