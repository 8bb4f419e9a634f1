/*
 * Builds the help screen's FAQ list: 34 question strings become the groups of an
 * ExpandableListView, and each question maps to a one-item answer list that the
 * GroupedChildAdapter shows as that group's child. onCreate must look up the list view first,
 * because both populateFaqs and setListeners use the static faqListView. populateFaqs fills and
 * attaches the adapter, and setListeners then keeps at most one question expanded by collapsing
 * the previous group whenever another one opens.
 */
package com.galsavik.secureid;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.galsavik.secureid.api.GroupedChildAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A plain AppCompatActivity with no idle timeout. Its only way out besides system Back is the back
 * image, which finishes it.
 */
public class ActivityFaqHelp extends AppCompatActivity {
    /**
     * Static, so the field outlives this instance and is overwritten each time populateFaqs runs.
     */
    private static GroupedChildAdapter faqAdapter;
    /**
     * Static so that the anonymous expand listener can reach it through the class name. It is
     * assigned in onCreate before anything else uses it.
     */
    private static ExpandableListView faqListView;
    /**
     * Bound in onCreate to the layout's back image.
     */
    private ImageView backButton;

    /**
     * Builds the questions in index order, then the answers, then pairs them by position and
     * attaches the adapter. The whole setup happens in one call, and the method returns from
     * inside the loop.
     */
    void populateFaqs() {
        // Group order on screen comes from this list. The map built below keeps no order of its
        // own.
        ArrayList<String> question = new ArrayList();
        // Each answer list holds exactly one string, so every question expands to a single child
        // row. Answer N belongs to question index N-1.
        List<String> answer1 = new ArrayList();
        List<String> answer2 = new ArrayList();
        List<String> answer3 = new ArrayList();
        List<String> answer4 = new ArrayList();
        List<String> answer5 = new ArrayList();
        List<String> answer6 = new ArrayList();
        List<String> answer7 = new ArrayList();
        List<String> answer8 = new ArrayList();
        List<String> answer9 = new ArrayList();
        List<String> answer10 = new ArrayList();
        List<String> answer11 = new ArrayList();
        List<String> answer12 = new ArrayList();
        List<String> answer13 = new ArrayList();
        List<String> answer14 = new ArrayList();
        List<String> answer15 = new ArrayList();
        List<String> answer16 = new ArrayList();
        List<String> answer17 = new ArrayList();
        List<String> answer18 = new ArrayList();
        List<String> answer19 = new ArrayList();
        List<String> answer20 = new ArrayList();
        List<String> answer21 = new ArrayList();
        List<String> answer22 = new ArrayList();
        List<String> answer23 = new ArrayList();
        List<String> answer24 = new ArrayList();
        List<String> answer25 = new ArrayList();
        List<String> answer26 = new ArrayList();
        List<String> answer27 = new ArrayList();
        List<String> answer28 = new ArrayList();
        List<String> answer29 = new ArrayList();
        List<String> answer30 = new ArrayList();
        List<String> answer31 = new ArrayList();
        List<String> answer32 = new ArrayList();
        List<String> answer33 = new ArrayList();
        List<String> answer34 = new ArrayList();
        // Keyed by the question text, so two questions with identical wording would share one
        // entry, and the later put would replace the earlier answer.
        HashMap<String, List<String>> answerArray = new HashMap();
        int i = 0;

        // Counts i from 0 upward, and each pass appends the question for that index. When i
        // reaches 34 the exit branch fills the answers, builds the map, and returns. That exit is
        // the only way out of the loop.
        while(true) {
            // Reached after exactly 34 passes, so the question list holds indexes 0 to 33 here,
            // and every get below is in range. If a question branch were removed, the list would
            // be shorter, and question.get(33) would throw IndexOutOfBoundsException.
            if (i >= 34) {
                // The answers are filled only after every question exists. Each text must stay in
                // the list whose number is one more than its question's index.
                answer1.add("Nimbus SecureID is the most secure and easiest way to Login to any App or Portal, authorize transactions and e-sign documents digitally using your mobile phone. With Nimbus SecureID you will not need to remember the specific user id and passwords for each portal, you can simply link your Nimbus SecureID with each app or portal and start using your Nimbus SecureID for Login or approving transactions.");
                answer2.add("You can use Nimbus SecureID to Login to any app or portal and approve/authorise transactions. When you link your Nimbus SecureID with any app or Portal then you will no longer need to remember the specific Userid and password for each app or portal respectively.");
                answer3.add("Nimbus SecureID is the most secure product available as your PINs are not stored anywhere and it cannot be hacked. Even if you lose your Nimbus SecureID mobile phone, no one will be able to use the Nimbus SecureID as it requires the PIN1 and PIN2 to use your Nimbus SecureID which are known only to you. However, yyou need to always keep your PINs safe by not writing it anywhere and not disclosing it with anyone.");
                answer4.add("Your PIN 1 and PIN 2 are not stored anywhere so they cannot be hacked. However, never share your pins with anyone.");
                answer5.add("You can use the Nimbus SecureID, with all the Orbis apps or portals to begin with. In future you will be able to use the Nimbus SecureID with any app or portals.");
                answer6.add("Nimbus SecureID is a digital identity product which can provide some guarantees on same person using same Nimbus SecureID. Your Aadhaar card details and 20 second video based Facial Recognition is required to provide uniqueness which acts as unique identifier.");
                answer7.add("It is mandatory to accept the T&C’s of the application.");
                answer8.add("You need to install Nimbus SecureID application available on Android App store or Apple Play Store and sign up/create your Nimbus SecureID on your mobile phone. You will need to take pictures of your Aadhaar card and record your 20 second live video to create your Nimbus SecureID.");
                answer9.add("Nimbus SecureID is currently available for android devices and iOS devices only. In future, Nimbus SecureID will be available for NimbusPhone as well.");
                // Pairs with question index 9, the one about the PINs created during sign-up.
                answer10.add("While using Nimbus SecureID you will need the 4-digit PIN 1 to Authenticate or while Logging in to an App or portal and 6-Digit PIN 2 to approve transactions.");
                answer11.add("The OTP will be auto-fetched by the app. If not auto-fetched you can check messages on your mobile. In case unable to receive messages, then you need to check if SMS permissions are allowed for Nimbus SecureID app through your Settings tab.");
                answer12.add("OTP is sent to the registered mobile number to guarantee that it is a verified user behind that device. If you enter wrong OTP more than 3 times in a row: You will have to start the Nimbus SecureID signup process again.");
                answer13.add("One person can create only one Nimbus ID using their Aadhaar card and 20 second video.");
                answer14.add("You can use your existing Nimbus SecureID account on another phone by installing Nimbus SecureID app and approve the Nimbus SecureID duplication on the 2nd phone using the first mobile phone Nimbus SecureID app.");
                answer15.add("You cannot create two Nimbus SecureIDs as you can create only one Nimbus SecureID using your Aadhaar card.");
                answer16.add("You can have only one Nimbus SecureID account on one mobile number. ");
                answer17.add("Nimbus SecureID activation is completed with in 2 hours latest. If there is any issue in the document loaded or the video, then it will not get activated or will be rejected. You can send an email at  Nimbus SecureIDCare@nimbus.example with your complaint.");
                answer18.add("Nimbus SecureID can be created by using only Aadhaar card as of now. In future when other documents options are available, you may create your Nimbus SecureID.");
                answer19.add("You can create a Nimbus SecureID with any valid 10-digit mobile number from any operator.");
                answer20.add("After you have created your Nimbus SecureID, you will need to Link your Nimbus SecureID with the userid of the respective app or portal by choosing “Login using Nimbus SecureID” option on the respective App portal.You will need to enter your Userid and Password of the respective app or portal for the first time. Afterwards you can simply login with your Nimbus SecureID and enter the PIN1 in your Nimbus SecureID app on your mobile. ");
                answer21.add("Nimbus SecureID is being integrated with apps or portals, if it is available for usage with the respective app or portal you will see the Login with Nimbus SecureID option on the login screen.");
                answer22.add("It is a secure process to ensure that the transaction is being performed by the same person.");
                answer23.add("If you select wrong secure image, you will have to restart the session again.");
                // Pairs with question index 23, about a wrong PIN 1 at app login. Its lockout
                // figures match the text in answer26.
                answer24.add("You will have to enter the PIN 1 again. If you enter wrong PINs 3 times in a row: account will be locked for 3 hours and you will not be able to Login or approve transactions using Nimbus SecureID.");
                answer25.add("The transaction will fail if you enter the wrong PIN 2.");
                answer26.add("To protect your identity, if wrong PINs are entered for 3 times in a row then your Nimbus SecureID will get locked first for 3 hours. If you again enter wrong PINs after that then it will be locked for 24 hours and you will not be able to use it. After that you will need to recover your Nimbus SecureID using the same process as signup.");
                answer27.add("You need to open the burger menu of the Nimbus SecureID app->My profile->Change PINs.");
                answer28.add("You must change both the PINs at same time as we are generating the signatures for PIN 1 and PIN 2. You cannot change a single PIN.");
                answer29.add("You can perform the signup again and recreate your PINs. In future, reset PINs option will be available.");
                answer30.add("You can recover your Nimbus SecureID even if you lose your mobile phone, however you will need to use the same mobile number that you used to create your Nimbus SecureID. You can simply do a SIM replacement for the lost SIM card and recover your Nimbus SecureID by installing the Nimbus SecureID app and submitting your same Aadhaar card pictures that you used to create the Nimbus SecureID earlier and recording and uploading your fresh video again.");
                answer31.add("Yes, you can simply install the Nimbus SecureID app on the new phone and can approve the Nimbus SecureID creation on new phone by approving the same from your old phone. And if you don’t want to use the old phone, simply uninstall the Nimbus SecureID from old phone and insert the Nimbus SecureID mobile number SIM card to the new phone.");
                answer32.add("Nimbus SecureID provides you a secure way to authenticate yourself and authorize a transaction on any app/portal. If you do not want to use it anymore, you can deactivate your Nimbus SecureID from that app/portal. You can also deactivate your Nimbus SecureID account, open the burger menu of the Nimbus SecureID app->my profile->deactivate option.");
                answer33.add("You must start over Nimbus SecureID creation process again or contact customer care for more assistance.");
                answer34.add("You may have activated device administrator. Please disable device Administrator before you uninstall Nimbus SecureID. You could enter setting menu of your phone, find device administrator and close Nimbus SecureID, then find app manager from where you can uninstall it.");
                // Maps question index k to answer list k+1. For example, question.get(0) gets
                // answer1 and question.get(33) gets answer34, so inserting a question in the
                // middle shifts every later pair.
                answerArray.put(question.get(0), answer1);
                answerArray.put(question.get(1), answer2);
                answerArray.put(question.get(2), answer3);
                answerArray.put(question.get(3), answer4);
                answerArray.put(question.get(4), answer5);
                answerArray.put(question.get(5), answer6);
                answerArray.put(question.get(6), answer7);
                answerArray.put(question.get(7), answer8);
                answerArray.put(question.get(8), answer9);
                answerArray.put(question.get(9), answer10);
                answerArray.put(question.get(10), answer11);
                answerArray.put(question.get(11), answer12);
                answerArray.put(question.get(12), answer13);
                answerArray.put(question.get(13), answer14);
                answerArray.put(question.get(14), answer15);
                answerArray.put(question.get(15), answer16);
                answerArray.put(question.get(16), answer17);
                answerArray.put(question.get(17), answer18);
                answerArray.put(question.get(18), answer19);
                answerArray.put(question.get(19), answer20);
                answerArray.put(question.get(20), answer21);
                answerArray.put(question.get(21), answer22);
                answerArray.put(question.get(22), answer23);
                answerArray.put(question.get(23), answer24);
                answerArray.put(question.get(24), answer25);
                answerArray.put(question.get(25), answer26);
                answerArray.put(question.get(26), answer27);
                answerArray.put(question.get(27), answer28);
                answerArray.put(question.get(28), answer29);
                answerArray.put(question.get(29), answer30);
                answerArray.put(question.get(30), answer31);
                answerArray.put(question.get(31), answer32);
                answerArray.put(question.get(32), answer33);
                answerArray.put(question.get(33), answer34);
                // Takes this activity as context together with the ordered question list and the
                // answer map, and the instance is kept in the static field.
                faqAdapter = new GroupedChildAdapter(this, question, answerArray);
                // faqListView must already be set by onCreate. If it is still null, this call
                // throws NullPointerException.
                faqListView.setAdapter(faqAdapter);
                return;
            }

            // Exactly one branch matches each index from 0 to 33. An index with no branch would
            // add nothing and shift every later question against its answer.
            if (i == 0) {
                question.add("What is Nimbus SecureID?");
            } else if (i == 1) {
                question.add("What is the use of Nimbus SecureID?");
            } else if (i == 2) {
                question.add("How secure is Nimbus SecureID?");
            } else if (i == 3) {
                question.add("Can someone hack my Nimbus SecureID PIN1 or PIN2?");
            } else if (i == 4) {
                question.add("Where all can I use the Nimbus SecureID?");
            } else if (i == 5) {
                question.add("Why do I need to share my Aadhaar card and Video when signing up?");
            } else if (i == 6) {
                question.add("What if I do not accept the T&C’s?");
            } else if (i == 7) {
                question.add("How can I sign-up to Nimbus SecureID?");
            } else if (i == 8) {
                question.add("Can I use Nimbus SecureID on Nimbus Phone?");
            } else if (i == 9) {
                question.add("While creating my Nimbus SecureID, I am being prompted to create PINs. What is the use of these PINs?");
            } else if (i == 10) {
                question.add("What if I am unable to receive the OTP?");
            } else if (i == 11) {
                question.add("What happens if I entered wrong OTP frequently?");
            } else if (i == 12) {
                question.add("Can I sign up to Nimbus SecureID with two different mobile numbers?");
            } else if (i == 13) {
                question.add("I am using two mobile phones. Can I use the Nimbus SecureID on both the phones/devices?");
            } else if (i == 14) {
                question.add("Can I create two Nimbus SecureIDs?");
            } else if (i == 15) {
                question.add("My phone is used by multiple people, can we all have our own Nimbus SecureID on that one phone?");
            } else if (i == 16) {
                question.add("I have completed the process for Nimbus SecureID sign up however still my ID is not getting activated or is rejected?");
            } else if (i == 17) {
                question.add("I want to create a Nimbus SecureID, however I don’t have an Aadhaar card?");
            } else if (i == 18) {
                question.add("Is a Nimbus mobile number mandatory for creating a Nimbus SecureID?");
            } else if (i == 19) {
                question.add("How can I use Nimbus SecureID with an app or portal?");
            } else if (i == 20) {
                question.add("I am unable to find the “Login with Nimbus SecureID” option on “XX” app or portal?");
            } else if (i == 21) {
                question.add("What is the purpose of the secure images which keep popping on my app or web application screen?");
            } else if (i == 22) {
                question.add("What happens if I select wrong secure image?");
            } else if (i == 23) {
                question.add("What happens if I enter wrong PIN 1 during logging into the Nimbus SecureID app?");
            } else if (i == 24) {
                question.add("What happens if I enter wrong PIN2 during a transaction?");
            } else if (i == 25) {
                question.add("What happens if I entered wrong PINs frequently?");
            } else if (i == 26) {
                question.add("How can I change my PIN 1 and PIN 2?");
            } else if (i == 27) {
                question.add("Can I change PIN 1 or PIN2 only?");
            } else if (i == 28) {
                question.add("What should I do if I forget my PINs?");
            } else if (i == 29) {
                question.add("I have lost my Nimbus SecureID mobile phone? How can I get my Nimbus SecureID back?");
            } else if (i == 30) {
                question.add("I have purchased a new phone; can I transfer my Nimbus SecureID to the new phone?");
            } else if (i == 31) {
                question.add("What do I need to do if I don’t want to use Nimbus SecureID anymore?");
            } else if (i == 32) {
                question.add("What happens if my Nimbus SecureID creation fails?");
            } else if (i == 33) {
                question.add("I can’t uninstall my Nimbus SecureID?");
            }

            // Only the exit branch above stops the loop, so this increment is what eventually
            // brings i to 34.
            ++i;
        }
    }

    /**
     * Called after populateFaqs. The listeners attach to the same static list view the adapter was
     * set on.
     */
    void setListeners() {
        faqListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                // Returning false leaves the click to the list's default handling, which expands
                // or collapses the group and so triggers the expand listener below.
                return false;
            }
        });
        // Keep only one group expanded at a time
        faqListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // -1 stands for "no group opened yet". On the first expansion it is passed to
            // collapseGroup, because no real position equals -1.
            int expandedGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                // Trace: the user opens group 2, so group -1 is collapsed and 2 is stored. Then
                // group 5 opens, so 2 is collapsed and 5 is stored. If the user closes 5 by hand
                // and reopens it, the positions match and nothing is collapsed.
                if (groupPosition != this.expandedGroup) {
                    ActivityFaqHelp.faqListView.collapseGroup(this.expandedGroup);
                }

                // Updated on every expansion, including a reopening of the same group, so it
                // always names the most recently expanded group.
                this.expandedGroup = groupPosition;
            }
        });
        faqListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                // False leaves child taps to default handling, so tapping an answer row does
                // nothing extra.
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_faqhelp);
        // The back image only finishes this activity and passes no result.
        this.backButton = (ImageView) this.findViewById(R.id.btn_back);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityFaqHelp.this.finish();
            }
        });
        // Assigned before populateFaqs and setListeners, both of which dereference this static
        // field.
        faqListView = (ExpandableListView) this.findViewById(R.id.simple_expandable_listview);
        // Null removes the default expand or collapse arrow beside each question.
        faqListView.setGroupIndicator(null);
        // The adapter has to be in place first, since this is the order in which onCreate runs the
        // two calls.
        this.populateFaqs();
        this.setListeners();
    }
}
