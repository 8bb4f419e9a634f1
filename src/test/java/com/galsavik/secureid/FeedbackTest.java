/*
 * Uses fill to launch ActivityFeedback and type its three fields, leaving the form open so each
 * test can inspect its state. One test submits and reads what StandIns.portal() recorded. The
 * other shows that a malformed email keeps submission blocked until it is corrected.
 */
package com.galsavik.secureid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.Host;
import stubs.StandIns;

/** Feedback in the app: ActivityFeedback -> sendFeedback -> ActivityFeedbackSubmitted. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Rule
    public final Host host = new Host();

    /**
     * The fields are typed in order, and the returned activity is the one the host keeps driving.
     */
    private ActivityFeedback fill(String name, String email, String comment) {
        ActivityFeedback form = host.launch(ActivityFeedback.class, null);
        host.type(R.id.name, name);
        host.type(R.id.email, email);
        host.type(R.id.comment, comment);
        return form;
    }

    @Test
    public void feedbackReachesPortalAndEndsOnSubmitted() {
        ActivityFeedback form = fill("Asha", "asha@example.com", "Works well");
        assertTrue(form.findViewById(R.id.bt_next).isEnabled());
        host.click(R.id.bt_next);

        ActivityFeedbackSubmitted done = host.runUntilShown(ActivityFeedbackSubmitted.class, 10000);
        List<JsonObject> sent = StandIns.portal().feedback();
        assertEquals(1, sent.size());
        // The portal receives the email under "email" and the comment under "message". The name is
        // only checked to appear somewhere in the sent JSON.
        assertEquals("asha@example.com", sent.get(0).get("email").getAsString());
        assertEquals("Works well", sent.get(0).get("message").getAsString());
        assertTrue(sent.get(0).toString().contains("Asha"));
        // Opened without "from": Done only closes the screen.
        host.click(R.id.bt_next);
        // Done with no "from" extra only finishes this screen and opens nothing else.
        assertTrue(done.isFinishing());
    }

    @Test
    public void invalidEmailShowsErrorAndKeepsSubmitDisabled() {
        // An address with no domain suffix must show emailerror as soon as it is typed, before any
        // submit attempt.
        ActivityFeedback form = fill("Asha", "asha@example", "Works well");
        assertEquals(View.VISIBLE, form.findViewById(R.id.emailerror).getVisibility());
        assertFalse(form.findViewById(R.id.bt_next).isEnabled());

        host.type(R.id.email, "asha@example.com");
        // Retyping a valid address both hides the error and enables submit, so the check follows
        // each edit, not only the first.
        assertEquals(View.GONE, form.findViewById(R.id.emailerror).getVisibility());
        assertTrue(form.findViewById(R.id.bt_next).isEnabled());
    }
}
