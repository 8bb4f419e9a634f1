/*
 * Shows a waiting screen while a recovery request is reviewed and checks the account through
 * SmartIdService. startAccountVerification chains initService, getAccounts and getAccountStatus
 * for the first account. An ENABLED account in CERTIFICATION state starts the chain over, COMPLETE
 * with result OK opens Onboarding_JSID_Activated, and a non-OK result or non-ENABLED status opens
 * ActivityAccountFailed, each finishing this screen. Service failures show showAlertDialog, which
 * restarts at Splash_Screen. A Timer cycles three dots every 500 ms until onDestroy cancels it,
 * and back offers to exit the app.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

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

public class ActivityRecoverSubmitted extends IdleTimeoutActivity {

    /**
     * Animation step from 0 to 3, shared with the timer task. Steps 0 to 2 each reveal one more
     * dot, and step 3 hides all dots and resets to 0.
     */
    int dotIndex=0;
    private TextView dot1,dot2,dot3;
    /**
     * Fetched again from SmartIdService.getInstance on every startAccountVerification call; the
     * nested callbacks read this field, not a local.
     */
    private SmartIdService smartIdService;
    String lastError;
    /**
     * Kept so onDestroy can cancel the animation; otherwise the timer thread would keep posting
     * updates for a destroyed activity.
     */
    private Timer dotTimer;

    TextView messageView;


    /**
     * When offline, shows ApiHelper's force-exit dialog and makes no service call. Each call
     * re-initialises the service, so a retry repeats all three requests with no delay between
     * rounds.
     */
    public void startAccountVerification(){
    	if(NetworkUtils.isOnline(ActivityRecoverSubmitted.this)) {
            smartIdService = SmartIdService.getInstance(this);
            smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                @Override
                public void onInitServiceFailed(String s, SmartIdError smartIdError) {
                    Log.v("failure", s);
                    lastError = "error :" + smartIdError;
                    String msg = String.valueOf(smartIdError.getCode());
                    // Init failures are turned into text by ApiHelper.findErrorMessage from the
                    // numeric code, while the later failures show the error's own message.
                    showAlertDialog(ActivityRecoverSubmitted.this, ApiHelper.findErrorMessage(""+smartIdError.getCode()));
                }

                @Override
                public void onInitServiceSuccess(String s, SmartIdError[] smartIdErrors) {
                    try {
                        smartIdService.getAccounts(ApiHelper.appName, new GetAccountsListener() {
                            @Override
                            public void onGetAccountsFailed(String s, SmartIdError smartIdError) {
                                Log.v("failure", s);
                                lastError = "error :" + smartIdError;
                                String msg = "" + smartIdError.getCode();
                                showAlertDialog(ActivityRecoverSubmitted.this, smartIdError.getMessage());
                            }

                            @Override
                            public void onGetAccountsSuccess(String s, GetAccountsResp getAccountsResp) {
                                // An empty account list ends the chain with no dialog, navigation
                                // or retry, leaving the waiting screen up. With several accounts,
                                // only the first one's status is checked.
                                if (getAccountsResp.getAccounts().size() != 0) {
                                    smartIdService.getAccountStatus(ApiHelper.appName, getAccountsResp.getAccounts().get(0).getAccountUUID(), new GetAccountStatusListener() {

                                        @Override
                                        public void onGetAccountStatusFailed(String s, SmartIdError smartIdError) {
                                            Log.v("failure", s);
                                            lastError = "error :" + smartIdError;
                                            String msg = String.valueOf(smartIdError.getCode());
                                            showAlertDialog(ActivityRecoverSubmitted.this, smartIdError.getMessage());
                                        }

                                        @Override
                                        public void onGetAccountStatusSuccess(String s, GetAccountStatusResp getAccountStatusResp) {
                                            // The status is compared ignoring case, so "enabled"
                                            // and "ENABLED" take the same path.
                                            if (getAccountStatusResp.getStatus().equalsIgnoreCase("ENABLED")) {
                                                String state = getAccountStatusResp.getRegistration().getState();
                                                String resultCode = getAccountStatusResp.getRegistration().getResultCode();
                                                // Still under review: calling
                                                // startAccountVerification again re-checks
                                                // connectivity and restarts from initService.
                                                if (state.equalsIgnoreCase("CERTIFICATION") ) {
                                                    //Recover Submitted UI Page
                                                    startAccountVerification();

                                                }
                                                else if( state.equalsIgnoreCase("COMPLETE") && resultCode.equalsIgnoreCase("OK")){

                                                    // SecureID Activated UI

                                                    Log.v("confirmTransactionResp", "" + s);
													// Clears the shared ApiHelper.addAccountResponse
													// before moving to the activated screen.
													ApiHelper.addAccountResponse=null;
                                                    Intent intent = new Intent(ActivityRecoverSubmitted.this, Onboarding_JSID_Activated.class);
                                                    startActivity(intent);
                                                    ActivityRecoverSubmitted.this.finish();

                                                    // Onboarding Successful
                                                }
                                                else if(!(resultCode.equalsIgnoreCase("OK") )){
                                                    Intent intent = new Intent(ActivityRecoverSubmitted.this, ActivityAccountFailed.class);
                                                    startActivity(intent);
                                                    ActivityRecoverSubmitted.this.finish();

                                                    // Onboarding Failed
                                                }
                                            } else {
                                                Intent intent = new Intent(ActivityRecoverSubmitted.this, ActivityAccountFailed.class);
                                                startActivity(intent);
                                                ActivityRecoverSubmitted.this.finish();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.v("", e.getMessage());
                    }
                }
            });
		}
        else{
            ApiHelper.showForceExitDialog(this);
        }

    }



    /**
     * Builds an untitled dialog from the wrong-image layout, with a fixed heading and the given
     * message. Because it is not cancelable, the proceed button is the way out: it cancels the
     * dialog, opens Splash_Screen and finishes this screen, so each service failure sends the user
     * back to the start.
     */
    public void showAlertDialog(Context mContext,String message)
    {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);
        TextView info=(TextView) dialog.findViewById(R.id.tv_wrongpin);
        info.setText("Nova SecureID Alert!");

        Button okButton=(Button)dialog.findViewById(R.id.btn_proceed);
        // The two-argument getDrawable with a null theme needs API 21 or later.
        okButton.setBackground(mContext.getResources().getDrawable(R.drawable.btn_proceedblue, null));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                Intent intent=new Intent(ActivityRecoverSubmitted.this, Splash_Screen.class);
                startActivity(intent);
                ActivityRecoverSubmitted.this.finish();
            }
        });
        TextView wrongotpmsg = (TextView) dialog.findViewById(R.id.tv_jioid);
        wrongotpmsg.setText(message);

        dialog.show();

    }


    /**
     * Back never returns to the previous screen; instead it shows a non-cancelable confirm dialog.
     * The underlined cancel link only dismisses it. Proceed calls finishAffinity, which finishes
     * this activity and those below it with the same affinity, then System.exit(0) ends the
     * process.
     */
    @Override
    public void onBackPressed() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_alert);
        TextView info=(TextView) dialog.findViewById(R.id.tv_msg);
        info.setText("Are you sure you want to exit Nova SecureID application!");

        TextView cancel=(TextView) dialog.findViewById(R.id.cancel);
        cancel.setPaintFlags(cancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button okButton=(Button)dialog.findViewById(R.id.btn_proceed);
        okButton.setBackground(this.getResources().getDrawable(R.drawable.btn_proceedblue, null));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finishAffinity();

                System.exit(0);
            }
        });


        dialog.show();
    }


    /**
     * Verification is started before the dot views are looked up. The timer is created whether or
     * not the device is online, so the dots also animate behind the force-exit dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recoversubmitted);
        //added Paragraph to text view
        messageView=(TextView) findViewById(R.id.tv_msg);

        messageView.setText(Html.fromHtml("While your recovery request is in review we have <b>suspended your Nova SecureID account</b> for security reasons."));

		// The same online check runs again inside startAccountVerification; here it decides
		// whether the force-exit dialog appears on first display.
		if(NetworkUtils.isOnline(ActivityRecoverSubmitted.this)) {
            startAccountVerification();
        }
        else{

            ApiHelper.showForceExitDialog(this);
        }

        dot1 =(TextView) findViewById(R.id.dot1);
        dot2 =(TextView) findViewById(R.id.dot2);
        dot3 =(TextView) findViewById(R.id.dot3);

        // The Timer runs its task on a background thread with no initial delay and a 500 ms
        // period, and runOnUiThread moves each view change onto the main thread. As traced, the
        // ticks at 0, 500, 1000 and 1500 ms show one, two, three, then no dots, and the tick at
        // 2000 ms starts over.
        final Timer t = new Timer();
        dotTimer = t;
        t.schedule(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dotIndex == 0){
                            dotIndex = dotIndex + 1;
                            dot1.setVisibility(View.VISIBLE);
                            dot2.setVisibility(View.INVISIBLE);
                            dot3.setVisibility(View.INVISIBLE);
                        }
                        else if (dotIndex == 1){
                            // dot3 is not touched in this step; step 0 already made it invisible.
                            dotIndex = dotIndex+1;
                            dot1.setVisibility(View.VISIBLE);
                            dot2.setVisibility(View.VISIBLE);
                        }
                        else if (dotIndex == 2){
                            dotIndex = dotIndex + 1;
                            dot1.setVisibility(View.VISIBLE);
                            dot2.setVisibility(View.VISIBLE);
                            dot3.setVisibility(View.VISIBLE);
                        }
                        else if (dotIndex == 3){
                            dotIndex = 0;
                            dot1.setVisibility(View.INVISIBLE);
                            dot2.setVisibility(View.INVISIBLE);
                            dot3.setVisibility(View.INVISIBLE);
                        }

                    }
                });
            }
        }, 0, 500);


    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks before the activity is torn down, so no more view updates
        // are queued for it.
        if (dotTimer != null) {
            dotTimer.cancel();
        }
        super.onDestroy();
    }

}
