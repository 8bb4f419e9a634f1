/*
 * Tests the transaction history screen. A registration leaves two key requests at the service,
 * which are moved three days back. The portal session is then authenticated with PIN1 in the way
 * ActivityChangeNumber does it, which adds today's transaction. Row dates on the history screen
 * are counted per day: by default only today's row is listed, and picking a start date four days
 * back also shows the older ones. Without an authenticated session the screen shows an account
 * alert.
 */
package com.galsavik.secureid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.galsavik.secureid.Firebase.MyFirebaseMessagingService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

/**
 * The history in the app: ActivityTransactionHistory lists the transactions of the portal session's
 * authenticated account (the session is authenticated as ActivityChangeNumber does it, with PIN1).
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionHistoryTest {
    private static final String MOBILE = "9876500001", PIN1 = "7391", PIN2 = "482915";
    @Rule
    public Host host = new Host();

    /** How many listed transactions ended on the day (rows show "MM/dd/yyyy hh:mm:ss a"). */
    private int rowsOn(String day) {
        // Counts occurrences in all screen text of the day followed by a time such as " 09:41:05".
        // The quoted day keeps its slashes literal, and each listed transaction contributes one
        // match.
        Matcher m = Pattern.compile(Pattern.quote(day) + " \\d\\d:\\d\\d:\\d\\d").matcher(host.texts());
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    private static String day(int daysAgo) {
        // The day n×24 hours before now, in the device's default time zone and the same MM/dd/yyyy
        // form the rows use.
        return new SimpleDateFormat("MM/dd/yyyy").format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo)));
    }

    @Test
    @Config(qualifiers = "h1000dp") // a tall phone: every row of the list on screen
    public void historyListsTransactionsFromChosenDate() {
        Journeys.register(host, MOBILE, PIN1, PIN2);
        // The registration's two key requests ended three days ago.
        SmartIdStandIn.Account account = StandIns.service().accountForPhone(MOBILE);
        // Every transaction the registration left gets its end time moved back three days, so none
        // of them falls on today.
        for (SmartIdStandIn.Transaction t : StandIns.service().transactions(account)) t.ended -= TimeUnit.DAYS.toMillis(3);
        host.launch(ActivityChangeNumber.class, null);
        host.click(R.id.bt_create);
        // This bare receive intent has no extras; it stands for the push the portal-session
        // authentication waits for, after which the PIN screen opens.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")).create().startCommand(0, 1);
        host.runUntilShown(Auth_4DigitPin.class, 20000);
        host.type(R.id.txt_pin_entry2, PIN1);
        // Reaching ActivityChangeMobileEnterManually shows PIN1 was accepted and the session is
        // authenticated.
        host.runUntil(() -> host.started.stream().anyMatch(a -> a instanceof ActivityChangeMobileEnterManually), 30000);

        host.launch(ActivityTransactionHistory.class, null);
        host.runUntil(() -> rowsOn(day(0)) > 0, 10000);
        assertTrue(host.texts(), host.texts().contains("SecureID | AUTHENTICATION | COMPLETE (OK)"));
        // Only the session authentication ended today, and the three-day-old registration requests
        // are outside the default range.
        assertEquals(1, rowsOn(day(0)));
        assertEquals(0, rowsOn(day(3)));

        host.click(R.id.gotodate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker must not allow a date after now.
        assertTrue(picker.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        Calendar from = Calendar.getInstance();
        // Four days back is before the shifted registration requests, so picking it brings them
        // into the list.
        from.add(Calendar.DAY_OF_MONTH, -4);
        picker.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> rowsOn(day(3)) > 0, 10000);
        // Both registration requests now appear on their day, and today's row stays.
        assertEquals(2, rowsOn(day(3)));
        assertEquals(1, rowsOn(day(0)));
        assertTrue(host.texts().contains("SIGNATURE"));
    }

    @Test
    public void withoutAuthenticatedSessionShowsAccountAlert() {
        // No session was authenticated in this test, so the screen gets no account and is expected
        // to show the alert.
        host.launch(ActivityTransactionHistory.class, null);
        host.runUntil(() -> host.texts().contains("Account Alert!"), 10000);
        assertTrue(host.texts(), host.texts().contains("Something Went wrong. Please try again"));
    }
}
