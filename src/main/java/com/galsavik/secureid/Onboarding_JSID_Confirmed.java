/*
 * Last onboarding screen: a button tap gets an identity token from the server, then turns that
 * token and the two PINs passed in the launching Intent into keys and an account. onCreate reads
 * the PINs, shows a toast and a status line, and wires the button to SecureIdRequester.getToken or
 * register, with this activity as the Callback. onResult parses the reply and calls
 * createKeysAndAccount. That method chains generateKeys, encryptKeys and addAccount on
 * smartIdService, each started from the success listener of the step before. The progressDialog
 * opened on the tap is shared, and it is closed by the success path and by several failure
 * branches.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.Callback;
import com.galsavik.secureid.api.NetworkUtils;
import com.galsavik.secureid.api.SecureIdRequester;

import ee.talrolor.smartid.SmartIdService;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.AddAccountResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.EncryptKeysResp;
import ee.talrolor.smartid.inter.AddAccountListener;
import ee.talrolor.smartid.inter.EncryptKeysListener;
import ee.talrolor.smartid.inter.GenerateKeysListener;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.GenerateKeysResp;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * Implements Callback so that SecureIdRequester can hand its reply to onResult.
 */
public class Onboarding_JSID_Confirmed extends IdleTimeoutActivity implements Callback {
    Button nextButton;
    TextView statusText;
    ProgressDialog progressDialog;
    /**
     * SystemClock.uptimeMillis() stamps used only for the "detectit" timing log lines;
     * requestStartTime is set only just before register() is called.
     */
    private long requestStartTime, responseTime, createStartTime, completeTime, keyGenStartTime, keyGenEndTime;
    /**
     * Set in onCreate, so createKeysAndAccount must not run before onCreate.
     */
    private SmartIdService smartIdService;
    /**
     * Read from the "Pin1" and "Pin2" extras and left null when the Intent has no extras. pin1
     * protects the first generated key and pin2 the second.
     */
    String pin1;
    String pin2;

    /**
     * The caller must have shown progressDialog first, because the listeners call dismiss() on it.
     * Each step runs only from the previous step's success callback: generateKeys, then
     * encryptKeys on its key refs, then addAccount with the encrypted references.
     */
    public void createKeysAndAccount(final String pin1, final String pin2, final String identityToken) {
        keyGenStartTime = SystemClock.uptimeMillis();
        smartIdService.generateKeys(ApiHelper.appName, 2,
                new GenerateKeysListener() {
                    // Progress reports are ignored; nothing on screen shows key generation
                    // progress.
                    public void onGenerateKeysProgress(String requestId, int total, int current) {
                    }

                    public void onGenerateKeysSuccess(String requestId, GenerateKeysResp generateKeysResp) {


                        Log.v("SuccessGenKey", requestId);
                        Log.v("generateKeysResp", "" + generateKeysResp);
                        // The generate reply must hold at least two key refs. Ref 0 is encrypted
                        // with pin1 and ref 1 with pin2.
                        smartIdService.encryptKeys(ApiHelper.appName, generateKeysResp.getKeyRefs().get(0), pin1, generateKeysResp.getKeyRefs().get(1), pin2,
                                new EncryptKeysListener() {
                                    public void onEncryptKeysSuccess(String requestId, EncryptKeysResp c) {
                                        Log.v("encryptKeys+Success", requestId);
                                        Log.v("c", "" + c);

                                        // The account is registered against identityToken under
                                        // the "IDENTITYTOKEN" type, using the auth and sign key
                                        // references from the encrypt reply.
                                        smartIdService.addAccount(ApiHelper.appName, "IDENTITYTOKEN", null, null,
                                                identityToken, c.getAuthKeyReference(),
                                                c.getSignKeyReference(), new AddAccountListener() {
                                                    public void onAddAccountSuccess(String requestId, AddAccountResp addAccountResp) {


                                                        // Stored in the static ApiHelper field before the
                                                        // network check, so it is kept even when the exit
                                                        // dialog is shown instead.
                                                        ApiHelper.addAccountResponse = addAccountResp;
                                                        // Network is checked again after the account exists;
                                                        // with no network the force-exit dialog is shown and
                                                        // this branch does not close the progress dialog.
                                                        if(NetworkUtils.isNetworkAvailable(Onboarding_JSID_Confirmed.this)) {
                                                            keyGenEndTime = SystemClock.uptimeMillis();
                                                            // SK time counts from keyGenStartTime, while
                                                            // Complete counts from createStartTime in onCreate,
                                                            // so Complete also includes time spent on this
                                                            // screen. Example: created at 1000, keys started at
                                                            // 6000, account added at 9000 gives SK 3000 ms and
                                                            // Complete 8000 ms.
                                                            Log.d("detectit", "Execution time SK: " + (keyGenEndTime - keyGenStartTime) + " ms");

                                                            completeTime = SystemClock.uptimeMillis();
                                                            Log.d("detectit", "Execution time Complete: " + (completeTime - createStartTime) + " ms");

                                                            Intent intent = new Intent(Onboarding_JSID_Confirmed.this, Onboarding_Authenticate_4DigitPin.class);
                                                            startActivity(intent);
                                                            // The dialog is closed before finish() so that its
                                                            // window is not left attached to a finishing
                                                            // activity.
                                                            progressDialog.dismiss();
                                                            finish();
                                                        }else{
                                                            ApiHelper.showForceExitDialog(Onboarding_JSID_Confirmed.this);
                                                        }


                                                    }

                                                    public void onAddAccountFailed(String requestId, SmartIdError error) {
                                                        Log.v("addAccountResp", "" + error);
                                                        progressDialog.dismiss();

                                                        // String.valueOf turns a null message into "null",
                                                        // so the splash dialog is shown for null or
                                                        // non-empty text. The alert branch runs only for an
                                                        // empty message.
                                                        String error2 = String.valueOf(error.getMessage());
                                                        if (!(error2.length() == 0)) {
                                                            // The dialog's button restarts onboarding from
                                                            // Splash_Screen and finishes this activity.
                                                            showSplashErrorDialog(Onboarding_JSID_Confirmed.this, error2);

                                                        } else {
                                                            ApiHelper.showAlertDialog(Onboarding_JSID_Confirmed.this, error.getMessage());

                                                        }


                                                    }
                                                });
                                    }

                                    public void onEncryptKeysFailed(String arg0, SmartIdError error) {
                                        progressDialog.dismiss();
                                        // Both branches use showAlertDialog; the first passes the
                                        // converted text, so a null message shows as "null".
                                        String error2 = String.valueOf(error.getMessage());
                                        if (!(error2.length() == 0)) {
                                            ApiHelper.showAlertDialog(Onboarding_JSID_Confirmed.this, error2);
                                        } else {
                                            ApiHelper.showAlertDialog(Onboarding_JSID_Confirmed.this, error.getMessage());
                                        }
                                    }
                                });
                    }

                    public void onGenerateKeysFailed(String requestId, SmartIdError error) {
                        // The code is compared as text. For -32603 the Splash_Screen restart
                        // dialog is shown and this branch leaves the progress dialog open. Any
                        // other code closes it and shows an alert with the text from
                        // findErrorMessage.
                        if (String.valueOf(error.getCode()).equalsIgnoreCase("-32603")) { // TSE Error code -32603 : Internal Error
                            showErrorDialog(Onboarding_JSID_Confirmed.this, ApiHelper.findErrorMessage("" + error.getCode()));
                        } else {
                            progressDialog.dismiss();
                            ApiHelper.showAlertDialog(Onboarding_JSID_Confirmed.this, ApiHelper.findErrorMessage("" + error.getCode()));
                        }
                    }
                });
    }

    /**
     * Builds a non-cancelable dialog with a fixed title and errorMessage in tv_jioid. ctx supplies
     * the dialog and the button drawable, but the button's Intent and finish() always act on this
     * activity.
     */
    public void showSplashErrorDialog(final Context ctx, String errorMessage) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps cannot close the dialog; only the proceed button leaves
        // it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);
        TextView invalidPin = dialog.findViewById(R.id.tv_wrongpin);
        invalidPin.setText("Acme ID Alert!");

        final Button proceedButton = dialog.findViewById(R.id.btn_proceed);
        Drawable backgroundDrawable = ctx.getResources().getDrawable(R.drawable.btn_proceedblue, null);
        proceedButton.setBackground(backgroundDrawable);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                Intent intent = new Intent(Onboarding_JSID_Confirmed.this, Splash_Screen.class);
                startActivity(intent);
                finish();
            }

        });

        ApiHelper alert = new ApiHelper();
        TextView dialogInvalid_ID = dialog.findViewById(R.id.tv_jioid);
        dialogInvalid_ID.setText(errorMessage);
        dialog.show();

    }

    /**
     * Same dialog as showSplashErrorDialog, but ctx is not used: the dialog and its resources come
     * from this activity.
     */
    public void showErrorDialog(Context ctx, String errorMessage) {
        final Dialog dialog = new Dialog(Onboarding_JSID_Confirmed.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);
        TextView invalidPin = dialog.findViewById(R.id.tv_wrongpin);
        invalidPin.setText("Acme ID Alert!");

        final Button proceedButton = dialog.findViewById(R.id.btn_proceed);
        Drawable backgroundDrawable = getResources().getDrawable(R.drawable.btn_proceedblue, null);
        proceedButton.setBackground(backgroundDrawable);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                Intent intent = new Intent(Onboarding_JSID_Confirmed.this, Splash_Screen.class);
                startActivity(intent);
                finish();
            }

        });

        ApiHelper alert = new ApiHelper();
        TextView dialogInvalid_ID = dialog.findViewById(R.id.tv_jioid);
        dialogInvalid_ID.setText(errorMessage);
        dialog.show();

    }

    @Override
    public void onResult(String response, String data) throws UnsupportedEncodingException {
        // Measured from requestStartTime, which is set only on the register path.
        responseTime = SystemClock.uptimeMillis();
        Log.d("detectit", "Execution time: " + (responseTime - requestStartTime) + " ms");
        if (response.equalsIgnoreCase("success")) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                String status = jsonObject.getString("status");
                if (status.equalsIgnoreCase("SUCCESS")) {
                    JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                    // The token is kept in ApiHelper.identityToken and also used right away to
                    // create keys and the account. A missing key makes getString throw, which the
                    // catch below only logs.
                    String requestId = jsonObject1.getString("identityToken");
                    ApiHelper.identityToken = requestId;

                    if (requestId != null) {

                        createKeysAndAccount(pin1, pin2, requestId);
                    }
                } else {
                    // A missing "error" key throws, and the catch block then closes the progress
                    // dialog.
                    String error = jsonObject.getString("error");
                    // These two errors only close the progress dialog. Every other error text is
                    // shown in a dialog that restarts from Splash_Screen.
                    if (error.equalsIgnoreCase("SESSION_NOT_FOUND") || error.equalsIgnoreCase("INVALID_STATE")) {
                        progressDialog.dismiss();

                    } else {
                        // Same dialog as showErrorDialog, built inline, with the server's error
                        // text as the message.
                        final Dialog dialog = new Dialog(Onboarding_JSID_Confirmed.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.activity_wronge_image);
                        TextView invalidPin = dialog.findViewById(R.id.tv_wrongpin);
                        invalidPin.setText("Acme ID Alert!");

                        final Button proceedButton = dialog.findViewById(R.id.btn_proceed);
                        Drawable backgroundDrawable = getResources().getDrawable(R.drawable.btn_proceedblue, null);
                        proceedButton.setBackground(backgroundDrawable);
                        proceedButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                                Intent intent = new Intent(Onboarding_JSID_Confirmed.this, Splash_Screen.class);
                                startActivity(intent);
                                finish();
                            }

                        });

                        ApiHelper alert = new ApiHelper();
                        TextView dialogInvalid_ID = dialog.findViewById(R.id.tv_jioid);
                        dialogInvalid_ID.setText(error);
                        dialog.show();
                    }
                }
            } catch (Exception e) {
                // Any parse or key failure in the parsing block lands here and closes the progress
                // dialog, so the user is not left behind it.
                e.printStackTrace();
                progressDialog.dismiss();
            }

        } else {
            // A failed request only closes the progress dialog and shows no message.
            progressDialog.dismiss();
        }
    }


    /**
     * Back does nothing, so the user cannot leave this screen during onboarding.
     */
    @Override
    public void onBackPressed() {
    }


    /**
     * createStartTime is stamped here, so the Complete time logged later covers the whole stay on
     * this screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmcreation);
        createStartTime = SystemClock.uptimeMillis();
        smartIdService = SmartIdService.getInstance(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pin1 = extras.getString("Pin1");
            pin2 = extras.getString("Pin2");
        }
        // Inflates the shared custom toast layout, swaps its background and shows it for a long
        // duration, full width at the top.
        LayoutInflater inflaterNext = getLayoutInflater();
        View toastLayoutNext = inflaterNext.inflate(R.layout.custom_toast,
                (ViewGroup) findViewById(R.id.custom_toast_layout));
        LinearLayout msgNext = (LinearLayout) toastLayoutNext.findViewById(R.id.ll_msg);
        Drawable msgPin2Verified=this.getResources().getDrawable(R.drawable.msg_pin2verified,null);// Getting the background of the toast.
        msgNext.setBackground(msgPin2Verified);//set new background
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastLayoutNext);
        toast.show();
        nextButton = findViewById(R.id.bt_next);
        statusText=findViewById(R.id.tv_id);
        ApiHelper apiHelper = new ApiHelper();
        String cc = apiHelper.getStoredPreference(this, "cc");
        // linkedFlag chooses the status text: a recovery message, or an activation message showing
        // the stored number.
        if(ApiHelper.linkedFlag) {
            statusText.setText(Html.fromHtml("<font color=#224797>Your Acme ID recovery request is </font>" + " <font color=#000000>ready to be submitted</font>"));

        }else {
            // The stored "cc" value and the stored mobile number are joined with no separator.
            String mobileNumber =cc+ apiHelper.getStoredPreference(this, ApiHelper.mobileNumberKey);
            String requestStatus = "<font color=#224797>Your Acme ID " + mobileNumber + " is " + "</font>" + " <font color=#000000>ready to be activated.</font>";
            statusText.setText(Html.fromHtml(requestStatus));
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is indeterminate and not cancelable, and it is shown before the
                // network check, so the force-exit path is reached with it still open.
                progressDialog = ProgressDialog.show(Onboarding_JSID_Confirmed.this, "Processing", "Please wait...", true, false);
                if(NetworkUtils.isNetworkAvailable(Onboarding_JSID_Confirmed.this)) {

                    // When linkedFlagAlias or linkedFlag is set, a token is fetched with getToken;
                    // when neither is set, register is called. Both report back to onResult.
                    if (ApiHelper.linkedFlagAlias) {
                        SecureIdRequester requester = new SecureIdRequester();
                        requester.getToken(Onboarding_JSID_Confirmed.this, Onboarding_JSID_Confirmed.this);
                    } else {

                        String status = ApiHelper.pendingAccountId;
                        if (ApiHelper.linkedFlagAlias) {
                            SecureIdRequester requester = new SecureIdRequester();
                            requester.getToken(Onboarding_JSID_Confirmed.this, Onboarding_JSID_Confirmed.this);
                        } else {
                            if (ApiHelper.linkedFlag) {
                                SecureIdRequester requester = new SecureIdRequester();
                                requester.getToken(Onboarding_JSID_Confirmed.this, Onboarding_JSID_Confirmed.this);
                            } else {
                                // The only place requestStartTime is set.
                                requestStartTime = SystemClock.uptimeMillis();

                                SecureIdRequester requester = new SecureIdRequester();
                                requester.register(Onboarding_JSID_Confirmed.this, Onboarding_JSID_Confirmed.this);
                            }
                        }
                    }
                }else{
                    ApiHelper.showForceExitDialog(Onboarding_JSID_Confirmed.this);
                }

            }
        });

    }
}
