/*
 * Decides where the app goes at launch. An optional biometric unlock and a server version check
 * come first. SmartIdService account discovery and a phone-number lookup then choose onboarding,
 * the under-review screen, the locked Home screen or the QR scanner. onCreate starts either
 * setupBiometricAuth or checkAppVersion, and a biometric success also leads to checkAppVersion.
 * Both HTTP calls report to the single onResult callback, so pendingRequestType must be set before
 * each request, and lockState with lockDurationHours must be set before fetchPhoneNumber because
 * onResult reads them to pick the next screen.
 */
package com.galsavik.secureid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleObserver;

import com.google.android.gms.common.wrappers.InstantApps;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.galsavik.secureid.ActivityNaviGation.Home;
import com.galsavik.secureid.CameraSource.ActivityDefaultScannedQR;
import com.galsavik.secureid.Firebase.MyFirebaseMessagingService;
import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.Callback;
import com.galsavik.secureid.api.NetworkUtils;
import com.galsavik.secureid.api.SecureIdRequester;

import ee.talrolor.smartid.SmartIdService;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.ServiceAccountKeyStatus;
import ee.talrolor.smartid.dto.jsonrpc.resp.DeleteAccountResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountStatusResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountsResp;
import ee.talrolor.smartid.inter.DeleteAccountListener;
import ee.talrolor.smartid.inter.GetAccountStatusListener;
import ee.talrolor.smartid.inter.GetAccountsListener;
import ee.talrolor.smartid.inter.InitServiceListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Callback so SecureIdRequester can deliver both network responses to onResult. Each
 * path through the launch chain ends by starting another activity, showing a non-cancelable
 * dialog, or exiting the process.
 */
public class Splash_Screen extends AppCompatActivity implements Callback, LifecycleObserver {
    private SmartIdService smartIdService;
    /**
     * Status strings of the first two keys from the account status, compared case-insensitively
     * with "LOCKED" to choose lockState.
     */
    String firstKeyStatus, secondKeyStatus;
    private Executor executor;
    private BiometricPrompt biometricPrompt;
    /**
     * Takes the value of getLockDurationSec from whichever key is locked; onResult passes it
     * unchanged, as text, in the "hours" extra to Home.
     */
    public int lockDurationHours = 0;
    /**
     * Stays 0 until the account status arrives. It becomes 1 or 2 when the first or second key is
     * locked, and 3 when neither is. onResult routes on it after the phone lookup, and the value 0
     * matches no branch there.
     */
    int lockState = 0;
    private BiometricPrompt.PromptInfo promptInfo;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Set to "getPhone" or "version" just before each request, and compared case-insensitively in
     * onResult to choose how to parse the body. While it is empty, a successful response matches
     * neither branch and nothing happens.
     */
    private String pendingRequestType = "";
    /**
     * Timestamps from uptimeMillis used only for log lines. For example, a version request stamped
     * at 1000 and answered at 1350 logs 350 ms.
     */
    private long splashStartTime;
    private long phoneRequestStartTime;
    private long phoneResponseTime;
    private long versionRequestStartTime;
    private long versionResponseTime;
    private long completionTime;
    private long accountStatusStartTime;
    private long keyStatusCheckTime;

    /**
     * True only when CAMERA is granted; onResult checks it before opening the QR scanner.
     */
    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Its only caller, in onResult, runs after hasCameraPermission returned false. So the check
     * here fails and the custom dialog appears, and that dialog's Allow button makes the system
     * request with code 201, which onRequestPermissionsResult answers.
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.CAMERA},
                        201);
            }
        } else {
            showCameraPermissionDialog(this, "Camera Permission is needed to access QR Scanner from your device");
        }
    }

    /**
     * Fetches, with a GET request, the phone number tied to userId, and the answer comes back to
     * onResult under the "getPhone" tag. With no network, the force-exit dialog is shown and no
     * request is sent.
     */
    private void fetchPhoneNumber(String userId) {
        if (NetworkUtils.isNetworkAvailable(Splash_Screen.this)) {
            // Set before sending so that onResult sees the right tag when this response comes
            // back.
            pendingRequestType = "getPhone";
            String URL = "https://api.example/portal/api/app/getPhoneNumber?jioIDNr=" + userId;
            Log.v("Url", URL);
            SecureIdRequester secureIdRequester = new SecureIdRequester();
            phoneRequestStartTime = SystemClock.uptimeMillis();
            secureIdRequester.getTransaction(Splash_Screen.this, URL, this);
        } else {
            ApiHelper.showForceExitDialog(Splash_Screen.this);
        }
    }

    /**
     * Requests the Firebase messaging token asynchronously. A failed task yields null, and that or
     * an empty token is the only case that starts MyFirebaseMessagingService explicitly; a usable
     * token is only logged.
     */
    private void startMessagingService() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    String deviceId = task.isSuccessful() ? task.getResult() : null;
                    Log.d("detectit", "If empty in welcome " + deviceId);

                    if (TextUtils.isEmpty(deviceId)) {
                        Intent intent = new Intent(this, MyFirebaseMessagingService.class);
                        startService(intent);
                    }
                });
    }

    /**
     * Chains SmartIdService calls, each started from the previous one's success callback:
     * initService, then getAccounts, then getAccountStatus on the first account, and for some
     * outcomes deleteAccount. Every failure ends in an alert or exit dialog, with no retry.
     */
    public void initSmartId() {
        List<String> permissionList = new ArrayList<>();

        // permissionList is built empty, so this check is false and the service is initialized
        // directly.
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(Splash_Screen.this, permissionList.toArray(new String[permissionList.size()]), 1);
        } else {
            // The instance is kept in smartIdService because the nested callbacks reuse it for the
            // later calls.
            smartIdService = SmartIdService.getInstance(Splash_Screen.this);
            smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                @Override
                public void onInitServiceFailed(String s, SmartIdError smartIdError) {
                    String errorCode = "" + smartIdError.getMessage();
                    if (errorCode.length() != 0) {
                        ApiHelper.showAlertDialog(Splash_Screen.this, errorCode);
                    } else {
                        ApiHelper.showAlertDialog(Splash_Screen.this, smartIdError.getMessage());
                    }
                }

                @Override
                public void onInitServiceSuccess(String appName, SmartIdError[] smartIdErrors) {
                    Log.v("Success", appName);

                    // Runs only after initialization succeeds, and looks up accounts under the
                    // same ApiHelper.appName.
                    smartIdService.getAccounts(ApiHelper.appName, new GetAccountsListener() {
                        @Override
                        public void onGetAccountsFailed(String method, SmartIdError smartIdError) {
                            String errorCode = String.valueOf(smartIdError.getMessage());
                            if (errorCode.length() != 0) {
                                ApiHelper.showAlertDialog(Splash_Screen.this, errorCode);
                            } else {
                                ApiHelper.showAlertDialog(Splash_Screen.this, smartIdError.getMessage());
                            }
                        }

                        @Override
                        public void onGetAccountsSuccess(String method, GetAccountsResp getAccountsResp) {
                            Log.v("getAccountsResp", "" + getAccountsResp);

                            int accountCount = getAccountsResp.getAccounts().size();
                            // No stored account means the user must register. Onboarding opens,
                            // and this screen finishes so Back does not return to it.
                            if (accountCount == 0) {
                                Intent welcome = new Intent(Splash_Screen.this, Onboarding_Create_Account.class);
                                startActivity(welcome);
                                finish();
                            } else {
                                // Only the account at index 0 is examined; any further accounts in
                                // the response play no part in this flow.
                                accountStatusStartTime = SystemClock.uptimeMillis();
                                smartIdService.getAccountStatus(ApiHelper.appName, getAccountsResp.getAccounts().get(0).getAccountUUID(), new GetAccountStatusListener() {
                                    @Override
                                    public void onGetAccountStatusFailed(String method, SmartIdError smartIdError) {
                                        Log.v("", method);

                                        // One specific error code leads to deleting the first
                                        // account and restarting onboarding. Any other code is
                                        // looked up with ApiHelper.findErrorMessage, and an empty
                                        // result falls back to a generic network message; both
                                        // cases show the exit dialog.
                                        if (smartIdError.getCode() == -31002L) {
                                            smartIdService.deleteAccount(ApiHelper.appName, getAccountsResp.getAccounts().get(0).getAccountUUID(), null, null, new DeleteAccountListener() {
                                                @Override
                                                public void onDeleteAccountSuccess(String method, DeleteAccountResp deleteAccountResp) {
                                                    Intent welcome = new Intent(Splash_Screen.this, Onboarding_Create_Account.class);
                                                    startActivity(welcome);
                                                    finish();
                                                }

                                                @Override
                                                public void onDeleteAccountFailed(String method, SmartIdError smartIdError) {
                                                    String errorCode = String.valueOf(smartIdError.getMessage());
                                                    if (errorCode.length() != 0) {
                                                        ApiHelper.showAlertDialog(Splash_Screen.this, errorCode);
                                                    } else {
                                                        ApiHelper.showAlertDialog(Splash_Screen.this, smartIdError.getMessage());
                                                    }
                                                }
                                            });
                                        } else {
                                            String errorCode = String.valueOf(smartIdError.getCode());
                                            if (ApiHelper.findErrorMessage(errorCode).length() == 0) {
                                                showErrorDialog(Splash_Screen.this, "Something went wrong. Please check your network connection and try again.");
                                            } else {
                                                showErrorDialog(Splash_Screen.this, ApiHelper.findErrorMessage(errorCode));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onGetAccountStatusSuccess(String method, GetAccountStatusResp getAccountStatusResp) {
                                        Log.v("", getAccountStatusResp.getStatus());

                                        String documentnum;

                                        // Status, registration state and result code are all
                                        // compared case-insensitively. ENABLED with COMPLETE and
                                        // OK goes on to the key checks, and ENABLED with
                                        // CERTIFICATION goes to the under-review screen. Any other
                                        // state, or a status other than ENABLED, deletes the first
                                        // account and returns to onboarding.
                                        if (getAccountStatusResp.getStatus().equalsIgnoreCase("ENABLED")) {
                                            String state = getAccountStatusResp.getRegistration().getState();
                                            String resultCode = getAccountStatusResp.getRegistration().getResultCode();

                                            if (state.equalsIgnoreCase("COMPLETE") && resultCode.equalsIgnoreCase("OK")) {
                                                // Indexes 0 and 1 are read, so the response must
                                                // carry at least two keys; with fewer, get(1) throws
                                                // IndexOutOfBoundsException.
                                                ArrayList<ServiceAccountKeyStatus> keys = getAccountStatusResp.getKeys();

                                                firstKeyStatus = keys.get(0).getStatus();
                                                secondKeyStatus = keys.get(1).getStatus();

                                                // The first key is tested before the second, so when
                                                // both are locked lockState is 1 and the duration
                                                // comes from the first key. A null status counts as
                                                // not locked.
                                                if (firstKeyStatus != null && firstKeyStatus.equalsIgnoreCase("LOCKED")) {
                                                    lockState = 1;
                                                    lockDurationHours = getAccountStatusResp.getKeys().get(0).getLockInfo().getLockDurationSec();
                                                    documentnum = getAccountStatusResp.getRegistration().getDocumentNumber();
                                                    // The user id is the text between the first and
                                                    // second hyphen of the document number; for example,
                                                    // "AB-12345-C" gives "12345". A document number with
                                                    // no hyphen makes parts[1] throw.
                                                    String[] parts = documentnum.split("-");
                                                    String userId = parts[1];
                                                    fetchPhoneNumber(userId);
                                                } else if (secondKeyStatus != null && secondKeyStatus.equalsIgnoreCase("LOCKED")) {
                                                    lockState = 2;
                                                    lockDurationHours = getAccountStatusResp.getKeys().get(1).getLockInfo().getLockDurationSec();
                                                    documentnum = getAccountStatusResp.getRegistration().getDocumentNumber();
                                                    String[] parts = documentnum.split("-");
                                                    String userId = parts[1];
                                                    fetchPhoneNumber(userId);
                                                } else {
                                                    // Neither key is locked, so lockState 3 sends the
                                                    // user toward the QR scanner once the phone number
                                                    // is saved.
                                                    lockState = 3;
                                                    documentnum = getAccountStatusResp.getRegistration().getDocumentNumber();
                                                    // Logs only the time from the account status request
                                                    // to this point.
                                                    keyStatusCheckTime = SystemClock.uptimeMillis();
                                                    Log.d("detectit", "Execution time SK: " + (keyStatusCheckTime - accountStatusStartTime) + " ms");
                                                    String[] parts = documentnum.split("-");
                                                    String userId = parts[1];
                                                    fetchPhoneNumber(userId);
                                                }
                                            } else if (state.equalsIgnoreCase("CERTIFICATION")) {
                                                // The registration is still in certification, so the
                                                // waiting screen opens and this one finishes.
                                                Intent welcome = new Intent(Splash_Screen.this, Onboarding_Under_Review.class);
                                                startActivity(welcome);
                                                finish();
                                            } else {
                                                // A registration in any other state is deleted so
                                                // that onboarding can create a new one. If the
                                                // delete fails, the numeric error code, not the
                                                // message, is looked up in the error table.
                                                smartIdService.deleteAccount(ApiHelper.appName, getAccountsResp.getAccounts().get(0).getAccountUUID(), null, null, new DeleteAccountListener() {
                                                    @Override
                                                    public void onDeleteAccountSuccess(String method, DeleteAccountResp deleteAccountResp) {
                                                        Intent welcome = new Intent(Splash_Screen.this, Onboarding_Create_Account.class);
                                                        startActivity(welcome);
                                                        finish();
                                                    }

                                                    @Override
                                                    public void onDeleteAccountFailed(String method, SmartIdError smartIdError) {
                                                        String message = "" + smartIdError.getCode();
                                                        ApiHelper.showAlertDialog(Splash_Screen.this, ApiHelper.findErrorMessage(message));
                                                    }

                                                });
                                            }
                                        } else {
                                            // An account status other than ENABLED is handled like
                                            // an unknown registration state: delete it, then open
                                            // onboarding.
                                            smartIdService.deleteAccount(ApiHelper.appName, getAccountsResp.getAccounts().get(0).getAccountUUID(), null, null, new DeleteAccountListener() {
                                                @Override
                                                public void onDeleteAccountSuccess(String method, DeleteAccountResp deleteAccountResp) {
                                                    Intent welcome = new Intent(Splash_Screen.this, Onboarding_Create_Account.class);
                                                    startActivity(welcome);
                                                    finish();
                                                }

                                                @Override
                                                public void onDeleteAccountFailed(String method, SmartIdError smartIdError) {
                                                    String errorCode = String.valueOf(smartIdError.getMessage());
                                                    if (errorCode.length() != 0) {
                                                        ApiHelper.showAlertDialog(Splash_Screen.this, errorCode);
                                                    } else {
                                                        ApiHelper.showAlertDialog(Splash_Screen.this, smartIdError.getMessage());
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Checks whether biometrics are available, then builds and shows a prompt that accepts strong
     * or weak biometrics. Only a successful authentication goes on to checkAppVersion, and errors
     * end in a dialog.
     */
    public void setupBiometricAuth() {
        int authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK;

        // Outcomes are only logged, except when nothing is enrolled. In that case the system
        // enrollment screen starts with request code 1111, using the biometric action from API 30
        // (R) onward and the fingerprint action on older versions. Results not listed fall through
        // silently, and the prompt below is shown in every case.
        switch (BiometricManager.from(this).canAuthenticate(authenticators)) {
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
                Intent enrollIntent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Settings.ACTION_BIOMETRIC_ENROLL : Settings.ACTION_FINGERPRINT_ENROLL);
                enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, authenticators);
                startActivityForResult(enrollIntent, 1111);
                break;
        }

        // The main-thread executor runs the callbacks on the UI thread, where dialogs and activity
        // launches can be started.
        executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(Splash_Screen.this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Two specific error codes get the logout dialog with a fixed message. Every other
                // error passes the system-supplied text to ApiHelper.showDismissFinishDialog.
                if (errorCode == 10 || errorCode == 13) {
                    ApiHelper.showLogoutDialog(Splash_Screen.this, "For your security TrustPass is only used when it is unlocked");
                } else {
                    ApiHelper.showDismissFinishDialog(Splash_Screen.this, errString.toString());
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Success continues with the same version check that runs directly when biometrics
                // are off.
                checkAppVersion();
            }
        });

        BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder();
        promptInfoBuilder.setTitle("Unlock TrustPass");
        promptInfoBuilder.setSubtitle("Unlock your screen with face or fingerprint");
        // A negative button text is required because device credentials are not among the allowed
        // authenticators; build() rejects the prompt info without it.
        promptInfoBuilder.setNegativeButtonText("Cancel");
        promptInfo = promptInfoBuilder.build();


        // Shows the prompt at once, and the outcome arrives on the callback registered above.
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Posts the app version, the OS name and the SDK level as JSON, and the reply reaches onResult
     * under the "version" tag. With no network, the force-exit dialog is shown instead.
     */
    public void checkAppVersion() {
        if (NetworkUtils.isNetworkAvailable(Splash_Screen.this)) {
            pendingRequestType = "version";

            JSONObject jsonObject = new JSONObject();
            // update the version data here
            try {
                jsonObject.put("version", "2.6");
                jsonObject.put("os", "android");
                jsonObject.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("detectit", "getVersion: " + jsonObject);

            Log.d("detectit", "url: " + "https://api.example/portal/api/app/getVersionUpdate");
            SecureIdRequester secureIdRequester = new SecureIdRequester();
            versionRequestStartTime = SystemClock.uptimeMillis();
            secureIdRequester.processTransaction(Splash_Screen.this, "https://api.example/portal/api/app/getVersionUpdate", jsonObject.toString(), Splash_Screen.this);
        } else {
            ApiHelper.showForceExitDialog(Splash_Screen.this);
        }
    }

    /**
     * Runs once the server accepts the current version, either directly for status "0" or from
     * Later in the optional-update dialog. It sets ApiHelper's static state, calling
     * initErrorTable before initSmartId, whose failure paths call findErrorMessage. It then starts
     * messaging and, if the device is online, begins account discovery.
     */
    public void continueAfterVersionCheck() {
        ApiHelper apiHelper = new ApiHelper();
        ApiHelper.smsVerificationNumber = ApiHelper.supportNumber;
        ApiHelper.initErrorTable();
        startMessagingService();

        if (NetworkUtils.isNetworkAvailable(Splash_Screen.this)) {
            getSharedPreferences("MyPrefs", MODE_PRIVATE);
            initSmartId();

            apiHelper.getStoredPreference(Splash_Screen.this, ApiHelper.tokenKey);
        } else {
            ApiHelper.showForceExitDialog(Splash_Screen.this);
        }

    }

    /**
     * Single callback for both requests. An empty body shows the exit dialog, and otherwise only a
     * "success" request status is processed, with pendingRequestType choosing the parser. A JSON
     * error is printed and leaves the splash screen showing with no navigation.
     */
    @Override
    public void onResult(String requestStatus, String rspEdit) throws UnsupportedEncodingException {
        if (rspEdit.length() == 0) {
            showErrorDialog(Splash_Screen.this, "Something went wrong. Please check your network connection and try again.");
        } else {
            if (requestStatus.equalsIgnoreCase("success")) {
                if (pendingRequestType.equalsIgnoreCase("getPhone")) {
                    phoneResponseTime = SystemClock.uptimeMillis();
                    Log.d("detectit", "Execution time Get Phone Num: " + (phoneResponseTime - phoneRequestStartTime) + " ms");
                    try {
                        JSONObject jsonObj = new JSONObject(rspEdit);

                        if (jsonObj.getString("status").equalsIgnoreCase("SUCCESS")) {
                            JSONObject dataObj = jsonObj.getJSONObject("data");

                            String phoneNum = dataObj.getString("phoneNumber");
                            // An empty phoneNumber shows the raw response in a toast and stops
                            // here. A missing key throws JSONException instead, which is caught
                            // below.
                            if (phoneNum == null || phoneNum.length() == 0) {
                                Toast.makeText(Splash_Screen.this, rspEdit, Toast.LENGTH_SHORT).show();
                            } else {
                                ApiHelper apiHelper1 = new ApiHelper();
                                // A number containing "+" is stored as it is. A number without one
                                // is stored too, but only after a fixed country code is saved
                                // under "cc".
                                if (phoneNum.contains("+")) {
                                    apiHelper1.savePreference(Splash_Screen.this, ApiHelper.mobileNumberKey, phoneNum);
                                } else {
                                    apiHelper1.savePreference(Splash_Screen.this, "cc", "+91");
                                    apiHelper1.savePreference(Splash_Screen.this, ApiHelper.mobileNumberKey, phoneNum);
                                }

                                // Both locked cases open Home with the lock duration as text and
                                // AccountStatus "Locked"; for example, 3600 becomes "3600".
                                if (lockState == 1) {
                                    Intent i = new Intent(Splash_Screen.this, Home.class);
                                    i.putExtra("hours", "" + lockDurationHours);
                                    i.putExtra("AccountStatus", "Locked");
                                    startActivity(i);
                                    finish();
                                } else if (lockState == 2) {
                                    Intent i = new Intent(Splash_Screen.this, Home.class);
                                    i.putExtra("hours", "" + lockDurationHours);
                                    i.putExtra("AccountStatus", "Locked");
                                    startActivity(i);
                                    finish();
                                } else if (lockState == 3) {
                                    // The scanner needs the camera. Without permission, the
                                    // request flow runs, and either onRequestPermissionsResult or
                                    // the dialog's Cancel button picks the next screen.
                                    if (!hasCameraPermission()) {
                                        requestCameraPermission();
                                    } else {
                                        completionTime = SystemClock.uptimeMillis();
                                        Log.d("detectit", "Execution time Complete: " + (completionTime - splashStartTime) + " ms");

                                        Intent i = new Intent(Splash_Screen.this, ActivityDefaultScannedQR.class);
                                        i.putExtra("AccountStatus", "");
                                        startActivity(i);
                                        finish();
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (pendingRequestType.equalsIgnoreCase("version")) {
                    versionResponseTime = SystemClock.uptimeMillis();
                    long executionTime = versionResponseTime - versionRequestStartTime;
                    Log.d("detectit", "Execution time Check Version: " + executionTime + " ms");

                    Log.d("detectit", "Response: " + rspEdit);
                    try {
                        JSONObject jsonObj = new JSONObject(rspEdit);

                        // The status inside data decides: "0" continues, "1" offers an optional
                        // update and "2" forces one. Any other value leaves the splash screen
                        // showing with no dialog.
                        if (jsonObj.getString("status").equalsIgnoreCase("SUCCESS")) {
                            JSONObject dataObj = jsonObj.getJSONObject("data");
                            String status = dataObj.getString("status");

                            if (status.equalsIgnoreCase("0")) {
                                continueAfterVersionCheck();
                            } else if (status.equalsIgnoreCase("1")) {
                                showOptionalUpdateDialog(this, getString(R.string.optional_title),
                                        getString(R.string.optional_description));
                            } else if (status.equalsIgnoreCase("2")) {
                                showMandatoryUpdateDialog(this, getString(R.string.mandatory_title),
                                        getString(R.string.mandatory_description));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A non-cancelable dialog with a fixed title and the given message. Its only button closes
     * every activity of the task and ends the process, so it is used where the launch cannot
     * continue.
     */
    public void showErrorDialog(Context context, String message) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);

        TextView text = (TextView) dialog.findViewById(R.id.tv_wrongpin);
        text.setText("TrustPass Alert!");

        Button dialogButton = (Button) dialog.findViewById(R.id.btn_proceed);
        dialogButton.setBackground(context.getResources().getDrawable(R.drawable.btn_proceedblue, null));
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                finishAffinity();
                System.exit(0);
            }
        });
        TextView jioid = (TextView) dialog.findViewById(R.id.tv_jioid);
        jioid.setText(message);
        dialog.show();
    }

    /**
     * Store listing page opened by the Update button of both update dialogs.
     */
    private String playStoreUrl = "https://play.google.com/store/apps/details?id=com.galsavik.secureid";

    /**
     * The dialog is non-cancelable, and its Update button opens the store page without dismissing
     * it. The launch chain therefore never continues from this dialog.
     */
    public void showMandatoryUpdateDialog(final Activity activty, String title, String message) {
        Dialog dialog = new Dialog(activty);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.updatemusttoast_layout);

        TextView text = (TextView) dialog.findViewById(R.id.tv_wrongpin);
        text.setText(title);
        Button dialogButton = (Button) dialog.findViewById(R.id.btn_update);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl));
                startActivity(intent);
            }
        });
        TextView jioid = (TextView) dialog.findViewById(R.id.tv_jioid);
        jioid.setText(message);
        dialog.show();
    }

    /**
     * Allow dismisses the dialog and asks the system for CAMERA with code 201. Cancel skips the
     * scanner, opens Home with an empty AccountStatus and finishes this screen.
     */
    public void showCameraPermissionDialog(final Activity activty, String message) {
        Dialog dialog = new Dialog(activty);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.new_alert);

        TextView text = (TextView) dialog.findViewById(R.id.tv_wrongpin);
        text.setText("TrustPass Alert!");
        Button dialogButton = (Button) dialog.findViewById(R.id.btn_proceed);
        dialogButton.setText("Allow");
        Button cancelButton = dialog.findViewById(R.id.btn_cancel);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ActivityCompat.requestPermissions(Splash_Screen.this,
                        new String[]{android.Manifest.permission.CAMERA},
                        201);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent i = new Intent(Splash_Screen.this, Home.class);
                i.putExtra("AccountStatus", "");
                startActivity(i);
                finish();
            }
        });
        TextView jioid = (TextView) dialog.findViewById(R.id.tv_jioid);
        jioid.setText(message);
        dialog.show();
    }

    /**
     * Update opens the store page and leaves the dialog showing. Later dismisses it and resumes
     * the normal launch through continueAfterVersionCheck.
     */
    public void showOptionalUpdateDialog(final Activity activty, String title, String message) {
        Dialog dialog = new Dialog(activty);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.updatetoast_layout);

        TextView text = (TextView) dialog.findViewById(R.id.tv_wrongpin);
        text.setText(title);
        Button updateButton = (Button) dialog.findViewById(R.id.btn_update);
        Button laterButton = (Button) dialog.findViewById(R.id.btn_later);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("detectit", "onClick: Redirecting to Playstore");
                // Redirect user to app store page
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl));
                startActivity(intent);
            }
        });
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                continueAfterVersionCheck();
                Log.d("detectit", "onClick: Not Redirecting to Playstore");
            }
        });
        TextView jioid = (TextView) dialog.findViewById(R.id.tv_jioid);
        jioid.setText(message);
        dialog.show();
    }

    /**
     * Reads two stored flags, and the biometric prompt is used only when both are present and
     * equal "yes", ignoring case. If either preference is missing, both flags stay false and the
     * version check starts directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        splashStartTime = SystemClock.uptimeMillis();
        // check biometric enabled
        ApiHelper apiHelper = new ApiHelper();

        String biometricEnabled = apiHelper.getStoredPreference(Splash_Screen.this, "isEnabled");
        String destroyed = apiHelper.getStoredPreference(Splash_Screen.this, "isDestroyed");
        Log.d("detectit", "isDestroyed " + destroyed);

        Boolean BioEnabled = false;
        Boolean destroyedFlag = false;

        if (biometricEnabled != null && destroyed != null) {
            BioEnabled = biometricEnabled.equalsIgnoreCase("yes");
            destroyedFlag = destroyed.equalsIgnoreCase("yes");

        }
        // Subscribes to a broadcast topic and to a topic named by the app_ver string, and tags
        // analytics users as instant or installed; none of this changes which path follows.
        FirebaseMessaging.getInstance().subscribeToTopic("all");
        FirebaseMessaging.getInstance().subscribeToTopic(getResources().getString(R.string.app_ver));
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if (InstantApps.isInstantApp(Splash_Screen.this)) {
            firebaseAnalytics.setUserProperty("app_type", "instant");

        } else {
            firebaseAnalytics.setUserProperty("app_type", "installed");
        }
        if (BioEnabled && destroyedFlag) {
            setupBiometricAuth();
        } else {
            checkAppVersion();
        }
    }

    /**
     * Handles only code 201. A grant opens the scanner without finishing this screen. A denial, or
     * an empty result as Android returns when the request is interrupted, opens Home with an empty
     * AccountStatus and finishes this screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 201) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent i = new Intent(Splash_Screen.this, ActivityDefaultScannedQR.class);
                startActivity(i);
            } else {
                Intent i = new Intent(Splash_Screen.this, Home.class);
                i.putExtra("AccountStatus", "");
                startActivity(i);
                finish();
            }
        }
    }
}
