/*
 * Runs the whole registration through Journeys.register and checks its result three ways: the
 * account and CSR signatures recorded by StandIns.service(), the push token in the device data,
 * and the account status read back through SmartIdService. The other tests start partway, at the
 * OTP screen through openOtpScreen or at a PIN or confirmation screen launched directly. Each
 * checks one rule: a wrong OTP, an OTP from an SMS broadcast, a code typed during a resend, a
 * refused registration, a mismatched PIN, and a PIN the library rejects.
 */
package com.galsavik.secureid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galsavik.secureid.ActivityNaviGation.Home;
import com.galsavik.secureid.api.ApiHelper;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import ee.talrolor.smartid.SmartIdService;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountStatusResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountsResp;
import ee.talrolor.smartid.inter.GetAccountStatusListener;
import ee.talrolor.smartid.inter.GetAccountsListener;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;
import stubs.SmartIdStandIn;
import stubs.StandIns;

/**
 * Registering on this phone, from a fresh install to an active ID
 * on Home, against the portal and service stand-ins; then the checks of the OTP and PIN screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static final String MOBILE = "9876543210", PIN1 = "1357", PIN2 = "246802";

    @Rule
    public Host host = new Host();

    @Test
    public void registersFromFreshInstallToActiveAccountOnHome() {
        Journeys.register(host, MOBILE, PIN1, PIN2);

        // The activation text is read on Home, where register ends.
        assertTrue(host.texts(), host.texts().contains("+91" + MOBILE + " is activated on this device."));
        SmartIdStandIn.Account account = StandIns.service().accountForPhone(MOBILE);
        assertNotNull("no active account at the service", account);
        assertEquals("OK", account.auth.status);
        assertEquals("OK", account.sign.status);
        // Both CSRs were signed with the PINs the keys were encrypted with.
        long csrs = StandIns.service().signatures().stream().filter(s -> account.uuid.equals(s.get("accountUUID").getAsString())
                && "CSR".equals(s.get("transactionSource").getAsString())).count();
        // Signatures for this account with transactionSource CSR are counted. One for the
        // authentication key and one for the signing key gives 2.
        assertEquals(2, csrs);
        // The push token reached the service.
        JsonObject device = account.device.deviceData;
        // The token the app got from FirebaseMessaging must equal the one stored with the
        // account's device data.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), device.get("pushNotificationToken").getAsString());

        // The library's own view of the account must agree with the service's: the same uuid,
        // ENABLED, and a COMPLETE registration with OK.
        GetAccountStatusResp status = libraryAccountStatus();
        assertEquals(account.uuid, status.getAccountUUID());
        assertEquals("ENABLED", status.getStatus());
        assertEquals("COMPLETE", status.getRegistration().getState());
        assertEquals("OK", status.getRegistration().getResultCode());
    }

    @Test
    public void wrongOtpShowsOtpError() {
        String otp = openOtpScreen(MOBILE);
        // The wrong code is whichever of 000000 and 111111 differs from the one sent, so it is
        // wrong for any OTP.
        host.type(R.id.et_otp, otp.equals("000000") ? "111111" : "000000");
        host.runUntil(() -> host.current.findViewById(R.id.otperror).isShown(), 10000);

        assertTrue(host.current.findViewById(R.id.otperror).isShown());
        assertTrue(host.current instanceof Onboarding_Verify_OTP);
    }

    @Test
    public void smsBroadcastFillsTheOtp() {
        String otp = openOtpScreen(MOBILE);
        Activity otpScreen = host.current;
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast comes from the test's own application, so that application must hold the
        // SEND permission a receiver for SMS_RETRIEVED_ACTION can require.
        shadowOf(app).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND");
        // The intent is built as the SMS retriever delivers it, with a SUCCESS status and the
        // message text. The screen must take the code out of that text.
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(app.getPackageName())
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> " + otp + " is your SecureID OTP. FA+9qCX9VSu"));
        host.step();

        // The field is read on the OTP screen itself, which must also go on to the terms screen
        // without any typing.
        assertEquals(otp, ((TextView) otpScreen.findViewById(R.id.et_otp)).getText().toString());
        host.runUntilShown(Onboarding_Terms_Conditions.class, 10000);
    }

    @Test
    public void otpTypedBeforeTheResendReplyIsVerifiedAfterIt() {
        String first = openOtpScreen(MOBILE);
        Activity otpScreen = host.current;
        // The first send is confirmed by otpsuccess before the resend is tapped.
        host.runUntil(() -> otpScreen.findViewById(R.id.otpsuccess).isShown(), 5000);
        // The clock moves 30 seconds so any timer the screen started on the first send has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The resend and the first SMS's code typed in one turn, before the resend's reply is handled.
        otpScreen.findViewById(R.id.resendotp).performClick();
        ((TextView) otpScreen.findViewById(R.id.et_otp)).setText(first);
        host.runUntil(() -> otpScreen.findViewById(R.id.otperror).isShown() || host.current instanceof Onboarding_Terms_Conditions, 10000);
        // The extra 300 lets any later reaction settle, so a screen that first erred and then
        // moved on, or the reverse, is caught.
        host.runFor(300);

        // The typed code is checked once the reply is in, and only the last send's code is valid.
        boolean valid = first.equals(StandIns.portal().lastOtp(MOBILE));
        // If the portal sent the same code twice, the first code is still valid and the screen
        // must move on. Otherwise it must stay, with otperror showing.
        assertTrue(host.texts(), valid ? host.current instanceof Onboarding_Terms_Conditions
                : host.current == otpScreen && otpScreen.findViewById(R.id.otperror).isShown());
    }

    @Test
    public void refusedRegistrationClosesTheProgressDialog() {
        // The screen is launched with both PINs as the PIN screens pass them, but no number was
        // verified before it.
        host.launch(Onboarding_JSID_Confirmed.class, new Intent().putExtra("Pin1", PIN1).putExtra("Pin2", PIN2));
        host.click(R.id.bt_next);
        // No number was verified in this process, so the portal answers SESSION_NOT_FOUND.
        host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);

        // A dialog left open would hold the screen behind it after the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(host.current instanceof Onboarding_JSID_Confirmed);
    }

    @Test
    public void mismatchedPin1IsRefused() {
        host.launch(Onboarding_Create_4DigitPin.class, null);
        host.type(R.id.txt_pin_entry, PIN1);
        // "1358" differs from PIN1 only in its last digit, enough for the repeat check.
        host.type(R.id.txt_pin_entry1, "1358");
        // The run lets the check that follows typing finish before the error is read.
        host.runFor(300);

        TextView error = host.current.findViewById(R.id.moberror);
        assertTrue(error.isShown());
        assertEquals("Re-entered PIN does not match", error.getText().toString());
        assertTrue(host.current instanceof Onboarding_Create_4DigitPin);
    }

    @Test
    public void pinBreakingTheLibraryRulesIsRefused() {
        host.launch(Onboarding_Create_4DigitPin.class, null);
        // enterTwice waits for the screen that is already current, then types "1234" twice, which
        // the library's rules refuse.
        Journeys.enterTwice(host, Onboarding_Create_4DigitPin.class, "1234", "1234");
        host.runUntil(() -> host.current.findViewById(R.id.iv_msg).isShown(), 10000);

        assertTrue(host.current.findViewById(R.id.iv_msg).isShown());
        assertEquals("", ((TextView) host.current.findViewById(R.id.txt_pin_entry)).getText().toString());
        // Checked again after 500 to show the refusal does not lead on to another screen.
        host.runFor(500);
        assertTrue(host.current instanceof Onboarding_Create_4DigitPin);
    }

    /** Onboarding_Enter_Mobile as Create leads to it, the number typed, Next; returns the OTP sent. */
    private String openOtpScreen(String mobile) {
        // Launched directly, so the test does not depend on Splash or Create.
        host.launch(Onboarding_Enter_Mobile.class, null);
        host.type(R.id.address, mobile);
        host.click(R.id.bt_next);
        host.runUntilShown(Onboarding_Verify_OTP.class, 5000);
        host.runUntil(() -> StandIns.portal().lastOtp(mobile) != null, 10000);
        // The earlier wait's result is not checked, so this assertion gives a clear message when
        // no code arrived.
        assertNotNull("no OTP sent to " + mobile, StandIns.portal().lastOtp(mobile));
        return StandIns.portal().lastOtp(mobile);
    }

    /** The account status as the library reports it for its first account. */
    private GetAccountStatusResp libraryAccountStatus() {
        // The library is asked with the current activity as its context.
        SmartIdService service = SmartIdService.getInstance(host.current);
        AtomicReference<Object> result = new AtomicReference<>();
        // getAccounts comes first because the account uuid for getAccountStatus comes from its
        // reply. Any failure stores its SmartIdError, so the reference ends up holding either the
        // status or an error.
        service.getAccounts(ApiHelper.appName, new GetAccountsListener() {
            @Override
            public void onGetAccountsSuccess(String tag, GetAccountsResp resp) {
                service.getAccountStatus(ApiHelper.appName, resp.getAccounts().get(0).getAccountUUID(), new GetAccountStatusListener() {
                    @Override
                    public void onGetAccountStatusSuccess(String tag, GetAccountStatusResp status) {
                        result.set(status);
                    }

                    @Override
                    public void onGetAccountStatusFailed(String tag, SmartIdError error) {
                        result.set(error);
                    }
                });
            }

            @Override
            public void onGetAccountsFailed(String tag, SmartIdError error) {
                result.set(error);
            }
        });
        // Once something is stored, the assertion message prints it, so an error can be read when
        // it is not a status.
        host.runUntil(() -> result.get() != null, 10000);
        assertTrue(String.valueOf(result.get()), result.get() instanceof GetAccountStatusResp);
        return (GetAccountStatusResp) result.get();
    }
}
