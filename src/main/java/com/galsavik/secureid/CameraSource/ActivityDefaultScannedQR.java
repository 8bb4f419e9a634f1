/*
 * Shows a live camera preview that scans for QR codes. The first accepted code opens
 * ActivityQRScanAPI with its raw text as "sessionId". onResume builds a new BarcodeDetector and
 * CameraSource through startQrDetection and onPause releases them, so the camera objects live only
 * while the screen is in front. The detector callback shares two fields with onResume:
 * scanEnabled, which stops repeat launches, and lastInvalidValue, which limits repeated
 * invalid-code alerts. A separate pending-operation icon chains four asynchronous SmartIdService
 * calls: initService, getAccounts, getAccountStatus, getPendingOperation. From the result it opens
 * an image-verification, PIN, or device-confirmation screen.
 */
package com.galsavik.secureid.CameraSource;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import com.galsavik.secureid.ActivityNaviGation.Home;
import com.galsavik.secureid.Add_Confirm_Device;
import com.galsavik.secureid.Auth_4DigitPin;
import com.galsavik.secureid.Auth_Image_Verification;
import com.galsavik.secureid.R;
import com.galsavik.secureid.Transc_Image_Verification;
import com.galsavik.secureid.Transc_Pin_6digit;
import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.NetworkUtils;

import ee.talrolor.smartid.SmartIdService;
import ee.talrolor.smartid.dto.AccountWrapper;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountStatusResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountsResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetPendingOperationResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetTransactionResp;
import ee.talrolor.smartid.inter.GetAccountStatusListener;
import ee.talrolor.smartid.inter.GetAccountsListener;
import ee.talrolor.smartid.inter.GetPendingOperationListener;
import ee.talrolor.smartid.inter.InitServiceListener;

import java.io.IOException;
import java.util.List;

public class ActivityDefaultScannedQR extends AppCompatActivity {

    /**
     * Its holder carries the surface that CameraSource draws the preview on and that
     * surfaceCreated starts the camera with.
     */
    SurfaceView cameraView;
    /**
     * Rebuilt on every onResume, because onPause releases the camera source that wraps it.
     */
    private BarcodeDetector qrDetector;
    private CameraSource cameraSource;
    private TextView mobileNumberText;
    private Button actionButton;
    private ImageView pendingIcon;


    /**
     * Filled from the "cc" preference in bindViews and used only to decide whether to prefix the
     * shown mobile number.
     */
    private String countryCode = "";
    private SmartIdService smartIdService;
    /**
     * Set to false after the first accepted QR code, so later frames do not open ActivityQRScanAPI
     * again. onResume sets it back to true when the screen is shown again.
     */
    private boolean scanEnabled = true;
    /**
     * Last raw value that produced an invalid-code alert. The same unaccepted value seen frame
     * after frame alerts only once, and a frame with no barcodes clears it.
     */
    private String lastInvalidValue;

    /**
     * Looks up the views, fills in the mobile number, and wires the two click handlers. Camera
     * setup is left to onResume.
     */
    private void bindViews() {
        TextView qrCodeFoundTextView = findViewById(R.id.txtBarcodeValue);
        cameraView = findViewById(R.id.surfaceView);
        actionButton = findViewById(R.id.btnAction);
        mobileNumberText = findViewById(R.id.mobilenumber);
        pendingIcon = findViewById(R.id.pendingtransaction);
        FrameLayout fl_camera = findViewById(R.id.fl_camera);

        ApiHelper apiHelper = new ApiHelper();
        countryCode = apiHelper.getStoredPreference(ActivityDefaultScannedQR.this, "cc");
        // Only the stored code "+91" is shown as a prefix. For example, cc "+91" with stored
        // number N displays "+91N", while any other or missing cc shows N alone.
        if (countryCode != null && countryCode.equals("+91")) {
            mobileNumberText.setText(countryCode + apiHelper.getStoredPreference(ActivityDefaultScannedQR.this, ApiHelper.mobileNumberKey));
        } else {
            mobileNumberText.setText(apiHelper.getStoredPreference(ActivityDefaultScannedQR.this, ApiHelper.mobileNumberKey));
        }

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes "no" to "isDestroyed" before opening Home. This activity is not finished,
                // so it stays on the back stack.
                apiHelper.savePreference(getApplicationContext(),"isDestroyed","no");
                Intent intent = new Intent(ActivityDefaultScannedQR.this, Home.class);
                startActivity(intent);
            }
        });

        pendingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network, the else branch shows ApiHelper.showForceExitDialog instead
                // of starting the chain.
                if (NetworkUtils.isNetworkAvailable(ActivityDefaultScannedQR.this)) {
                    // Disabled to block repeat taps while the chain runs. Every failure callback,
                    // the empty-account case, and the final success callback each re-enable it.
                    pendingIcon.setEnabled(false);

                    smartIdService = SmartIdService.getInstance(ActivityDefaultScannedQR.this);
                    smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                        @Override
                        public void onInitServiceFailed(String str, SmartIdError smartIdError) {
                            pendingIcon.setEnabled(true);
                            // SmartIdError codes are turned into strings so
                            // ApiHelper.findErrorMessage can look up the text to show.
                            String errorCode = "" + smartIdError.getCode();
                            ApiHelper.showAlertDialog(ActivityDefaultScannedQR.this, ApiHelper.findErrorMessage(errorCode));
                        }

                        @Override
                        public void onInitServiceSuccess(String str, SmartIdError[] smartIdErrorArr) {

                            // Runs only after initService succeeds. Each later call is nested in
                            // the previous call's success callback, so the order is fixed.
                            smartIdService.getAccounts(ApiHelper.appName, new GetAccountsListener() {
                                @Override
                                public void onGetAccountsFailed(String str, SmartIdError smartIdError) {
                                    pendingIcon.setEnabled(true);
                                    String errorCode = "" + smartIdError.getCode();
                                    ApiHelper.showAlertDialog(ActivityDefaultScannedQR.this, ApiHelper.findErrorMessage(errorCode));
                                }

                                @Override
                                public void onGetAccountsSuccess(String str, GetAccountsResp getAccountsResp) {

                                    List<AccountWrapper> accounts = getAccountsResp.getAccounts();
                                    // Always uses the first account returned. An empty list only
                                    // re-enables the icon.
                                    if (accounts.isEmpty()) {
                                        pendingIcon.setEnabled(true);
                                        return;
                                    }
                                    // The account UUID comes from the first account. The next call
                                    // uses the UUID echoed back in the status response.
                                    smartIdService.getAccountStatus(ApiHelper.appName, accounts.get(0).getAccountUUID(), new GetAccountStatusListener() {
                                        @Override
                                        public void onGetAccountStatusFailed(String str, SmartIdError smartIdError) {
                                            Log.v("getAccountStatusResp", "" + smartIdError);
                                            pendingIcon.setEnabled(true);
                                            String errorCode = "" + smartIdError.getCode();
                                            ApiHelper.showAlertDialog(ActivityDefaultScannedQR.this, ApiHelper.findErrorMessage(errorCode));
                                        }

                                        @Override
                                        public void onGetAccountStatusSuccess(String str, final GetAccountStatusResp getAccountStatusResp) {
                                            Log.v("getAccountStatusResp", "" + getAccountStatusResp);

                                            smartIdService.getPendingOperation(ApiHelper.appName, getAccountStatusResp.getAccountUUID(), new GetPendingOperationListener() {
                                                @Override
                                                public void onGetPendingOperationFailed(String str, SmartIdError smartIdError) {
                                                    pendingIcon.setEnabled(true);

                                                    // Only error code -31001 shows the
                                                    // activity_pendingtrans dialog. Any other code
                                                    // re-enables the icon and logs, with no message to
                                                    // the user.
                                                    if (String.valueOf(smartIdError.getCode()).equalsIgnoreCase("-31001")) {

                                                        final Dialog dialogwrong = new Dialog(ActivityDefaultScannedQR.this);
                                                        dialogwrong.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                        // Not cancelable, so the dialog closes only through
                                                        // its proceed button.
                                                        dialogwrong.setCancelable(false);
                                                        dialogwrong.setContentView(R.layout.activity_pendingtrans);
                                                        Button btpproceed = dialogwrong.findViewById(R.id.btn_proceed);

                                                        btpproceed.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                dialogwrong.dismiss();
                                                            }
                                                        });

                                                        dialogwrong.show();
                                                    }
                                                    Log.v("getAccountStatusResp", "" + String.valueOf(getAccountStatusResp));


                                                }

                                                @Override
                                                public void onGetPendingOperationSuccess(String str, GetPendingOperationResp getPendingOperationResp) {
                                                    Log.v("getPendingOperationResp", "" + getPendingOperationResp);

                                                    GetTransactionResp getTransactionResp;
                                                    pendingIcon.setEnabled(true);
                                                    // A pending transaction takes priority. The RP
                                                    // request branch is checked only when
                                                    // isTransaction() is false, and if neither applies,
                                                    // nothing opens.
                                                    if (getPendingOperationResp.isTransaction()) {
                                                        String transactionUUID = getPendingOperationResp.getTransactionResp().getTransactionUUID();
                                                        getTransactionResp = getPendingOperationResp.getTransactionResp();

                                                        String transactionType = getTransactionResp.getTransactionType();
                                                        // "AUTHENTICATION" opens the Auth_ screens. Any
                                                        // other type string opens the Transc_ screens.
                                                        if (transactionType.equals("AUTHENTICATION")) {

                                                            String[] verificationCodes = getTransactionResp.getVerificationCodes();
                                                            // Exactly three verification codes select the image
                                                            // screen, which receives them as hash1 to hash3. Any
                                                            // other count opens the 4-digit PIN screen, which
                                                            // gets no codes.
                                                            if (verificationCodes.length == 3) {
                                                                Intent intent = new Intent(ActivityDefaultScannedQR.this, Auth_Image_Verification.class);
                                                                intent.putExtra("hash1", verificationCodes[0]);
                                                                intent.putExtra("UUID", "" + transactionUUID);
                                                                intent.putExtra("hash2", verificationCodes[1]);
                                                                intent.putExtra("hash3", verificationCodes[2]);
                                                                intent.putExtra("requestorName", getTransactionResp.getRpName());
                                                                // TTL seconds are passed as a string. For example, a
                                                                // TTL of 120 becomes "120".
                                                                intent.putExtra("time", "" + getTransactionResp.getTtlSec());
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                startActivity(intent);
                                                            } else {
                                                                Intent intent = new Intent(ActivityDefaultScannedQR.this, Auth_4DigitPin.class);
                                                                intent.putExtra("requestorName", getTransactionResp.getRpName());
                                                                intent.putExtra("time", "" + getTransactionResp.getTtlSec());
                                                                intent.putExtra("UUID", transactionUUID);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                // CLEAR_TOP is added only while
                                                                // ApiHelper.currentFlow is empty. currentFlow must
                                                                // not be null here, or length() throws.
                                                                if (ApiHelper.currentFlow.length() == 0) {
                                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                }
                                                                startActivity(intent);
                                                            }
                                                        } else {
                                                            String[] verificationCodes = getTransactionResp.getVerificationCodes();
                                                            //image
                                                            if (verificationCodes.length == 3) {
                                                                Intent intent = new Intent(ActivityDefaultScannedQR.this, Transc_Image_Verification.class);
                                                                intent.putExtra("hash1", verificationCodes[0]);
                                                                intent.putExtra("hash2", verificationCodes[1]);
                                                                intent.putExtra("UUID", "" + transactionUUID);
                                                                intent.putExtra("hash3", verificationCodes[2]);
                                                                intent.putExtra("requestorName", getTransactionResp.getRpName());
                                                                intent.putExtra("time", "" + getTransactionResp.getTtlSec());
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                startActivity(intent);
                                                            } else {
                                                                Intent intent = new Intent(ActivityDefaultScannedQR.this, Transc_Pin_6digit.class);
                                                                intent.putExtra("UUID", "" + transactionUUID);
                                                                intent.putExtra("requestorName", getTransactionResp.getRpName());
                                                                intent.putExtra("time", "" + getTransactionResp.getTtlSec());
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                // As in the authentication PIN branch, CLEAR_TOP is
                                                                // added only when ApiHelper.currentFlow is empty.
                                                                if (ApiHelper.currentFlow.length() == 0) {
                                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                }
                                                                startActivity(intent);
                                                            }
                                                        }
                                                    } else if (getPendingOperationResp.getRpRequestResp() != null) {
                                                        // Every value from the RP request is turned into a
                                                        // string for Add_Confirm_Device, so a null field
                                                        // arrives as the text "null".
                                                        long time = getPendingOperationResp.getRpRequestResp().getTtlSec();
                                                        Intent intent = new Intent(ActivityDefaultScannedQR.this, Add_Confirm_Device.class);
                                                        intent.putExtra("time", "" + time);
                                                        intent.putExtra("RpRequestUUID", "" + getPendingOperationResp.getRpRequestResp().getRpRequestUUID());
                                                        intent.putExtra("AccountUUID", "" + getPendingOperationResp.getRpRequestResp().getAccountUUID());
                                                        intent.putExtra("RequestType", "" + getPendingOperationResp.getRpRequestResp().getRequestType());
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        startActivity(intent);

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
                    ApiHelper.showForceExitDialog(ActivityDefaultScannedQR.this);
                }
            }
        });
    }

    /**
     * Builds a new detector and camera source and registers a surface callback and a frame
     * processor on them. onResume calls it before touching cameraSource, since onPause has
     * released the previous one.
     */
    private void startQrDetection() {
        BarcodeDetector.Builder builder = new BarcodeDetector.Builder(this);
        builder.setBarcodeFormats(0);
        qrDetector = builder.build();
        // Asks for a 1920x1080 preview with autofocus. The camera may pick the closest size it
        // supports.
        cameraSource = new CameraSource.Builder(this, qrDetector).setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true)
                .build();
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    //noinspection MissingPermission
                    if (ContextCompat.checkSelfPermission(ActivityDefaultScannedQR.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(cameraView.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(
                                ActivityDefaultScannedQR.this,
                                new String[]{android.Manifest.permission.CAMERA},
                                201
                        );
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Stops the preview when the surface goes away. onPause separately releases the
                // camera source.
                cameraSource.stop();
            }
        });
        qrDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // A frame with barcodes is handled below. An empty frame clears lastInvalidValue,
                // so the same unaccepted code alerts again once it has left the view.
                if (barcodes.size() != 0) {
                    Log.d("detectit","Detection received--------------");
                    // Only the first barcode in the frame is looked at.
                    Barcode barcode = barcodes.valueAt(0);
                    try {
                        String rawValue = barcode.rawValue;
                        // Accepts any raw value containing "QR", for example "xQRy", as long as
                        // scanEnabled is still true. scanEnabled is cleared right after the launch
                        // so later frames do not open ActivityQRScanAPI again.
                        if (rawValue != null && rawValue.contains("QR") && scanEnabled) {
                            ApiHelper.isPinSet = true;
                            Intent intent = new Intent(ActivityDefaultScannedQR.this, ActivityQRScanAPI.class);
                            intent.putExtra("sessionId",rawValue);
                            startActivity(intent);
                            scanEnabled = false;
                        } else if (!TextUtils.equals(rawValue, lastInvalidValue)) {
                            lastInvalidValue = rawValue;
                            ApiHelper.showAlertDialog(ActivityDefaultScannedQR.this, "QR code is invalid, Please scan a valid QR code.");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    lastInvalidValue = null;
                }
            }

            @Override
            public void release() {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back action with a confirmation dialog. Cancel only dismisses it,
        // and proceed opens Home and finishes this screen.
        final Dialog dialog = new Dialog(ActivityDefaultScannedQR.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the user must pick either cancel or proceed.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_alert); //This is the layout xml file for the dialog
        TextView tv_cancel = dialog.findViewById(R.id.cancel);
        Button btnProceed = dialog.findViewById(R.id.btn_proceed);
        tv_cancel.setPaintFlags(tv_cancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnProceed.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ActivityDefaultScannedQR.this, Home.class);
                startActivity(intent);
                finish();
            }
        });

        ApiHelper apiHelper = new ApiHelper();
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_scanned_qr);
        // The camera is not started here. onResume, which follows onCreate, builds and starts it.
        bindViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Release frees both the camera and the detector, which is why onResume must build new
        // ones through startQrDetection.
        cameraSource.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        startQrDetection();
        // Reset on each return to the screen, so a code can be accepted again after coming back
        // from ActivityQRScanAPI.
        scanEnabled = true;
        // If the surface survived the pause, surfaceCreated will not fire again, so start here.
        if (cameraView.getHolder().getSurface() != null && cameraView.getHolder().getSurface().isValid()
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                //noinspection MissingPermission
                cameraSource.start(cameraView.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
