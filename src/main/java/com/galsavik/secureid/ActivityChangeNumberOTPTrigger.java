/*
 * Runs the OTP step of changing the account phone number: it reads the new number from stored
 * preferences, asks the server to send an OTP to it, shows a 30-second resend countdown, and
 * verifies a six-digit code that is typed or submitted. Every request passes this activity as its
 * Callback, so all replies arrive in onResult, and pendingAction records which request a reply
 * belongs to. otpSendPending blocks verification while a send is in flight; onResult clears it on
 * any reply. If six digits were typed during that time, the successful send reply clicks the next
 * button so the code is verified then.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.Callback;
import com.galsavik.secureid.api.NetworkUtils;
import com.galsavik.secureid.api.SecureIdRequester;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Callback so the requester calls made here can hand back their replies; onResult then
 * picks a branch from pendingAction, flowName and requestType, and from the status fields in the
 * JSON reply.
 */
public class ActivityChangeNumberOTPTrigger extends AppCompatActivity implements Callback {

    TextView phoneNumberView;
    LinearLayout otpSuccessLayout;
    TextView otpErrorView;
    Button nextButton;
    /**
     * The number read from stored preferences under changeMobileNumberKey, both when the screen
     * opens and on each resend; it is shown in phoneNumberView and sent with every OTP request.
     */
    private String phoneNumber;
    public TextView resendTimerView;
    public TextView resendOtpView;
    /**
     * Six-digit OTP field. Its text watcher can start verification by itself, so calling setText
     * on it from code also runs that watcher.
     */
    public static EditText otpInput;

    /**
     * Compared with "AddDevice" in onResult. It is set from the "name" extra, and Bundle.getString
     * returns null when that key is missing, which is why each comparison checks for null first.
     */
    private String flowName = "";   //Flow name passed in the launching intent
    private String requestType = "";    //Identifies a recovery request

    /**
     * Null until startResendTimer runs for the first time, so cancelTimer must check for null
     * before cancelling.
     */
    CountDownTimer resendTimer = null;

    //Action of the pending request, used to route the shared callback
    public String pendingAction = "";
    /**
     * True from an OTP send request until the next reply arrives. Verification waits until then.
     */
    private boolean otpSendPending = false;
    /**
     * Counts resend clicks that actually sent a request. The OTP sent from onCreate is not
     * counted. The check runs before the increment, so clicks one to three send (the count becomes
     * 1, 2, 3) and the fourth click sees 3 and shows the out-of-attempts dialog.
     */
    int resendCount = 0;

    /**
     * Stops the countdown if one was ever created. It is safe to call before the first
     * startResendTimer.
     */
    void cancelTimer() {
        if (resendTimer != null) {
            resendTimer.cancel();
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, using the shared wrong-image layout and the given
     * text as its message. Its only button closes every activity in the task and ends the process.
     * onResult uses it for transport errors and for empty success replies.
     */
    public void showAlertDialog(final Context ctx,String text){
        final Dialog f = new Dialog(ctx);
        f.requestWindowFeature(Window.FEATURE_NO_TITLE);
        f.setCancelable(false);
        f.setContentView(R.layout.activity_wronge_image);
        TextView tvErr = (TextView) f.findViewById(R.id.tv_wrongpin);
        tvErr.setText("Jio SecureID Alert!");

        Button yes = (Button) f.findViewById(R.id.btn_proceed);
        yes.setBackground(ctx.getResources().getDrawable(R.drawable.btn_proceedblue,null));
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                f.cancel();
                // finishAffinity finishes this activity and the ones below it in the task, and
                // System.exit then ends the process, so the app restarts from scratch next time.
                finishAffinity();
                System.exit(0);
            }
        });

        ApiHelper api = new ApiHelper();
        TextView textView = (TextView) f.findViewById(R.id.tv_jioid);
        textView.setText(text);

        f.show();
    }

    /**
     * Starts a 30-second countdown with one-second ticks. The resend link is greyed and disabled
     * on each tick, and enabled again when the countdown finishes. It is called after each
     * successful send reply and at the start of each resend click.
     */
    void startResendTimer() {
        resendTimer = new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, so 29,500 ms left shows as 29 and the last
                // tick before finishing shows 0 or 1.
                resendTimerView.setText("Seconds remaining: " + millisUntilFinished / 1000);
                resendOtpView.setTextColor(getResources().getColor(R.color.bg_button_grey));
                resendOtpView.setEnabled(false);
            }

            public void onFinish() {
                // The timer has already run out here; cancelTimer only makes sure it is stopped
                // before the link is re-enabled.
                cancelTimer();
                resendTimerView.setText("");
                // The resend link goes back to the active colour and becomes clickable again;
                // until now, onTick kept it grey and disabled.
                resendOtpView.setTextColor(getResources().getColor(R.color.bg_screensplash));
                resendOtpView.setEnabled(true);
            }

        }.start();
    }

    /**
     * Single handler for every server reply. An "error" status means the transport failed and msg
     * holds the failure text. A "success" status means msg holds a JSON body whose own "status" is
     * SUCCESS or ERROR. The branch chosen then depends on pendingAction: AddDevice, sendotp,
     * verifyotp, authorize, or anything else (the account-existence check, which reads
     * data.status).
     */
    @Override
    public void onResult(String status, String msg) throws UnsupportedEncodingException {
        // Cleared before any branching, so even a failed send lets the watcher and the next button
        // verify again.
        otpSendPending = false;
        if (status.equalsIgnoreCase("error")) {

            // Network-level failures are matched by exception name inside msg. For example, a
            // message containing "UnknownHostException" shows the generic connection text instead
            // of the raw exception.
            if (msg.contains("SSLException")) {
                showAlertDialog(ActivityChangeNumberOTPTrigger.this, "Something went wrong. Please check your network connection and try again.");
            } else if (msg.contains("UnknownHostException")) {
                showAlertDialog(ActivityChangeNumberOTPTrigger.this, "Something went wrong. Please check your network connection and try again.");
            } else {
                showAlertDialog(ActivityChangeNumberOTPTrigger.this, msg);
            }
        } else if (status.equalsIgnoreCase("success")) {
            // A success reply with an empty body can't be parsed as JSON, so it is handled as a
            // connection problem before the parser sees it.
            if (msg.length() == 0) {
                showAlertDialog(ActivityChangeNumberOTPTrigger.this, "Something went wrong. Please check your network connection and try again.");
            } else {
                // pendingAction becomes "AddDevice" only when the account-existence branch below
                // calls newDeviceAuthenticate, so this path handles that request's reply.
                if (pendingAction != null && pendingAction.equalsIgnoreCase("AddDevice")) {
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        String _responseStatus = jsonObject.getString("status");
                        if (_responseStatus.equalsIgnoreCase("SUCCESS")) {
                            JSONObject _jsonObjectData = jsonObject.getJSONObject("data");
                            // The verification code from data.verificationCode is passed as the
                            // "VCODE" extra to the next device-authorisation screen, and this
                            // screen finishes.
                            String verificationCode = _jsonObjectData.getString("verificationCode");
                            Intent splash2Intent = new Intent(this, Add_Auth_Other_Device.class);
                            splash2Intent.putExtra("VCODE", verificationCode);
                            startActivity(splash2Intent);
                            finish();
                        } else if (_responseStatus.equalsIgnoreCase("ERROR")) {
                            String errorMessage = jsonObject.getString("error");

                            // USER_NOT_FOUND gets its own dialog, which leads to account creation.
                            // Any other error text goes to ApiHelper's generic alert.
                            if (errorMessage.equalsIgnoreCase("USER_NOT_FOUND")) {
                                final Dialog f = new Dialog(this);
                                f.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                f.setCancelable(false);
                                f.setContentView(R.layout.activity_wronge_image);
                                TextView tvErr = (TextView) f.findViewById(R.id.tv_wrongpin);
                                tvErr.setText("Jio SecureID Alert!");

                                Button yes = (Button) f.findViewById(R.id.btn_proceed);
                                yes.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));

                                yes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        f.cancel();
                                        Intent _intent222 = new Intent(ActivityChangeNumberOTPTrigger.this, Onboarding_Create_Account.class);
                                        startActivity(_intent222);
                                        finish();
                                    }
                                });
                                ApiHelper api = new ApiHelper();
                                TextView textView = (TextView) f.findViewById(R.id.tv_jioid);
                                textView.setText("We are not able to detect User on Old phone. Please check are you using the same phone");

                                f.show();

                            } else {
                                ApiHelper.showAlertDialog(this, errorMessage);
                            }
                        }
                    } catch (Exception e) {

                    }
                } else {
                    // Parses replies for every pendingAction other than AddDevice. A JSONException
                    // from a missing key is caught at the end, and no dialog is shown for it.
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        String _responseStatus = jsonObject.getString("status");
                        if (_responseStatus.equalsIgnoreCase("SUCCESS")) {
                            // The send succeeded: the success message appears and the resend
                            // countdown starts. otpSendPending is already false at this point.
                            if (pendingAction.equalsIgnoreCase("sendotp")) {
                                otpSuccessLayout.setVisibility(View.VISIBLE);
                                startResendTimer();
                                // An OTP typed while the send was pending is verified now.
                                if (otpInput.getText().toString().trim().length() == 6) {
                                    nextButton.performClick();
                                }
                            } else if (pendingAction.equalsIgnoreCase("verifyotp")) {
                                // The OTP was accepted, so the flow moves on to the confirmation
                                // screen and this activity finishes so the user can't go back to
                                // it.
                                startActivity(new Intent(this, ActivityChangeNumberConfirm.class));
                                finish();
                            } else if (pendingAction.equalsIgnoreCase("authorize")) {
                                pendingAction = "authorize";
                                JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                                String _status = jsonObject1.getString("status");
                                if (_status.equalsIgnoreCase("RUNNING")) {
                                    new SecureIdRequester().validate(this, this);
                                } else if (_status.equalsIgnoreCase("COMPLETE")) {
                                    startActivity(new Intent(this, ActivityChangeNumberConfirm.class));
                                    finish();
                                } else {
                                    Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Any other pendingAction is handled as an account-existence
                                // check. Here data.status "0" means no ID exists, and "1" or "2"
                                // means one does. Any other value does nothing.
                                JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                                String _status = jsonObject1.getString("status");
                                if (_status.equalsIgnoreCase("0")) {

                                    //No Jio SecureID exists for the number
                                    if(flowName!=null && flowName.equalsIgnoreCase("AddDevice")){

                                        // Add-device flow with no existing ID. The button goes
                                        // back to mobile-number entry, and the underlined restart
                                        // link goes to account creation. Both finish this screen.
                                        final Dialog f = new Dialog(this);
                                        f.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        f.setCancelable(false);
                                        f.setContentView(R.layout.activity_adddeviceuser_exists);
                                        final Button yes = (Button) f.findViewById(R.id.btn_proceed);
                                        yes.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View arg0) {
                                                Intent it = new Intent(ActivityChangeNumberOTPTrigger.this, Onboarding_Enter_Mobile.class);
                                                startActivity(it);
                                                finish();
                                            }
                                        });


                                        ApiHelper api = new ApiHelper();
                                        TextView textView = (TextView) f.findViewById(R.id.tv_jioid);
                                        // The message shows the number read back from stored
                                        // preferences under changeMobileNumberKey, not the
                                        // phoneNumber field.
                                        textView.setText("No Jio SecureID created for "+api.getStoredPreference(this, ApiHelper.changeMobileNumberKey));

                                        TextView textViewRestart = (TextView) f.findViewById(R.id.restart);
                                        textViewRestart.setPaintFlags(textViewRestart.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);        //This underlines text
                                        textViewRestart.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent it2 = new Intent(ActivityChangeNumberOTPTrigger.this, Onboarding_Create_Account.class);
                                                startActivity(it2);
                                                finish();
                                            }
                                        });

                                        f.show();

                                    } else if(requestType!=null && requestType.equalsIgnoreCase("Recovery")) {

                                        // Recovery request with no existing ID. It shows the same
                                        // dialog and offers the same two routes as the add-device
                                        // case above.
                                        final Dialog f = new Dialog(this);
                                        f.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        f.setCancelable(false);
                                        f.setContentView(R.layout.activity_adddeviceuser_exists);
                                        final Button yes = (Button) f.findViewById(R.id.btn_proceed);
                                        yes.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View arg0) {
                                                Intent it = new Intent(ActivityChangeNumberOTPTrigger.this, Onboarding_Enter_Mobile.class);
                                                startActivity(it);
                                                finish();
                                            }
                                        });


                                        ApiHelper api = new ApiHelper();
                                        TextView textView = (TextView) f.findViewById(R.id.tv_jioid);
                                        textView.setText("No Jio SecureID created for "+api.getStoredPreference(this, ApiHelper.changeMobileNumberKey));

                                        TextView textViewRestart = (TextView) f.findViewById(R.id.restart);
                                        textViewRestart.setPaintFlags(textViewRestart.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);        //This underlines text
                                        textViewRestart.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent it2 = new Intent(ActivityChangeNumberOTPTrigger.this, Onboarding_Create_Account.class);
                                                startActivity(it2);
                                                finish();
                                            }
                                        });

                                        f.show();

                                    }
                                    else {
                                        // With no ID for the number, and neither the add-device
                                        // flow nor a recovery request, the user goes on to the
                                        // terms screen to create one.
                                        startActivity(new Intent(this, Onboarding_Terms_Conditions.class));
                                        finish();
                                    }
                                } else if (_status.equalsIgnoreCase("1") || _status.equalsIgnoreCase("2")) {
                                    // In the add-device flow, an existing ID starts device
                                    // authentication. Its reply returns with pendingAction
                                    // "AddDevice" and is handled by the first branch of this
                                    // method.
                                    if (flowName!=null && flowName.equalsIgnoreCase("AddDevice")) {
                                        if (NetworkUtils.isNetworkAvailable(this)) {
                                            pendingAction = "AddDevice";
                                            new SecureIdRequester().newDeviceAuthenticate(this, this);
                                        } else {
                                            // Without a network the add-device request is not
                                            // sent, and ApiHelper's force-exit dialog is shown
                                            // instead.
                                            ApiHelper.showForceExitDialog(this);
                                        }
                                    }else if (requestType != null) {
                                        // requestType starts as an empty string, which is not
                                        // "Recovery", so this "already exists" dialog is shown by
                                        // default. A recovery request with an existing ID shows
                                        // nothing here.
                                        if (!requestType.equalsIgnoreCase("Recovery")) {

                                            final Dialog f = new Dialog(this);
                                            f.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            f.setCancelable(false);
                                            f.setContentView(R.layout.activity_user_exists);
                                            // The proceed button leads to the login screen for the
                                            // existing ID, and the underlined restart link leads
                                            // to account creation.
                                            final Button yes = (Button) f.findViewById(R.id.btn_proceed);
                                            yes.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View arg0) {
                                                    Intent it = new Intent(ActivityChangeNumberOTPTrigger.this, Add_Login_JSID.class);
                                                    startActivity(it);
                                                    finish();
                                                }
                                            });


                                            ApiHelper api = new ApiHelper();
                                            TextView textView = (TextView) f.findViewById(R.id.tv_jioid);
                                            textView.setText("Jio SecureID "+api.getStoredPreference(this, ApiHelper.changeMobileNumberKey) + " already exists.");

                                            TextView textViewRestart = (TextView) f.findViewById(R.id.restart);
                                            textViewRestart.setPaintFlags(textViewRestart.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);        //This underlines text
                                            textViewRestart.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent it2 = new Intent(ActivityChangeNumberOTPTrigger.this, Onboarding_Create_Account.class);
                                                    startActivity(it2);
                                                    finish();
                                                }
                                            });

                                            f.show();
                                        }
                                    }else {

                                        // Reached only when requestType is null. It shows the same
                                        // "already exists" dialog, with the login and restart
                                        // routes.
                                        final Dialog f = new Dialog(this);
                                        f.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        f.setCancelable(false);
                                        f.setContentView(R.layout.activity_user_exists);
                                        final Button yes = (Button) f.findViewById(R.id.btn_proceed);
                                        yes.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View arg0) {
                                                Intent it = new Intent(ActivityChangeNumberOTPTrigger.this, Add_Login_JSID.class);
                                                startActivity(it);
                                                finish();
                                            }
                                        });


                                        ApiHelper api = new ApiHelper();
                                        TextView textView = (TextView) f.findViewById(R.id.tv_jioid);
                                        textView.setText("Jio SecureID "+api.getStoredPreference(this, ApiHelper.changeMobileNumberKey) + " already exists.");

                                        TextView textViewRestart = (TextView) f.findViewById(R.id.restart);
                                        textViewRestart.setPaintFlags(textViewRestart.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);        //This underlines text
                                        textViewRestart.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent it2 = new Intent(ActivityChangeNumberOTPTrigger.this, Onboarding_Create_Account.class);
                                                startActivity(it2);
                                                finish();
                                            }
                                        });

                                        f.show();

                                    }
                                }
                            }
                        } else if (_responseStatus.equalsIgnoreCase("ERROR")) {
                            // Server-side errors are matched by substring in the "error" field, in
                            // order. The retry limit is checked first, then expiry, then invalid
                            // OTP or missing session, and any other text is shown as it is.
                            String errorMessage = jsonObject.getString("error");
                            if (errorMessage.contains("OTP_MAX_RETRY_COUNT_REACHED")) {
                                // Reaching the retry limit moves to the dedicated limit screen and
                                // finishes this one, so no more attempts can be made from here.
                                startActivity(new Intent(this, Max_OTP_exceeded.class));
                                finish();
                            } else if (errorMessage.contains("OTP_EXPIRED")) {

                                // Clearing the field runs the text watcher with length 0, which
                                // hides the error view and disables the next button before the
                                // expiry dialog appears.
                                otpInput.setText(""); //Reset the OTP when expired

                                final Dialog f = new Dialog(this);
                                f.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                f.setCancelable(false);
                                f.setContentView(R.layout.activity_wronge_image);
                                TextView tvErr = (TextView) f.findViewById(R.id.tv_wrongpin);
                                tvErr.setText("Jio SecureID Alert!");

                                Button yes = (Button) f.findViewById(R.id.btn_proceed);
                                yes.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
                                yes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        f.cancel();
                                        // After an expired OTP the only way on is the splash
                                        // screen, which restarts the flow; this activity finishes.
                                        Intent _intent = new Intent(ActivityChangeNumberOTPTrigger.this, Splash_Screen.class);
                                        startActivity(_intent);
                                        finish();
                                    }
                                });
                                ApiHelper api = new ApiHelper();
                                TextView textView = (TextView) f.findViewById(R.id.tv_jioid);
                                textView.setText("OTP EXPIRED.");

                                f.show();

                            } else if (errorMessage.contains("OTP_INVALID")) {
                                // The field must be cleared before the error view is shown. The
                                // watcher runs on setText("") and hides the error view, so the
                                // opposite order would hide the message again at once.
                                otpInput.setText("");   //Reset the OTP when invalidated
                                otpErrorView.setVisibility(View.VISIBLE);
                                otpInput.setTextColor(getResources().getColor(R.color.colorRed));
                            } else if (errorMessage.contains("SESSION_NOT_FOUND")) {
                                // A missing session is shown the same way as an invalid OTP: the
                                // field is cleared first, then the inline error appears and the
                                // text turns red.
                                otpInput.setText("");   //Reset the OTP when invalidated
                                otpErrorView.setVisibility(View.VISIBLE);
                                otpInput.setTextColor(getResources().getColor(R.color.colorRed));
                            } else {
                                // Any other server error is shown word for word in a dialog that
                                // cannot be cancelled. Its button goes to the splash screen.
                                final Dialog f = new Dialog(this);
                                f.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                f.setCancelable(false);
                                f.setContentView(R.layout.activity_wronge_image);
                                TextView tvErr = (TextView) f.findViewById(R.id.tv_wrongpin);
                                tvErr.setText("Jio SecureID Alert!");

                                Button yes = (Button) f.findViewById(R.id.btn_proceed);
                                yes.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
                                yes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        f.cancel();
                                        Intent _intent = new Intent(ActivityChangeNumberOTPTrigger.this, Splash_Screen.class);
                                        startActivity(_intent);
                                        finish();
                                    }
                                });
                                ApiHelper api = new ApiHelper();
                                TextView textView = (TextView) f.findViewById(R.id.tv_jioid);
                                textView.setText(errorMessage);

                                f.show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Back does not leave this screen directly, because super.onBackPressed is not called. A
     * confirmation dialog appears instead: the underlined cancel link closes it, and proceed goes
     * to the splash screen.
     */
    @Override
    public void onBackPressed() {
        final Dialog f = new Dialog(this);
        f.requestWindowFeature(Window.FEATURE_NO_TITLE);
        f.setCancelable(false);
        f.setContentView(R.layout.activity_alert);

        TextView restart = (TextView) f.findViewById(R.id.cancel);
        restart.setPaintFlags(restart.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);        //This underlines text
        restart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                f.dismiss();
            }
        });
        Button yes = f.findViewById(R.id.btn_proceed);
        yes.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Proceed opens the splash screen and finishes this activity, so going back from
                // the splash screen won't return here.
                Intent _intent = new Intent(ActivityChangeNumberOTPTrigger.this, Splash_Screen.class);
                startActivity(_intent);
                finish();
            }
        });

        ApiHelper api = new ApiHelper();

        f.show();
    }

    /**
     * Binds the views and wires the resend link, the next button and the text watcher, then sends
     * the first OTP. The first send happens before the watcher is added, and otpSendPending is
     * already true by then, so a code can't be verified before its send reply arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changenumber_otp_trigger);
        phoneNumberView = findViewById(R.id.tv_sim1_number1);
        otpSuccessLayout = findViewById(R.id.otpsuccess);
        otpErrorView = findViewById(R.id.otperror);

        TextView otpTitle = findViewById(R.id.tv_title);
        Bundle bundle = getIntent().getExtras();
        // flowName and the title are set only when the launching intent has extras. Without
        // extras, flowName stays empty and the layout's own title text is kept.
        if (bundle != null) {
            flowName = bundle.getString("name");
            otpTitle.setText(Html.fromHtml("<font color=#224797>" + "Enter OTP " + "</font> " + "<font color=#000000>sent to your mobile to verify</font>"));
        }

        otpInput = findViewById(R.id.et_otp);

        // Runs before the watcher is attached, so clearing the field here starts no verification.
        otpInput.setText("");

        nextButton = findViewById(R.id.bt_next);

        resendTimerView = findViewById(R.id.resendotptimer);
        resendOtpView = findViewById(R.id.resendotp);
        // Resend link, enabled only when the countdown is not running. It needs a network
        // connection, and it stops sending once resendCount reaches 3.
        resendOtpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(ActivityChangeNumberOTPTrigger.this)) {

                    // The limit is checked before resendCount is incremented, so exactly three
                    // resends are allowed per screen instance.
                    if(resendCount>=3){

                        final Dialog f = new Dialog(ActivityChangeNumberOTPTrigger.this);
                        f.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        f.setCancelable(false);
                        f.setContentView(R.layout.activity_wronge_image);
                        TextView tvErr = (TextView) f.findViewById(R.id.tv_wrongpin);
                        tvErr.setText("Jio SecureID Alert!");

                        Button yes = (Button) f.findViewById(R.id.btn_proceed);
                        yes.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue,null));
                        yes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                f.cancel();
                                Intent _intent2 = new Intent(ActivityChangeNumberOTPTrigger.this, Onboarding_Create_Account.class);
                                startActivity(_intent2);
                                finish();
                            }
                        });

                        ApiHelper api = new ApiHelper();
                        TextView textView = (TextView) f.findViewById(R.id.tv_jioid);
                        textView.setText("You have used all the attempts.Please try again after some time.");

                        f.show();

                    }else {
                        // Old success and error messages are hidden until the new send reply
                        // decides what to show.
                        ActivityChangeNumberOTPTrigger.this.otpSuccessLayout.setVisibility(View.INVISIBLE);
                        ActivityChangeNumberOTPTrigger.this.otpErrorView.setVisibility(View.INVISIBLE);
                        try {
                            // The countdown restarts at once, which disables this link for 30
                            // seconds even before the reply arrives. The successful reply starts
                            // it again.
                            startResendTimer();
                            resendCount += 1;

                            ApiHelper api = new ApiHelper();
                            phoneNumber = api.getStoredPreference(ActivityChangeNumberOTPTrigger.this, ApiHelper.changeMobileNumberKey);
                            phoneNumberView.setText(phoneNumber);
                            pendingAction = "sendotp";
                            // pendingAction and otpSendPending are set before the request goes
                            // out, so the reply is handled as a send and no verification runs
                            // meanwhile.
                            otpSendPending = true;
                            new SecureIdRequester().createChangePhoneNumberOtp(ActivityChangeNumberOTPTrigger.this, phoneNumber, ActivityChangeNumberOTPTrigger.this);
                        }
                        catch (Exception e){

                        }
                    }
                }else {
                    ApiHelper.showForceExitDialog(ActivityChangeNumberOTPTrigger.this);
                }
            }
        });

        // Manual submit. It sends a verification request only for a trimmed length of exactly 6
        // and no pending send. Other lengths, or a pending send, do nothing here; a pending send
        // is handled later by the send reply's performClick.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(ActivityChangeNumberOTPTrigger.this)) {

                    // An empty field is ignored without any message.
                    if (otpInput.getText().toString().trim().length() == 0) {

                    } else if (otpInput.getText().toString().trim().length() == 6 && !otpSendPending) {
                        JSONObject jsonBody = new JSONObject();
                        // Set before the request so the reply is handled as a verification result.
                        pendingAction = "verifyotp";
                        new SecureIdRequester().verifyChangePhoneNumberOtp(ActivityChangeNumberOTPTrigger.this, otpInput.getText().toString().trim(), ActivityChangeNumberOTPTrigger.this);
                    }

                }else{
                    ApiHelper.showForceExitDialog(ActivityChangeNumberOTPTrigger.this);
                }
            }
        });

        // The first send. It sets pendingAction and reads the stored number even when there is no
        // network, in which case the force-exit dialog is shown instead.
        try {
            ApiHelper api = new ApiHelper();
            phoneNumber = api.getStoredPreference(this, ApiHelper.changeMobileNumberKey);
            phoneNumberView.setText(phoneNumber);

            pendingAction = "sendotp";
            if (NetworkUtils.isNetworkAvailable(ActivityChangeNumberOTPTrigger.this)) {
                // Marked as pending before the request so the watcher and the next button wait for
                // its reply.
                otpSendPending = true;
                new SecureIdRequester().createChangePhoneNumberOtp(this, phoneNumber, this);
            } else {
                ApiHelper.showForceExitDialog(ActivityChangeNumberOTPTrigger.this);
            }
        } catch (Exception e) {

        }
        // Attached after the first send has started. onTextChanged does the work; the other two
        // callbacks are empty.
        otpInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                //Verify automatically once all six digits are entered
                if(s.length()==6){
                    // Reached only at exactly six raw characters; any other length goes to the
                    // else branch. The inline error is hidden and the next button enabled before
                    // the pending check, so the button is ready when the send reply clicks it.
                    ActivityChangeNumberOTPTrigger.this.otpErrorView.setVisibility(View.INVISIBLE);
                    nextButton.setEnabled(true);
                    // While a send is pending, the code stays in the field and is verified by the
                    // sendotp branch of onResult, not here.
                    if (otpSendPending) {
                        return;
                    }
                    pendingAction = "verifyotp";
                    JSONObject jsonBody = new JSONObject();
                    try {
                        jsonBody.put("phoneNr", phoneNumber);
                        jsonBody.put("otp", s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (NetworkUtils.isNetworkAvailable(ActivityChangeNumberOTPTrigger.this)) {
                        // s.toString() passes the raw six characters. The next button trims its
                        // input first, but the watcher does not.
                        new SecureIdRequester().verifyChangePhoneNumberOtp(ActivityChangeNumberOTPTrigger.this, s.toString(), ActivityChangeNumberOTPTrigger.this);
                    } else {
                        ApiHelper.showForceExitDialog(ActivityChangeNumberOTPTrigger.this);
                    }
                }else{
                    // Any length other than six hides the inline error and disables the next
                    // button. This includes the setText("") calls in onResult.
                    ActivityChangeNumberOTPTrigger.this.otpErrorView.setVisibility(View.INVISIBLE);
                    nextButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
