/*
 * Shows an animated three-dot waiting screen while it asks the Smart-ID service whether the first
 * account has finished registering, then moves the user to a success, activation or failure
 * screen. onCreate starts a timer that cycles the dots on the UI thread and, when the network is
 * up, calls checkAccountStatus. That method chains three asynchronous requests (service init,
 * account list, account status), each started from the previous one's success callback, and
 * reports failures through ApiHelper.showError. The timer is cancelled in onDestroy, and the back
 * key asks for confirmation before closing the whole app.
 */
package com.galsavik.secureid.ChangePins;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galsavik.secureid.ActivityAccountFailed;
import com.galsavik.secureid.Onboarding_JSID_Activated;
import com.galsavik.secureid.R;
import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.NetworkUtils;

import ee.talrolor.smartid.SmartIdService;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountStatusResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountsResp;
import ee.talrolor.smartid.inter.GetAccountStatusListener;
import ee.talrolor.smartid.inter.GetAccountsListener;
import ee.talrolor.smartid.inter.InitServiceListener;

import java.util.Timer;
import java.util.TimerTask;

public class ActivitySmartIDCreation_forChange extends AppCompatActivity {
    /**
     * The dots driven by the timer; they are assigned in onCreate before the timer is scheduled,
     * so the first tick finds them set.
     */
    private TextView firstDot, secondDot, thirdDot;
    /**
     * Animation phase from 0 to 3, read and written only inside the runnable posted to the UI
     * thread; each tick moves it on by one and phase 3 wraps back to 0.
     */
    int dotStep = 0;
    /**
     * Holds the text of the latest SDK error from any of the three failure callbacks; it is
     * written here but not read in this file.
     */
    String errorMessage;
    ImageButton helpButton;
    /**
     * Fetched again on each checkAccountStatus call and reused by the nested callbacks for the
     * follow-up requests.
     */
    private SmartIdService smartIdService;
    /**
     * Kept as a field so onDestroy can cancel the dot animation and stop further ticks after the
     * activity is gone.
     */
    private Timer timer;

    /**
     * Each step starts only from the success callback of the one before, so getAccounts never runs
     * unless initService succeeded, and getAccountStatus never runs unless accounts came back.
     * Without a network it only shows the no-network error.
     */
    public void checkAccountStatus() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            smartIdService = SmartIdService.getInstance(this);
            smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                @Override
                public void onInitServiceFailed(String initId, SmartIdError error) {
                    Log.v("failure", initId);
                    errorMessage = "error :" + error;
                    // String.valueOf turns a null message into the text "null", so the value
                    // handed to showError is never null.
                    String errorCode = String.valueOf(error.getMessage());
                    if (errorCode.length() != 0)
                        ApiHelper.showError(ActivitySmartIDCreation_forChange.this, errorCode);
                    else
                        ApiHelper.showError(ActivitySmartIDCreation_forChange.this, error.getMessage());
                }

                @Override
                public void onInitServiceSuccess(String initId, SmartIdError[] errors) {
                    // An exception thrown while starting getAccounts is only logged, and the
                    // screen stays as it is.
                    try {
                        smartIdService.getAccounts(ApiHelper.appName, new GetAccountsListener() {
                            @Override
                            public void onGetAccountsFailed(String initId, SmartIdError error) {
                                Log.v("failure", initId);
                                errorMessage = "error :" + error;
                                String errorCode = String.valueOf(error.getMessage());
                                if (errorCode.length() != 0)
                                    ApiHelper.showError(ActivitySmartIDCreation_forChange.this, errorCode);
                                else
                                    ApiHelper.showError(ActivitySmartIDCreation_forChange.this, error.getMessage());

                            }

                            @Override
                            public void onGetAccountsSuccess(String initId, GetAccountsResp accountsResp) {
                                // Only the first account in the list is checked. With an empty
                                // list no status request is made and no screen change follows.
                                if (accountsResp.getAccounts().size() != 0) {
                                    smartIdService.getAccountStatus(ApiHelper.appName, accountsResp.getAccounts().get(0).getAccountUUID(), new GetAccountStatusListener() {
                                        @Override
                                        public void onGetAccountStatusFailed(String initId, SmartIdError error) {
                                            Log.v("failure", initId);
                                            errorMessage = "error :" + error;
                                            String errorCode = String.valueOf(error.getMessage());
                                            if (errorCode.length() != 0)
                                                ApiHelper.showError(ActivitySmartIDCreation_forChange.this, errorCode);
                                            else
                                                ApiHelper.showError(ActivitySmartIDCreation_forChange.this, error.getMessage());

                                        }

                                        @Override
                                        public void onGetAccountStatusSuccess(String initId, GetAccountStatusResp accountStatusResp) {
                                            // The status is compared ignoring case, and any status
                                            // other than ENABLED goes straight to the failure
                                            // screen.
                                            if (accountStatusResp.getStatus().equalsIgnoreCase("ENABLED")) {
                                                String state = accountStatusResp.getRegistration().getState();
                                                String resultcode = accountStatusResp.getRegistration().getResultCode();

                                                // The null checks come first so equalsIgnoreCase is
                                                // never called on a missing state or result code.
                                                // Registration counts as finished only when the
                                                // state is COMPLETE and the result code is OK.
                                                if (state != null && resultcode != null && state.equalsIgnoreCase("COMPLETE") && resultcode.equalsIgnoreCase("OK")) {
                                                    Log.v("confirmTransactionResp", "" + initId);
                                                    // Clears the shared add-account response once
                                                    // registration is confirmed as finished.
                                                    ApiHelper.addAccountResponse = null;
                                                    // The shared isRegistering flag picks the
                                                    // destination: true leads to Change_Pin_Success and
                                                    // false to Onboarding_JSID_Activated. finish drops
                                                    // this waiting screen, so Back does not return to
                                                    // it.
                                                    if (ApiHelper.isRegistering) {


                                                        Intent i = new Intent(ActivitySmartIDCreation_forChange.this, Change_Pin_Success.class);
                                                        startActivity(i);
                                                        finish();
                                                    } else {
                                                        Intent i = new Intent(ActivitySmartIDCreation_forChange.this, Onboarding_JSID_Activated.class);
                                                        startActivity(i);
                                                        finish();
                                                    }
                                                } else if (state != null && state.equalsIgnoreCase("CERTIFICATION")) {
                                                    // Registration still in progress; poll the status again.
                                                    checkAccountStatus();
                                                } else if (resultcode != null && !resultcode.equalsIgnoreCase("OK")) {
                                                    // Reached when the state is neither finished-and-OK
                                                    // nor CERTIFICATION and a result code other than OK
                                                    // is present. For example, state COMPLETE with code
                                                    // FAILED fails the first test, skips CERTIFICATION
                                                    // and lands here. A null result code with any other
                                                    // state matches no branch.
                                                    Intent i = new Intent(ActivitySmartIDCreation_forChange.this, ActivityAccountFailed.class);
                                                    startActivity(i);
                                                    finish();
                                                }
                                            } else {

                                                Intent i = new Intent(ActivitySmartIDCreation_forChange.this, ActivityAccountFailed.class);
                                                startActivity(i);
                                                finish();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } catch (Exception e) {
                        // The exception message is logged under an empty tag.
                        Log.v("", e.getMessage());
                    }
                }
            });
        } else
            ApiHelper.showNoNetworkError(this);
    }

    /**
     * Replaces normal back navigation with a confirmation dialog. Because setCancelable(false) is
     * set, the dialog closes only through its two buttons, not through Back or an outside tap.
     */
    @Override
    public void onBackPressed() {
        final Dialog dialog = new Dialog(ActivitySmartIDCreation_forChange.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_alert);
        TextView tv_msg = dialog.findViewById(R.id.tv_msg);
        tv_msg.setText("Are you sure you want to exit Acme Vault application!");
        TextView cancel = dialog.findViewById(R.id.cancel);
        // ORs in the underline flag so the paint flags the view already has are kept.
        cancel.setPaintFlags(cancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button btn_proceed = dialog.findViewById(R.id.btn_proceed);
        btn_proceed.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue, null));
        btn_proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // finishAffinity closes this activity and the ones below it in the task that share
                // its affinity, and System.exit then ends the process.
                finishAffinity();
                System.exit(0);
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // The timer is created in onCreate, but the null check still guards the case where
        // onCreate stopped before it was assigned.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_idcreation_for_change);

        // The help link opens in a browser only when the network is available. Otherwise a
        // help-specific no-network error is shown.
        helpButton = (ImageButton) findViewById(R.id.btn_needhelp);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(ActivitySmartIDCreation_forChange.this)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/product/#/Faq#pns"));
                    startActivity(browserIntent);
                } else
                    ApiHelper.showNoNetworkHelpError(ActivitySmartIDCreation_forChange.this);

            }
        });
        firstDot = this.findViewById(R.id.dot1);
        secondDot = this.findViewById(R.id.dot2);
        thirdDot = this.findViewById(R.id.dot3);
        // Animates the three progress dots every 500 ms.
        timer = new Timer();
        // A Timer runs its task on a background thread, so the view changes are posted through
        // runOnUiThread. With no start delay and a 500 ms period, one full cycle takes four ticks,
        // or 2 s: step 0 shows one dot, step 1 two, step 2 three, and step 3 hides all of them.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dotStep == 0) {
                            dotStep = dotStep + 1;
                            firstDot.setVisibility(View.VISIBLE);
                            secondDot.setVisibility(View.INVISIBLE);
                            thirdDot.setVisibility(View.INVISIBLE);

                        } else if (dotStep == 1) {
                            // Step 1 leaves the third dot's visibility unchanged; step 0 had just
                            // hidden it.
                            dotStep = dotStep + 1;
                            firstDot.setVisibility(View.VISIBLE);
                            secondDot.setVisibility(View.VISIBLE);

                        } else if (dotStep == 2) {
                            dotStep = dotStep + 1;
                            firstDot.setVisibility(View.VISIBLE);
                            secondDot.setVisibility(View.VISIBLE);
                            thirdDot.setVisibility(View.VISIBLE);

                        } else if (dotStep == 3) {
                            dotStep = 0;
                            firstDot.setVisibility(View.INVISIBLE);
                            secondDot.setVisibility(View.INVISIBLE);
                            thirdDot.setVisibility(View.INVISIBLE);

                        }

                    }
                });

            }
        }, 0, 500);
        // The network is checked here and again inside checkAccountStatus, so without a connection
        // only the no-network error appears while the dots keep animating.
        if (NetworkUtils.isNetworkAvailable(this))
            checkAccountStatus();
        else
            ApiHelper.showNoNetworkError(this);
    }
}
