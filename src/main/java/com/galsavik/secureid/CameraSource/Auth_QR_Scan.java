/*
 * Camera QR scanner: onResume builds a QR-only barcode detector and a camera source and starts the
 * camera once the preview surface exists, and onPause releases them. The processor receives
 * detections off the UI thread; it accepts the first value containing "QR", switches scanEnabled
 * off and hands the value to the next screen, while any other value raises an alert once per
 * distinct value. scanEnabled and lastInvalidValue are the state kept between detection calls.
 */
package com.galsavik.secureid.CameraSource;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galsavik.secureid.R;
import com.galsavik.secureid.api.ApiHelper;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * QR scanner opened from Home's QR button once the camera permission is granted. The first code
 * that contains "QR" goes on to ActivityQRScanAPI as "sessionId", as in ActivityDefaultScannedQR,
 * and this screen closes; Back returns to Home.
 */
public class Auth_QR_Scan extends AppCompatActivity {

    private SurfaceView cameraView;
    private CameraSource cameraSource;
    /**
     * Set false after the first accepted code, so frames still being processed cannot start the
     * next screen a second time.
     */
    private boolean scanEnabled = true;
    /**
     * Last rejected value, so a code held in view raises its alert only once; it is cleared when a
     * frame shows no code.
     */
    private String lastInvalidValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_qr_scan);
        cameraView = findViewById(R.id.surfaceView);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /** The detector and camera are built on every resume, as onPause releases them. */
    private void startQrDetection() {
        BarcodeDetector qrDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        cameraSource = new CameraSource.Builder(this, qrDetector).setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true)
                .build();
        // The callback covers a resume where the surface is not yet created; when it already
        // exists, onResume starts the camera itself.
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    //noinspection MissingPermission
                    cameraSource.start(surfaceHolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Only stops the preview; the camera source is released in onPause.
                cameraSource.stop();
            }
        });
        qrDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Empty frames clear lastInvalidValue, so the same invalid code shown again after
                // leaving view alerts again; once a code is accepted, every later frame is
                // ignored.
                if (barcodes.size() == 0 || !scanEnabled) {
                    if (barcodes.size() == 0) {
                        lastInvalidValue = null;
                    }
                    return;
                }
                // Only the first detected code of a frame is examined.
                String rawValue = barcodes.valueAt(0).rawValue;
                // Any value containing the letters QR anywhere is accepted, whatever else it
                // holds.
                if (rawValue != null && rawValue.contains("QR")) {
                    scanEnabled = false;
                    ApiHelper.isPinSet = true;
                    Intent intent = new Intent(Auth_QR_Scan.this, ActivityQRScanAPI.class);
                    intent.putExtra("sessionId", rawValue);
                    startActivity(intent);
                    // Closing this screen means Back from the next screen does not return to the
                    // scanner.
                    finish();
                } else if (!TextUtils.equals(rawValue, lastInvalidValue)) {
                    lastInvalidValue = rawValue;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ApiHelper.showAlertDialog(Auth_QR_Scan.this, "QR code is invalid, Please scan a valid QR code.");
                        }
                    });
                }
            }

            @Override
            public void release() {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        startQrDetection();
        SurfaceHolder holder = cameraView.getHolder();
        // With the surface already valid, surfaceCreated will not fire for the newly added
        // callback, so the camera is started here.
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            try {
                //noinspection MissingPermission
                cameraSource.start(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the camera; startQrDetection builds a new camera source on the next resume.
        cameraSource.release();
    }
}
