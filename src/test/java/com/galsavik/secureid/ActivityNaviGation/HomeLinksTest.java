/*
 * Robolectric tests that launch Home directly with an AccountStatus extra, after seeding the
 * number and country code in shared preferences, then drive taps and back presses. host.external
 * collects the intents the app sends outward, so tapOpens spots a browser launch by the list
 * growing during one tap. host.step runs pending main-thread work after each action, so started
 * activities and dialogs exist before the assertions read them.
 */
package com.galsavik.secureid.ActivityNaviGation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;

import com.galsavik.secureid.Alert;
import com.galsavik.secureid.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.Host;

/** Home's entries to the portal pages in the browser, and Home's notices, links and exit. */
@RunWith(RobolectricTestRunner.class)
public class HomeLinksTest {
    /**
     * The common prefix of the expected portal pages; each expectation appends the page path.
     */
    private static final String WEB = "https://portal.example/app/";
    @Rule
    public final Host host = new Host();

    /**
     * This runs before each test. commit writes synchronously, so the values are already stored
     * when Home is created and reads them.
     */
    @Before
    public void setUp() {
        // The number and country code as Onboarding_Enter_Mobile stores them at registration.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putString("cc", "+91").putString("mobileNumber", "9876500001").commit();
    }

    /** Home as Onboarding_JSID_Activated opens it. */
    private Home home(String accountStatus) {
        Intent intent = new Intent().putExtra("AccountStatus", accountStatus);
        // host.step lets work posted during start-up run, such as the notice Home opens on top for
        // the Recovery status.
        Home home = host.launch(Home.class, intent);
        host.step();
        return home;
    }

    private View drawerItem(Home home, int id) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        // The drawer entries live in the last header view of the NavigationView, not in a menu, so
        // they are looked up by id inside that header.
        return nav.getHeaderView(nav.getHeaderCount() - 1).findViewById(id);
    }

    /** Taps the view; returns the page the app opened in the browser, or null. */
    private String tapOpens(View view) {
        int before = host.external.size();
        view.performClick();
        host.step();
        // If no intent was added, the tap opened nothing outside the app, as when offline.
        // Returning null lets the caller assert that case.
        if (host.external.size() == before) return null;
        Intent opened = host.external.get(before);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getDataString();
    }

    @Test
    public void linksOpenPortalPagesWithStoredNumber() {
        Home home = home("Onboard");
        // Home shows the stored country code and number joined, +91 followed by 9876500001, with
        // no space.
        assertTrue(host.texts().contains("+919876500001"));

        // Per-account pages end with the stored number without its country code, while the FAQ,
        // feedback and ess pages carry none. A toolbar icon and the drawer entry for the same page
        // must give the same address.
        assertEquals(WEB + "myTransactions/#/authenticate/9876500001", tapOpens(home.findViewById(R.id.iv_txns)));
        assertEquals(WEB + "myTransactions/#/authenticate/9876500001", tapOpens(drawerItem(home, R.id.ll_transactions)));
        assertEquals(WEB + "changePhoneNumber/#/authenticate/9876500001", tapOpens(drawerItem(home, R.id.ll_changenumber)));
        assertEquals(WEB + "product/#/Faq", tapOpens(home.findViewById(R.id.iv_faq)));
        assertEquals(WEB + "product/#/Faq", tapOpens(drawerItem(home, R.id.ll_faq)));
        assertEquals(WEB + "product/#/feedback", tapOpens(drawerItem(home, R.id.ll_feedback)));
        assertEquals("https://portal.example/app/ess/", tapOpens(home.findViewById(R.id.iv_ess)));
    }

    @Test
    public void offlineLinkShowsInternetError() {
        Home home = home("Onboard");
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app's connectivity check fails. The tap must open nothing
        // and show the internet error instead.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertEquals(null, tapOpens(drawerItem(home, R.id.ll_changenumber)));
        assertTrue(host.texts(), host.texts().contains("Please check your Internet Connection and try again."));
    }

    @Test
    public void noticesPartnerInfoDrawerAndBack() {
        Home home = home("Recovery");
        // For Recovery, Home opens an Alert on top, and it is the newest shown screen.
        Alert alert = (Alert) host.current;
        assertTrue(host.texts().contains(home.getString(R.string.recovered)));
        // A tap outside the message closes the notice.
        alert.findViewById(R.id.ll_main).performClick();
        assertTrue(alert.isFinishing());

        // The partner-info icon shows a text about linking, checked verbatim.
        home.findViewById(R.id.iv_citrix).performClick();
        assertTrue(host.texts().contains("After successful linking you can start using Keystone Auth for extra security when logging in to Brightfield domain."));

        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        drawerItem(home, R.id.ll_home).performClick();
        // The drawer animates its close. Sixty frames of 16 ms, about 960 ms, advance the main
        // looper while computeScroll drives the drawer's scroll until it settles closed.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // Back on Home shows an exit confirmation instead of finishing, so the activity must still
        // be alive after it.
        home.onBackPressed();
        assertTrue(host.texts().contains("Are you sure you want to exit Keystone Auth application!"));
        assertFalse(home.isFinishing());
    }
}
