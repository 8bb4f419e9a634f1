/*
 * Runs the last onboarding screen. It first obtains an identity token, either one already stored
 * in ApiHelper, one fetched or registered through SecureIdRequester, or one waited for by polling
 * once a second. With that token it uses SmartIdService to generate two keys, encrypt them with
 * the two PINs and add an account, then asks the backend for the follow-up step. Backend replies
 * arrive in onResult, which reads them according to the currentStep field: "Video" for the token
 * reply and "Assessment" for the reply after the account is added. Three progress bars and tick
 * images show which stage has finished, and errors open modal dialogs whose buttons restart from
 * the splash screen, open login or open a support page.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Callback so that every SecureIdRequester call can pass this activity as the receiver,
 * and each reply is routed to onResult on this instance.
 */
public class ActivityDataUploading extends AppCompatActivity implements Callback {
    /**
     * Root layout that is hidden in the linkedFlagAlias flow, where the screen starts straight at
     * the key stage.
     */
    LinearLayout mainLayout;
    /**
     * One spinner per stage (video upload, key creation, assessment); a stage is marked done by
     * hiding its spinner and showing the matching tick.
     */
    ProgressBar videoProgress, keyProgress, assessmentProgress;
    TextView headerMessage;
    /**
     * Tick images paired with the three spinners; each gets the green tick drawable only when its
     * stage succeeds.
     */
    ImageView videoTick, keyTick, assessmentTick;
    /**
     * The PINs come from the "Pin1" and "Pin2" extras and stay null if no extras were passed.
     * currentStep is set to "Video" in onCreate and switched to "Assessment" only after addAccount
     * succeeds, and onResult uses it to decide how to parse a reply.
     */
    String firstPin, secondPin,currentStep;
    /**
     * Obtained once in onCreate; registerAccount chains its generateKeys, encryptKeys and
     * addAccount calls.
     */
    private SmartIdService smartIdService;
    /**
     * Created only when neither a token nor a pending account outcome is available in onCreate; it
     * stays null otherwise, which onDestroy checks for.
     */
    private Timer timer;

    /**
     * Creates the account in three chained asynchronous steps, each started from the success
     * callback of the one before. No step starts until the previous one has succeeded, and any
     * failure shows a dialog and ends the chain. On success it switches currentStep to
     * "Assessment" and sends one backend request whose reply comes back to onResult.
     */
    public void registerAccount(String pin1, String pin2, String identityToken) {
        // Asks for two keys. The two references in the response, at index 0 and 1, are what
        // encryptKeys pairs with the two PINs.
        smartIdService.generateKeys(ApiHelper.appName, 2, new GenerateKeysListener() {
            // Progress updates are ignored; the key spinner stays visible for the whole chain.
            @Override
            public void onGenerateKeysProgress(String requestId, int progress, int max) {

            }

            @Override
            public void onGenerateKeysFailed(String requestId, SmartIdError error) {

                // The numeric error code is turned into text so it can be compared with one
                // specific code; both branches look up the message text through
                // ApiHelper.findErrorMessage.
                String errorCode = String.valueOf(error.getCode());

                // This code gets the local dialog, whose button restarts at Splash_Screen, while
                // every other code gets the plain ApiHelper alert.
                if (errorCode.equalsIgnoreCase("-32603")) {
                    String errorMessage = ApiHelper.findErrorMessage("" + error.getCode());
                    showLocalErrorAlert(ActivityDataUploading.this, errorMessage);

                } else {
                    String errorMessage = ApiHelper.findErrorMessage("" + error.getCode());
                    ApiHelper.showAlertDialog(ActivityDataUploading.this, errorMessage);
                }
            }

            @Override
            public void onGenerateKeysSuccess(String requestId, GenerateKeysResp generateKeysResp) {
                Log.v("SuccessGenKey", requestId);
                Log.v("generateKeysResp", "" + generateKeysResp);
                // The first key reference is encrypted with pin1 and the second with pin2, so the
                // PIN-to-key pairing follows the list order returned by generateKeys.
                smartIdService.encryptKeys(ApiHelper.appName, generateKeysResp.getKeyRefs().get(0), pin1, generateKeysResp.getKeyRefs().get(1), pin2, new EncryptKeysListener() {


                    @Override
                    public void onEncryptKeysFailed(String requestId, SmartIdError error) {
                        // String.valueOf turns a null message into the text "null", so the length
                        // test is false only when the message is an empty string.
                        String message = String.valueOf(error.getMessage());
                        if (message.length() != 0) {
                            ApiHelper.showAlertDialog(ActivityDataUploading.this, message);
                        } else {
                            ApiHelper.showAlertDialog(ActivityDataUploading.this, error.getMessage());
                        }

                    }

                    @Override
                    public void onEncryptKeysSuccess(String requestId, EncryptKeysResp encryptKeysResp) {
                        Log.v("encryptKeys+Success", requestId);
                        Log.v("encryptKeysResp", "" + encryptKeysResp);

                        // The identity token comes from the video step, or from
                        // ApiHelper.identityToken on resume. It is paired with the auth and
                        // sign references from encryptKeys, in that order.
                        smartIdService.addAccount(ApiHelper.appName, "IDENTITYTOKEN",
                                null, null, identityToken, encryptKeysResp.getAuthKeyReference(), encryptKeysResp.getSignKeyReference(), new AddAccountListener() {
                                    @Override
                                    public void onAddAccountFailed(String requestId, SmartIdError error) {
                                        // The error is logged before the message is checked.
                                        Log.v("addAccountResp", "" + error);
                                        String message = String.valueOf(error.getMessage());
                                        if (message.length() != 0) {
                                            // A non-empty message opens the account error dialog,
                                            // which sends the user back to Splash_Screen.
                                            showAccountErrorAlert(ActivityDataUploading.this, message);
                                        } else {
                                            ApiHelper.showAlertDialog(ActivityDataUploading.this, error.getMessage());
                                        }
                                    }

                                    @Override
                                    public void onAddAccountSuccess(String requestId, AddAccountResp addAccountResp) {
                                        // Marks key creation as done and starts the assessment
                                        // spinner before the request below is sent.
                                        keyProgress.setVisibility(View.INVISIBLE);
                                        keyTick.setVisibility(View.VISIBLE);
                                        keyTick.setBackgroundResource(R.drawable.fileuploadgrrentick);
                                        assessmentProgress.setVisibility(View.VISIBLE);
                                        assessmentTick.setVisibility(View.INVISIBLE);
                                        // The account response is kept in a static ApiHelper
                                        // field, so it remains readable after this activity
                                        // finishes.
                                        ApiHelper.addAccountResponse = addAccountResp;
                                        // Must be set before any request below is sent, because
                                        // onResult reads currentStep to decide how to parse the
                                        // reply.
                                        currentStep = "Assessment";
                                        //*****************Init API
                                        if (NetworkUtils.isOnline(ActivityDataUploading.this)) {
                                            // linkedFlag is tested before linkedFlagAlias, so
                                            // recovery wins when both are set; with neither set, a
                                            // normal assessment is started. Each request receives
                                            // the new account UUID and this activity as the
                                            // callback.
                                            if (ApiHelper.linkedFlag) {
                                                try {

                                                    new SecureIdRequester().beginRecovery(ActivityDataUploading.this,addAccountResp.getAccountUUID(),ActivityDataUploading.this);
                                                } catch (Exception e) {

                                                }
                                            } else if (ApiHelper.linkedFlagAlias) {
                                                new SecureIdRequester().createChangePhoneNumberOtp(ActivityDataUploading.this,addAccountResp.getAccountUUID(),ActivityDataUploading.this);
                                            } else {
                                                new SecureIdRequester().initiateAssessment(ActivityDataUploading.this,addAccountResp.getAccountUUID(),ActivityDataUploading.this);
                                            }
                                        } else {
                                            // With no network no request is made; the force exit
                                            // dialog from ApiHelper is shown instead.
                                            ApiHelper.showForceExitDialog(ActivityDataUploading.this);
                                        }
                                    }
                                });

                    }

                });

            }
        });
    }

    /**
     * Builds a modal error dialog from the activity_wronge_image layout, with a fixed title in
     * tv_wrongpin and the given text in tv_jioid. Its single button closes the dialog, opens
     * Splash_Screen and finishes this activity, so the user restarts the flow. onResult uses it
     * for empty replies, network failures and unparsable assessment replies.
     */
    public void showErrorAlert(Context context,String text) {
        Dialog finishalertDialog = new Dialog(context);
        finishalertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back presses and outside taps cannot dismiss the dialog; only the
        // button closes it.
        finishalertDialog.setCancelable(false);
        finishalertDialog.setContentView(R.layout.activity_wronge_image);
        TextView close = (TextView) finishalertDialog.findViewById(R.id.tv_wrongpin);
        String text1 = "Acme ID Alert!";
        close.setText(text1);
        Button btnproceed = (Button) finishalertDialog.findViewById(R.id.btn_proceed);
        btnproceed.setBackground(context.getResources().getDrawable(R.drawable.btn_proceedblue, null));
        btnproceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishalertDialog.cancel();
                Intent traceActivity = new Intent(ActivityDataUploading.this, Splash_Screen.class);
                startActivity(traceActivity);
                finish();
            }

        });


        TextView erroralertDialogMakeText = (TextView) finishalertDialog.findViewById(R.id.tv_jioid);
        erroralertDialogMakeText.setText(text);
        finishalertDialog.show();
    }

    /**
     * Same dialog and restart behaviour as showErrorAlert; it is shown when addAccount fails with
     * a non-empty message.
     */
    public void showAccountErrorAlert(Context context,String text) {
        Dialog finishalertDialog = new Dialog(context);
        finishalertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        finishalertDialog.setCancelable(false);
        finishalertDialog.setContentView(R.layout.activity_wronge_image);
        TextView close = (TextView) finishalertDialog.findViewById(R.id.tv_wrongpin);
        String text1 = "Acme ID Alert!";
        close.setText(text1);
        Button btnproceed = (Button) finishalertDialog.findViewById(R.id.btn_proceed);
        btnproceed.setBackground(context.getResources().getDrawable(R.drawable.btn_proceedblue, null));
        btnproceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishalertDialog.cancel();
                Intent traceActivity = new Intent(ActivityDataUploading.this, Splash_Screen.class);
                startActivity(traceActivity);
                finish();
            }

        });


        TextView erroralertDialogMakeText = (TextView) finishalertDialog.findViewById(R.id.tv_jioid);
        erroralertDialogMakeText.setText(text);
        finishalertDialog.show();
    }

    /**
     * Builds the same restart dialog, but the context argument is not used: the dialog and the
     * button drawable both come from this activity.
     */
    public void showLocalErrorAlert(Context context,String text) {
        Dialog finishalertDialog = new Dialog(ActivityDataUploading.this);
        finishalertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        finishalertDialog.setCancelable(false);
        finishalertDialog.setContentView(R.layout.activity_wronge_image);
        TextView close = (TextView) finishalertDialog.findViewById(R.id.tv_wrongpin);
        String text1 = "Acme ID Alert!";
        close.setText(text1);
        Button btnproceed = (Button) finishalertDialog.findViewById(R.id.btn_proceed);
        btnproceed.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
        btnproceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishalertDialog.cancel();
                Intent traceActivity = new Intent(ActivityDataUploading.this, Splash_Screen.class);
                startActivity(traceActivity);
                finish();
            }
        });


        TextView erroralertDialogMakeText = (TextView) finishalertDialog.findViewById(R.id.tv_jioid);
        erroralertDialogMakeText.setText(text);
        finishalertDialog.show();
    }

    /* Handles the backend response for the current onboarding step */
    @Override
    public void onResult(String result, String message) throws UnsupportedEncodingException {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());

        // Only the "Video" and "Assessment" values are handled; for any other value of currentStep
        // the reply is ignored.
        if (currentStep.equalsIgnoreCase("Video")) {
            //To IdentifyToken

            if (message.length() == 0) {
                showErrorAlert(this,"Something went wrong. Please check your network connection and try again.");
            } else {
                // Only a "success" result is parsed as JSON; otherwise the message text is
                // searched for exception class names, so for example "javax.net.ssl.SSLException:
                // ..." gets the generic network text.
                if (result.equalsIgnoreCase("success")) {
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        // A top-level status of "SUCCESS" means data.identityToken is expected; if
                        // that key is missing, getString throws a JSONException and the catch
                        // below runs.
                        if (jsonObject.getString("status").equalsIgnoreCase("SUCCESS")) {
                            JSONObject dataJson = jsonObject.getJSONObject("data");
                            String identityToken = dataJson.getString("identityToken");
                            if (identityToken != null) {
                                // Marks the video stage as done and starts the key spinner, then
                                // registers the account with the PINs taken from the intent
                                // extras.
                                videoProgress.setVisibility(View.INVISIBLE);
                                videoTick.setVisibility(View.VISIBLE);
                                videoTick.setBackgroundResource(R.drawable.fileuploadgrrentick);
                                keyProgress.setVisibility(View.VISIBLE);
                                keyTick.setVisibility(View.INVISIBLE);
                                registerAccount(firstPin, secondPin, identityToken);

                            }

                        } else {
                            // On failure the "error" field chooses the outcome: ACCOUNT_EXIST
                            // opens the duplicate account dialog, SESSION_NOT_FOUND and
                            // INVALID_STATE show nothing, and any other code is shown as raw text
                            // in a restart dialog.
                            String error = jsonObject.getString("error");

                            if (error.equalsIgnoreCase("ACCOUNT_EXIST")) {
                                Dialog finishalertDialog = new Dialog(ActivityDataUploading.this);
                                finishalertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                finishalertDialog.setCancelable(false);
                                // The duplicate account dialog offers two ways out: a login button
                                // that opens Add_Login_JSID and finishes this screen, and a
                                // support button.
                                finishalertDialog.setContentView(R.layout.dedupe_error);

                                TextView jioid1 = (TextView) finishalertDialog.findViewById(R.id.tv_jioid1);
                                TextView jioid2 = (TextView) finishalertDialog.findViewById(R.id.tv_jioid2);
                                jioid1.setText(Html.fromHtml("<font>If </font><font style=bold>you have created Acme ID </font><font>with this Aadhaar card</font>"));
                                jioid2.setText(Html.fromHtml("<font>If you own the Aadhaar card, but </font><font style=bold>you haven't created Acme ID.</font>"));

                                Button btnlogin = (Button) finishalertDialog.findViewById(R.id.btn_login);
                                btnlogin.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        Intent nextintent = new Intent(ActivityDataUploading.this, Add_Login_JSID.class);
                                        startActivity(nextintent);
                                        finish();
                                    }
                                });

                                Button btnsupport = (Button) finishalertDialog.findViewById(R.id.btn_support);
                                btnsupport.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // The support page opens in a browser only when a network
                                        // is available; otherwise ApiHelper's internet error
                                        // dialog is shown.
                                        boolean status = NetworkUtils.isOnline(ActivityDataUploading.this);
                                        if (status == true) {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/product/#/feedback"));
                                            startActivity(browserIntent);
                                        } else {
                                            ApiHelper.showInternetErrorDialog(ActivityDataUploading.this);

                                        }
                                    }
                                });


                                finishalertDialog.show();


                            } else if (error.equalsIgnoreCase("SESSION_NOT_FOUND")) {
                                // no alert for this error

                            } else if (error.equalsIgnoreCase("INVALID_STATE")) {
                                // no alert for this error

                            } else {

                                // The error code string itself becomes the dialog message, and the
                                // button restarts at Splash_Screen.
                                final Dialog erroralertDialog = new Dialog(this);
                                erroralertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                erroralertDialog.setCancelable(false);
                                erroralertDialog.setContentView(R.layout.activity_wronge_image);
                                TextView close = (TextView) erroralertDialog.findViewById(R.id.tv_wrongpin);
                                String text = "Acme ID Alert!";
                                close.setText(text);
                                Button btnproceed = (Button) erroralertDialog.findViewById(R.id.btn_proceed);
                                btnproceed.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
                                btnproceed.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        erroralertDialog.cancel();
                                        Intent traceActivity = new Intent(ActivityDataUploading.this, Splash_Screen.class);
                                        startActivity(traceActivity);
                                        finish();
                                    }

                                });


                                TextView erroralertDialogMakeText = (TextView) erroralertDialog.findViewById(R.id.tv_jioid);
                                erroralertDialogMakeText.setText(error);
                                erroralertDialog.show();

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.contains("SSLException")) {
                    showErrorAlert(this,"Something went wrong. Please check your network connection and try again.");

                } else if (message.contains("UnknownHostException")) {
                    showErrorAlert(this,"Something went wrong. Please check your network connection and try again.");

                } else {
                    // A failure message that mentions neither exception name is shown to the user
                    // exactly as received.
                    showErrorAlert(this,message);

                }
            }
        } else if (currentStep.equalsIgnoreCase("Assessment")) {
            //To Assessment

            if (message.length() == 0) {
                // Same empty-reply rule as in the video branch.
                showErrorAlert(this,"Something went wrong. Please check your network connection and try again.");
            } else {
                if (result.equalsIgnoreCase("success")) {
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        if (jsonObject.getString("status").equalsIgnoreCase("SUCCESS")) {
                            // The assessment tick is shown as soon as status is "SUCCESS", before
                            // data.message is read.
                            assessmentProgress.setVisibility(View.INVISIBLE);
                            assessmentTick.setVisibility(View.VISIBLE);
                            assessmentTick.setBackgroundResource(R.drawable.fileuploadgrrentick);

                            JSONObject dataJSON = jsonObject.getJSONObject("data");
                            String msg = dataJSON.getString("message");
                            // Only a data.message of "OK" moves on to Onboarding_JSID_Confirmed
                            // and finishes this screen; any other value leaves the screen showing
                            // three ticks.
                            if (msg.equalsIgnoreCase("OK")) {
                                Intent i = new Intent(ActivityDataUploading.this, Onboarding_JSID_Confirmed.class);
                                startActivity(i);
                                finish();
                            }

                        } else {


                            // A non-success status shows the backend's error code text in a
                            // restart dialog.
                            String error = jsonObject.getString("error");
                            final Dialog erroralertDialog = new Dialog(this);
                            erroralertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            erroralertDialog.setCancelable(false);
                            erroralertDialog.setContentView(R.layout.activity_wronge_image);
                            TextView close = (TextView) erroralertDialog.findViewById(R.id.tv_wrongpin);
                            String text = "Acme ID Alert!";
                            close.setText(text);
                            Button btnproceed = (Button) erroralertDialog.findViewById(R.id.btn_proceed);
                            btnproceed.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
                            btnproceed.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    erroralertDialog.cancel();
                                    Intent traceActivity = new Intent(ActivityDataUploading.this, Splash_Screen.class);
                                    startActivity(traceActivity);
                                    finish();
                                }

                            });


                            TextView erroralertDialogMakeText = (TextView) erroralertDialog.findViewById(R.id.tv_jioid);
                            erroralertDialogMakeText.setText(error);
                            erroralertDialog.show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Unlike the video branch, a reply that cannot be parsed here also shows
                        // the generic network alert.
                        showErrorAlert(this,"Something went wrong. Please check your network connection and try again.");
                    }
                } else if (message.contains("SSLException")) {
                    // SSLException and UnknownHostException failures are reported with the same
                    // generic network text as an empty reply.
                    showErrorAlert(this,"Something went wrong. Please check your network connection and try again.");
                } else if (message.contains("UnknownHostException")) {
                    showErrorAlert(this,"Something went wrong. Please check your network connection and try again.");
                } else {
                    showErrorAlert(this,message);
                }
            }
        }

        }

    /**
     * Empty on purpose and without a super call, so the back key cannot leave the screen while the
     * upload steps are running.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        // Stops the polling Timer's thread when the screen is destroyed; timer is null whenever
        // polling was never started.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datauploading);
        // The PINs are read only when extras are present; without extras both stay null and are
        // passed on as null to encryptKeys.
        Bundle intent = getIntent().getExtras();
        if (intent != null) {
            firstPin = intent.getString("Pin1");
            secondPin = intent.getString("Pin2");
        }
        mainLayout = (LinearLayout) findViewById(R.id.ll_main1);
        // The service instance must exist before any path below calls registerAccount.
        smartIdService = SmartIdService.getInstance(this);
        assessmentProgress = (ProgressBar) findViewById(R.id.progressBar3);
        videoProgress = (ProgressBar) findViewById(R.id.progressBar1);
        keyProgress = (ProgressBar) findViewById(R.id.progressBar2);
        videoTick = (ImageView) findViewById(R.id.image1);
        keyTick = (ImageView) findViewById(R.id.image2);
        assessmentTick = (ImageView) findViewById(R.id.image3);
        headerMessage = (TextView) findViewById(R.id.headermsg);
        // The Html.fromHtml call renders the <b> tags, so the warning not to close the app appears
        // in bold.
        String msg = "It is taking some time to upload your data. Please <b>" + "don’t close the app."+"</b> If you close the app, you have to start the process from the beginning.";
        headerMessage.setText(Html.fromHtml(msg));

        // In the alias flow the main layout is hidden and only the key stage spinner is shown from
        // the start.
        if (ApiHelper.linkedFlagAlias) {
            mainLayout.setVisibility(View.GONE);
            keyProgress.setVisibility(View.VISIBLE);
            keyTick.setVisibility(View.INVISIBLE);
        }

        //*****To Identity Token(Video submit)

        currentStep = "Video";
        // currentStep was set to "Video" just above, so whichever request is sent below, its reply
        // is handled by the video branch of onResult, which ends in registerAccount.
        if (ApiHelper.linkedFlagAlias) {
            // In the alias flow the token is always fetched from the backend, and the stored
            // ApiHelper values are not checked.
            new SecureIdRequester().getToken(this,this);
        }else {
            // identityToken holds an identity token that is already available, so the upload
            // step is skipped. pendingAccountId holds a resolved outcome: "ACCOUNT_EXIST", or a
            // value that leads to a token fetch or registration. When both are empty, the timer
            // below waits for one to be filled.
            if (ApiHelper.identityToken.length() != 0) {
                videoProgress.setVisibility(View.INVISIBLE);
                videoTick.setVisibility(View.VISIBLE);
                videoTick.setBackgroundResource(R.drawable.fileuploadgrrentick);
                keyProgress.setVisibility(View.VISIBLE);
                keyTick.setVisibility(View.INVISIBLE);
                // Uses the stored token directly, so no backend call is made for the video step.
                registerAccount(firstPin, secondPin, ApiHelper.identityToken);

            } else if (ApiHelper.pendingAccountId.length() != 0) {
                // This duplicate account dialog behaves the same as the one onResult builds for an
                // ACCOUNT_EXIST error.
                if (ApiHelper.pendingAccountId.equalsIgnoreCase("ACCOUNT_EXIST")) {
                    Dialog finishalertDialog = new Dialog(ActivityDataUploading.this);
                    finishalertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    finishalertDialog.setCancelable(false);
                    finishalertDialog.setContentView(R.layout.dedupe_error);

                    TextView jioid1 = (TextView) finishalertDialog.findViewById(R.id.tv_jioid1);
                    TextView jioid2 = (TextView) finishalertDialog.findViewById(R.id.tv_jioid2);
                    jioid1.setText(Html.fromHtml("<font>If </font><font style=bold>you have created Acme ID </font><font>with this Aadhaar card</font>"));
                    jioid2.setText(Html.fromHtml("<font>If you own the Aadhaar card, but </font><font style=bold>you haven't created Acme ID.</font>"));

                    Button btnlogin = (Button) finishalertDialog.findViewById(R.id.btn_login);
                    btnlogin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Intent nextintent = new Intent(ActivityDataUploading.this, Add_Login_JSID.class);
                            startActivity(nextintent);
                            finish();
                        }
                    });

                    Button btnsupport = (Button) finishalertDialog.findViewById(R.id.btn_support);
                    btnsupport.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            boolean status = NetworkUtils.isOnline(ActivityDataUploading.this);
                            if (status == true) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/product/#/feedback"));
                                startActivity(browserIntent);
                            } else {
                                ApiHelper.showInternetErrorDialog(ActivityDataUploading.this);

                            }
                        }
                    });


                    finishalertDialog.show();
                } else if (ApiHelper.linkedFlagAlias) {
                    new SecureIdRequester().getToken(this,this);

                } else if (ApiHelper.linkedFlag) {
                    new SecureIdRequester().getToken(this,this);

                } else {
                    new SecureIdRequester().register(this,this);

                }
            } else {

                // Poll every second until the upload result is available
                timer = new Timer();
                // Delay 0 and period 1000 ms, so the first check runs at once and then once a
                // second on the Timer's background thread until a value appears.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The checks run on the UI thread because they change views and open
                        // dialogs.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Here an account outcome takes precedence when both values are
                                // set, while the check in onCreate above prefers identityToken.
                                if (ApiHelper.identityToken.length() != 0 && ApiHelper.pendingAccountId.length() == 0) {
                                    videoProgress.setVisibility(View.INVISIBLE);
                                    videoTick.setVisibility(View.VISIBLE);
                                    videoTick.setBackgroundResource(R.drawable.fileuploadgrrentick);
                                    keyProgress.setVisibility(View.VISIBLE);
                                    keyTick.setVisibility(View.INVISIBLE);
                                    // cancel here stops the enclosing TimerTask, so
                                    // registerAccount starts only once even though the Timer
                                    // thread keeps running until onDestroy.
                                    cancel();
                                    registerAccount(firstPin, secondPin, ApiHelper.identityToken);
                                } else if (ApiHelper.pendingAccountId.length() != 0) {
                                    // Handles a pending outcome the same way as the onCreate
                                    // branch above: the duplicate account dialog for
                                    // ACCOUNT_EXIST, otherwise a token fetch or a registration.
                                    if (ApiHelper.pendingAccountId.equalsIgnoreCase("ACCOUNT_EXIST")) {
                                        Dialog finishalertDialog = new Dialog(ActivityDataUploading.this);
                                        finishalertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        finishalertDialog.setCancelable(false);
                                        finishalertDialog.setContentView(R.layout.dedupe_error);

                                        TextView jioid1 = (TextView) finishalertDialog.findViewById(R.id.tv_jioid1);
                                        TextView jioid2 = (TextView) finishalertDialog.findViewById(R.id.tv_jioid2);
                                        jioid1.setText(Html.fromHtml("<font>If </font><font style=bold>you have created Acme ID </font><font>with this Aadhaar card</font>"));
                                        jioid2.setText(Html.fromHtml("<font>If you own the Aadhaar card, but </font><font style=bold>you haven't created Acme ID.</font>"));

                                        Button btnlogin = (Button) finishalertDialog.findViewById(R.id.btn_login);
                                        btnlogin.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                Intent nextintent = new Intent(ActivityDataUploading.this, Add_Login_JSID.class);
                                                startActivity(nextintent);
                                                finish();
                                            }
                                        });

                                        Button btnsupport = (Button) finishalertDialog.findViewById(R.id.btn_support);
                                        btnsupport.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                boolean status = NetworkUtils.isOnline(ActivityDataUploading.this);
                                                if (status == true) {
                                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/product/#/feedback"));
                                                    startActivity(browserIntent);
                                                } else {
                                                    ApiHelper.showInternetErrorDialog(ActivityDataUploading.this);

                                                }
                                            }
                                        });


                                        finishalertDialog.show();
                                    } else if (ApiHelper.linkedFlagAlias) {
                                        new SecureIdRequester().getToken(ActivityDataUploading.this,ActivityDataUploading.this);

                                    } else if (ApiHelper.linkedFlag) {
                                        new SecureIdRequester().getToken(ActivityDataUploading.this,ActivityDataUploading.this);

                                    } else {
                                        new SecureIdRequester().register(ActivityDataUploading.this,ActivityDataUploading.this);
                                    }
                                    // Stops the task after the first tick that finds an outcome,
                                    // so only one dialog or request is made. If both values are
                                    // still empty, the task keeps running and checks again one
                                    // second later.
                                    cancel();
                                }
                            }
                        });
                    }
                }, 0, 1000);

            }
        }
    }
}
