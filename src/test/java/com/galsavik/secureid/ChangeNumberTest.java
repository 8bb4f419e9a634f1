/*
 * One journey test with two helpers. push imitates the portal's Firebase message by starting the
 * messaging service with a receive intent. shown waits for a screen and makes it host.current. The
 * test passes through the PIN1 request, number entry with a too-short number first, the OTP with a
 * wrong code first, and the PIN2 request. It then checks the stored preference, the service
 * account and Home's text.
 */
package com.galsavik.secureid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.galsavik.secureid.ActivityNaviGation.Home;
import com.galsavik.secureid.Firebase.MyFirebaseMessagingService;
import com.galsavik.secureid.api.ApiHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.StandIns;

/**
 * The change of number in the app, which nothing starts: ActivityChangeNumber (authenticate with PIN1) -> new number ->
 * OTP -> ActivityChangeNumberConfirm (authorise with PIN2) -> ActivityChangeNumberAccountSuccess.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeNumberTest {
    private static final String OLD = "9876500001", NEW = "9876500002", PIN1 = "7391", PIN2 = "482915";
    @Rule
    public Host host = new Host();

    /** The portal's push for a request it started; the app fetches the request and opens its PIN screen. */
    private void push() {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "gcm");
        // create() followed by startCommand delivers the intent the way an arriving push would,
        // with no flags and start id 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the app until a screen of the class is open, and takes the newest as the one shown. */
    private void shown(Class<? extends Activity> cls, long ms) {
        // This searches every started activity that is not finishing, because the PIN screens are
        // opened from the push service rather than from the screen on top.
        host.runUntil(() -> host.started.stream().anyMatch(a -> cls.isInstance(a) && !a.isFinishing()), ms);
        // reduce((a, b) -> b) keeps the last match, the one started most recently.
        host.current = host.started.stream().filter(a -> cls.isInstance(a) && !a.isFinishing()).reduce((a, b) -> b)
                .orElseThrow(() -> new AssertionError("no " + cls.getSimpleName() + ": " + host.texts()));
    }

    @Test
    public void changeOfNumberWithOtpStoresNewNumber() {
        Journeys.register(host, OLD, PIN1, PIN2);
        host.launch(ActivityChangeNumber.class, null);
        host.click(R.id.bt_create);
        push();
        shown(Auth_4DigitPin.class, 20000);
        host.type(R.id.txt_pin_entry2, PIN1);

        shown(ActivityChangeMobileEnterManually.class, 30000);
        // Eight digits, two fewer than NEW, must show the number error and keep Next disabled.
        host.type(R.id.address, "98765000");
        assertEquals(View.VISIBLE, host.current.findViewById(R.id.moberror).getVisibility());
        assertFalse(host.current.findViewById(R.id.bt_next).isEnabled());
        host.type(R.id.address, NEW);
        host.click(R.id.bt_next);

        shown(ActivityChangeNumberOTPTrigger.class, 5000);
        host.runUntil(() -> StandIns.portal().lastOtp(NEW) != null, 10000);
        // The wrong code must differ from the real one. If the portal's OTP happens to be 000000,
        // 111111 is typed instead.
        host.type(R.id.et_otp, "000000".equals(StandIns.portal().lastOtp(NEW)) ? "111111" : "000000");
        host.runUntil(() -> host.current.findViewById(R.id.otperror).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, host.current.findViewById(R.id.otperror).getVisibility());
        // Typing the real OTP over the wrong one is enough to move on; no button press is needed.
        host.type(R.id.et_otp, StandIns.portal().lastOtp(NEW));

        shown(ActivityChangeNumberConfirm.class, 10000);
        assertTrue(host.texts(), host.texts().contains("to be changed to " + NEW));
        host.click(R.id.bt_next);
        // A second push is needed because the PIN2 authorisation is a separate request from the
        // first.
        push();
        shown(Transc_Pin_6digit.class, 20000);
        host.type(R.id.txt_pin_entry2, PIN2);

        shown(ActivityChangeNumberAccountSuccess.class, 30000);
        assertTrue(host.texts(), host.texts().contains(NEW));
        // This checks the number the app stored, not only the screen text. The service must also
        // now hold an account for NEW.
        assertEquals(NEW, new ApiHelper().getStoredPreference(host.current, ApiHelper.mobileNumberKey));
        assertNotNull(StandIns.service().accountForPhone(NEW));
        host.click(R.id.bt_proceed);
        shown(Home.class, 5000);
        assertTrue(host.texts(), host.texts().contains("+91" + NEW));
    }
}
