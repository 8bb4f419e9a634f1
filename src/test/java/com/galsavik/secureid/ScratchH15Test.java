package com.galsavik.secureid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.galsavik.secureid.ChangePins.ActivitySmartIDCreation_forChange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import stubs.Host;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ScratchH15Test {
    Host host = new Host();

    @Before public void up() throws Exception { StandIns.start(); }
    @After public void down() { StandIns.stop(); }

    @Test public void employee() throws Exception {
        host.launch(ActivityJioEmployeeLogin.class, null);
        host.current.findViewById(R.id.bt_proceed).performClick();
        ActivityEmployeeWebview web = host.runUntilShown(ActivityEmployeeWebview.class, 5000);
        String page = shadowOf(web.webView).getLastLoadedUrl();
        System.out.println("PAGE " + page);
        String origin = System.getProperty("secureid.portal");
        URL u = new URL(origin + page.substring(page.indexOf('/', 8)));
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setInstanceFollowRedirects(false);
        String loc = c.getHeaderField("Location");
        System.out.println("LOC " + c.getResponseCode() + " " + loc);
        WebViewClient client = shadowOf(web.webView).getWebViewClient();
        client.onPageStarted(web.webView, loc, null);
        client.onPageFinished(web.webView, loc);
        host.runUntil(() -> host.current instanceof Onboarding_Create_Account, 10000);
        System.out.println("EMP " + host.current.getClass().getSimpleName() + " " + host.texts());
    }

    @Test public void recovery() throws Exception {
        host.launch(ActivityNoJioSim.class, new Intent().putExtra("Recovery", "Recovery"));
        System.out.println("NOJIO " + host.texts());
        host.current.findViewById(R.id.bt_next).performClick();
        ActivityRecoverDevice rd = host.runUntilShown(ActivityRecoverDevice.class, 5000);
        ((TextView) rd.findViewById(R.id.address)).setText("98765");
        System.out.println("short enabled=" + rd.findViewById(R.id.bt_next).isEnabled());
        ((TextView) rd.findViewById(R.id.address)).setText("9876543210");
        System.out.println("10 enabled=" + rd.findViewById(R.id.bt_next).isEnabled());
        rd.findViewById(R.id.bt_next).performClick();
        host.runUntilShown(Onboarding_Verify_OTP.class, 5000);
        host.runFor(1500);
        System.out.println("OTP " + host.texts() + " otp=" + StandIns.portal().lastOtp("9876543210"));
    }

    @Test public void others() throws Exception {
        for (Class<? extends android.app.Activity> c : java.util.List.of(ActivityIntroWebview.class, ActivityGoldAlert.class,
                ActivityInternet.class, ScannerActivity.class, ActivitySmartIDCreation_forChange.class, ActivityVideoCapture.class,
                ActivityNumberSelection.class, ActivityRecoverNumberSelection.class, ActivityRecoverSubmitted.class)) {
            try {
                host.launch(c, null);
                host.runFor(1500);
                System.out.println("OK " + c.getSimpleName() + " -> " + host.current.getClass().getSimpleName() + ": " + host.texts());
            } catch (Throwable t) {
                System.out.println("FAIL " + c.getSimpleName());
                t.printStackTrace(System.out);
            }
        }
    }

    @Test public void upload() throws Exception {
        String mobile = "9876543210";
        host.launch(ActivityRecoverDevice.class, new Intent().putExtra("Recovery", "Recovery"));
        ((TextView) host.current.findViewById(R.id.address)).setText(mobile);
        new com.galsavik.secureid.api.ApiHelper().savePreference(host.current, com.galsavik.secureid.api.ApiHelper.KEY_PHONE_NUMBER, mobile);
        host.current.findViewById(R.id.bt_next).performClick();
        host.runUntilShown(Onboarding_Verify_OTP.class, 5000);
        host.runUntil(() -> StandIns.portal().lastOtp(mobile) != null, 10000);
        ((TextView) host.current.findViewById(R.id.et_otp)).setText(StandIns.portal().lastOtp(mobile));
        host.runUntilShown(Onboarding_Terms_Conditions.class, 10000);
        com.galsavik.secureid.api.ApiHelper.pendingAccountId = "NEW";
        host.launch(ActivityDataUploading.class, new Intent().putExtra("Pin1", "1357").putExtra("Pin2", "246802"));
        try { ((ActivityDataUploading) host.current).registerAccount("1357", "246802", "tok"); } catch (Throwable t) { t.printStackTrace(System.out); }
        host.runUntil(() -> host.current instanceof Onboarding_JSID_Confirmed, 60000);
        System.out.println("UP " + host.current.getClass().getSimpleName() + ": " + host.texts());
        System.out.println("ASSESS " + StandIns.portal().assessments());
    }

    @Test public void simSelection() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        host.launch(Splash_Screen.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.runUntilShown(Onboarding_Create_Account.class, 20000);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.SEND_SMS);
        android.telephony.SubscriptionInfo info = org.robolectric.shadows.SubscriptionInfoBuilder.newBuilder()
            .setId(7).setSimSlotIndex(0).setCarrierName("Jio 4G").setDisplayName("Jio").setIccId("8991").setCountryIso("in").setMcc(405).setMnc(857).buildSubscriptionInfo();
        shadowOf(app.getSystemService(android.telephony.SubscriptionManager.class)).setActiveSubscriptionInfos(info);
        host.launch(ActivityRecoverNumberSelection.class, null);
        System.out.println("SEL " + host.texts() + " next=" + host.current.findViewById(R.id.bt_next).isEnabled());
        host.current.findViewById(R.id.bt_next).performClick();
        host.step();
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getSmsManagerForSubscriptionId(7)).getLastSentTextMessageParams();
        System.out.println("SMS " + (sms == null ? null : sms.getDestinationAddress() + " " + sms.getText()));
        StandIns.portal().receiveSms("9876543210", sms.getText());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        host.runUntil(() -> host.current instanceof Onboarding_Verify_OTP, 10000);
        host.runFor(1000);
        System.out.println("SELOTP " + host.current.getClass().getSimpleName() + " " + host.texts() + " extra=" + host.current.getIntent().getStringExtra("Recovery") + " otp=" + StandIns.portal().lastOtp("9876543210"));
    }

    @Test public void video() throws Exception {
        android.hardware.Camera.CameraInfo ci = new android.hardware.Camera.CameraInfo();
        ci.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(1, ci);
        host.launch(ActivityVideoCapture.class, null);
        android.view.SurfaceView sv = host.current.findViewById(R.id.surfaceView);
        for (android.view.SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sv.getHolder());
        host.current.findViewById(R.id.btn_record).performClick();
        System.out.println("REC " + host.texts());
        host.current.findViewById(R.id.btn_record).performClick();
        System.out.println("VID finishing=" + host.current.isFinishing() + " data=" + com.galsavik.secureid.api.ApiHelper.pendingRequestData);
    }
}
