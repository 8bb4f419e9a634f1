/*
 * Home screen of the app. It builds the toolbar, the navigation drawer with its header rows and
 * the action buttons, and reads the "AccountStatus" extra to lock the screen behind a countdown or
 * to raise an Alert screen. A tap on the pending-transaction icon runs a chain of SmartIdService
 * calls: initService, then getAccounts, then getAccountStatus for the first account, then
 * getPendingOperation. The result opens an image-verification, PIN or device-confirmation screen,
 * chosen by the transaction type and by how many verification codes came back. QR scans and the
 * change-PINs drawer row send SecureIdRequester requests whose replies return through onResult.
 * onResult picks the next step from the flowState field and the static ApiHelper flags
 * isRegistering, isPinSet and currentFlow, which other screens can also change.
 */
package com.galsavik.secureid.ActivityNaviGation;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galsavik.secureid.ActivityTransactionHistory;
import com.galsavik.secureid.Add_Confirm_Device;
import com.galsavik.secureid.Add_New_Device_info;
import com.galsavik.secureid.Alert;
import com.galsavik.secureid.Auth_4DigitPin;
import com.galsavik.secureid.Auth_Image_Verification;
import com.galsavik.secureid.CameraSource.Auth_QR_Scan;
import com.galsavik.secureid.ChangePins.Change_Auth_4DigitPin;
import com.galsavik.secureid.ChangePins.Change_Auth_6DigitPin;
import com.galsavik.secureid.R;
import com.galsavik.secureid.Splash_Screen;
import com.galsavik.secureid.Transc_Image_Verification;
import com.galsavik.secureid.Transc_Pin_6digit;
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
import ee.talrolor.smartid.inter.CreateTransactionForRPRequestListener;
import ee.talrolor.smartid.inter.GetAccountStatusListener;
import ee.talrolor.smartid.inter.GetAccountsListener;
import ee.talrolor.smartid.inter.GetPendingOperationListener;
import ee.talrolor.smartid.inter.InitServiceListener;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implements the drawer listener and the requester Callback, so drawer menu selections and
 * SecureIdRequester replies (onResult) both arrive on this one activity instance on the main
 * thread.
 */
public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, Callback {

    /**
     * These widget fields are bound by findViewById in onCreate and stay null until then, so no
     * method that touches them may run before onCreate.
     */
    TextView mobileNumberText;
    Button qrButton, faqButton, transactionsButton;
    LinearLayout notificationLayout;
    /**
     * The enabled state of this icon also serves as a busy flag. The click handler disables it
     * before the SmartIdService chain starts and re-enables it on failures or once routing begins,
     * which blocks a second chain from being started by repeated taps.
     */
    ImageView pendingTransactionIcon;
    private TextView timerText, messageText, messageSubText, navMobileNumberText, notifyCountText;
    private ImageView essImage, citrixImage;
    /**
     * onResult reads this state. When it equals "Transaction" (case-insensitive), the SUCCESS
     * reply leads to a validate call. Any other value, including the initial empty string, falls
     * through to the ApiHelper flag checks.
     */
    String flowState="";
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Starts as "" and is replaced by the "AccountStatus" extra in onCreate. If the extras lack
     * that key it becomes null, which is why every comparison below checks for null first.
     */
    private String accountStatus = "";
    /**
     * Holds the raw "hours" extra string only while the account is Locked. It is parsed once in
     * onCreate to size the countdown.
     */
    private String lockHours = "";
    /**
     * Reassigned through SmartIdService.getInstance at the start of each call chain. Nested
     * callbacks read this field rather than a local, so they use whatever instance was stored
     * last.
     */
    private SmartIdService smartIdService;
    LinearLayout homeLayout, transactionsLayout, addDeviceLayout, faqLayout, feedbackLayout,
            changeNumberLayout, changePinsLayout, settingsLayout;
    RelativeLayout mainRelativeLayout, mainContainer;
    /**
     * The failure callbacks of the RP-request methods dismiss this only when it is non-null.
     */
    ProgressDialog progressDialog;

    /**
     * checkSelfPermission returns PackageManager.PERMISSION_GRANTED, which is 0, when the camera
     * permission is held. Any other value counts as not granted.
     */
    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == 0;
    }

    /**
     * When the camera is not granted, the explanatory dialog is shown first. Its Allow button
     * issues the real request with code 201, and onRequestPermissionsResult matches on that same
     * code to open the scanner.
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != 0) {
            showCameraPermissionDialog(this,"Camera Permission is needed to access QR Scanner from your device");
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 201);
        }
    }
    /**
     * Starts a transaction for a relying-party request found by initServiceForChangePin. On
     * success the screen is chosen by the code count: exactly 3 verification codes open the image
     * screen (Auth_Image_Verification for AUTHENTICATION, Transc_Image_Verification otherwise).
     * Any other count opens Change_Auth_4DigitPin or Change_Auth_6DigitPin. The type comparison
     * ignores case, and typeRequest must not be null or equalsIgnoreCase throws.
     */
    public void openRpRequestScreen(String typeRequest, String rpRequestUUID, String accountUUID) {
        if (typeRequest.equalsIgnoreCase("AUTHENTICATION")) {
            // Only this branch wraps the call in try/catch. An exception thrown synchronously by
            // createTransactionForRPRequest is logged here, while the same failure in the else
            // branch propagates to the caller's callback.
            try {
                // ApiHelper.enccountryCode is passed on every SmartIdService call in this class,
                // together with the request and account UUIDs taken from the pending operation.
                smartIdService.createTransactionForRPRequest(ApiHelper.enccountryCode, rpRequestUUID,
                        accountUUID, new CreateTransactionForRPRequestListener() {
                            @Override
                            public void onCreateTransactionForRPRequestFailed(String reqId, SmartIdError smartIdError) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                String code = String.valueOf(smartIdError.getCode());

                                // The numeric error code is turned into a string, mapped to user
                                // text by ApiHelper.findErrorMessage and shown with
                                // showDismissFinishDialog. No navigation happens from this screen
                                // on failure.
                                ApiHelper.showDismissFinishDialog(Home.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));



                            }

                            @Override
                            public void onCreateTransactionForRPRequestSuccess(String reqId, CreateTransactionForRpRequestResp result) {
                                // The verification codes decide the screen. For example,
                                // ["a","b","c"] has length 3, so it opens the image screen with
                                // hash1="a", hash2="b", hash3="c"; an array of length 0 or 1 goes
                                // to the PIN screen instead. The array must be non-null.
                                String[] words = result.getVerificationCodes();
                                if (words.length == 3) {
                                    Intent i = new Intent(Home.this, Auth_Image_Verification.class);
                                    i.putExtra("hash1", words[0]);
                                    i.putExtra("hash2", words[1]);
                                    i.putExtra("hash3", words[2]);
                                    i.putExtra("requestorName", result.getRpName());
                                    // The TTL is sent as text. A getTtlSec() of 120 becomes the
                                    // extra "120", which the target screen receives as a String
                                    // rather than a number.
                                    i.putExtra("time", "" + result.getTtlSec());
                                    startActivity(i);
                                    // Finishing Home here removes it from the back stack. Leaving
                                    // the verification screen therefore does not return to this
                                    // instance, which differs from the pending-icon chain, which
                                    // keeps Home alive.
                                    finish();

                                } else {
                                    // For an AUTHENTICATION request without three codes, only
                                    // requestorName and time are passed. No hash extras exist for
                                    // the PIN screen.
                                    Intent i = new Intent(Home.this, Change_Auth_4DigitPin.class);
                                    i.putExtra("requestorName", result.getRpName());
                                    i.putExtra("time", "" + result.getTtlSec());
                                    startActivity(i);
                                    finish();

                                }
                            }
                        });
            } catch (Exception e) {
                Log.v("", e.getMessage());
            }

        } else {
            // Same transaction call for non-AUTHENTICATION request types, for example any other
            // value or mixed-case text that is not "authentication".
            smartIdService.createTransactionForRPRequest(ApiHelper.enccountryCode, rpRequestUUID,
                    accountUUID, new CreateTransactionForRPRequestListener() {
                        @Override
                        public void onCreateTransactionForRPRequestFailed(String reqId, SmartIdError smartIdError) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            String code = String.valueOf(smartIdError.getCode());

                            ApiHelper.showDismissFinishDialog(Home.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));


                        }

                        @Override
                        public void onCreateTransactionForRPRequestSuccess(String reqId, CreateTransactionForRpRequestResp result) {
                            // Same 3-code rule as the AUTHENTICATION branch. Only the target
                            // classes differ, with the transaction image screen or the 6-digit
                            // change screen.
                            String[] words = result.getVerificationCodes();
                            if (words.length == 3) {
                                Intent i = new Intent(Home.this, Transc_Image_Verification.class);
                                i.putExtra("hash1", words[0]);
                                i.putExtra("hash2", words[1]);
                                i.putExtra("hash3", words[2]);
                                i.putExtra("requestorName", result.getRpName());
                                i.putExtra("time", "" + result.getTtlSec());
                                startActivity(i);
                                finish();


                            } else {
                                // Non-AUTHENTICATION requests without three codes open
                                // Change_Auth_6DigitPin with requestorName and time, and then Home
                                // finishes.
                                Intent i = new Intent(Home.this, Change_Auth_6DigitPin.class);
                                i.putExtra("requestorName", result.getRpName());
                                i.putExtra("time", "" + result.getTtlSec());
                                startActivity(i);
                                finish();
                            }
                        }
                    });
        }
    }
    /**
     * Mirrors openRpRequestScreen for the QR-link path (called from initServiceForQrLink). The
     * image screens are the same, but requests without three codes open Auth_4DigitPin for
     * AUTHENTICATION and Transc_Pin_6digit otherwise, instead of the change-PIN screens.
     */
    public void openRpRequestPinScreen(String typeRequest, String rpRequestUUID, String accountUUID) {
        if (typeRequest.equalsIgnoreCase("AUTHENTICATION")) {
            try {
                smartIdService.createTransactionForRPRequest(ApiHelper.enccountryCode, rpRequestUUID,
                        accountUUID, new CreateTransactionForRPRequestListener() {
                            @Override
                            public void onCreateTransactionForRPRequestFailed(String reqId, SmartIdError smartIdError) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                String code = String.valueOf(smartIdError.getCode());

                                // As in openRpRequestScreen, the progress dialog is closed when
                                // present and the mapped error text is shown, and Home is left in
                                // place.
                                ApiHelper.showDismissFinishDialog(Home.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));



                            }

                            @Override
                            public void onCreateTransactionForRPRequestSuccess(String reqId, CreateTransactionForRpRequestResp result) {
                                String[] words = result.getVerificationCodes();
                                // Exactly three codes select Auth_Image_Verification. Any other
                                // length selects the plain 4-digit authentication PIN screen.
                                if (words.length == 3) {
                                    Intent i = new Intent(Home.this, Auth_Image_Verification.class);

                                    i.putExtra("hash1", words[0]);
                                    i.putExtra("hash2", words[1]);
                                    i.putExtra("hash3", words[2]);
                                    i.putExtra("requestorName", result.getRpName());
                                    i.putExtra("time", "" + result.getTtlSec());
                                    startActivity(i);
                                    finish();

                                } else {
                                    // The 4-digit PIN screen gets the relying-party name and the
                                    // TTL string, then Home finishes so the PIN screen replaces
                                    // it.
                                    Intent i = new Intent(Home.this, Auth_4DigitPin.class);
                                    i.putExtra("requestorName", result.getRpName());
                                    i.putExtra("time", "" + result.getTtlSec());
                                    startActivity(i);
                                    finish();

                                }
                            }
                        });
            } catch (Exception e) {
                Log.v("", e.getMessage());
            }

        } else {
            // Non-authentication requests on the QR path. This branch has no try/catch around the
            // call.
            smartIdService.createTransactionForRPRequest(ApiHelper.enccountryCode, rpRequestUUID,
                    accountUUID, new CreateTransactionForRPRequestListener() {
                        @Override
                        public void onCreateTransactionForRPRequestFailed(String reqId, SmartIdError smartIdError) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            String code = String.valueOf(smartIdError.getCode());

                            ApiHelper.showDismissFinishDialog(Home.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));

                        }

                        @Override
                        public void onCreateTransactionForRPRequestSuccess(String reqId, CreateTransactionForRpRequestResp result) {
                            String[] words = result.getVerificationCodes();
                            // Three codes again select the transaction image screen with all three
                            // hashes plus name and TTL.
                            if (words.length == 3) {
                                Intent i = new Intent(Home.this, Transc_Image_Verification.class);
                                i.putExtra("hash1", words[0]);
                                i.putExtra("hash2", words[1]);
                                i.putExtra("hash3", words[2]);
                                i.putExtra("requestorName", result.getRpName());
                                i.putExtra("time", "" + result.getTtlSec());

                                startActivity(i);
                                finish();

                            } else {
                                // Without three codes, the 6-digit transaction PIN screen opens,
                                // and Home finishes right after startActivity.
                                Intent i = new Intent(Home.this, Transc_Pin_6digit.class);
                                i.putExtra("requestorName", result.getRpName());
                                i.putExtra("time", "" + result.getTtlSec());


                                startActivity(i);
                                finish();

                            }
                        }
                    });
        }
    }
    /**
     * Reached from onResult when ApiHelper.isRegistering is true (set by the change-PINs drawer
     * row). It runs initService, then getAccounts, getAccountStatus and getPendingOperation, with
     * each step started only from the previous step's success callback. Every failure callback
     * re-enables the pending icon and shows the mapped error. The first account is read with
     * get(0) without an emptiness check, so getAccounts must return at least one account here.
     */
    public void initServiceForChangePin() {

        smartIdService = SmartIdService.getInstance(this);
        smartIdService.initService(ApiHelper.enccountryCode, new InitServiceListener() {
            @Override
            public void onInitServiceFailed(String reqId, SmartIdError smartIdError) {
                pendingTransactionIcon.setEnabled(true);
                ApiHelper.showAlertDialog(Home.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
            }

            @Override
            public void onInitServiceSuccess(String reqId, SmartIdError[] smartIdError) {
                smartIdService.getAccounts(ApiHelper.enccountryCode, new GetAccountsListener() {
                    @Override
                    public void onGetAccountsFailed(String s, SmartIdError smartIdError) {
                        pendingTransactionIcon.setEnabled(true);
                        ApiHelper.showAlertDialog(Home.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                    }

                    @Override
                    public void onGetAccountsSuccess(String s, GetAccountsResp getAccountsResp) {

                        // Only the first account in the list is queried. Any further accounts are
                        // ignored.
                        smartIdService.getAccountStatus(ApiHelper.enccountryCode, getAccountsResp.getAccounts().get(0).getAccountUUID(), new GetAccountStatusListener() {
                            @Override
                            public void onGetAccountStatusFailed(String s, SmartIdError smartIdError) {
                                Log.v("getAccountStatusResp", "" + smartIdError);
                                pendingTransactionIcon.setEnabled(true);
                                ApiHelper.showAlertDialog(Home.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                            }

                            @Override
                            public void onGetAccountStatusSuccess(String s, GetAccountStatusResp getAccountStatusResp) {
                                Log.v("getAccountStatusResp", "" + getAccountStatusResp);

                                // The pending-operation lookup uses the account UUID from the
                                // status reply, not the one read from the list.
                                smartIdService.getPendingOperation(ApiHelper.enccountryCode, getAccountStatusResp.getAccountUUID(), new GetPendingOperationListener() {
                                    @Override
                                    public void onGetPendingOperationFailed(String s, SmartIdError smartIdError) {
                                        pendingTransactionIcon.setEnabled(true);
                                        // The code is compared as a string. For code -31001,
                                        // String.valueOf gives "-31001" and the
                                        // pending-transaction dialog opens; for any other failure
                                        // code only the icon is re-enabled and nothing is shown.
                                        if (String.valueOf(smartIdError.getCode()).equalsIgnoreCase("-31001")) {
                                            final Dialog dialog = new Dialog(Home.this);
                                            // It has to be requested before setContentView,
                                            // because the platform rejects window features once
                                            // content is set.
                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            // A non-cancelable dialog ignores back presses and
                                            // outside touches, so the Proceed button is the only
                                            // way to close it.
                                            dialog.setCancelable(false);
                                            dialog.setContentView(R.layout.activity_pendingtrans);

                                            Button proceed_pending = dialog.findViewById(R.id.btn_proceed);
                                            proceed_pending.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            ApiHelper helper = new ApiHelper();
                                            dialog.show();
                                        }
                                        // Logs the account status reply captured from the
                                        // enclosing callback, not the failure itself.
                                        Log.v("getAccountStatusResp", "" + String.valueOf(getAccountStatusResp));
                                    }

                                    @Override
                                    public void onGetPendingOperationSuccess(String s, GetPendingOperationResp getPendingOperationResp) {
                                        Log.v("getPendingOperationResp", "" + getPendingOperationResp);

                                        // A pending operation is either a transaction or a
                                        // relying-party request. isTransaction() selects which
                                        // getter holds the data.
                                        if (getPendingOperationResp.isTransaction()) {

                                            GetTransactionResp getTransactionResp = getPendingOperationResp.getTransactionResp();
                                            // The comparison here is case-sensitive equals, unlike
                                            // the equalsIgnoreCase used in the RP-request methods,
                                            // so "authentication" in lower case falls into the
                                            // else branch.
                                            if (getTransactionResp.getTransactionType().equals("AUTHENTICATION")) {

                                                String[] words = getTransactionResp.getVerificationCodes();
                                                if (words.length == 3) {
                                                    Intent i = new Intent(Home.this, Auth_Image_Verification.class);
                                                    i.putExtra("hash1", words[0]);
                                                    i.putExtra("hash2", words[1]);
                                                    i.putExtra("hash3", words[2]);
                                                    i.putExtra("requestorName", getTransactionResp.getRpName());
                                                    i.putExtra("time", "" + getTransactionResp.getTtlSec());
                                                    // NEW_TASK plus CLEAR_TOP: if the target is already
                                                    // in the task, the activities above it are cleared.
                                                    // Home is not finished in this chain, so it remains
                                                    // beneath the new screen.
                                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(i);


                                                } else {
                                                    // The change-PIN screen on this path gets only
                                                    // requestorName. No "time" extra is put, unlike the
                                                    // RP-request methods.
                                                    Intent i = new Intent(Home.this, Change_Auth_4DigitPin.class);
                                                    i.putExtra("requestorName", getTransactionResp.getRpName());
                                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(i);
                                                }

                                            } else {
                                                // Non-AUTHENTICATION transactions use the same
                                                // code-count rule. Three codes open the transaction
                                                // image screen.
                                                String[] words = getTransactionResp.getVerificationCodes();
                                                if (words.length == 3) {
                                                    Intent i = new Intent(Home.this, Transc_Image_Verification.class);
                                                    i.putExtra("hash1", words[0]);
                                                    i.putExtra("hash2", words[1]);
                                                    i.putExtra("hash3", words[2]);
                                                    i.putExtra("requestorName", getTransactionResp.getRpName());
                                                    i.putExtra("time", "" + getTransactionResp.getTtlSec());
                                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(i);


                                                } else {
                                                    // Without three codes, this branch also opens
                                                    // Change_Auth_4DigitPin, the same class as the
                                                    // AUTHENTICATION case above.
                                                    Intent i = new Intent(Home.this, Change_Auth_4DigitPin.class);


                                                    i.putExtra("requestorName", getTransactionResp.getRpName());
                                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(i);
                                                }
                                            }


                                        } else {
                                            // A relying-party request is passed to
                                            // openRpRequestScreen, which creates the transaction
                                            // and then finishes Home. If neither a transaction nor
                                            // a request is present, nothing happens and the icon
                                            // is not re-enabled on this path.
                                            if (getPendingOperationResp.getRpRequestResp() != null) {
                                                openRpRequestScreen(getPendingOperationResp.getRpRequestResp().getRequestType(), getPendingOperationResp.getRpRequestResp().getRpRequestUUID(),
                                                        getPendingOperationResp.getRpRequestResp().getAccountUUID());

                                            }
                                        }


                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }
    /**
     * Reached from onResult when ApiHelper.isPinSet is true, which onActivityResult sets before
     * sending a QR authentication. The chain is the same as initServiceForChangePin, but the
     * -31001 dialog uses the QR layout, PIN cases open Auth_4DigitPin or Transc_Pin_6digit, and
     * relying-party requests go to openRpRequestPinScreen.
     */
    public void initServiceForQrLink() {

        smartIdService = SmartIdService.getInstance(this);
        smartIdService.initService(ApiHelper.enccountryCode, new InitServiceListener() {
            @Override
            public void onInitServiceFailed(String reqId, SmartIdError smartIdError) {
                pendingTransactionIcon.setEnabled(true);
                ApiHelper.showAlertDialog(Home.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
            }

            @Override
            public void onInitServiceSuccess(String reqId, SmartIdError[] smartIdError) {
                smartIdService.getAccounts(ApiHelper.enccountryCode, new GetAccountsListener() {
                    @Override
                    public void onGetAccountsFailed(String s, SmartIdError smartIdError) {
                        pendingTransactionIcon.setEnabled(true);
                        ApiHelper.showAlertDialog(Home.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                    }

                    @Override
                    public void onGetAccountsSuccess(String s, GetAccountsResp getAccountsResp) {

                        // As in the change-PIN chain, getAccounts(0) must exist, because no
                        // empty-list check precedes it.
                        smartIdService.getAccountStatus(ApiHelper.enccountryCode, getAccountsResp.getAccounts().get(0).getAccountUUID(), new GetAccountStatusListener() {
                            @Override
                            public void onGetAccountStatusFailed(String s, SmartIdError smartIdError) {
                                Log.v("getAccountStatusResp", "" + smartIdError);
                                pendingTransactionIcon.setEnabled(true);
                                ApiHelper.showAlertDialog(Home.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                            }

                            @Override
                            public void onGetAccountStatusSuccess(String s, GetAccountStatusResp getAccountStatusResp) {
                                Log.v("getAccountStatusResp", "" + getAccountStatusResp);

                                smartIdService.getPendingOperation(ApiHelper.enccountryCode, getAccountStatusResp.getAccountUUID(), new GetPendingOperationListener() {
                                    @Override
                                    public void onGetPendingOperationFailed(String s, SmartIdError smartIdError) {
                                        pendingTransactionIcon.setEnabled(true);
                                        // Only error code "-31001" (compared as a string) opens a
                                        // dialog. Every failure re-enables the icon first.
                                        if (String.valueOf(smartIdError.getCode()).equalsIgnoreCase("-31001")) {
                                            final Dialog dialog = new Dialog(Home.this);
                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialog.setCancelable(false);
                                            // The QR path shows activity_pendingtransforqr instead
                                            // of activity_pendingtrans. The Proceed button only
                                            // dismisses it.
                                            dialog.setContentView(R.layout.activity_pendingtransforqr);

                                            Button proceed_pending = dialog.findViewById(R.id.btn_proceed);
                                            proceed_pending.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            ApiHelper helper = new ApiHelper();
                                            dialog.show();
                                        }
                                        Log.v("getAccountStatusResp", "" + String.valueOf(getAccountStatusResp));
                                    }

                                    @Override
                                    public void onGetPendingOperationSuccess(String s, GetPendingOperationResp getPendingOperationResp) {
                                        Log.v("getPendingOperationResp", "" + getPendingOperationResp);

                                        if (getPendingOperationResp.isTransaction()) {

                                            GetTransactionResp getTransactionResp = getPendingOperationResp.getTransactionResp();
                                            // Case-sensitive type check, as in the change-PIN
                                            // chain.
                                            if (getTransactionResp.getTransactionType().equals("AUTHENTICATION")) {

                                                String[] words = getTransactionResp.getVerificationCodes();
                                                // Three codes open the authentication image screen
                                                // with hashes, name and TTL, keeping Home below it.
                                                if (words.length == 3) {
                                                    Intent i = new Intent(Home.this, Auth_Image_Verification.class);
                                                    i.putExtra("hash1", words[0]);
                                                    i.putExtra("hash2", words[1]);
                                                    i.putExtra("hash3", words[2]);
                                                    i.putExtra("requestorName", getTransactionResp.getRpName());
                                                    i.putExtra("time", "" + getTransactionResp.getTtlSec());
                                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(i);


                                                } else {
                                                    // Without three codes the plain 4-digit
                                                    // authentication screen opens, with no "time" extra.
                                                    Intent i = new Intent(Home.this, Auth_4DigitPin.class);
                                                    i.putExtra("requestorName", getTransactionResp.getRpName());
                                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(i);
                                                }

                                            } else {
                                                // Non-AUTHENTICATION transactions follow the same
                                                // rule, using the transaction image screen or the
                                                // 6-digit screen.
                                                String[] words = getTransactionResp.getVerificationCodes();
                                                if (words.length == 3) {
                                                    Intent i = new Intent(Home.this, Transc_Image_Verification.class);
                                                    i.putExtra("hash1", words[0]);
                                                    i.putExtra("hash2", words[1]);
                                                    i.putExtra("hash3", words[2]);
                                                    i.putExtra("requestorName", getTransactionResp.getRpName());
                                                    i.putExtra("time", "" + getTransactionResp.getTtlSec());
                                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(i);


                                                } else {

                                                    // The 6-digit transaction PIN screen gets only
                                                    // requestorName on this path. CLEAR_TOP is added
                                                    // unconditionally here, unlike the icon-click chain.
                                                    Intent i = new Intent(Home.this, Transc_Pin_6digit.class);


                                                    i.putExtra("requestorName", getTransactionResp.getRpName());
                                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(i);
                                                }
                                            }


                                        } else {
                                            // Relying-party requests are sent to
                                            // openRpRequestPinScreen, which, unlike the change-PIN
                                            // route, ends on the plain authentication PIN screens.
                                            if (getPendingOperationResp.getRpRequestResp() != null) {
                                                openRpRequestPinScreen(getPendingOperationResp.getRpRequestResp().getRequestType(), getPendingOperationResp.getRpRequestResp().getRpRequestUUID(),
                                                        getPendingOperationResp.getRpRequestResp().getAccountUUID());
                                            }
                                        }


                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Opens the Settings activity on top of Home without finishing it, so back returns here.
     */
    public void openSettings(){
        Intent i = new Intent(this,Settings.class);
        startActivity(i);
    }

    /**
     * Callback for every SecureIdRequester reply started from this activity: validate,
     * authenticate and requestQrAuthn. encData must be JSON with a "status" field. Any exception
     * while parsing or reading keys is caught and ignored at the end, so a malformed reply shows
     * nothing. On SUCCESS the checks run in a fixed order: flowState "Transaction" first, then
     * ApiHelper.isRegistering, then ApiHelper.isPinSet, then the nested data status.
     */
    @Override
    public void onResult(String EndPoint, String encData) throws UnsupportedEncodingException
    {
        try {
            JSONObject jsonObject = new JSONObject(encData);
            if (jsonObject.getString("status").equalsIgnoreCase("SUCCESS")) {
                // The order matters because isRegistering and isPinSet are static and can still be
                // true from earlier flows. Checking flowState first keeps a transaction reply from
                // being routed into the PIN flows.
                if (flowState.equalsIgnoreCase("Transaction")) {
                    // A non-empty currentFlow stops FLAG_ACTIVITY_CLEAR_TOP from being added to
                    // the 4-digit and 6-digit PIN launches in the pending-icon handler.
                    ApiHelper.currentFlow = "Transaction";
                    // flowState changes before validate is sent, so the next reply to reach
                    // onResult skips this branch and falls through to the flag checks.
                    flowState="ValidateNumber";
                    new SecureIdRequester().validate(this, this);
                }
                else {
                    if (ApiHelper.isRegistering) {
                        // The new state is not "Transaction", so a later reply will also be
                        // handled by the flag checks rather than this branch.
                        flowState="ValidateChangePin";
                        initServiceForChangePin();
                    } else {
                        // isPinSet is set to true by onActivityResult just before requestQrAuthn,
                        // so a successful QR reply lands here and starts the QR-link chain.
                        if (ApiHelper.isPinSet) {
                            initServiceForQrLink();
                        } else {
                            // Without either flag, the reply's "data" object carries a status of
                            // its own. "RUNNING" sends validate again, and each new reply
                            // re-enters onResult, so this acts as a poll. "COMPLETE" opens the
                            // transaction history, and any other value shows a short "Failed"
                            // toast.
                            JSONObject result = jsonObject.getJSONObject("data");
                            String transactionStatus = result.getString("status");
                            if (transactionStatus.equalsIgnoreCase("RUNNING")) {
                                new SecureIdRequester().validate(this, this);
                            } else if (transactionStatus.equalsIgnoreCase("COMPLETE")) {
                                startActivity(new Intent(this, ActivityTransactionHistory.class));
                            } else {
                                Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            } else {
                // getString throws when "error" is absent, and the outer catch swallows that, so a
                // failure reply without an error field shows no dialog.
                String error = jsonObject.getString("error");
                // USER_REFUSED shows the rejection layout. Proceed cancels the dialog, starts
                // Splash_Screen and finishes Home, restarting the app flow.
                if (error.equalsIgnoreCase("USER_REFUSED")) {
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.activity_adddevice_rejected);
                    Button button = dialog.findViewById(R.id.btn_proceed);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                            ApiHelper ref = new ApiHelper();
                            Intent i = new Intent(Home.this, Splash_Screen.class);
                            startActivity(i);
                            finish();
                        }
                    });
                    dialog.show();
                } else if (error.equalsIgnoreCase("TIMEOUT")) {
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.activity_adddevice_error);
                    TextView faq = dialog.findViewById(R.id.tv_faq);
                    faq.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                            // The FAQ page opens in a browser only when NetworkUtils reports a
                            // connection. Otherwise the shared internet error dialog is shown, and
                            // the timeout dialog has already been cancelled either way.
                            if (NetworkUtils.isNetworkAvailable(Home.this)) {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/app/product/#/Faq"));
                                startActivity(i);
                            } else {
                                ApiHelper.showInternetErrorDialog(Home.this);
                            }


                        }
                    });

                    Button button = dialog.findViewById(R.id.btn_proceed);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                            ApiHelper ref = new ApiHelper();
                            Intent i = new Intent(Home.this, Splash_Screen.class);
                            startActivity(i);
                            finish();
                        }
                    });
                    dialog.show();
                } else if (error.equalsIgnoreCase("WRONG_VC")) {
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.activity_wronge_image);


                    Button proceed = dialog.findViewById(R.id.btn_proceed);
                    proceed.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(Home.this, Splash_Screen.class);
                            startActivity(i);
                            finish();
                        }
                    });
                    ApiHelper ref = new ApiHelper();
                    TextView jioid = dialog.findViewById(R.id.tv_jioid);
                    jioid.setText("Please restart authentication process for adding new device");
                    dialog.show();
                }else if (error.equalsIgnoreCase("DOCUMENT_UNUSABLE")) {
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.activity_wronge_image);

                    TextView title = dialog.findViewById(R.id.tv_wrongpin);
                    title.setText("Keystone Auth suspended!");
                    Button proceed = dialog.findViewById(R.id.btn_proceed);
                    proceed.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(Home.this, Splash_Screen.class);
                            startActivity(i);
                            finish();
                        }
                    });
                    ApiHelper ref = new ApiHelper();
                    TextView jioid = dialog.findViewById(R.id.tv_jioid);
                    // The number is read from stored preferences under ApiHelper.mobileNumberKey
                    // and concatenated into the sentence as is.
                    jioid.setText("Keystone Auth account for " + ref.getStoredPreference(Home.this, ApiHelper.mobileNumberKey) + " is suspended now. Please try again later.");
                    dialog.show();
                } else {
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.activity_wronge_image);
                    TextView title = dialog.findViewById(R.id.tv_wrongpin);
                    title.setText("Authentication Failed");

                    Button proceed_pending = dialog.findViewById(R.id.btn_proceed);
                    // getDrawable(id, null) loads the drawable without a theme. The blue
                    // background sets this fallback apart from the other error dialogs.
                    proceed_pending.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
                    proceed_pending.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            Intent i = new Intent(Home.this, Splash_Screen.class);
                            startActivity(i);
                            finish();
                        }
                    });
                    ApiHelper helper = new ApiHelper();
                    TextView jioid = dialog.findViewById(R.id.tv_jioid);
                    jioid.setText(error);
                    dialog.show();
                }
            }
        }catch (Exception e){
        }
    }
    /**
     * Shown after the camera request is denied. Allow opens this app's system settings page but
     * leaves the dialog open, and only Cancel dismisses it. The dialog is built on the passed
     * activity, while startActivity and getPackageName use Home.
     */
    public void showPermissionDeniedDialog(final Activity activity, String msg){
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.new_alert);

        TextView title = dialog.findViewById(R.id.tv_wrongpin);
        title.setText("Keystone Auth Alert!");

        Button proceed = dialog.findViewById(R.id.btn_proceed);
        proceed.setText("Allow");

        Button cancel=dialog.findViewById(R.id.btn_cancel);

        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This action string is the value of Settings.ACTION_APPLICATION_DETAILS_SETTINGS.
                // The screen needs a "package:<name>" URI, which Uri.fromParts builds from this
                // app's package name.
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);

            }
        });



        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView jioid = dialog.findViewById(R.id.tv_jioid);
        jioid.setText(msg);
        dialog.show();
    }
    /**
     * Every menu item only closes the drawer and reports the item as handled. The drawer's real
     * actions are the header rows wired in onCreate.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    /**
     * Explains why the camera is needed. Allow dismisses the dialog before requesting CAMERA with
     * code 201, so the system prompt is not stacked behind it, and Cancel just closes it.
     */
    public void showCameraPermissionDialog(final Activity activity, String msg){
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.new_alert);

        TextView title = dialog.findViewById(R.id.tv_wrongpin);
        title.setText("Keystone Auth Alert!");

        Button proceed = dialog.findViewById(R.id.btn_proceed);
        proceed.setText("Allow");

        Button cancel=dialog.findViewById(R.id.btn_cancel);

        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                ActivityCompat.requestPermissions(Home.this, new String[]{Manifest.permission.CAMERA}, 201);

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView jioid = dialog.findViewById(R.id.tv_jioid);
        jioid.setText(msg);
        dialog.show();
    }

    /**
     * Handles only request code 0, and only a result code of 0 with non-null data. The "barcode"
     * extra must be a Barcode parcelable, and a null barcode throws inside the try and is just
     * printed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == 0 && data != null) {
                Barcode barcode = (Barcode) data.getParcelableExtra("barcode");
                ApiHelper helper = new ApiHelper();
                try {
                    String QRstring = barcode.rawValue;
                    // Builds the request body with two fields: identifier, the stored mobile
                    // number, and sessionID, the raw QR text.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("identifier", helper.getStoredPreference(Home.this, ApiHelper.mobileNumberKey));
                    jsonObject.put("sessionID", QRstring);
                    SecureIdRequester secureIdRequester = new SecureIdRequester();
                    // contains is case-sensitive. For example, "ab12QR9" is accepted, while
                    // "ab12qr9" or null gives the invalid-QR alert and no request is sent.
                    if(QRstring!=null && QRstring.contains("QR")){
                        // Setting isPinSet before the request makes onResult route a SUCCESS reply
                        // to initServiceForQrLink. The flag is static and stays true after this.
                        ApiHelper.isPinSet=true;
                        secureIdRequester.requestQrAuthn(this, jsonObject.toString(), this);
                    }else{
                        ApiHelper.showAlertDialog(this,"QR code is invalid, Please scan a valid QR code.");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Other request codes go to the superclass, which lets fragments and other result
            // handlers receive them.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back never navigates away directly. It asks for confirmation, and Cancel just dismisses the
     * dialog.
     */
    @Override
    public void onBackPressed() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_alert);
        TextView alert_msg = dialog.findViewById(R.id.tv_msg);
        alert_msg.setText("Are you sure you want to exit Keystone Auth application!");
        TextView cancel = dialog.findViewById(R.id.cancel);
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the existing paint flags, such as anti-aliasing, and
        // only adds the underline.
        cancel.setPaintFlags(cancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button button = dialog.findViewById(R.id.btn_proceed);
        button.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishAffinity closes every activity in this task, and System.exit(0) then ends
                // the whole process, so no other screen of the app survives.
                finishAffinity();
                System.exit(0);
            }
        });
        dialog.show();
    }


    /**
     * Builds the whole screen: preferences, message banner, analytics, button handlers, drawer,
     * account-status handling and the pending-icon chain. The drawer and helper locals are
     * captured by the click listeners defined here, so they must stay effectively final.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_navigation);
        ApiHelper helper = new ApiHelper();
        // The "isDestroyed" preference reads "no" from onCreate and onResume until onStop writes
        // "yes".
        helper.savePreference(this.getApplicationContext(), "isDestroyed", "no");
        Log.d("detectit", "ActivityNavigation onCreate");
        // Both flags are reset to "false" on every creation of Home.
        helper.savePreference(this, "Changepins", "false");
        helper.savePreference(this, "RecoverAcc", "false");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar has just installed
        // the toolbar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        notificationLayout = findViewById(R.id.ll_notification);
        mainContainer = findViewById(R.id.ll_main);
        mainRelativeLayout = findViewById(R.id.rl_main);
        faqButton = findViewById(R.id.iv_faq);
        transactionsButton = findViewById(R.id.iv_txns);
        timerText = findViewById(R.id.tv_time);
        essImage = findViewById(R.id.iv_ess);
        citrixImage = findViewById(R.id.iv_citrix);
        messageText = findViewById(R.id.tv_message);
        messageSubText = findViewById(R.id.tv_message1);
        LinearLayout messageLayout = findViewById(R.id.ll_message);
        // FromFlowSuccess lives in the private "temp" preferences file. It is reset to "false"
        // after it has been shown, so the activation banner appears only on the first Home
        // creation after it was set.
        SharedPreferences sharedPreferences = getSharedPreferences("temp", Context.MODE_PRIVATE);
        String statusFlowSuccess = sharedPreferences.getString("FromFlowSuccess", "false");
        if (statusFlowSuccess.equalsIgnoreCase("true") && !ApiHelper.isRegistering) {
            // The country code and number are concatenated with no separator. A null preference
            // value would appear as the text "null".
            String msg = "Your Keystone Auth " + helper.getStoredPreference(this, "cc") + helper.getStoredPreference(this, ApiHelper.mobileNumberKey) + " is activated on this device.";
            messageText.setText(msg);
            messageText.setVisibility(View.VISIBLE);
            messageSubText.setVisibility(View.VISIBLE);
            // commit() writes synchronously, so the reset is on disk before the rest of onCreate
            // runs.
            sharedPreferences.edit().putString("FromFlowSuccess", "false").commit();
        } else if (ApiHelper.isRegistering) {
            String msg = getString(R.string.tv_subheader_cong);
            messageText.setText(msg);
            messageText.setVisibility(View.VISIBLE);
            messageSubText.setVisibility(View.VISIBLE);
            sharedPreferences.edit().putString("FromFlowSuccess", "false").commit();
        } else {
            messageText.setVisibility(View.GONE);
            messageSubText.setVisibility(View.GONE);
        }
        // Logs a standard screen_view event with "Home" as both screen name and class.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Home");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Home");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        ImageView lock = findViewById(R.id.iv_whitelock);
        pendingTransactionIcon = findViewById(R.id.pendingtransaction);
        qrButton = findViewById(R.id.btn_qr);
        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only with camera permission does the scanner open. Otherwise the permission
                // dialog flow takes over and, once the permission is granted,
                // onRequestPermissionsResult opens the scanner.
                if (hasCameraPermission()) {
                    ApiHelper helper = new ApiHelper();
                    helper.savePreference(Home.this.getApplicationContext(), "isDestroyed", "no");
                    Intent intent = new Intent(Home.this, Auth_QR_Scan.class);
                    startActivity(intent);
                } else {
                    requestCameraPermission();
                }
            }
        });
        // Opens the web transaction history for the stored mobile number in a browser, but only
        // when a network is available.
        transactionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(Home.this)) {
                    ApiHelper helper = new ApiHelper();
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/app/myTransactions/#/authenticate/" + helper.getStoredPreference(Home.this, ApiHelper.mobileNumberKey)));
                    startActivity(i);
                } else {
                    ApiHelper.showInternetErrorDialog(Home.this);
                }
            }
        });
        // Opens ApiHelper.essBaseUrl in a browser when online. Offline, it shows the shared
        // internet error dialog.
        essImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(Home.this)) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiHelper.essBaseUrl));
                    startActivity(i);
                } else {
                    ApiHelper.showInternetErrorDialog(Home.this);
                }
            }
        });
        // No network check here. This image only shows an informational dialog through ApiHelper.
        citrixImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiHelper.showCitrixDialog(Home.this, "After successful linking you can start using Keystone Auth for extra security when logging in to Brightfield domain.");
            }
        });
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(Home.this)) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/app/product/#/Faq"));
                    startActivity(i);
                } else {
                    ApiHelper.showInternetErrorDialog(Home.this);
                }
            }
        });
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // The toggle ties the toolbar's navigation icon to the drawer, and syncState aligns the
        // icon with the drawer's current open state.
        ActionBarDrawerToggle actionbarToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(actionbarToggle);
        actionbarToggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The header is inflated at runtime. Every drawer row used below is looked up inside this
        // header view, not the activity layout.
        View header = navigationView.inflateHeaderView(R.layout.nav_header_activity_navigation);
        helper.resetSessionState();

        // Extras are optional. Without them accountStatus stays "" and none of the status branches
        // run.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            accountStatus = extras.getString("AccountStatus");
            if (accountStatus != null && accountStatus.equalsIgnoreCase("Locked")) {
                // In the Locked state the main container is raised above other views and the
                // drawer is locked closed, so the user cannot open it.
                mainContainer.bringToFront();
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                lockHours = extras.getString("hours");
                // The extra must hold a decimal integer, or parseInt throws. Multiplying by 1000
                // makes the countdown last that many seconds. For example, "90" gives 90000 ms.
                int hoursInt = Integer.parseInt(lockHours);
                long timerInt = hoursInt * 1000;
                // The timer ticks every 1000 ms and refreshes timerText on each tick. When it
                // ends, Home is replaced by Splash_Screen.
                new CountDownTimer(timerInt, 1000) {
                    public void onTick(long millisUntilFinished) {
                        String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                        // Formats the remaining time as HH:MM:SS. Minutes and seconds are taken
                        // modulo the larger unit by subtracting the whole hours and whole minutes.
                        // For example, 3725000 ms gives 01:02:05.
                        String time = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                        timerText.setText(time);
                    }

                    public void onFinish() {
                        Intent i = new Intent(Home.this, Splash_Screen.class);
                        startActivity(i);
                        finish();
                    }

                }.start();
                // Besides the countdown, the Locked state shows the notification area, opens the
                // Alert screen, dims the layout with an overlay drawable and disables the FAQ
                // button and the pending icon.
                notificationLayout.setVisibility(View.VISIBLE);
                Intent i = new Intent(this, Alert.class);
                i.putExtra("AccountStatus", "Locked");
                startActivity(i);
                mainRelativeLayout.setForeground(getResources().getDrawable(R.drawable.transback, null));
                faqButton.setEnabled(false);

                pendingTransactionIcon.setEnabled(false);
            } else if (accountStatus != null && accountStatus.equalsIgnoreCase("Recovery")) {
                notificationLayout.setVisibility(View.VISIBLE);
                Intent i = new Intent(this, Alert.class);
                i.putExtra("AccountStatus", "Recovery");
                startActivity(i);
            } else if (accountStatus != null && accountStatus.equalsIgnoreCase("Onboard")) {

            }
        }
        notifyCountText = findViewById(R.id.tv_notify_count);
        mobileNumberText = (TextView) findViewById(R.id.mobilenumber);
        // Offline, a tap shows the force-exit dialog. Online, it disables the icon and runs the
        // SmartIdService chain, and every failure callback re-enables it. Unlike the two init
        // methods, this chain never finishes Home, and it sends the transaction UUID to the next
        // screen.
        pendingTransactionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(Home.this)) {
                    pendingTransactionIcon.setEnabled(false);
                    smartIdService = SmartIdService.getInstance(Home.this);
                    smartIdService.initService(ApiHelper.enccountryCode, new InitServiceListener() {
                        @Override
                        public void onInitServiceFailed(String reqId, SmartIdError smartIdError) {
                            pendingTransactionIcon.setEnabled(true);
                            ApiHelper.showAlertDialog(Home.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                        }

                        @Override
                        public void onInitServiceSuccess(String reqId, SmartIdError[] smartIdError) {
                            smartIdService.getAccounts(ApiHelper.enccountryCode, new GetAccountsListener() {
                                @Override
                                public void onGetAccountsFailed(String s, SmartIdError smartIdError) {
                                    pendingTransactionIcon.setEnabled(true);
                                    ApiHelper.showAlertDialog(Home.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                                }

                                @Override
                                public void onGetAccountsSuccess(String s, GetAccountsResp getAccountsResp) {
                                    // An empty account list ends the chain silently after
                                    // re-enabling the icon, so get(0) below is reached only with
                                    // at least one account.
                                    if (getAccountsResp.getAccounts().isEmpty()) {
                                        pendingTransactionIcon.setEnabled(true);
                                        return;
                                    }
                                    smartIdService.getAccountStatus(ApiHelper.enccountryCode, getAccountsResp.getAccounts().get(0).getAccountUUID(), new GetAccountStatusListener() {
                                        @Override
                                        public void onGetAccountStatusFailed(String s, SmartIdError smartIdError) {
                                            Log.v("getAccountStatusResp", "" + smartIdError);
                                            pendingTransactionIcon.setEnabled(true);
                                            ApiHelper.showAlertDialog(Home.this, ApiHelper.findErrorMessage("" + smartIdError.getCode()));
                                        }

                                        @Override
                                        public void onGetAccountStatusSuccess(String s, GetAccountStatusResp getAccountStatusResp) {
                                            Log.v("getAccountStatusResp", "" + getAccountStatusResp);

                                            smartIdService.getPendingOperation(ApiHelper.enccountryCode, getAccountStatusResp.getAccountUUID(), new GetPendingOperationListener() {
                                                @Override
                                                public void onGetPendingOperationFailed(String s, SmartIdError smartIdError) {
                                                    pendingTransactionIcon.setEnabled(true);
                                                    // As in the init methods, only the string "-31001"
                                                    // opens the pending-transaction dialog. Other
                                                    // failure codes show nothing beyond re-enabling the
                                                    // icon.
                                                    if (String.valueOf(smartIdError.getCode()).equalsIgnoreCase("-31001")) {
                                                        final Dialog dialog = new Dialog(Home.this);
                                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                        dialog.setCancelable(false);
                                                        dialog.setContentView(R.layout.activity_pendingtrans);

                                                        Button proceed_pending = dialog.findViewById(R.id.btn_proceed);
                                                        proceed_pending.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                        ApiHelper helper = new ApiHelper();
                                                        dialog.show();
                                                    }
                                                    Log.v("getAccountStatusResp", "" + String.valueOf(getAccountStatusResp));
                                                }

                                                @Override
                                                public void onGetPendingOperationSuccess(String s, GetPendingOperationResp getPendingOperationResp) {
                                                    Log.v("getPendingOperationResp", "" + getPendingOperationResp);
                                                    // The icon is enabled again before routing, so a
                                                    // later tap can run a fresh chain.
                                                    pendingTransactionIcon.setEnabled(true);
                                                    if (getPendingOperationResp.isTransaction()) {

                                                        // The UUID is concatenated with "" for most targets,
                                                        // which turns a null into the text "null". The
                                                        // 4-digit PIN launch passes the value unchanged.
                                                        String transactionUUID = getPendingOperationResp.getTransactionResp().getTransactionUUID();
                                                        GetTransactionResp getTransactionResp = getPendingOperationResp.getTransactionResp();
                                                        // The comparison is case-sensitive here as well. The
                                                        // code-count rule below matches the other chains.
                                                        if (getTransactionResp.getTransactionType().equals("AUTHENTICATION")) {

                                                            String[] words = getTransactionResp.getVerificationCodes();
                                                            if (words.length == 3) {
                                                                Intent i = new Intent(Home.this, Auth_Image_Verification.class);
                                                                i.putExtra("hash1", words[0]);
                                                                i.putExtra("UUID", "" + transactionUUID);
                                                                i.putExtra("hash2", words[1]);
                                                                i.putExtra("hash3", words[2]);
                                                                i.putExtra("requestorName", getTransactionResp.getRpName());
                                                                i.putExtra("time", "" + getTransactionResp.getTtlSec());
                                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                startActivity(i);


                                                            } else {
                                                                // Unlike the init-method chains, this 4-digit launch
                                                                // also carries "time" and "UUID".
                                                                Intent i = new Intent(Home.this, Auth_4DigitPin.class);
                                                                i.putExtra("requestorName", getTransactionResp.getRpName());
                                                                i.putExtra("time", "" + getTransactionResp.getTtlSec());
                                                                i.putExtra("UUID", transactionUUID);
                                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                // FLAG_ACTIVITY_CLEAR_TOP is added only while
                                                                // currentFlow is empty. After the "Transaction"
                                                                // flow in onResult sets it, activities above an
                                                                // existing target are kept. currentFlow must not be
                                                                // null here, or length() throws.
                                                                if (ApiHelper.currentFlow.length()==0){
                                                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                }
                                                                startActivity(i);
                                                            }

                                                        } else {
                                                            String[] words = getTransactionResp.getVerificationCodes();
                                                            if (words.length == 3) {
                                                                Intent i = new Intent(Home.this, Transc_Image_Verification.class);
                                                                i.putExtra("hash1", words[0]);
                                                                i.putExtra("hash2", words[1]);
                                                                i.putExtra("UUID", "" + transactionUUID);
                                                                i.putExtra("hash3", words[2]);
                                                                i.putExtra("requestorName", getTransactionResp.getRpName());
                                                                i.putExtra("time", "" + getTransactionResp.getTtlSec());
                                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                startActivity(i);


                                                            } else {

                                                                // The 6-digit transaction screen receives UUID, name
                                                                // and TTL. CLEAR_TOP follows the same currentFlow
                                                                // rule as the 4-digit case.
                                                                Intent i = new Intent(Home.this, Transc_Pin_6digit.class);


                                                                i.putExtra("UUID", "" + transactionUUID);
                                                                i.putExtra("requestorName", getTransactionResp.getRpName());
                                                                i.putExtra("time", "" + getTransactionResp.getTtlSec());
                                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                if (ApiHelper.currentFlow.length()==0){
                                                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                }
                                                                startActivity(i);
                                                            }
                                                        }


                                                    } else {
                                                        // A relying-party request is not turned into a
                                                        // transaction here. Add_Confirm_Device receives its
                                                        // TTL, IDs and type as strings and handles it from
                                                        // there.
                                                        if (getPendingOperationResp.getRpRequestResp() != null) {
                                                            // The TTL is read as a long and sent as text. For
                                                            // example, 90 becomes "90".
                                                            long timQ=getPendingOperationResp.getRpRequestResp().getTtlSec();
                                                            Intent i = new Intent(Home.this, Add_Confirm_Device.class);
                                                            i.putExtra("time", "" + timQ);
                                                            i.putExtra("RpRequestUUID", "" + getPendingOperationResp.getRpRequestResp().getRpRequestUUID());
                                                            i.putExtra("AccountUUID", "" + getPendingOperationResp.getRpRequestResp().getAccountUUID());
                                                            i.putExtra("RequestType", "" + getPendingOperationResp.getRpRequestResp().getRequestType());
                                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            startActivity(i);
                                                        }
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
                    // Offline taps show the force-exit dialog rather than the internet error
                    // dialog used by the other buttons.
                    ApiHelper.showForceExitDialog(Home.this);
                }
            }
        });

        navMobileNumberText = header.findViewById(R.id.tv_mobilenumbervalue);

        String cc = helper.getStoredPreference(this, "cc");
        // The country-code prefix is shown only when "cc" is exactly "+91". For example, "+91" and
        // number N display as "+91N", while any other value or null shows the number alone.
        if (cc != null && cc.equals("+91")) {
            mobileNumberText.setText(cc + helper.getStoredPreference(this, ApiHelper.mobileNumberKey));
            navMobileNumberText.setText(cc + helper.getStoredPreference(this, ApiHelper.mobileNumberKey));
        } else {
            mobileNumberText.setText(helper.getStoredPreference(this, ApiHelper.mobileNumberKey));
            navMobileNumberText.setText(helper.getStoredPreference(this, ApiHelper.mobileNumberKey));
        }

        homeLayout = header.findViewById(R.id.ll_home);
        transactionsLayout = header.findViewById(R.id.ll_transactions);
        addDeviceLayout = header.findViewById(R.id.ll_adddevice);
        faqLayout = header.findViewById(R.id.ll_faq);
        feedbackLayout = header.findViewById(R.id.ll_feedback);
        changeNumberLayout = header.findViewById(R.id.ll_changenumber);
        changeNumberLayout = header.findViewById(R.id.ll_changenumber);
        changePinsLayout = header.findViewById(R.id.ll_changepins);

        settingsLayout = header.findViewById(R.id.ll_settings);
        // Settings opens without closing the drawer first.
        settingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSettings();
            }
        });
        // Sets the static isRegistering flag before authenticate, so onResult routes the SUCCESS
        // reply to initServiceForChangePin. The flag stays true afterwards and also changes the
        // banner text chosen in later onCreate calls.
        changePinsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.closeDrawer(GravityCompat.START);

                ApiHelper.isRegistering = true;
                SecureIdRequester secureIdRequester = new SecureIdRequester();
                secureIdRequester.authenticate(Home.this, helper.getStoredPreference(Home.this, ApiHelper.mobileNumberKey), Home.this);

            }
        });

        // Opens the change-number web page with the stored number appended to the path, and closes
        // the drawer whether or not a network is available.
        changeNumberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(Home.this)) {

                    ApiHelper helper = new ApiHelper();
                    // Concatenating with "" turns a null stored number into the text "null" in the
                    // path.
                    String url = "" + helper.getStoredPreference(Home.this, ApiHelper.mobileNumberKey);
                    Log.v("trans", "" + Uri.parse("https://portal.example/app/changePhoneNumber/#/authenticate/" + url));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/app/changePhoneNumber/#/authenticate/" + url));
                    startActivity(intent);
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    ApiHelper.showInternetErrorDialog(Home.this);
                    drawer.closeDrawer(GravityCompat.START);
                }
            }
        });
        homeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.closeDrawer(GravityCompat.START);
            }
        });
        // Same transaction-history page as the toolbar button. The drawer closes before the
        // browser opens.
        transactionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(Home.this)) {
                    drawer.closeDrawer(GravityCompat.START);
                    ApiHelper helper = new ApiHelper();
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/app/myTransactions/#/authenticate/" + helper.getStoredPreference(Home.this, ApiHelper.mobileNumberKey)));
                    startActivity(i);
                } else {
                    ApiHelper.showInternetErrorDialog(Home.this);
                    drawer.closeDrawer(GravityCompat.START);
                }
            }
        });
        // Opens the add-device information screen with no network check, and closes the drawer
        // after starting it.
        addDeviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Home.this, Add_New_Device_info.class);
                startActivity(i);
                drawer.closeDrawer(GravityCompat.START);
            }
        });
        // The FAQ opens only when online, and the drawer is closed in both cases.
        faqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(Home.this)) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/app/product/#/Faq"));
                    startActivity(i);
                } else {
                    ApiHelper.showInternetErrorDialog(Home.this);
                }
                drawer.closeDrawer(GravityCompat.START);
            }
        });
        // The feedback page follows the same rule: it opens only when online, and the drawer
        // always closes.
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(Home.this)) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/app/product/#/feedback"));
                    startActivity(i);
                } else {
                    ApiHelper.showInternetErrorDialog(Home.this);
                }
                drawer.closeDrawer(GravityCompat.START);
            }
        });

        // The static connectionMode value is shown as the notification count. onResume refreshes
        // it, because other screens may change the field while Home is in the background.
        notifyCountText.setText(ApiHelper.connectionMode + "");
        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when connectionMode equals 1, and only for Recovery or Onboard. A
                // Locked status is not reopened from here.
                if (ApiHelper.connectionMode == 1) {
                    if (accountStatus != null && accountStatus.equalsIgnoreCase("Recovery")) {
                        notificationLayout.setVisibility(View.VISIBLE);
                        Intent i = new Intent(Home.this, Alert.class);
                        i.putExtra("AccountStatus", "Recovery");
                        startActivity(i);
                    } else if (accountStatus != null && accountStatus.equalsIgnoreCase("Onboard")) {
                        notificationLayout.setVisibility(View.VISIBLE);
                        Intent i = new Intent(Home.this, Alert.class);
                        i.putExtra("AccountStatus", "Onboard");
                        startActivity(i);
                    }
                }
            }
        });

    }
    /**
     * Only request code 201, the code used by both camera request calls, is handled. A grant opens
     * the scanner at once. A denial, or an empty result array when the request was interrupted,
     * shows the settings dialog instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 201) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               Intent intent = new Intent(this, Auth_QR_Scan.class);
                startActivity(intent);
            } else {
                showPermissionDeniedDialog(this,"Permissions are Required to Proceed. Kindly Allow from settings");
            }
        }
    }
    /**
     * Restores "isDestroyed" to "no" after onStop set it to "yes", and refreshes the notification
     * count from connectionMode.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ApiHelper helper = new ApiHelper();
        helper.savePreference(this.getApplicationContext(), "isDestroyed", "no");

        notifyCountText.setText(ApiHelper.connectionMode + "");

    }

    /**
     * "isDestroyed" is written before super.onStop so the value is stored each time Home leaves
     * the foreground.
     */
    @Override
    protected void onStop() {
        ApiHelper helper = new ApiHelper();
        helper.savePreference(this.getApplicationContext(), "isDestroyed", "yes");
        Log.d("detectit", "ActivityNavigation onStop");
        super.onStop();
    }

}
