package com.galsavik.secureid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galsavik.secureid.ActivityNaviGation.Home;
import com.galsavik.secureid.Firebase.MyFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Host;
import stubs.SmartIdStandIn;
import stubs.StandIns;

/** J13 in-app: ActivityTransactionHistory lists the authenticated session's transactions. */
@RunWith(RobolectricTestRunner.class)
public class TransactionHistoryTest {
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

    /** How many listed transactions ended on the day (rows show "MM/dd/yyyy hh:mm:ss a"). */
    private int rowsOn(String day) {
        Matcher m = Pattern.compile(Pattern.quote(day) + " \\d\\d:\\d\\d:\\d\\d").matcher(host.texts());
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    @Test
    @Config(qualifiers = "h1000dp") // a tall phone: every row of the list on screen
    public void historyListsTransactionsFromChosenDate() {
        register("9876500001");
        // The registration's key requests were done three days ago; the login is today's.
        SmartIdStandIn.Account account = StandIns.service().accountForPhone("9876500001");
        for (SmartIdStandIn.Transaction t : StandIns.service().transactions(account)) t.ended -= TimeUnit.DAYS.toMillis(3);
        authenticate();
        String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
        String earlier = new SimpleDateFormat("MM/dd/yyyy").format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)));

        host.launch(ActivityTransactionHistory.class, null);
        host.runUntil(() -> rowsOn(today) > 0, 10000);
        assertTrue(host.texts(), host.texts().contains("SecureID | AUTHENTICATION | COMPLETE (OK)"));
        assertEquals(1, rowsOn(today));
        assertEquals(0, rowsOn(earlier));

        tap(R.id.gotodate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -4);
        picker.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> rowsOn(earlier) > 0, 10000);
        assertEquals(2, rowsOn(earlier));
        assertEquals(1, rowsOn(today));
        assertTrue(host.texts().contains("SIGNATURE"));
    }

    @Test
    public void withoutAuthenticatedSessionShowsAccountAlert() {
        host.launch(ActivityTransactionHistory.class, null);
        host.runUntil(() -> host.texts().contains("Account Alert!"), 10000);
        assertTrue(host.texts(), host.texts().contains("Something Went wrong. Please try again"));
    }
}
