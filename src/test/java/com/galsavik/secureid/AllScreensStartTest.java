/*
 * Reads the activity list from the manifest through the PackageManager, builds each activity's
 * Intent from the EXTRAS table and runs Robolectric's setup on it. Every failure is collected
 * instead of stopping at the first. The table is checked too: a key that matches no declared
 * activity counts as a failure. The single assertion at the end prints all failures, each with its
 * root cause and nearest app frame.
 */
package com.galsavik.secureid;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

/**
 * Every Activity the manifest declares starts (create, start, resume) with the extras its
 * onCreate reads, with no missing resource, missing view or inflate error.
 */
@RunWith(RobolectricTestRunner.class)
public class AllScreensStartTest {
    private static final String MOBILE = "9876543210";
    /**
     * These are the extras shared by the transaction screens, as alternating key and value
     * entries. with() extends them per screen.
     */
    private static final String[] TXN = {"UUID", "0b7e6c52-1d1a-4a7e-9b1e-3c2f0a6d9e11", "requestorName", "Acme Bank",
            "time", "60", "displayText", "Log in to Acme Bank"};

    /** Extras per activity (simple class name), as the screens that start it put them. */
    private static final Map<String, String[]> EXTRAS = new HashMap<>();

    static {
        // Each value alternates keys and values, so its length must be even; the loop below reads
        // extras[i + 1] for every even i.
        EXTRAS.put("Home", new String[]{"AccountStatus", "Locked", "hours", "7200"});
        EXTRAS.put("Alert", new String[]{"AccountStatus", "Onboard"});
        EXTRAS.put("Max_Pin_exceeded", new String[]{"hours", "2 hours", "Notification", "Notification"});
        EXTRAS.put("Auth_Accepted", new String[]{"type", "Auth", "requestor", "Acme Bank"});
        EXTRAS.put("Auth_Reject", new String[]{"type", "Auth", "requestorName", "Acme Bank"});
        EXTRAS.put("Auth_4DigitPin", with(TXN, "hash", "4821"));
        EXTRAS.put("Transc_Pin_6digit", with(TXN, "hash", "4821"));
        EXTRAS.put("Change_Auth_4DigitPin", with(TXN, "hash", "4821"));
        EXTRAS.put("Change_Auth_6DigitPin", with(TXN, "hash", "4821"));
        EXTRAS.put("Auth_Image_Verification", with(TXN, "hash1", "4821", "hash2", "1790", "hash3", "3356"));
        EXTRAS.put("Transc_Image_Verification", with(TXN, "hash1", "4821", "hash2", "1790", "hash3", "3356"));
        EXTRAS.put("Add_Confirm_Device", new String[]{"time", "60", "UUID", "5f1d7a9c-2b44-4c1e-8f0a-6e3b2d1c9a77",
                "RpRequestUUID", "5f1d7a9c-2b44-4c1e-8f0a-6e3b2d1c9a77", "AccountUUID", "a3c9e2f1-7b6d-4e58-9d0c-1f2e3a4b5c6d",
                "RequestType", "ADD_DEVICE", "RPName", "Acme Bank"});
        EXTRAS.put("ActivityQRScanAPI", new String[]{"sessionId", "session-7f3a91"});
        EXTRAS.put("Onboarding_Verify_OTP", new String[]{"name", MOBILE, "number", MOBILE, "cc", "+91", "Recovery", "Recovery"});
        EXTRAS.put("ActivityChangeNumberOTPTrigger", new String[]{"name", MOBILE});
        EXTRAS.put("Onboarding_Enter_Mobile", new String[]{"Recovery", "Recovery"});
        EXTRAS.put("ActivityNoJioSim", new String[]{"Recovery", "Recovery"});
        EXTRAS.put("ActivityNumberSelection", new String[]{"Recovery", "Recovery"});
        EXTRAS.put("ActivityRecoverDevice", new String[]{"Recovery", "Recovery"});
        EXTRAS.put("Add_Auth_Other_Device", new String[]{"VCODE", "1234"});
        EXTRAS.put("Add_Login_JSID", new String[]{"MobNumber", MOBILE});
        EXTRAS.put("Onboarding_Create_6DigitPin", new String[]{"Pin1", "1357"});
        EXTRAS.put("Onboarding_JSID_Confirmed", new String[]{"Pin1", "1357", "Pin2", "246802"});
        EXTRAS.put("ActivityDataUploading", new String[]{"Pin1", "1357", "Pin2", "246802"});
        EXTRAS.put("Change_Create_6DigitPin", new String[]{"Pin1", "1357", "identityToken", "token-5e2b"});
        EXTRAS.put("ActivityFeedback", new String[]{"from", "Settings"});
        EXTRAS.put("ActivityFeedbackSubmitted", new String[]{"from", "Settings"});
    }

    @Rule
    public final Host host = new Host();

    @Test
    public void everyDeclaredActivityStarts() throws Exception {
        ActivityInfo[] declared = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failures = new ArrayList<>();
        // The set starts with every EXTRAS key, and each declared activity removes its simple
        // name. Whatever remains is a key with no matching activity, such as a misspelt or renamed
        // one.
        Set<String> undeclared = new TreeSet<>(EXTRAS.keySet());
        for (ActivityInfo info : declared) {
            // This takes the simple name from the qualified name: a.b.Home gives Home.
            undeclared.remove(info.name.substring(info.name.lastIndexOf('.') + 1));
            try {
                // asSubclass throws ClassCastException for a declared class that is not an
                // Activity. The catch reports it like any other start failure.
                Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
                // A screen with no entry starts with no extras.
                String[] extras = EXTRAS.getOrDefault(cls.getSimpleName(), new String[0]);
                for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
                // setup() runs create, start, postCreate, resume and visible, so the layout
                // inflation and view lookups in onCreate and onResume all run here.
                Robolectric.buildActivity(cls, intent).setup();
            } catch (Throwable t) {
                // The full trace goes to the test output, while the failure list keeps one summary
                // line per screen.
                t.printStackTrace();
                failures.add(info.name + ": " + describe(t));
            }
        }
        for (String name : undeclared) failures.add(name + ": not declared in the manifest");
        // The message reads, for example, "2 of 40 screens failed to start", followed by each
        // failure, separated by blank lines.
        assertTrue(failures.size() + " of " + declared.length + " screens failed to start:\n" + String.join("\n\n", failures),
                failures.isEmpty());
    }

    /** The root cause and the app's frame nearest to it. */
    private static String describe(Throwable t) {
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        // t is now the deepest cause; the loop above also stops on a cause that points to itself.
        // The frames are scanned from the top, and the first one in the app's or the library's
        // packages is returned with the exception.
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().startsWith("com.galsavik.") || e.getClassName().startsWith("ee.talrolor.")) return t + " at " + e;
        }
        // When no frame is in those packages, as for an error raised wholly inside the framework,
        // only the exception text is given.
        return t.toString();
    }

    private static String[] with(String[] base, String... more) {
        // with(TXN, "hash", "4821") gives TXN's eight entries followed by the two new ones, ten in
        // all.
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }
}
