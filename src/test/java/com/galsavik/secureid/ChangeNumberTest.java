package com.galsavik.secureid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galsavik.secureid.ActivityNaviGation.Home;
import com.galsavik.secureid.Firebase.MyFirebaseMessagingService;
import com.galsavik.secureid.api.ApiHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;
import stubs.StandIns;

/** J12 in-app: ActivityChangeNumber -> ... -> ActivityChangeNumberAccountSuccess, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ChangeNumberTest {
    private static final String PIN1 = "7391", PIN2 = "482915";
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        StandIns.stop();
    }

    private void type(int id, String text) {
        ((TextView) host.current.findViewById(id)).setText(text);
        host.step();
    }

    private void tap(int id) {
        host.current.findViewById(id).performClick();
        host.step();
    }

    /** Registers the number on this phone as a person does (J3) and lands on Home. */
    private void register(String phone) {
        host.launch(Splash_Screen.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.runUntilShown(Onboarding_Create_Account.class, 30000);
        tap(R.id.bt_create);
        host.runUntilShown(Onboarding_Enter_Mobile.class, 5000);
        type(R.id.address, phone);
        tap(R.id.bt_next);
        host.runUntilShown(Onboarding_Verify_OTP.class, 5000);
        host.runUntil(() -> StandIns.portal().lastOtp(phone) != null, 10000);
        type(R.id.et_otp, StandIns.portal().lastOtp(phone));
        host.runUntilShown(Onboarding_Terms_Conditions.class, 10000);
        tap(R.id.bt_proceed);
        host.runUntilShown(Onboarding_Create_4DigitPin.class, 5000);
        type(R.id.txt_pin_entry, PIN1);
        type(R.id.txt_pin_entry1, PIN1);
        host.runUntilShown(Onboarding_Create_6DigitPin.class, 10000);
        type(R.id.txt_pin_entry, PIN2);
        type(R.id.txt_pin_entry1, PIN2);
        host.runUntilShown(Onboarding_JSID_Confirmed.class, 10000);
        tap(R.id.bt_next);
        host.runUntilShown(Onboarding_Authenticate_4DigitPin.class, 60000);
        type(R.id.txt_pin_entry, PIN1);
        type(R.id.txt_pin_entry1, PIN2);
        host.runUntilShown(Onboarding_JSID_Activated.class, 60000);
        tap(R.id.bt_proceed);
        host.runUntilShown(Home.class, 10000);
    }

    /** The portal's push for a pending request; the app fetches the request and shows its PIN screen. */
    private void push() {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "gcm");
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the app until a screen of the class is started, and takes the newest as the one shown. */
    private <T extends Activity> T shown(Class<T> cls, long ms) {
        host.runUntil(() -> host.started.stream().anyMatch(a -> cls.isInstance(a) && !a.isFinishing()), ms);
        Activity found = host.started.stream().filter(a -> cls.isInstance(a) && !a.isFinishing()).reduce((a, b) -> b)
                .orElseThrow(() -> new AssertionError("no " + cls.getSimpleName() + ": " + host.texts()));
        host.current = found;
        return cls.cast(found);
    }

    /** ActivityChangeNumber authenticates the stored number; the person approves with PIN1. */
    private void authenticate() {
        host.launch(ActivityChangeNumber.class, null);
        tap(R.id.bt_create);
        push();
        shown(Auth_4DigitPin.class, 20000);
        type(R.id.txt_pin_entry2, PIN1);
        shown(ActivityChangeMobileEnterManually.class, 30000);
    }

    @Test
    public void changeOfNumberWithOtpStoresNewNumber() {
        register("9876500001");
        authenticate();
        type(R.id.address, "98765000");
        assertEquals(View.VISIBLE, host.current.findViewById(R.id.moberror).getVisibility());
        assertFalse(host.current.findViewById(R.id.bt_next).isEnabled());
        type(R.id.address, "9876500002");
        tap(R.id.bt_next);

        shown(ActivityChangeNumberOTPTrigger.class, 5000);
        host.runUntil(() -> StandIns.portal().lastOtp("9876500002") != null, 10000);
        type(R.id.et_otp, "000000".equals(StandIns.portal().lastOtp("9876500002")) ? "111111" : "000000");
        host.runUntil(() -> host.current.findViewById(R.id.otperror).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, host.current.findViewById(R.id.otperror).getVisibility());
        type(R.id.et_otp, StandIns.portal().lastOtp("9876500002"));

        shown(ActivityChangeNumberConfirm.class, 10000);
        assertTrue(host.texts().contains("to be changed to 9876500002"));
        tap(R.id.bt_next);
        push();
        shown(Transc_Pin_6digit.class, 20000);
        type(R.id.txt_pin_entry2, PIN2);

        shown(ActivityChangeNumberAccountSuccess.class, 30000);
        assertTrue(host.texts().contains("9876500002"));
        assertEquals("9876500002", new ApiHelper().getStoredPreference(host.current, ApiHelper.mobileNumberKey));
        assertTrue(StandIns.service().accountForPhone("9876500002") != null);
        tap(R.id.bt_proceed);
        shown(Home.class, 5000);
        assertTrue(host.texts().contains("+919876500002"));
    }
}
