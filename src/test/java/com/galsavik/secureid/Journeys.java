/*
 * Holds static helpers, shared by several test classes, that move a Host through the app as a
 * person would. launchApp starts the launcher entry. register walks a fresh install through OTP,
 * PIN creation and activation to Home. pickCode, with shownCode, finds the verification code row
 * on a choice screen. Every step waits for its screen before typing, so callers must follow the
 * order in which the app shows screens.
 */
package com.galsavik.secureid;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.galsavik.secureid.ActivityNaviGation.Home;

import org.robolectric.RuntimeEnvironment;

import stubs.Host;
import stubs.SmartIdStandIn;
import stubs.StandIns;

import static org.robolectric.Shadows.shadowOf;

/** Steps that several job tests start from, taken as a person takes them. */
final class Journeys {
    /**
     * Never instantiated; all members are static.
     */
    private Journeys() {
    }

    static void launchApp(Host host) {
        host.launch(Splash_Screen.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Registration on a fresh install: from the launcher to Home with an active ID. */
    static Home register(Host host, String mobile, String pin1, String pin2) {
        launchApp(host);
        host.runUntilShown(Onboarding_Create_Account.class, 20000);
        // Granted before Create is tapped, so the permission is already held when the next screens
        // run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        host.click(R.id.bt_create);
        host.runUntilShown(Onboarding_Enter_Mobile.class, 5000);
        host.type(R.id.address, mobile);
        host.click(R.id.bt_next);
        host.runUntilShown(Onboarding_Verify_OTP.class, 5000);
        // The code is read from the portal once it has been sent, then typed as a person would
        // type it from the SMS.
        host.runUntil(() -> StandIns.portal().lastOtp(mobile) != null, 10000);
        host.type(R.id.et_otp, StandIns.portal().lastOtp(mobile));
        host.runUntilShown(Onboarding_Terms_Conditions.class, 10000);
        host.click(R.id.bt_proceed);
        enterTwice(host, Onboarding_Create_4DigitPin.class, pin1, pin1);
        enterTwice(host, Onboarding_Create_6DigitPin.class, pin2, pin2);
        host.runUntilShown(Onboarding_JSID_Confirmed.class, 10000);
        host.click(R.id.bt_next);
        // This screen takes PIN1 in the first field and PIN2 in the second, unlike the create
        // screens, which take a PIN and its repeat.
        enterTwice(host, Onboarding_Authenticate_4DigitPin.class, pin1, pin2);
        // Activation gets the longest wait of the journey, 60000, matching enterTwice's own wait.
        host.runUntilShown(Onboarding_JSID_Activated.class, 60000);
        host.click(R.id.bt_proceed);
        return host.runUntilShown(Home.class, 10000);
    }

    /**
     * Row i is ROWS[i], and its shown code is LEFT[i] followed by RIGHT[i]. For example, row 1 is
     * ll_2 with tv_5 and tv_6.
     */
    private static final int[] ROWS = {R.id.ll_1, R.id.ll_2, R.id.ll_3}, LEFT = {R.id.tv_1, R.id.tv_5, R.id.tv_9},
            RIGHT = {R.id.tv_2, R.id.tv_6, R.id.tv_10};

    /** On a code-choice screen the person taps the row showing the relying party's code (or, if !right, another row). */
    static void pickCode(Host host, String hash, boolean right) {
        // The expected code comes from the transaction hash, and shown is the two-character form
        // the rows display.
        String code = SmartIdStandIn.verificationCode(hash), shown = shownCode(code);
        for (int i = 0; i < 3; i++) {
            String row = ((TextView) host.current.findViewById(LEFT[i])).getText() + "" + ((TextView) host.current.findViewById(RIGHT[i])).getText();
            // With right true, the first matching row is tapped; with right false, the first
            // non-matching row, so a wrong choice is made on purpose. If no row qualifies, the
            // error lists the screen's texts.
            if (row.equals(shown) == right) {
                host.click(ROWS[i]);
                return;
            }
        }
        throw new AssertionError("code " + code + " (" + shown + ") not shown: " + host.texts());
    }

    /** The two symbols a 4-digit verification code is shown as, one for each two digits. */
    static String shownCode(String code) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i += 2) {
            // Each digit pair n becomes one character at code point n + 33, plus 104 more when n
            // is above 93. For "0512", 05 gives 38 ('&') and 12 gives 45 ('-'); a pair of 95 would
            // give 232.
            int n = Integer.parseInt(code.substring(i, i + 2));
            sb.appendCodePoint(n + 33 + (n > 93 ? 104 : 0));
        }
        return sb.toString();
    }

    /** A PIN screen's two entries (new PIN and its repeat, or PIN1 and PIN2). */
    static void enterTwice(Host host, Class<? extends Activity> screen, String first, String second) {
        host.runUntilShown(screen, 60000);
        host.type(R.id.txt_pin_entry, first);
        // The second field receives either the repeat or PIN2, depending on the screen.
        host.type(R.id.txt_pin_entry1, second);
    }
}
