package com.galsavik.secureid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Switch;
import android.widget.TextView;

import com.galsavik.secureid.ActivityNaviGation.Home;
import com.galsavik.secureid.ActivityNaviGation.Settings;
import com.galsavik.secureid.api.ApiHelper;
import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;
import stubs.SmartIdStandIn;
import stubs.StandIns;

/** Biometric app lock, locked account, idle timeout. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private static final String MOBILE = "9876543210", PIN1 = "1357", PIN2 = "246802";

    @Rule
    public final Host host = new Host();

    @Test
    public void lockSwitchedOnInSettingsGuardsTheNextStart() {
        ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        ActivityController<Home> home = Robolectric.buildActivity(Home.class, new Intent().putExtra("AccountStatus", "")).setup();
        host.current = home.get();
        ((NavigationView) home.get().findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.ll_settings).performClick();
        Settings settings = host.runUntilShown(Settings.class, 5000);
        ((Switch) settings.findViewById(R.id.simpleSwitch)).performClick();
        host.step();
        assertTrue(host.texts(), host.texts().contains("You must scan your fingerprint or face"));
        // The person leaves the app: the platform pauses and stops Home.
        home.pause().stop();

        startSplash();
        assertTrue("no biometric prompt", host.runUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, 5000));
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        host.step();
        assertTrue(host.texts(), host.texts().contains("For your security TrustPass is only used when it is unlocked"));
        assertTrue(host.current instanceof Splash_Screen);

        startSplash();
        assertTrue("no biometric prompt", host.runUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, 5000));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(host.texts(), host.runUntil(() -> !(host.current instanceof Splash_Screen), 20000));
    }

    @Test
    public void lockSwitchedOnBeforeAnyBiometricIsEnrolledIsKeptOnceOneIs() {
        ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        Settings settings = host.launch(Settings.class, null);
        ((Switch) settings.findViewById(R.id.simpleSwitch)).performClick();
        host.step();
        Intent enrol = host.external.get(host.external.size() - 1);

        // The person enrols a fingerprint in the system's screen and comes back.
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_SUCCESS);
        biometrics.setCanAuthenticate(true);
        shadowOf(settings).receiveResult(enrol, Activity.RESULT_OK, null);
        host.step();

        assertEquals("yes", new ApiHelper().getPreference(settings, "isEnabled"));
        assertTrue(host.texts(), host.texts().contains("You must scan your fingerprint or face"));
    }

    @Test
    public void biometricErrorsOnTheRequestScreensAreShown() {
        ApiHelper preferences = new ApiHelper();
        preferences.savePreference(RuntimeEnvironment.getApplication(), "isEnabled", "yes");
        for (Class<? extends Activity> screen : List.of(Auth_Image_Verification.class, Auth_4DigitPin.class, Transc_Image_Verification.class, Transc_Pin_6digit.class)) {
            // The lock is on and the app was left, but no biometric is enrolled any more.
            preferences.savePreference(RuntimeEnvironment.getApplication(), "isDestroyed", "yes");
            host.launch(screen, null);
            assertTrue("no biometric prompt", host.runUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, 5000));
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "No fingerprints enrolled.");
            host.step();
            assertTrue(screen + ": " + host.texts(), host.texts().contains("No fingerprints enrolled."));
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void tenIdleMinutesShowTheExitDialog() {
        Onboarding_Terms_Conditions screen = host.launch(Onboarding_Terms_Conditions.class, null);
        idle(Duration.ofMinutes(9));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(Duration.ofMinutes(9));
        assertFalse(host.texts(), host.texts().contains("forced to exit"));
        idle(Duration.ofMinutes(1));
        assertTrue(host.texts(), host.texts().contains("So for security reason you have been forced to exit the application."));
    }

    @Test
    public void lockedKeyShowsHomesCountdownAndReturnsToSplashAtZero() {
        Journeys.register(host, MOBILE, PIN1, PIN2);
        StandIns.service().setKeyState(account().uuid, "AUTHENTICATION", "LOCKED", 7200);
        startSplash();
        assertTrue(host.texts(), host.runUntil(() -> lockedHome() != null, 30000));
        Home home = lockedHome();
        host.step();
        assertTrue(host.texts(), host.texts().contains("It will be unblocked when the timer ends."));
        String shown = ((TextView) home.findViewById(R.id.tv_time)).getText().toString();
        assertTrue(shown, shown.matches("01:59:5\\d"));

        idle(Duration.ofHours(2));
        host.step();
        assertTrue(home.isFinishing());
        assertTrue(host.started.subList(host.started.indexOf(home), host.started.size()).stream().anyMatch(a -> a instanceof Splash_Screen));
    }

    @Test
    public void thirdWrongPinIsBlockedAndShowsMaxPinExceeded() {
        Journeys.register(host, MOBILE, PIN1, PIN2);
        SmartIdStandIn.Account account = account();
        StandIns.service().createTransaction(account.uuid, "AUTHENTICATION", "Acme Bank", "displayTextAndPIN", "Log in to Acme Bank");
        host.click(R.id.pendingtransaction);
        host.runUntilShown(Auth_4DigitPin.class, 30000);
        for (int attempt = 1; attempt <= 2; attempt++) {
            host.type(R.id.txt_pin_entry2, "000" + attempt);
            int wrong = attempt;
            assertTrue(host.texts(), host.runUntil(() -> account.auth.wrongAttempts == wrong && host.texts().contains("You have entered a wrong PIN"), 20000));
        }
        host.type(R.id.txt_pin_entry2, "0003");
        host.runUntilShown(Max_Pin_exceeded.class, 20000);
        assertTrue(host.texts(), host.texts().contains("Your account is blocked for 3 hours due to entering wrong PIN."));
    }

    private void startSplash() {
        host.launch(Splash_Screen.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.step();
    }

    private Home lockedHome() {
        for (Activity a : host.started) {
            if (a instanceof Home && "Locked".equals(a.getIntent().getStringExtra("AccountStatus"))) return (Home) a;
        }
        return null;
    }

    private static SmartIdStandIn.Account account() {
        return StandIns.service().accountForPhone(MOBILE);
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }
}
