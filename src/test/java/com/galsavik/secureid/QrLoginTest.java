/*
 * Drives the QR login path in three steps. reopen launches the app and taps Proceed on Splash's
 * camera explanation dialog. answerCameraRequest delivers the system's answer to the request
 * Splash made. scan runs the scanner's surface callbacks and pushes one barcode frame through
 * CameraSource. A session created at StandIns.portal() holds a transaction whose hash decides the
 * code to pick and whose uuid is checked at the service after PIN1. The second test reuses one
 * scanner controller to show that returning to it accepts another code.
 */
package com.galsavik.secureid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galsavik.secureid.ActivityNaviGation.Home;
import com.galsavik.secureid.CameraSource.ActivityDefaultScannedQR;
import com.galsavik.secureid.CameraSource.ActivityQRScanAPI;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.Host;
import stubs.PortalStandIn;
import stubs.StandIns;

/**
 * An active account opens on the QR scanner (after the camera permission);
 * a scanned QR login code opens the request it names, which is approved with PIN1.
 */
@RunWith(RobolectricTestRunner.class)
public class QrLoginTest {
    private static final String MOBILE = "9876543210", PIN1 = "1357", PIN2 = "246802";

    @Rule
    public Host host = new Host();

    @Test
    public void cameraRefusedGoesHomeThenAScannedCodeOpensItsRequestAndAnUnknownCodeIsRefused() {
        Journeys.register(host, MOBILE, PIN1, PIN2);

        // The app reopened; camera permission asked and refused: Home.
        Splash_Screen splash = reopen();
        // With the camera refused, the app goes on to Home instead of the scanner.
        answerCameraRequest(splash, PackageManager.PERMISSION_DENIED);
        host.runUntilShown(Home.class, 10000);

        // Reopened again; granted: the scanner, which shows the number.
        splash = reopen();
        // The grant is recorded in the application as well as sent in the answer, as a real Allow
        // would do.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerCameraRequest(splash, PackageManager.PERMISSION_GRANTED);
        host.runUntilShown(ActivityDefaultScannedQR.class, 10000);
        // The scanner shows the registered number with the +91 prefix.
        assertTrue(host.texts(), host.texts().contains("+91" + MOBILE));

        // A relying party's QR code: its request opens and is approved with PIN1.
        PortalStandIn.QrSession qr = StandIns.portal().createQrSession("Bank", "AUTHENTICATION", "verificationCodeChoice");
        // The session is for an authentication request using code choice, so scanning it opens
        // Auth_Image_Verification before the PIN screen.
        scan(qr.id);
        host.runUntilShown(Auth_Image_Verification.class, 30000);
        // pickCode with true taps the row whose code matches the transaction hash.
        Journeys.pickCode(host, qr.txn.hash, true);
        host.runUntilShown(Auth_4DigitPin.class, 20000);
        host.type(R.id.txt_pin_entry2, PIN1);
        host.runUntilShown(Auth_Accepted.class, 20000);
        assertTrue(host.texts(), host.texts().contains("for Bank"));
        // A resultCode of OK at the service shows the approval reached the service, not only the
        // screen.
        assertEquals("OK", StandIns.service().findTransaction(qr.txn.uuid).resultCode);

        // Back through Splash to the scanner (permission now held); a code that is no QR login.
        host.click(R.id.bt_proceed);
        // This time Splash asks nothing and goes straight to the scanner, since the camera
        // permission is already held.
        host.runUntilShown(ActivityDefaultScannedQR.class, 30000);
        scan("https://shop.example/item/42");
        // The refusal message appears on the scanner, and no request screen is awaited.
        assertTrue(host.texts(), host.texts().contains("QR code is invalid, Please scan a valid QR code."));
    }

    @Test
    public void theScannerShownAgainTakesTheNextCode() {
        Journeys.register(host, MOBILE, PIN1, PIN2);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The controller is kept so this same scanner instance can be paused and resumed later.
        ActivityController<ActivityDefaultScannedQR> scanner = Robolectric.buildActivity(ActivityDefaultScannedQR.class).setup();
        host.current = scanner.get();
        scan(StandIns.portal().createQrSession("Bank", "AUTHENTICATION", "verificationCodeChoice").id);
        host.runUntilShown(ActivityQRScanAPI.class, 10000);

        // The person comes back to the scanner and shows it the next code.
        scanner.pause().resume();
        // host.current is reset to the scanner because, after the first code, the host was
        // following the request screen it opened.
        host.current = scanner.get();
        scan(StandIns.portal().createQrSession("Shop", "AUTHENTICATION", "verificationCodeChoice").id);

        assertFalse(host.texts(), host.texts().contains("QR code is invalid"));
        // Two starts of ActivityQRScanAPI show that each code opened its own request.
        assertEquals(2, host.started.stream().filter(a -> a instanceof ActivityQRScanAPI).count());
    }

    /** A person opens the app again; Splash asks for the camera, and the person taps Allow. */
    private Splash_Screen reopen() {
        Journeys.launchApp(host);
        Splash_Screen splash = (Splash_Screen) host.current;
        // Splash's own explanation dialog comes before the system's request, and its Proceed
        // button is what makes the request.
        assertTrue(host.texts(), host.runUntil(() -> host.texts().contains("Camera Permission is needed"), 30000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_proceed).performClick();
        host.step();
        return splash;
    }

    /** The system's permission dialog answers the request Splash made. */
    private void answerCameraRequest(Splash_Screen splash, int result) {
        // The answer is delivered under 201, so the test first checks that Splash asked with that
        // same request code.
        assertEquals(201, shadowOf(splash).getLastRequestedPermission().requestCode);
        splash.onRequestPermissionsResult(201, new String[]{Manifest.permission.CAMERA}, new int[]{result});
        host.step();
    }

    /** The scanner's preview surface is created, and the camera sees the code. */
    private void scan(String raw) {
        SurfaceView view = host.current.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The surface callbacks run first, since a real preview surface exists before any frame
        // arrives.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        // The assertion fails if showFrame reports that the frame was not taken.
        assertTrue(CameraSource.showFrame(new Barcode(Barcode.QR_CODE, raw, raw)));
        host.step();
    }
}
