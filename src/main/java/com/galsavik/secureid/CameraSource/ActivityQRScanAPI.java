/*
 * Shows a waiting screen that sends a QR authentication request built from the stored mobile
 * number and a session id taken from the launching intent, while five dots animate in a loop. When
 * the reply's status is SUCCESS and ApiHelper.isPinSet is true, checkPendingOperations walks the
 * SmartIdService calls in a fixed nested order (initService, getAccounts, getAccountStatus,
 * getPendingOperation), each started only from the previous call's success listener. A pending
 * transaction opens an image-verification screen when exactly three verification codes arrive and
 * a PIN screen otherwise, with separate screens for AUTHENTICATION and other types. A pending RP
 * request is first turned into a transaction by handleRpRequest and then routed the same way. The
 * pending-transaction icon runs the same chain by hand but sends RP requests to Add_Confirm_Device
 * instead, and the dot Timer started in onCreate is cancelled in onDestroy.
 */
package com.galsavik.secureid.CameraSource;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsavik.secureid.ActivityNaviGation.Home;
import com.galsavik.secureid.Add_Confirm_Device;
import com.galsavik.secureid.Auth_4DigitPin;
import com.galsavik.secureid.Auth_Image_Verification;
import com.galsavik.secureid.IdleTimeoutActivity;
import com.galsavik.secureid.R;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Implements Callback so that it can pass itself as the listener argument of requestQrAuthn at the
 * end of onCreate, with the reply handled in onResult.
 */
public class ActivityQRScanAPI extends IdleTimeoutActivity implements Callback {

    private TextView mobilenumber ;
    private ImageView pendingtransaction ;
    private Button btnaction ;
    /**
     * Number of dots currently white, from 0 to 5; each 500 ms tick whitens one more dot, and at 5
     * the next tick greys all of them and resets to 0, so one full cycle takes six ticks, or 3
     * seconds.
     */
    int dotIndex = 0;
    /**
     * Set with SystemClock.uptimeMillis just before the QR request is sent; onResult subtracts it
     * from responseTime, so a start of 1000 and a reply at 1850 logs "850 ms".
     */
    private long requestStartTime;
    private long responseTime;
    private TextView firstDot;
    private TextView secondDot;
    private TextView thirdDot;
    private TextView fourthDot;
    private TextView fifthDot;
    /**
     * Read from the "sessionId" extra; stays null when the intent carries no extras, and Android's
     * JSONObject.put then leaves the "sessionID" key out of the request body.
     */
    private String sessionId;
    /**
     * Assigned by SmartIdService.getInstance in checkPendingOperations and in the icon's click
     * handler; handleRpRequest uses it without assigning it, so it must run after one of those
     * chains has set it.
     */
    private SmartIdService smartIdService;
    private Timer timer;

    /**
     * Value of the "cc" preference; only "+91" is prepended to the number shown on screen.
     */
    private String countryCode = "";

    /**
     * Creates a transaction for a pending RP request with createTransactionForRPRequest, then
     * opens a screen chosen by requestType and by how many verification codes the new transaction
     * carries, closing this activity once that screen starts. It is reached from
     * checkPendingOperations, which has already set smartIdService.
     */
    public void handleRpRequest(String requestType, String rpRequestUUID, String accountUUID){

        // Compared case-insensitively, so "authentication" also takes the Auth_ screens; any other
        // type takes the Transc_ screens.
        if(requestType.equalsIgnoreCase("AUTHENTICATION")){


            try {
                smartIdService.createTransactionForRPRequest(ApiHelper.appName, rpRequestUUID, accountUUID, new CreateTransactionForRPRequestListener() {
                    @Override
                    public void onCreateTransactionForRPRequestFailed(String requestId, SmartIdError smartIdError) {

                        String error = String.valueOf(smartIdError.getCode());

                        // The numeric error code is turned into a string so
                        // ApiHelper.findErrorMessage can map it to the text shown in the dialog.
                        ApiHelper.showDismissFinishDialog(ActivityQRScanAPI.this,ApiHelper.findErrorMessage(""+smartIdError.getCode()));
                    }

                    @Override
                    public void onCreateTransactionForRPRequestSuccess(String requestId, CreateTransactionForRpRequestResp createTransactionResp) {

                        String hash[] = createTransactionResp.getVerificationCodes();
                        // Exactly three codes mean image verification, with the codes passed in
                        // order as hash1 to hash3; any other count opens the 4-digit PIN screen,
                        // which gets no codes.
                        if (hash.length == 3) {
                            Intent intent = new Intent(ActivityQRScanAPI.this, Auth_Image_Verification.class);
                            intent.putExtra("hash1", hash[0]);
                            intent.putExtra("hash2", hash[1]);
                            intent.putExtra("hash3", hash[2]);
                            intent.putExtra("requestorName",createTransactionResp.getRpName());

                            // The TTL in seconds is sent as a string, so a TTL of 120 arrives as
                            // the extra "120".
                            intent.putExtra("time",""+createTransactionResp.getTtlSec());
                            startActivity(intent);
                            // Removing this waiting screen means Back from the verification screen
                            // does not return to it.
                            finish();
                        }else {
                            Intent intent = new Intent(ActivityQRScanAPI.this, Auth_4DigitPin.class);
                            intent.putExtra("requestorName",createTransactionResp.getRpName());
                            intent.putExtra("time",""+createTransactionResp.getTtlSec());
                            startActivity(intent);
                            finish();
                        }

                    }
                });
            }
            catch (Exception ex){
                Log.v("",ex.getMessage());
            }

        }else{
            smartIdService.createTransactionForRPRequest(ApiHelper.appName, rpRequestUUID, accountUUID, new CreateTransactionForRPRequestListener() {
                @Override
                public void onCreateTransactionForRPRequestFailed(String requestId, SmartIdError smartIdError) {
                    String error = String.valueOf(smartIdError.getCode());
                    ApiHelper.showDismissFinishDialog(ActivityQRScanAPI.this,ApiHelper.findErrorMessage(""+smartIdError.getCode()));
                }

                @Override
                public void onCreateTransactionForRPRequestSuccess(String requestId, CreateTransactionForRpRequestResp createTransactionResp) {

                    String hash[] = createTransactionResp.getVerificationCodes();

                    // Same three-code rule as the authentication branch, but for
                    // non-authentication requests the fallback is the 6-digit PIN screen.
                    if (hash.length == 3) {
                        Intent intent = new Intent(ActivityQRScanAPI.this, Transc_Image_Verification.class);
                        intent.putExtra("hash1", hash[0]);
                        intent.putExtra("hash2", hash[1]);
                        intent.putExtra("hash3", hash[2]);
                        intent.putExtra("requestorName",createTransactionResp.getRpName());

                        intent.putExtra("time",""+createTransactionResp.getTtlSec());
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(ActivityQRScanAPI.this, Transc_Pin_6digit.class);
                        intent.putExtra("requestorName",createTransactionResp.getRpName());
                        intent.putExtra("time",""+createTransactionResp.getTtlSec());
                        startActivity(intent);
                        finish();
                    }

                }
            });
        }
    }


    /**
     * Runs after a successful QR reply and looks for an operation waiting on the device's first
     * account. Each SmartIdService call is made only inside the success listener of the one
     * before, so the order init, accounts, status, pending is enforced; a failure at any stage
     * shows an alert dialog built from its error code and stops the chain.
     */
    public void checkPendingOperations(){


        // Stored in the shared field so that handleRpRequest, called further down this chain, uses
        // the same service.
        smartIdService = SmartIdService.getInstance(this);

        smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
            @Override
            public void onInitServiceFailed(String requestId, SmartIdError smartIdError) {
                ApiHelper.showAlertDialog(ActivityQRScanAPI.this,ApiHelper.findErrorMessage(""+smartIdError.getCode()));
            }

            @Override
            public void onInitServiceSuccess(String requestId, SmartIdError[] rpSecurityStatus) {


                smartIdService.getAccounts(ApiHelper.appName, new GetAccountsListener() {
                    @Override
                    public void onGetAccountsFailed(String requestId, SmartIdError smartIdError) {

                        ApiHelper.showAlertDialog(ActivityQRScanAPI.this,ApiHelper.findErrorMessage(""+smartIdError.getCode()));
                    }

                    @Override
                    public void onGetAccountsSuccess(String requestId, GetAccountsResp getAccountsResponse) {


                        // Only the first account in the list is checked; later accounts are not
                        // looked at.
                        smartIdService.getAccountStatus(ApiHelper.appName, getAccountsResponse.getAccounts().get(0).getAccountUUID(), new GetAccountStatusListener() {
                            @Override
                            public void onGetAccountStatusFailed(String requestId, SmartIdError smartIdError) {

                                Log.v("getAccountStatusResp", "" + smartIdError);

                                ApiHelper.showAlertDialog(ActivityQRScanAPI.this,ApiHelper.findErrorMessage(""+smartIdError.getCode()));

                            }

                            @Override
                            public void onGetAccountStatusSuccess(String requestId, GetAccountStatusResp getAccountStatusResp) {

                                Log.v("getAccountStatusResp", "" + getAccountStatusResp);

                                // The account UUID comes from the status response rather than from
                                // the account list.
                                smartIdService.getPendingOperation(ApiHelper.appName, getAccountStatusResp.getAccountUUID(), new GetPendingOperationListener() {
                                    @Override
                                    public void onGetPendingOperationFailed(String requestId, SmartIdError smartIdError) {

                                        String error = String.valueOf(smartIdError.getCode());
                                        // Only error code -31001 shows a dialog; every other
                                        // pending-operation failure is only logged.
                                        if (error.equalsIgnoreCase("-31001")) {
                                            final Dialog dialog = new Dialog(ActivityQRScanAPI.this);
                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            // With cancelling off, Back and outside taps cannot
                                            // close the dialog, so the Proceed button is the only
                                            // way out.
                                            dialog.setCancelable(false);
                                            dialog.setContentView(R.layout.activity_pendingtransforqr);
                                            Button button = (Button) dialog.findViewById(R.id.btn_proceed);
                                            button.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View view) {
                                                    dialog.dismiss();

                                                    // Proceed opens Home; this activity is not finished
                                                    // here and stays in the back stack.
                                                    Intent intent = new Intent(ActivityQRScanAPI.this, Home.class);
                                                    startActivity(intent);
                                                }
                                            });
                                            dialog.show();
                                        }
                                        // Logs the status response captured from the enclosing
                                        // listener, not the failure itself.
                                        Log.v("getAccountStatusResp", "" + String.valueOf(getAccountStatusResp));
                                    }

                                    @Override
                                    public void onGetPendingOperationSuccess(String requestId, GetPendingOperationResp getPendingOperationResp) {
                                        Log.v("getPendingOperationResp", "" + getPendingOperationResp);

                                        // A transaction is routed directly; otherwise an RP
                                        // request, when present, goes through handleRpRequest;
                                        // when neither is present nothing happens and the dots
                                        // keep animating.
                                        boolean isTransaction = getPendingOperationResp.isTransaction();
                                        if (isTransaction) {

                                            GetTransactionResp getTransactionResp = getPendingOperationResp.getTransactionResp();

                                            // This check is case-sensitive, unlike the
                                            // equalsIgnoreCase check in handleRpRequest.
                                            if (getTransactionResp.getTransactionType().equals("AUTHENTICATION")) {
                                                String hash[] = getTransactionResp.getVerificationCodes();
                                                if (hash.length == 3) {
                                                    Intent intent = new Intent(ActivityQRScanAPI.this, Auth_Image_Verification.class);
                                                    intent.putExtra("hash1", hash[0]);
                                                    // The transaction UUID and TTL are passed only to
                                                    // the image-verification screen; the PIN screen in
                                                    // the else branch gets just the requestor name.
                                                    intent.putExtra("UUID", getTransactionResp.getTransactionUUID());
                                                    intent.putExtra("hash2", hash[1]);
                                                    intent.putExtra("hash3", hash[2]);
                                                    intent.putExtra("requestorName",getTransactionResp.getRpName());
                                                    intent.putExtra("time",""+getTransactionResp.getTtlSec());
                                                    // NEW_TASK together with CLEAR_TOP means that, if
                                                    // the target activity is already in the task, the
                                                    // activities above it are removed instead of a new
                                                    // copy being stacked on top.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                } else {
                                                    Intent intent = new Intent(ActivityQRScanAPI.this, Auth_4DigitPin.class);
                                                    intent.putExtra("requestorName",getTransactionResp.getRpName());
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                    // In this chain only the 4-digit PIN branch finishes
                                                    // this activity; the three other branches start
                                                    // their screen and leave it running.
                                                    finish();
                                                }

                                            } else {
                                                String hash[] = getTransactionResp.getVerificationCodes();
                                                if (hash.length == 3) {
                                                    Intent intent = new Intent(ActivityQRScanAPI.this, Transc_Image_Verification.class);
                                                    intent.putExtra("hash1", hash[0]);
                                                    intent.putExtra("UUID", getTransactionResp.getTransactionUUID());
                                                    intent.putExtra("hash2", hash[1]);
                                                    intent.putExtra("hash3", hash[2]);
                                                    intent.putExtra("requestorName",getTransactionResp.getRpName());
                                                    intent.putExtra("time",""+getTransactionResp.getTtlSec());
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                } else {
                                                    Intent intent = new Intent(ActivityQRScanAPI.this, Transc_Pin_6digit.class);
                                                    intent.putExtra("requestorName",getTransactionResp.getRpName());
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                }
                                            }
                                        }else if(getPendingOperationResp.getRpRequestResp() != null){
                                            // All three values come from the same RP request
                                            // object, which was checked for null just above.
                                            handleRpRequest(getPendingOperationResp.getRpRequestResp().getRequestType(),getPendingOperationResp.getRpRequestResp().getRpRequestUUID(),getPendingOperationResp.getRpRequestResp().getAccountUUID());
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
     * Called with the raw JSON reply of the QR request; logs the round-trip time, then continues
     * only when "status" equals SUCCESS in any letter case, so {"status":"success"} passes. Any
     * other status leaves the screen waiting, and unparsable JSON or a missing "status" key is
     * caught and only printed.
     */
    @Override
    public void onResult(String requestId, String result) throws UnsupportedEncodingException{
        // uptimeMillis is a monotonic clock, so the measured time is not affected by changes to
        // the wall clock.
        responseTime = SystemClock.uptimeMillis();
        Log.d("detectit", "Execution time fo QR response: " +
                (responseTime - requestStartTime) + " ms");
        Log.d("detectit", "QR response: " + result);

        try {
            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.getString("status");
            if (status.equalsIgnoreCase("SUCCESS")) {


                // Without a PIN set, a successful reply triggers no pending-operation check.
                if(ApiHelper.isPinSet){
                    checkPendingOperations();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the request body first, wires the two click handlers, shows the number, starts the
     * dot animation, and records the start time and sends the request last, so the logged time
     * covers only the request itself.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscan_api);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sessionId = extras.getString("sessionId");

            Log.d("detectit", "SessionID received");
        }

// authentication using QR
        final ApiHelper apiHelper = new ApiHelper();
        JSONObject jsonBody = new JSONObject();
        try {
           // This local String shadows the mobilenumber TextView field until the end of the try
           // block.
           String mobilenumber = apiHelper.getStoredPreference(this,ApiHelper.mobileNumberKey);

            // The server receives the number under "identifier" and the session id under
            // "sessionID".
            jsonBody.put("identifier", mobilenumber);
            jsonBody.put("sessionID", sessionId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pendingtransaction = findViewById(R.id.pendingtransaction);
        btnaction = findViewById(R.id.btnAction);
        mobilenumber =  findViewById(R.id.mobilenumber);
        pendingtransaction =  findViewById(R.id.pendingtransaction);

        // Leaves for Home, stores "isDestroyed" as "no" in preferences, and closes this screen;
        // onDestroy then stops the dot timer.
        btnaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ActivityQRScanAPI.this, Home.class);
                startActivity(intent);

                apiHelper.savePreference(getApplicationContext(),"isDestroyed","no");

                finish();

            }
        });

        // Lets the user check for a pending operation by hand with the same SmartIdService chain,
        // except that RP requests go to Add_Confirm_Device instead of handleRpRequest.
        pendingtransaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a network the chain is never started and ApiHelper.showForceExitDialog
                // is shown instead.
                if(NetworkUtils.isNetworkAvailable(ActivityQRScanAPI.this)) {
                // The icon is disabled while a chain runs so that taps cannot start overlapping
                // chains; each failure listener, the empty-account return and the final success
                // listener enable it again.
                pendingtransaction.setEnabled(false);




                smartIdService = SmartIdService.getInstance(ActivityQRScanAPI.this);

                smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                    @Override
                    public void onInitServiceFailed(String requestId, SmartIdError smartIdError) {

                        pendingtransaction.setEnabled(true);
                        ApiHelper.showAlertDialog(ActivityQRScanAPI.this,ApiHelper.findErrorMessage(""+smartIdError.getCode()));
                    }

                    @Override
                    public void onInitServiceSuccess(String requestId, SmartIdError[] rpSecurityStatus) {


                        smartIdService.getAccounts(ApiHelper.appName, new GetAccountsListener() {
                            @Override
                            public void onGetAccountsFailed(String requestId, SmartIdError smartIdError) {

                                pendingtransaction.setEnabled(true);
                                ApiHelper.showAlertDialog(ActivityQRScanAPI.this,ApiHelper.findErrorMessage(""+smartIdError.getCode()));
                            }

                            @Override
                            public void onGetAccountsSuccess(String requestId, GetAccountsResp getAccountsResponse) {
                                // With no accounts the chain stops quietly and no dialog is shown.
                                if (getAccountsResponse.getAccounts().isEmpty()) {
                                    pendingtransaction.setEnabled(true);
                                    return;
                                }
                                 smartIdService.getAccountStatus(ApiHelper.appName, getAccountsResponse.getAccounts().get(0).getAccountUUID(), new GetAccountStatusListener() {
                                    @Override
                                    public void onGetAccountStatusFailed(String requestId, SmartIdError smartIdError) {

                                        Log.v("getAccountStatusResp", "" + smartIdError);

                                        pendingtransaction.setEnabled(true);
                                        ApiHelper.showAlertDialog(ActivityQRScanAPI.this,ApiHelper.findErrorMessage(""+smartIdError.getCode()));

                                    }

                                    @Override
                                    public void onGetAccountStatusSuccess(String requestId, GetAccountStatusResp getAccountStatusResp) {

                                        Log.v("getAccountStatusResp", "" + getAccountStatusResp);

                                         smartIdService.getPendingOperation(ApiHelper.appName, getAccountStatusResp.getAccountUUID(), new GetPendingOperationListener() {
                                            @Override
                                            public void onGetPendingOperationFailed(String requestId, SmartIdError smartIdError) {

                                                pendingtransaction.setEnabled(true);
                                                String error = String.valueOf(smartIdError.getCode());
                                                // Same -31001 rule as in checkPendingOperations, but
                                                // with the activity_pendingtrans layout, and its
                                                // button only closes the dialog rather than opening
                                                // Home.
                                                if (error.equalsIgnoreCase("-31001")) {
                                                    final Dialog dialog = new Dialog(ActivityQRScanAPI.this);
                                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                    dialog.setCancelable(false);
                                                    dialog.setContentView(R.layout.activity_pendingtrans);
                                                    Button button = (Button) dialog.findViewById(R.id.btn_proceed);
                                                    button.setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View view) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    dialog.show();
                                                }
                                                Log.v("getAccountStatusResp", "" + String.valueOf(getAccountStatusResp));
                                            }

                                            @Override
                                            public void onGetPendingOperationSuccess(String requestId, GetPendingOperationResp getPendingOperationResp) {
                                                Log.v("getPendingOperationResp", "" + getPendingOperationResp);

                                                // Re-enabled before routing, so the icon works again
                                                // if the user comes back to this screen.
                                                pendingtransaction.setEnabled(true);

                                                boolean isTransaction = getPendingOperationResp.isTransaction();
                                                if (isTransaction) {

                                                    // The UUID is read once and reused; it is passed as
                                                    // "" + transactionUUID in three branches, so a null
                                                    // UUID arrives as the text "null", while the 4-digit
                                                    // PIN branch passes it unchanged.
                                                    String transactionUUID = getPendingOperationResp.getTransactionResp().getTransactionUUID();
                                                    GetTransactionResp getTransactionResp = getPendingOperationResp.getTransactionResp();

                                                    if (getTransactionResp.getTransactionType().equals("AUTHENTICATION")) {

                                                        String hash[] = getTransactionResp.getVerificationCodes();
                                                        if (hash.length == 3) {
                                                            Intent intent = new Intent(ActivityQRScanAPI.this, Auth_Image_Verification.class);
                                                            intent.putExtra("hash1", hash[0]);
                                                            intent.putExtra("UUID", "" + transactionUUID);
                                                            intent.putExtra("hash2", hash[1]);
                                                            intent.putExtra("hash3", hash[2]);
                                                            intent.putExtra("requestorName", getTransactionResp.getRpName());
                                                            intent.putExtra("time",""+getTransactionResp.getTtlSec());
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            startActivity(intent);
                                                        } else {
                                                            Intent intent = new Intent(ActivityQRScanAPI.this, Auth_4DigitPin.class);
                                                            intent.putExtra("requestorName", getTransactionResp.getRpName());
                                                            intent.putExtra("time",""+getTransactionResp.getTtlSec());
                                                            intent.putExtra("UUID", transactionUUID);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            // CLEAR_TOP is added only while
                                                            // ApiHelper.currentFlow is empty. Otherwise an
                                                            // existing PIN screen keeps the screens above it.
                                                            // currentFlow must not be null.
                                                            if(ApiHelper.currentFlow.length()==0) {
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            }
                                                            startActivity(intent);
                                                        }

                                                    } else {

                                                        // Non-authentication transactions follow the same
                                                        // three-code rule, with Transc_Image_Verification
                                                        // and Transc_Pin_6digit as targets.
                                                        String hash[] = getTransactionResp.getVerificationCodes();
                                                        if (hash.length == 3) {
                                                            Intent intent = new Intent(ActivityQRScanAPI.this, Transc_Image_Verification.class);
                                                            intent.putExtra("hash1", hash[0]);
                                                            intent.putExtra("hash2", hash[1]);
                                                            intent.putExtra("UUID", "" + transactionUUID);
                                                            intent.putExtra("hash3", hash[2]);
                                                            intent.putExtra("requestorName", getTransactionResp.getRpName());
                                                            intent.putExtra("time",""+getTransactionResp.getTtlSec());
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            startActivity(intent);
                                                        } else {
                                                            Intent intent = new Intent(ActivityQRScanAPI.this, Transc_Pin_6digit.class);
                                                            intent.putExtra("UUID", "" + transactionUUID);
                                                            intent.putExtra("requestorName", getTransactionResp.getRpName());
                                                            intent.putExtra("time",""+getTransactionResp.getTtlSec());
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            // Same currentFlow rule as for the 4-digit PIN
                                                            // screen: CLEAR_TOP only when currentFlow is empty.
                                                            if(ApiHelper.currentFlow.length()==0) {
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            }
                                                            startActivity(intent);
                                                        }
                                                    }
                                                }else if(getPendingOperationResp.getRpRequestResp() != null){
                                                    // Here no transaction is created; Add_Confirm_Device
                                                    // receives the TTL, both UUIDs and the request type
                                                    // as strings, so a TTL of 60 becomes "60".
                                                    long time = getPendingOperationResp.getRpRequestResp().getTtlSec();
                                                    Intent intent1 = new Intent(ActivityQRScanAPI.this, Add_Confirm_Device.class);
                                                    intent1.putExtra("time", ""+time);
                                                    intent1.putExtra("RpRequestUUID", ""+getPendingOperationResp.getRpRequestResp().getRpRequestUUID());
                                                    intent1.putExtra("AccountUUID", ""+getPendingOperationResp.getRpRequestResp().getAccountUUID());
                                                    intent1.putExtra("RequestType", ""+getPendingOperationResp.getRpRequestResp().getRequestType());
                                                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent1);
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
                ApiHelper.showForceExitDialog(ActivityQRScanAPI.this);
            }


            }

        });

        // Read after the click handlers are set up; getStoredPreference may return null, which the
        // check below allows for.
        countryCode = apiHelper.getStoredPreference(this, "cc");
        // With "+91" the code is shown before the stored number; any other or missing code shows
        // the number alone.
        if (countryCode != null && countryCode.equals("+91")) {
            mobilenumber.setText(countryCode + apiHelper.getStoredPreference(this,ApiHelper.mobileNumberKey));
        } else {
            mobilenumber.setText(apiHelper.getStoredPreference(this,ApiHelper.mobileNumberKey));
        }

        firstDot = findViewById(R.id.dot1);
        secondDot = findViewById(R.id.dot2);
        thirdDot = findViewById(R.id.dot3);
        fourthDot = findViewById(R.id.dot4);
        fifthDot = findViewById(R.id.dot5);
        // Animates the five waiting dots, one step every 500 ms
        timer = new Timer();
        // Runs with no delay and then every 500 ms on the Timer's own thread, so each step is
        // posted to the UI thread with runOnUiThread before any view is touched.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Each branch whitens one more dot and advances dotIndex, so ticks 1 to 5
                        // light dots one to five in order.
                        if (dotIndex == 0) {
                            dotIndex++;
                            firstDot.setTextColor(getResources().getColor(R.color.colorwhite));
                        } else if (dotIndex == 1) {
                            dotIndex++;
                            secondDot.setTextColor(getResources().getColor(R.color.colorwhite));
                        } else if (dotIndex == 2) {
                            dotIndex++;
                            thirdDot.setTextColor(getResources().getColor(R.color.colorwhite));
                        } else if (dotIndex == 3) {
                            dotIndex++;
                            fourthDot.setTextColor(getResources().getColor(R.color.colorwhite));
                        } else if (dotIndex == 4) {
                            dotIndex++;
                            fifthDot.setTextColor(getResources().getColor(R.color.colorwhite));
                        } else if (dotIndex == 5) {
                            // The sixth tick greys all five dots and sets dotIndex back to 0,
                            // which starts the cycle again.
                            dotIndex = 0;
                            firstDot.setTextColor(getResources().getColor(R.color.bg_button_grey));
                            secondDot.setTextColor(getResources().getColor(R.color.bg_button_grey));
                            thirdDot.setTextColor(getResources().getColor(R.color.bg_button_grey));
                            fourthDot.setTextColor(getResources().getColor(R.color.bg_button_grey));
                            fifthDot.setTextColor(getResources().getColor(R.color.bg_button_grey));
                        }

                    }
                });
            }
        }, 0, 500);
        // Recorded right before the request so that onResult measures only the network round trip.
        requestStartTime = SystemClock.uptimeMillis();
        SecureIdRequester secureIdRequester = new SecureIdRequester();

        // This activity is passed both as the Context and as the Callback whose onResult receives
        // the reply.
        secureIdRequester.requestQrAuthn(this, jsonBody.toString(), this);

    }

    /**
     * Cancelling the Timer drops its scheduled task, so no more dot updates are posted after the
     * activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
