/*
 * Both tests begin with startChange, which registers with fixed PINs and opens the change flow
 * from Home's drawer. The first test authenticates with the old PINs, creates and confirms new
 * ones, and checks that the service replaced the account. It then checks that a later login counts
 * the old PIN1 as a wrong attempt and accepts the new one. The second test checks the wrong-PIN
 * message and the mismatch message on the way.
 */
package com.galsavik.secureid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galsavik.secureid.ActivityNaviGation.Home;
import com.galsavik.secureid.ChangePins.Change_Auth_4DigitPin;
import com.galsavik.secureid.ChangePins.Change_Auth_6DigitPin;
import com.galsavik.secureid.ChangePins.Change_Confirm_New_Pin_Auth;
import com.galsavik.secureid.ChangePins.Change_Create_4DigitPin;
import com.galsavik.secureid.ChangePins.Change_Create_6DigitPin;
import com.galsavik.secureid.ChangePins.Change_Pin_Confirm;
import com.galsavik.secureid.ChangePins.Change_Pin_Get_Started;
import com.galsavik.secureid.ChangePins.Change_Pin_Success;
import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;
import stubs.SmartIdStandIn;
import stubs.StandIns;

/** Changing PIN1 and PIN2 from Home's drawer against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ChangePinsTest {
    /**
     * NEW1 and NEW2 keep the 4- and 6-digit lengths of PIN1 and PIN2.
     */
    private static final String MOBILE = "9876543210", PIN1 = "1357", PIN2 = "246802", NEW1 = "8642", NEW2 = "975319";

    @Rule
    public Host host = new Host();

    @Test
    public void changesBothPinsAndOnlyTheNewPin1ApprovesAfterwards() {
        // This is the account's uuid before the change, compared with the replacement afterwards.
        String oldUuid = startChange().uuid;
        host.type(R.id.txt_pin_entry2, PIN1);
        host.runUntilShown(Change_Auth_6DigitPin.class, 30000);
        host.type(R.id.txt_pin_entry2, PIN2);
        host.runUntilShown(Change_Pin_Get_Started.class, 30000);
        host.click(R.id.btn_get_started);
        Journeys.enterTwice(host, Change_Create_4DigitPin.class, NEW1, NEW1);
        Journeys.enterTwice(host, Change_Create_6DigitPin.class, NEW2, NEW2);
        host.runUntilShown(Change_Pin_Confirm.class, 60000);
        host.click(R.id.btn_proceed);
        // Confirmation takes the new PIN1 and then the new PIN2 on one screen.
        Journeys.enterTwice(host, Change_Confirm_New_Pin_Auth.class, NEW1, NEW2);
        host.runUntilShown(Change_Pin_Success.class, 60000);

        SmartIdStandIn.Account account = StandIns.service().accountForPhone(MOBILE);
        assertNotEquals("the new keys and account replace the old", oldUuid, account.uuid);
        assertNull("the old account is deleted", StandIns.service().account(oldUuid));
        host.click(R.id.btn_get_started);
        // Splash asks for the camera (QR scanner); the person declines and lands on Home.
        host.runUntil(() -> host.texts().contains("Camera Permission is needed"), 30000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        host.runUntilShown(Home.class, 10000);
        // A login transaction is created directly on the service for the new account, with the
        // display-text-and-PIN interaction. Home then has a pending request to open.
        SmartIdStandIn.Transaction login = StandIns.service().createTransaction(account.uuid, "AUTHENTICATION", "Acme Bank", "displayTextAndPIN", "Log in to Acme Bank");
        host.click(R.id.pendingtransaction);
        host.runUntilShown(Auth_4DigitPin.class, 30000);
        host.type(R.id.txt_pin_entry2, PIN1);
        // The old PIN1 must fail: the service counts exactly one wrong attempt and the app shows
        // the wrong-PIN message.
        assertTrue(host.texts(), host.runUntil(() -> account.auth.wrongAttempts == 1 && host.texts().contains("You have entered a wrong PIN"), 20000));
        host.type(R.id.txt_pin_entry2, NEW1);
        host.runUntilShown(Auth_Accepted.class, 20000);
        // The login's result code becomes OK only once the new PIN1 has been accepted.
        assertEquals("OK", login.resultCode);
    }

    @Test
    public void wrongOldPin1AndMismatchedNewPinsAreShown() {
        startChange();
        // 0000 is not PIN1, so it is rejected before the correct PIN1 is typed.
        host.type(R.id.txt_pin_entry2, "0000");
        assertTrue(host.texts(), host.runUntil(() -> host.texts().contains(host.current.getString(R.string.enteredwrong)), 20000));
        host.type(R.id.txt_pin_entry2, PIN1);
        host.runUntilShown(Change_Auth_6DigitPin.class, 30000);
        host.type(R.id.txt_pin_entry2, PIN2);
        host.runUntilShown(Change_Pin_Get_Started.class, 30000);
        host.click(R.id.btn_get_started);
        // The second entry, 8643, differs from NEW1, 8642, only in its last digit, which is enough
        // to trigger the mismatch message.
        Journeys.enterTwice(host, Change_Create_4DigitPin.class, NEW1, "8643");
        assertTrue(host.texts(), host.texts().contains("Re-entered PIN does not match"));
    }

    /** Registers and takes Home's change-PIN entry to the old PIN1 screen; returns the account. */
    private SmartIdStandIn.Account startChange() {
        Home home = Journeys.register(host, MOBILE, PIN1, PIN2);
        ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.ll_changepins).performClick();
        // The account is read once the old-PIN1 screen is open, so callers can compare its uuid
        // with the account after the change.
        host.runUntilShown(Change_Auth_4DigitPin.class, 30000);
        return StandIns.service().accountForPhone(MOBILE);
    }
}
