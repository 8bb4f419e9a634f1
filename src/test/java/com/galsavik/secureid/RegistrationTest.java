package com.galsavik.secureid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.galsavik.secureid.ActivityNaviGation.Home;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;
import stubs.StandIns;

/**
 * Job J3 (with B2, B3): registering on this phone, from a fresh install to an active ID on Home,
 * against the portal and service stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static final String MOBILE = "9876543210", PIN1 = "1357", PIN2 = "246802";

    private Host host;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        StandIns.stop();
    }

    @Test
    public void registersFromFreshInstallToHome() {
        register(host, MOBILE, PIN1, PIN2);
        assertTrue(host.texts(), host.texts().contains("+91" + MOBILE));
    }

    /**
     * A registered account, as a person makes it on a fresh install: launch, Create, mobile
     * number, the OTP the portal stand-in sent, terms, PIN1 and PIN2 twice, activation with both
     * PINs; returns on Home.
     */
    private static Home register(Host host, String mobile, String pin1, String pin2) {
        Application app = RuntimeEnvironment.getApplication();
        host.launch(Splash_Screen.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.runUntilShown(Onboarding_Create_Account.class, 20000);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        click(host, R.id.bt_create);
        host.runUntilShown(Onboarding_Enter_Mobile.class, 5000);
        type(host, R.id.address, mobile);
        click(host, R.id.bt_next);
        host.runUntilShown(Onboarding_Verify_OTP.class, 5000);
        host.runUntil(() -> StandIns.portal().lastOtp(mobile) != null, 10000);
        type(host, R.id.et_otp, StandIns.portal().lastOtp(mobile));
        host.runUntilShown(Onboarding_Terms_Conditions.class, 10000);
        click(host, R.id.bt_proceed);
        enterTwice(host, Onboarding_Create_4DigitPin.class, pin1);
        enterTwice(host, Onboarding_Create_6DigitPin.class, pin2);
        host.runUntilShown(Onboarding_JSID_Confirmed.class, 10000);
        click(host, R.id.bt_next);
        enterTwice(host, Onboarding_Authenticate_4DigitPin.class, pin1, pin2);
        host.runUntilShown(Onboarding_JSID_Activated.class, 60000);
        click(host, R.id.bt_proceed);
        return host.runUntilShown(Home.class, 10000);
    }

    private static void enterTwice(Host host, Class<? extends Activity> screen, String first, String... second) {
        host.runUntilShown(screen, 60000);
        type(host, R.id.txt_pin_entry, first);
        type(host, R.id.txt_pin_entry1, second.length > 0 ? second[0] : first);
    }

    private static void type(Host host, int id, String text) {
        ((TextView) host.current.findViewById(id)).setText(text);
        host.step();
    }

    private static void click(Host host, int id) {
        host.current.findViewById(id).performClick();
        host.step();
    }
}
