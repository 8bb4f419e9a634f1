/*
 * Drives a registered app through relying-party requests and checks the outcome both on screen and
 * at the service. Each test registers through Journeys.register, then creates transactions with
 * service.createTransaction. Each transaction reaches the app in one of two ways: a click on the
 * pending-transaction button, or push(), which starts MyFirebaseMessagingService with a receive
 * intent. The test then waits with next() for each expected screen before acting on it. Checks
 * cover screen texts and, at the service, the transaction's state, resultCode and recorded
 * signatures. push() reads the account field, so it may only be called after the test has assigned
 * account following registration.
 */
package com.galsavik.secureid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.galsavik.secureid.Firebase.MyFirebaseMessagingService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.SmartIdStandIn;
import stubs.StandIns;

/**
 * Requests that a relying party starts at the service reach the
 * registered account by Home's check or by a push, and are approved with PIN1 or PIN2, refused,
 * or answered with a wrong code.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    /**
     * PIN1 is four digits for the Auth_4DigitPin screen and PIN2 six digits for Transc_Pin_6digit;
     * both must match what Journeys.register was given.
     */
    private static final String MOBILE = "9876543210", PIN1 = "1357", PIN2 = "246802";

    @Rule
    public Host host = new Host();
    /**
     * Taken fresh in setUp for every test.
     */
    private SmartIdStandIn service;
    /**
     * Assigned by each test right after registration; push() puts its uuid into every intent.
     */
    private SmartIdStandIn.Account account;

    @Before
    public void setUp() {
        service = StandIns.service();
    }

    @Test
    public void authenticationsFromHomesCheckAndFromPushesAreApprovedRefusedOrEndedByAWrongCode() {
        // Registration has to come first, because accountForPhone only finds the account once the
        // app has registered it.
        Journeys.register(host, MOBILE, PIN1, PIN2);
        account = service.accountForPhone(MOBILE);

        // Nothing pending.
        host.click(R.id.pendingtransaction);
        // runUntil returns whether the condition came true within the limit of 20000; host.texts()
        // is the failure message, so a failure shows what was on screen.
        assertTrue(host.texts(), host.runUntil(() -> host.texts().contains("There is no pending request"), 20000));

        // Found by Home's check, the right code, a wrong PIN1, then PIN1.
        SmartIdStandIn.Transaction first = service.createTransaction(account.uuid, "AUTHENTICATION", "Bank", "verificationCodeChoice", null);
        // The transaction already exists at the service when the button is clicked, so Home's
        // check finds it and opens the verification screen.
        host.click(R.id.pendingtransaction);
        next(Auth_Image_Verification.class);
        // true picks the code matching the transaction's hash; the refusal and wrong-code cases
        // below pass false.
        Journeys.pickCode(host, first.hash, true);
        next(Auth_4DigitPin.class);
        // "9999" differs from PIN1 "1357"; the next check shows a wrong PIN leaves the transaction
        // RUNNING, so PIN1 can still approve it on the same screen.
        host.type(R.id.txt_pin_entry2, "9999");
        assertTrue(host.texts(), host.runUntil(() -> host.texts().contains("You have entered a wrong PIN"), 20000));
        assertEquals("RUNNING", service.findTransaction(first.uuid).state);
        host.type(R.id.txt_pin_entry2, PIN1);
        next(Auth_Accepted.class);
        assertTrue(host.texts(), host.texts().contains("for Bank"));
        // Approval is proven at the service: some recorded signature must carry this transaction's
        // UUID in its transactionUUID field.
        assertTrue(service.signatures().stream().anyMatch(s -> first.uuid.equals(s.get("transactionUUID").getAsString())));

        // A push opens the request; a wrong code ends it.
        SmartIdStandIn.Transaction second = service.createTransaction(account.uuid, "AUTHENTICATION", "Shop", "verificationCodeChoice", null);
        push(second.uuid);
        next(Auth_Image_Verification.class);
        // The transaction UUID from the push must travel to the opened screen as its "UUID" extra.
        assertEquals(second.uuid, host.current.getIntent().getStringExtra("UUID"));
        Journeys.pickCode(host, second.hash, false);
        assertTrue(host.texts(), host.runUntil(() -> host.texts().contains("Please restart authentication process for Shop"), 20000));
        // Picking the wrong code ends the transaction at the service with resultCode WRONG_VC, not
        // just on screen.
        assertEquals("WRONG_VC", service.findTransaction(second.uuid).resultCode);

        // Refused.
        SmartIdStandIn.Transaction third = service.createTransaction(account.uuid, "AUTHENTICATION", "Mail", "verificationCodeChoice", null);
        push(third.uuid);
        next(Auth_Image_Verification.class);
        host.click(R.id.btn_reject);
        next(Auth_Reject.class);
        assertTrue(host.texts(), host.texts().contains("for Mail"));
        // Only the prefix is checked here, unlike the signing refusal below, which must equal
        // USER_REFUSED exactly; the message shows the actual code on failure.
        assertTrue(service.findTransaction(third.uuid).resultCode, service.findTransaction(third.uuid).resultCode.startsWith("USER_REFUSED"));
    }

    @Test
    public void signingApprovedWithPin2OrRefusedAndAnRpRequestConfirmedOnAddConfirmDevice() {
        Journeys.register(host, MOBILE, PIN1, PIN2);
        account = service.accountForPhone(MOBILE);

        // A signing request by push, the right code and PIN2.
        SmartIdStandIn.Transaction signing = service.createTransaction(account.uuid, "SIGNATURE", "Bank", "verificationCodeChoice", "Pay 100");
        push(signing.uuid);
        // A SIGNATURE transaction opens Transc_Image_Verification and then the six-digit PIN
        // screen, not the Auth_ screens.
        next(Transc_Image_Verification.class);
        Journeys.pickCode(host, signing.hash, true);
        next(Transc_Pin_6digit.class);
        host.type(R.id.txt_pin_entry2, PIN2);
        next(Auth_Accepted.class);
        assertTrue(host.texts(), host.texts().contains("Authorization"));
        // Both the UUID and the transactionType SIGNATURE must match, so a signature made with the
        // authentication key would not pass.
        assertTrue(service.signatures().stream().anyMatch(s -> signing.uuid.equals(s.get("transactionUUID").getAsString())
                && "SIGNATURE".equals(s.get("transactionType").getAsString())));

        // A signing request refused.
        SmartIdStandIn.Transaction refused = service.createTransaction(account.uuid, "SIGNATURE", "Shop", "verificationCodeChoice", "Pay 5");
        push(refused.uuid);
        next(Transc_Image_Verification.class);
        host.click(R.id.btn_reject);
        next(Auth_Reject.class);
        assertTrue(host.texts(), host.texts().contains("Authorization Request Rejected"));
        assertEquals("USER_REFUSED", service.findTransaction(refused.uuid).resultCode);

        // An RP request by push, confirmed, then approved as an authentication.
        service.createRpRequest(account.uuid, "AUTHENTICATION", "Portal", null);
        // With null, the intent carries only accountUUID and no transactionUUID, and the app is
        // expected to open Add_Confirm_Device for the RP request.
        push(null);
        next(Add_Confirm_Device.class);
        host.click(R.id.bt_proceed);
        next(Auth_Image_Verification.class);
        // The transaction created by proceeding is not handed to the test, so it is taken as the
        // last in the account's list, which assumes transactions() keeps creation order.
        SmartIdStandIn.Transaction created = service.transactions(account).get(service.transactions(account).size() - 1);
        Journeys.pickCode(host, created.hash, true);
        next(Auth_4DigitPin.class);
        host.type(R.id.txt_pin_entry2, PIN1);
        next(Auth_Accepted.class);
        assertTrue(host.texts(), host.texts().contains("for Portal"));
        assertTrue(service.signatures().stream().anyMatch(s -> created.uuid.equals(s.get("transactionUUID").getAsString())));
    }

    /** FCM hands a push to the app's service. */
    private void push(String transactionUUID) {
        // The action is the one FCM uses to deliver a message; accountUUID is always set, and
        // transactionUUID only when given.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("accountUUID", account.uuid);
        if (transactionUUID != null) intent.putExtra("transactionUUID", transactionUUID);
        // The service is created and started directly with flags 0 and start id 1, without going
        // through FCM.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /** Runs until a screen of this class opens anew. */
    private void next(Class<? extends Activity> cls) {
        // The current screen is captured first, so an instance of the same class that is already
        // showing does not count as the next one.
        Activity before = host.current;
        // The result of this wait is not checked here; runUntilShown with a limit of 1 then
        // asserts the screen with hardly any further running.
        host.runUntil(() -> host.current != before && cls.isInstance(host.current), 20000);
        host.runUntilShown(cls, 1);
    }
}
