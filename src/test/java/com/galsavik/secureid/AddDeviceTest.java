/*
 * Two phones are simulated in one test. Journeys.register creates the old phone's account.
 * newPhone wipes the app's stored data and process while StandIns.service() keeps the server-side
 * accounts. logIn drives the new phone to the waiting screen and returns the request meant for the
 * old phone. Each test then answers that request directly on the service with a result code and
 * follows the screens that follow from it. Every wait is bounded by the millisecond timeout passed
 * to runUntilShown or runUntil.
 */
package com.galsavik.secureid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import com.galsavik.secureid.ActivityNaviGation.Home;
import com.google.android.material.navigation.NavigationView;

import java.io.File;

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
 * Log in on a new phone with a number whose ID is on an old phone, the old
 * phone approving; and the old phone's add-device entry. One test is one phone: the old phone is
 * registered first, then the app is installed afresh (new process, no data) while the stand-ins keep
 * the account. The old phone's answer reaches the service stand-in as its library's confirmation or
 * cancelTransaction would (SmartIdStandIn.answer).
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    /**
     * PIN1 has four digits and PIN2 six, matching the 4- and 6-digit PIN screens they are typed
     * into.
     */
    private static final String MOBILE = "9876500011", PIN1 = "1357", PIN2 = "246802";

    @Rule
    public Host host = new Host();

    @Test
    public void approvedOnOldPhoneCreatesPinsAndReachesHome() throws Exception {
        Journeys.register(host, MOBILE, PIN1, PIN2);
        // This keeps the old account's uuid, device and status for comparison after the new phone
        // has registered.
        SmartIdStandIn.Account old = StandIns.service().accountForPhone(MOBILE);
        // newPhone reassigns the host field, so every later call in this test goes to the fresh
        // Host.
        newPhone();
        SmartIdStandIn.Transaction request = logIn(MOBILE);
        // The new phone shows the code the old phone's request carries.
        TextView first = host.current.findViewById(R.id.tv_1), second = host.current.findViewById(R.id.tv_2);
        // SmartIdStandIn.verificationCode derives the code from the request's hash, and
        // Journeys.shownCode formats it. The screen splits the code across two text views, so
        // their texts are joined before comparing.
        assertEquals(Journeys.shownCode(SmartIdStandIn.verificationCode(request.hash)), "" + first.getText() + second.getText());

        // OK is the result code of an approval. After it, the new phone moves on to
        // Add_Get_Started.
        StandIns.service().answer(request.uuid, "OK");
        host.runUntilShown(Add_Get_Started.class, 10000);
        host.click(R.id.bt_next);
        Journeys.enterTwice(host, Onboarding_Create_4DigitPin.class, PIN1, PIN1);
        Journeys.enterTwice(host, Onboarding_Create_6DigitPin.class, PIN2, PIN2);
        host.runUntilShown(Onboarding_JSID_Confirmed.class, 10000);
        host.click(R.id.bt_next);
        // Authentication here takes the new PIN1 and then PIN2 on one screen, both entered through
        // enterTwice.
        Journeys.enterTwice(host, Onboarding_Authenticate_4DigitPin.class, PIN1, PIN2);
        host.runUntilShown(Onboarding_JSID_Activated.class, 60000);
        host.click(R.id.bt_proceed);
        host.runUntilShown(Home.class, 10000);

        assertTrue(host.texts(), host.texts().contains("+91" + MOBILE + " is activated on this device."));
        SmartIdStandIn.Account now = StandIns.service().accountForPhone(MOBILE);
        // Adding a device creates a new account and a new device at the service. The old account
        // is left DISABLED, not removed.
        assertNotEquals(old.uuid, now.uuid);
        assertNotEquals(old.device, now.device);
        assertEquals("DISABLED", old.status);
    }

    @Test
    public void numberWithoutIdOffersOnboarding() throws Exception {
        // There is no registration first, so the service has no account for MOBILE.
        Journeys.launchApp(host);
        host.runUntilShown(Onboarding_Create_Account.class, 20000);
        host.click(R.id.tv_login);
        host.runUntilShown(Add_Login_JSID.class, 5000);
        host.type(R.id.et_mobile, MOBILE);
        host.click(R.id.bt_next);
        host.runUntil(() -> host.texts().contains("created for"), 10000);

        // (?s) lets .* match across line breaks in the joined screen texts.
        assertTrue(host.texts(), host.texts().matches("(?s).*No .* created for \\+91" + MOBILE + ".*"));
        // The phone-state permission is granted before Proceed, so the next screen starts with it
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_proceed).performClick();
        host.runUntilShown(Onboarding_Enter_Mobile.class, 5000);
    }

    @Test
    public void refusalOnOldPhoneShowsRejectedAndReturnsWithNumber() throws Exception {
        Journeys.register(host, MOBILE, PIN1, PIN2);
        newPhone();
        SmartIdStandIn.Transaction request = logIn(MOBILE);

        // What the old phone's Reject sends (Auth_Image_Verification).
        StandIns.service().answer(request.uuid, "USER_REFUSED_CONFIRMATIONMESSAGE_WITH_VC_CHOICE");
        // The refusal must show a dialog. Dismissing it returns to the login screen with the
        // number still filled in and Next enabled, so the person can retry without retyping.
        host.runUntil(() -> host.texts().contains("rejected"), 10000);
        assertTrue(host.texts(), host.texts().contains("The request was rejected on your other device."));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_proceed).performClick();
        host.runUntilShown(Add_Login_JSID.class, 5000);
        assertEquals(MOBILE, ((TextView) host.current.findViewById(R.id.et_mobile)).getText().toString());
        assertTrue(host.current.findViewById(R.id.bt_next).isEnabled());
    }

    @Test
    public void homeAddDeviceEntryOpensInstructions() {
        Home home = Journeys.register(host, MOBILE, PIN1, PIN2);
        NavigationView nav = home.findViewById(R.id.nav_view);
        // The add-device entry sits in the drawer's last header view.
        nav.getHeaderView(nav.getHeaderCount() - 1).findViewById(R.id.ll_adddevice).performClick();
        host.runUntilShown(Add_New_Device_info.class, 5000);
    }

    /** The new phone: the app installed afresh (new process, no data); the stand-ins keep the account. */
    private void newPhone() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        // list() returns null when the shared_prefs directory does not exist, hence the
        // empty-array fallback. listFiles below is guarded the same way.
        String[] prefs = new File(app.getDataDir(), "shared_prefs").list();
        for (String name : prefs == null ? new String[0] : prefs) {
            // Clearing through SharedPreferences, rather than deleting the files, also empties any
            // instance the process has cached. The preferences name is the file name without .xml.
            app.getSharedPreferences(name.replaceFirst("\\.xml$", ""), Context.MODE_PRIVATE).edit().clear().commit();
        }
        // Only the top-level files of the files directory and imageDir are deleted. Subdirectories
        // are not walked.
        for (File dir : new File[]{app.getFilesDir(), app.getDir("imageDir", Context.MODE_PRIVATE)}) {
            File[] files = dir.listFiles();
            for (File f : files == null ? new File[0] : files) f.delete();
        }
        // A new Host replaces the field, so later steps record only the new phone's screens.
        Host.newProcess();
        host = new Host();
    }

    /** From the launcher to Add_Auth_Other_Device with the number; returns the request the old phone gets. */
    private SmartIdStandIn.Transaction logIn(String mobile) {
        Journeys.launchApp(host);
        host.runUntilShown(Onboarding_Create_Account.class, 20000);
        host.click(R.id.tv_login);
        host.runUntilShown(Add_Login_JSID.class, 5000);
        host.type(R.id.et_mobile, mobile);
        host.click(R.id.bt_next);
        host.runUntilShown(Add_Auth_Other_Device.class, 10000);
        SmartIdStandIn.Account account = StandIns.service().accountForPhone(mobile);
        // Of the account's transactions still RUNNING, reduce((a, b) -> b) keeps the last one in
        // the list's order. If there is none, the app never reached the point of sending the
        // request.
        return StandIns.service().transactions(account).stream().filter(t -> "RUNNING".equals(t.state))
                .reduce((a, b) -> b).orElseThrow(() -> new AssertionError("no pending request for the old phone"));
    }
}
