/*
 * Launches the app through Splash_Screen under three prepared conditions and checks where it
 * settles. The conditions are no registration at all, a registration that the service reports as
 * CERTIFICATION, and a portal reporting versions the test expects to force an update.
 */
package com.galsavik.secureid;

import android.app.Dialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;
import stubs.StandIns;

import static org.junit.Assert.assertTrue;

/** Where a launch of Splash_Screen lands. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void freshInstallLandsOnCreateAccount() {
        Journeys.launchApp(host);
        host.runUntilShown(Onboarding_Create_Account.class, 20000);
    }

    @Test
    public void registrationInCertificationLandsOnUnderReview() throws Exception {
        Journeys.register(host, "9876543210", "1357", "246802");
        String account = StandIns.service().accountForPhone("9876543210").uuid;
        // Host.newProcess() follows, so the launch after the registration state changes starts
        // from a new process, not the registering one.
        StandIns.service().setRegistration(account, "CERTIFICATION", null);
        Host.newProcess();
        Journeys.launchApp(host);
        host.runUntilShown(Onboarding_Under_Review.class, 20000);
    }

    @Test
    public void mandatoryUpdateShowsItsDialogAndStops() {
        // The portal reports "9.0" for both of its versions.
        StandIns.portal().setVersions("9.0", "9.0");
        Journeys.launchApp(host);
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
        // The extra 2000 of running shows the dialog stays up and Splash_Screen does not move on
        // behind it.
        host.runFor(2000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(host.texts(), host.texts().contains(host.current.getString(R.string.mandatory_title)));
        assertTrue(host.current instanceof Splash_Screen);
    }
}
