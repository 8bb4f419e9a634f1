/*
 * Drives three onboarding routes through the Host rule and checks what each leaves behind. The
 * employee login has its web page fetched by hand, and the redirect is fed back to the web view's
 * client. Recovery checks the ten-digit rule on the number field and that the recovery flag
 * reaches the OTP screen. The upload test reaches a confirmed account, reads the keys and
 * assessment recorded by StandIns, and then completes the registration so the submitted screen
 * moves on. ApiHelper's static fields carry values between screens, and the upload test both sets
 * and reads them.
 */
package com.galsavik.secureid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import com.galsavik.secureid.api.ApiHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import stubs.Host;
import stubs.StandIns;

/**
 * The employee login, the recovery of an account on a new device and the video
 * upload onboarding, each started as its screen reads it, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class EmployeeLoginRecoveryUploadTest {
    /**
     * Exactly ten digits. The recovery test drops the first digit to get a nine-digit entry that
     * must keep Next disabled.
     */
    private static final String MOBILE = "9876543210";

    @Rule
    public Host host = new Host();

    @Test
    public void employeeLoginCodeIsExchangedAtThePortalAndGoesOnToCreateAccount() throws Exception {
        host.launch(ActivityJioEmployeeLogin.class, null);
        host.click(R.id.bt_proceed);
        WebView web = host.runUntilShown(ActivityEmployeeWebview.class, 5000).webView;
        // The web view's part: the login page at the portal stand-in answers with the redirect.
        String page = shadowOf(web).getLastLoadedUrl();
        HttpURLConnection login = (HttpURLConnection) new URL(System.getProperty("secureid.portal")
                + page.substring(page.indexOf('/', page.indexOf("://") + 3))).openConnection();
        // Redirects are not followed, so the portal's own Location header can be read. A followed
        // redirect would return the final page and no Location header.
        login.setInstanceFollowRedirects(false);
        String redirect = login.getHeaderField("Location");
        // Passing the redirect URL to onPageFinished plays the part of the web view finishing that
        // load. The screen reacts to it by going on to account creation.
        shadowOf(web).getWebViewClient().onPageFinished(web, redirect);
        host.runUntilShown(Onboarding_Create_Account.class, 10000);
    }

    @Test
    public void recoveryNeedsTenDigitsAndReachesTheOtpScreenInRecoveryMode() {
        // The "Recovery" extra starts the screen in recovery mode, and the OTP screen must still
        // carry it at the end.
        host.launch(ActivityNoJioSim.class, new Intent().putExtra("Recovery", "Recovery"));
        host.click(R.id.bt_next);
        host.runUntilShown(ActivityRecoverDevice.class, 5000);
        host.type(R.id.address, MOBILE.substring(1));
        assertFalse(host.current.findViewById(R.id.bt_next).isEnabled());
        host.type(R.id.address, MOBILE);
        assertTrue(host.current.findViewById(R.id.bt_next).isEnabled());
        host.click(R.id.bt_next);
        Onboarding_Verify_OTP otp = host.runUntilShown(Onboarding_Verify_OTP.class, 5000);
        assertEquals("Recovery", otp.getIntent().getStringExtra("Recovery"));
        // The wait for an OTP recorded for the number shows the send request reached the portal
        // before the screen's text is checked.
        assertTrue(host.runUntil(() -> StandIns.portal().lastOtp(MOBILE) != null, 10000));
        assertTrue(host.texts(), host.texts().contains("to recover your Acme ID account"));
    }

    @Test
    public void dataUploadRegistersKeysAndTheReviewRoutesTheActivatedAccount() {
        Journeys.launchApp(host);
        host.runUntilShown(Onboarding_Create_Account.class, 20000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        host.click(R.id.bt_create);
        host.runUntilShown(Onboarding_Enter_Mobile.class, 5000);
        host.type(R.id.address, MOBILE);
        host.click(R.id.bt_next);
        host.runUntilShown(Onboarding_Verify_OTP.class, 5000);
        host.runUntil(() -> StandIns.portal().lastOtp(MOBILE) != null, 10000);
        host.type(R.id.et_otp, StandIns.portal().lastOtp(MOBILE));
        host.runUntilShown(Onboarding_Terms_Conditions.class, 10000);

        // The video assessment's outcome, which no code here delivers: a new account, not ACCOUNT_EXIST.
        ApiHelper.pendingAccountId = "NEW_ACCOUNT";
        // pendingAccountId is set before this launch so it is already in place for the upload
        // screen. The PIN extras are a four-digit and a six-digit value, as the PIN screens
        // produce.
        host.launch(ActivityDataUploading.class, new Intent().putExtra("Pin1", "1357").putExtra("Pin2", "246802"));
        host.runUntilShown(Onboarding_JSID_Confirmed.class, 60000);
        // addAccountResponse is read from ApiHelper's static field, so the account made by the
        // upload is found without a lookup by phone.
        String account = ApiHelper.addAccountResponse.getAccountUUID();
        assertNotNull(StandIns.service().account(account).auth);
        // Exactly one assessment at the portal shows the upload was sent once, not retried.
        assertEquals(1, StandIns.portal().assessments().size());

        // The back office reviews the request; the screen polls until the registration completes.
        StandIns.service().setRegistration(account, "CERTIFICATION", null);
        // The registration is changed before this launch, so the first status check
        // ActivityRecoverSubmitted makes can already find it complete.
        host.launch(ActivityRecoverSubmitted.class, null);
        host.runUntilShown(Onboarding_JSID_Activated.class, 30000);
    }
}
