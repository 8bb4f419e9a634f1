/*
 * Screen that shows three pairs of characters built from three four-digit hashes and lets the user
 * pick one row. onCreate first shows a biometric prompt when the stored "isEnabled" and
 * "isDestroyed" preferences are both "yes"; otherwise it goes straight to setupScreen. Tapping a
 * row calls startAuthentication, which starts the chain AuthInitListener → AccountsListener →
 * AccountStatusListener → VerifyCodeListener. Those listeners read this activity's package-private
 * fields and set status to "Done" when the flow ends. The reject button runs the same first three
 * steps inline, then cancels the transaction and opens Auth_Reject.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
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

public class Auth_Image_Verification extends IdleTimeoutActivity implements Callback {
    private LinearLayout layoutOne, layoutTwo, layoutThree;
    private TextView firstPairLeft, firstPairRight;
    private TextView secondPairLeft, secondPairRight;
    private TextView thirdPairLeft, thirdPairRight;
    /**
     * Read from the "UUID" extra in setupScreen. It is used by the verification-code call and the
     * cancel call, and it is passed on to the PIN screen.
     */
    String transactionUuid;
    private TextView fromText;
    /**
     * requestorName starts as "", so dialogs that concatenate it get text even before setupScreen
     * runs. timeText holds the raw "time" extra.
     */
    String requestorName = "", timeText;
    /**
     * Replaced through SmartIdService.getInstance on every row or reject tap. The listener chain
     * calls the service through this field, so the field must be set before initService replies.
     */
    SmartIdService smartIdService;
    private TextView typeText;
    String errorMessage = "";
    // Set to "Done" once the flow ends; stops the countdown
    String status = "";
    private ImageView rejectButton;
    /**
     * Starts at the parsed "time" extra. VerifyCodeListener forwards its value at that moment to
     * the PIN screen.
     */
    int remainingSeconds;
    /**
     * The "hash1" to "hash3" extras, one per row. The hash of the tapped row is the one sent for
     * verification.
     */
    String firstHash, secondHash, thirdHash;

    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    /**
     * Read from the "displayText" extra and only forwarded to the PIN screen.
     */
    String displayText;

    /**
     * VerifyCodeListener uses this for errors with a known message and for errors with none. The
     * dialog cannot be cancelled, so its button is the only way out: it sets status to "Done",
     * closes every activity in the task and ends the process.
     */
    final void showExitDialog(String message) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);
        TextView title = dialog.findViewById(R.id.tv_wrongpin);
        title.setText("Sample Auth Alert!");
        Button button = dialog.findViewById(R.id.btn_proceed);
        button.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                status = "Done";
                finishAffinity();
                System.exit(0);
            }
        });
        ApiHelper apiHelper = new ApiHelper();
        TextView textView = dialog.findViewById(R.id.tv_jioid);
        textView.setText(message);
        dialog.show();
    }

    /**
     * Builds a string from Unicode code points. Character.toChars yields two chars for points
     * above 0xFFFF, which is why the length given to the builder is only an initial capacity. For
     * example, codePointsToString(40) gives a one-character string holding code point 40.
     */
    public static String codePointsToString(int... codePoints) {
        StringBuilder sb = new StringBuilder(codePoints.length);
        for (int cp : codePoints) {
            sb.append(Character.toChars(cp));
        }
        return sb.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_image);
        // Resets ApiHelper's shared isPinSet flag each time this screen is created.
        if (ApiHelper.isPinSet == true) {
            ApiHelper.isPinSet = false;
        }
        ApiHelper apiHelper = new ApiHelper();
        String isEnabled = apiHelper.getStoredPreference(this, "isEnabled");
        String isDestroyed = apiHelper.getStoredPreference(this, "isDestroyed");
        Log.d("detectit", "isDestroyed " + isDestroyed);
        Boolean enable = false, destroyed = false;
        // Both preferences must be present for either flag to be read. If one is missing, both
        // flags stay false and the screen opens without the biometric step. Only "yes", in any
        // letter case, counts as true.
        if (isEnabled != null && isDestroyed != null) {
            enable = isEnabled.equalsIgnoreCase("yes") ? true : false;
            destroyed = isDestroyed.equalsIgnoreCase("yes") ? true : false;
        }
        // With both flags set, setupScreen runs only from onAuthenticationSucceeded. Until the
        // user authenticates, the extras are not read and the countdown does not start.
        if (enable == true && destroyed == true) {
            setupBiometricPrompt();

        } else {
            setupScreen();
        }
    }

    /**
     * Each tap starts a fresh chain with its own AuthInitListener holding that row's hash. The
     * later steps reach this activity only through that listener. The instance is fetched before
     * initService because the listeners call the service through smartIdService.
     */
    public void startAuthentication(String hash) {
        smartIdService = SmartIdService.getInstance(this);
        smartIdService.initService(ApiHelper.appName, new AuthInitListener(this, hash));

    }

    /**
     * Handles a JSON reply with a "statusCd" field. "1" sets status to "Done" and opens
     * Auth_Reject with type "Auth" and the requestor name. "0" shows the "errorDesc" text in the
     * exit-style error dialog. Any other code does nothing. Malformed JSON or a missing key is
     * only printed as a stack trace.
     */
    @Override
    public void onResult(String result, String message) throws UnsupportedEncodingException {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String statusCode = jsonObject.getString("statusCd");
            // Uses the same target and extras as the reject button's cancel-success path, so both
            // routes land on Auth_Reject in the same state.
            if (statusCode.equalsIgnoreCase("1")) {
                status = "Done";
                Intent intent = new Intent(Auth_Image_Verification.this, Auth_Reject.class);
                intent.putExtra("type", "Auth");
                intent.putExtra("requestorName", requestorName);
                startActivity(intent);
                finish();
            } else if (statusCode.equalsIgnoreCase("0")) {
                String errorMessage = jsonObject.getString("errorDesc");
                showErrorDialog(this, errorMessage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * canAuthenticate is used only for logging and, when nothing is enrolled, to open the
     * enrolment settings with request code 1111. In every case the prompt below is still built and
     * shown. Weak biometrics are accepted.
     */
    public void setupBiometricPrompt() {
        BiometricManager biometricManager = BiometricManager.from(this);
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
                final Intent enrollIntent1 = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Settings.ACTION_BIOMETRIC_ENROLL : Settings.ACTION_FINGERPRINT_ENROLL);
                // The action chosen just above is biometric enrolment on Android R and later and
                // fingerprint enrolment before that. This extra limits enrolment to weak
                // biometrics.
                enrollIntent1.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                        BiometricManager.Authenticators.BIOMETRIC_WEAK);
                startActivityForResult(enrollIntent1, 1111);
                break;
        }
        // Callbacks run on the main thread, so onAuthenticationSucceeded can build the UI in
        // setupScreen directly.
        executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(Auth_Image_Verification.this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Error 9 shows a dismiss dialog, and 10 or 13 show the logout dialog. Every other
                // error shows the system's error text.
                if (errorCode == 9) {
                    ApiHelper.showDismissFinishDialog(Auth_Image_Verification.this, "Fingerprint Sensor is disabled. Please enable by lock/unlocking your device");

                } else if (errorCode == 10 || errorCode == 13) {
                    ApiHelper.showLogoutDialog(Auth_Image_Verification.this, "For your security Sample Auth is only used when it is unlocked");

                } else {
                    // Falls back to the text supplied by the system for this error.
                    ApiHelper.showDismissFinishDialog(Auth_Image_Verification.this, errString.toString());
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Only after success are the extras read, the countdown started and the rows
                // wired.
                setupScreen();
            }
        });

        BiometricPrompt.PromptInfo.Builder builder;
        builder = new BiometricPrompt.PromptInfo.Builder();
        builder.setTitle("Unlock Sample Auth");
        builder.setSubtitle("Unlock your screen with face or fingerprint");
        // A negative button is required when device credentials are not allowed; without it,
        // build() would throw.
        builder.setNegativeButtonText("Cancel");

        promptInfo = builder.build();
        // Shows the prompt. The screen itself stays unfilled until a callback above runs.
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * The launching intent must carry extras, and "time" must parse as a decimal integer, e.g.
     * "60". A missing or empty "time" makes parseInt throw before any view is wired.
     */
    public void setupScreen() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears every notification this app has posted once the screen opens.
        notificationManager.cancelAll();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        Bundle extras = getIntent().getExtras();
        typeText = findViewById(R.id.tv_type);
        typeText.setText(getResources().getString(R.string.adddev1));
        // Missing extras default to "". An empty hash fails the length check below, so its row
        // keeps the text defined in the layout.
        transactionUuid = extras.getString("UUID", "");
        Log.v("UUIUDP", transactionUuid);
        firstHash = extras.getString("hash1", "");
        Log.d("detectit", "OnImage: " + firstHash);
        secondHash = extras.getString("hash2", "");
        thirdHash = extras.getString("hash3", "");
        timeText = extras.getString("time", "");
        remainingSeconds = Integer.parseInt(timeText);
        // Counts the remaining seconds down once per second
        Timer timer = new Timer();
        // A delay of 0 means the first tick runs at once, then every 1000 ms, on the Timer's own
        // background thread.
        timer.schedule(new AuthImageCountdownTask(this), 0, 1000);
        fromText = findViewById(R.id.tv_from);
        // The catch swallows any exception. After a failure here, requestorName and displayText
        // keep the values they had before.
        try {
            requestorName = extras.getString("requestorName", "");
            displayText = extras.getString("displayText", "");
            // The requestor is shown with a "for " prefix, e.g. "for Bank".
            fromText.setText("for " + requestorName);
        } catch (Exception e) {

        }
        layoutOne = findViewById(R.id.ll_1);
        layoutTwo = findViewById(R.id.ll_2);
        layoutThree = findViewById(R.id.ll_3);
        firstPairLeft = findViewById(R.id.tv_1);
        firstPairRight = findViewById(R.id.tv_2);
        TextView t3 = findViewById(R.id.tv_3);
        TextView t4 = findViewById(R.id.tv_4);
        secondPairLeft = findViewById(R.id.tv_5);
        secondPairRight = findViewById(R.id.tv_6);
        TextView t7 = findViewById(R.id.tv_7);
        TextView t8 = findViewById(R.id.tv_8);
        thirdPairLeft = findViewById(R.id.tv_9);
        thirdPairRight = findViewById(R.id.tv_10);
        TextView t11 = findViewById(R.id.tv_11);
        TextView t12 = findViewById(R.id.tv_12);
        // Each two-digit half of a hash is shifted into a character code point
        if (firstHash.length() != 0 && firstHash.length() == 4) {
            String first_image = "", second_image = "";
            int first_number = Integer.parseInt(firstHash.substring(0, 2));
            int second_number = Integer.parseInt(firstHash.substring(2, 4));
            if (first_number > 93) {
                first_number = first_number + 33;
                first_number = first_number + 104;
            } else {
                first_number = first_number + 33;
            }
            if (second_number > 93) {
                second_number = second_number + 33;
                second_number = second_number + 104;
            } else {
                second_number = second_number + 33;
            }
            first_image = codePointsToString(first_number);
            second_image = codePointsToString(second_number);
            firstPairLeft.setText(first_image);
            firstPairRight.setText(second_image);
        }
        // Same mapping for the second hash into the second row; for example, "9400" gives code
        // points 231 and 33.
        if (secondHash.length() != 0 && secondHash.length() == 4) {
            String first_image = "", second_image = "";
            int first_number = Integer.parseInt(secondHash.substring(0, 2));
            int second_number = Integer.parseInt(secondHash.substring(2, 4));
            if (first_number > 93) {
                first_number = first_number + 33;
                first_number = first_number + 104;
            } else {
                first_number = first_number + 33;
            }
            if (second_number > 93) {
                second_number = second_number + 33;
                second_number = second_number + 104;
            } else {
                second_number = second_number + 33;
            }
            first_image = codePointsToString(first_number);
            second_image = codePointsToString(second_number);
            secondPairLeft.setText(first_image);
            secondPairRight.setText(second_image);
        }
        // Same mapping for the third hash into the third row.
        if (thirdHash.length() != 0 && thirdHash.length() == 4) {
            String first_image = "", second_image = "";
            int first_number = Integer.parseInt(thirdHash.substring(0, 2));
            int second_number = Integer.parseInt(thirdHash.substring(2, 4));
            if (first_number > 93) {
                first_number = first_number + 33;
                first_number = first_number + 104;
            } else {
                first_number = first_number + 33;
            }
            if (second_number > 93) {
                second_number = second_number + 33;
                second_number = second_number + 104;
            } else {
                second_number = second_number + 33;
            }
            first_image = codePointsToString(first_number);
            second_image = codePointsToString(second_number);
            thirdPairLeft.setText(first_image);
            thirdPairRight.setText(second_image);
        }
        // Verification starts only when a network is available. The highlight is applied either
        // way: a blue background and white text for the tapped row, a plain background and grey
        // text for the other two.
        layoutOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(Auth_Image_Verification.this)) {
                    startAuthentication(firstHash);
                } else {
                    ApiHelper.showInternetErrorDialog(Auth_Image_Verification.this);
                }
                layoutOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.imagebackgroundblue));
                layoutTwo.setBackgroundDrawable(getResources().getDrawable(R.drawable.imagebackground));
                layoutThree.setBackgroundDrawable(getResources().getDrawable(R.drawable.imagebackground));
                firstPairLeft.setTextColor(getResources().getColor(R.color.colorwhite));
                firstPairRight.setTextColor(getResources().getColor(R.color.colorwhite));
                secondPairLeft.setTextColor(getResources().getColor(R.color.bg_button_grey));
                secondPairRight.setTextColor(getResources().getColor(R.color.bg_button_grey));
                thirdPairLeft.setTextColor(getResources().getColor(R.color.bg_button_grey));
                thirdPairRight.setTextColor(getResources().getColor(R.color.bg_button_grey));

            }
        });
        // Mirrors the first row's handler, using secondHash and highlighting the second row.
        layoutTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(Auth_Image_Verification.this)) {
                    startAuthentication(secondHash);
                } else {
                    ApiHelper.showInternetErrorDialog(Auth_Image_Verification.this);
                }
                layoutOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.imagebackground));
                layoutTwo.setBackgroundDrawable(getResources().getDrawable(R.drawable.imagebackgroundblue));
                layoutThree.setBackgroundDrawable(getResources().getDrawable(R.drawable.imagebackground));
                firstPairLeft.setTextColor(getResources().getColor(R.color.bg_button_grey));
                firstPairRight.setTextColor(getResources().getColor(R.color.bg_button_grey));
                secondPairLeft.setTextColor(getResources().getColor(R.color.colorwhite));
                secondPairRight.setTextColor(getResources().getColor(R.color.colorwhite));
                thirdPairLeft.setTextColor(getResources().getColor(R.color.bg_button_grey));
                thirdPairRight.setTextColor(getResources().getColor(R.color.bg_button_grey));

            }
        });
        // Mirrors the first row's handler, using thirdHash and highlighting the third row.
        layoutThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(Auth_Image_Verification.this)) {
                    startAuthentication(thirdHash);
                } else {
                    ApiHelper.showInternetErrorDialog(Auth_Image_Verification.this);
                }
                layoutOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.imagebackground));
                layoutTwo.setBackgroundDrawable(getResources().getDrawable(R.drawable.imagebackground));
                layoutThree.setBackgroundDrawable(getResources().getDrawable(R.drawable.imagebackgroundblue));
                firstPairLeft.setTextColor(getResources().getColor(R.color.bg_button_grey));
                firstPairRight.setTextColor(getResources().getColor(R.color.bg_button_grey));
                secondPairLeft.setTextColor(getResources().getColor(R.color.bg_button_grey));
                secondPairRight.setTextColor(getResources().getColor(R.color.bg_button_grey));
                thirdPairLeft.setTextColor(getResources().getColor(R.color.colorwhite));
                thirdPairRight.setTextColor(getResources().getColor(R.color.colorwhite));

            }
        });
        rejectButton = findViewById(R.id.btn_reject);
        // Repeats the service start, account list and account status steps inline, then cancels
        // the transaction. Each failure sets status to "Done" and shows the known or generic
        // message for its error code. Without a network, the force-exit dialog is shown instead.
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(Auth_Image_Verification.this)) {
                    // Reassigns the field, so the nested callbacks below call the same instance.
                    smartIdService = SmartIdService.getInstance(Auth_Image_Verification.this);
                    smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                        @Override
                        public void onInitServiceFailed(String s, SmartIdError smartIdError) {
                            status = "Done";
                            Log.v("failure", s);
                            errorMessage = "error :" + smartIdError;
                            if (ApiHelper.findErrorMessage(smartIdError.getCode() + "").length() != 0) {
                                ApiHelper.showAlertDialog(Auth_Image_Verification.this, ApiHelper.findErrorMessage(smartIdError.getCode() + ""));
                            } else {
                                ApiHelper.showAlertDialog(Auth_Image_Verification.this, "Something went wrong. Please check your network connection and try again.");

                            }
                        }

                        @Override
                        public void onInitServiceSuccess(String s, SmartIdError[] smartIdErrors) {
                            smartIdService.getAccounts(ApiHelper.appName, new GetAccountsListener() {
                                @Override
                                public void onGetAccountsFailed(String s, SmartIdError smartIdError) {
                                    status = "Done";
                                    if (ApiHelper.findErrorMessage(smartIdError.getCode() + "").length() != 0) {
                                        ApiHelper.showAlertDialog(Auth_Image_Verification.this, ApiHelper.findErrorMessage(smartIdError.getCode() + ""));
                                    } else {
                                        ApiHelper.showAlertDialog(Auth_Image_Verification.this, "Something went wrong. Please check your network connection and try again.");

                                    }
                                }

                                @Override
                                public void onGetAccountsSuccess(String s, GetAccountsResp getAccountsResp) {
                                    Log.v("getAccountsResp", "" + getAccountsResp);
                                    Log.v("Test", "Test");
                                    // Uses the first account's UUID, as the row-tap chain does.
                                    smartIdService.getAccountStatus(ApiHelper.appName, getAccountsResp.getAccounts().get(0).getAccountUUID(), new GetAccountStatusListener() {
                                        @Override
                                        public void onGetAccountStatusFailed(String s, SmartIdError smartIdError) {
                                            status = "Done";
                                            errorMessage = "error :" + smartIdError;
                                            if (ApiHelper.findErrorMessage(smartIdError.getCode() + "").length() != 0) {
                                                ApiHelper.showAlertDialog(Auth_Image_Verification.this, ApiHelper.findErrorMessage(smartIdError.getCode() + ""));
                                            } else {
                                                ApiHelper.showAlertDialog(Auth_Image_Verification.this, "Something went wrong. Please check your network connection and try again.");

                                            }
                                        }

                                        @Override
                                        public void onGetAccountStatusSuccess(String s, GetAccountStatusResp getAccountStatusResp) {
                                            Log.v("getAccountStatusResp", "" + getAccountStatusResp);
                                            // Cancels the transaction named by the "UUID" extra,
                                            // with a fixed refusal reason.
                                            smartIdService.cancelTransaction(ApiHelper.appName, transactionUuid, "USER_REFUSED_CONFIRMATIONMESSAGE_WITH_VC_CHOICE", new CancelTransactionListener() {
                                                @Override
                                                public void onCancelTransactionFailed(String message, SmartIdError error) {
                                                    status = "Done";
                                                    errorMessage = "error :" + error;
                                                    Log.d("detectit", "onCancelTransactionFailed: " + errorMessage);
                                                    if (ApiHelper.findErrorMessage(error.getCode() + "").length() != 0) {
                                                        ApiHelper.showAlertDialog(Auth_Image_Verification.this, ApiHelper.findErrorMessage(error.getCode() + ""));
                                                    } else {
                                                        ApiHelper.showAlertDialog(Auth_Image_Verification.this, "Something went wrong. Please check your network connection and try again.");

                                                    }
                                                }

                                                @Override
                                                public void onCancelTransactionSuccess(String message, CancelTransactionResp response) {
                                                    // Sets status to "Done" before leaving so the
                                                    // countdown stops. Auth_Reject receives type "Auth"
                                                    // and the requestor name.
                                                    status = "Done";
                                                    Intent intent = new Intent(Auth_Image_Verification.this, Auth_Reject.class);
                                                    intent.putExtra("type", "Auth");
                                                    intent.putExtra("requestorName", requestorName);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }
                                            );
                                        }
                                    });
                                }
                            });
                        }
                    });
                } else {
                    // When there is no network, the reject path shows the force-exit dialog
                    // instead of the internet-error dialog that the row taps use.
                    ApiHelper.showForceExitDialog(Auth_Image_Verification.this);
                }
            }
        });
    }

    /**
     * Shown by onResult for status code "0". Like showExitDialog, it cannot be cancelled and its
     * button ends the process. The differences are that it cancels the dialog first and builds the
     * dialog from the given context.
     */
    public void showErrorDialog(Context context, String message) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);
        TextView title = dialog.findViewById(R.id.tv_wrongpin);
        title.setText("Sample Auth Alert!");
        Button button = dialog.findViewById(R.id.btn_proceed);
        button.setBackground(context.getResources().getDrawable(R.drawable.btn_proceedblue, null));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                status = "Done";
                dialog.cancel();
                finishAffinity();
                System.exit(0);
            }
        });
        ApiHelper apiHelper = new ApiHelper();
        TextView textView = dialog.findViewById(R.id.tv_jioid);
        textView.setText(message);
        dialog.show();
    }

    /**
     * Back never goes to the previous screen because the default handler is not called. Instead a
     * confirm dialog opens: its underlined cancel text only dismisses it, while the proceed button
     * sets status to "Done", closes every activity in the task and ends the process.
     */
    @Override
    public void onBackPressed() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_alert);
        TextView cancelButton = dialog.findViewById(R.id.cancel);
        // Adds an underline while keeping the text's existing paint flags.
        cancelButton.setPaintFlags(cancelButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button button = dialog.findViewById(R.id.btn_proceed);
        button.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                status = "Done";
                finishAffinity();
                System.exit(0);
            }
        });
        ApiHelper apiHelper = new ApiHelper();
        dialog.show();

    }
}
