/*
 * Checks both FAQ screens through the Host rule. tapQuestion clicks list rows the way a tap does,
 * so the screen's own listener decides what expands. The web view test reads host.external to find
 * the intent the screen handed out before finishing.
 */
package com.galsavik.secureid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ExpandableListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/** The FAQ in the app: ActivityFaqHelp's expandable answers and ActivityFaqHelpWebview's hand-off. */
@RunWith(RobolectricTestRunner.class)
public class FaqHelpTest {
    @Rule
    public final Host host = new Host();

    private void tapQuestion(ExpandableListView list, int group) {
        // A group index is turned into a flat position because expanded answers add rows. With
        // group 0 open showing one answer, group 2 sits at flat position 3, not 2.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // getChildAt counts only visible rows, so the first visible position is subtracted from
        // the flat position.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        // A short run lets the expand or collapse posted to the main thread finish before texts
        // are read.
        host.runFor(100);
    }

    @Test
    public void tappedQuestionShowsItsAnswerOnlyOneOpen() {
        ActivityFaqHelp faq = host.launch(ActivityFaqHelp.class, null);
        ExpandableListView list = faq.findViewById(R.id.simple_expandable_listview);
        assertTrue(host.texts().contains("What is Nimbus SecureID?"));
        assertFalse(host.texts().contains("most secure and easiest way"));

        tapQuestion(list, 0);
        assertTrue(host.texts(), host.texts().contains("Nimbus SecureID is the most secure and easiest way to Login"));

        tapQuestion(list, 2);
        assertTrue(list.isGroupExpanded(2));
        // Group 0 closing when group 2 opens shows the screen keeps at most one answer open.
        assertFalse(list.isGroupExpanded(0));
        assertTrue(host.texts().contains("Nimbus SecureID is the most secure product available"));
    }

    @Test
    public void webviewHandsFaqToBrowserAndCloses() {
        ActivityFaqHelpWebview screen = host.launch(ActivityFaqHelpWebview.class, null);
        // One step lets the screen's start-up work run, which is where it hands out the intent and
        // finishes.
        host.step();
        assertTrue(screen.isFinishing());
        assertEquals(1, host.external.size());
        assertEquals(Intent.ACTION_VIEW, host.external.get(0).getAction());
        assertEquals("https://secureid.nimbus.example/secureid/product/#/Faq", host.external.get(0).getDataString());
    }
}
