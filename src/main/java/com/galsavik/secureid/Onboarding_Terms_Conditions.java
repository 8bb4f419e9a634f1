/*
 * Shows the terms screen with a custom toast. The privacy and terms links open PDF addresses with
 * ACTION_VIEW when the network is up. Declining opens a dialog that can be closed or can end the
 * app, and proceeding goes to Onboarding_Create_4DigitPin. Each network-dependent action checks
 * NetworkUtils at tap time, not at screen start.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.NetworkUtils;

public class Onboarding_Terms_Conditions extends IdleTimeoutActivity {
    Button proceedButton;
    TextView notProceedButton;
    TextView privacyPolicyLink;
    TextView termsLink;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);
        proceedButton = findViewById(R.id.bt_proceed);
        notProceedButton = findViewById(R.id.bt_notproceed);
        privacyPolicyLink = findViewById(R.id.pp);
        termsLink = findViewById(R.id.tnc);


        // Inflates the custom toast layout and gives it its own background, then shows it at the
        // top for a long duration.
        LayoutInflater inflater = getLayoutInflater();
        View toastLayout = inflater.inflate(R.layout.custom_toast,
                (ViewGroup) findViewById(R.id.custom_toast_layout));
        LinearLayout msg = (LinearLayout) toastLayout.findViewById( R.id.ll_msg );
        Drawable notPin=this.getResources().getDrawable(R.drawable.msg_numberverified,null);
        msg.setBackground(notPin);// Getting the background of the toast.
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL,  0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastLayout);
        toast.show();
        privacyPolicyLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without network, only the internet error dialog is shown and no viewer is
                // opened.
                if(NetworkUtils.isNetworkAvailable(Onboarding_Terms_Conditions.this)) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://docs.example/product/assets/pdf/Privacy-Policy.pdf"));
                    startActivity(i);
                }else{
                    ApiHelper.showInternetErrorDialog(Onboarding_Terms_Conditions.this);
                }
            }
        });
        termsLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(NetworkUtils.isNetworkAvailable(Onboarding_Terms_Conditions.this)) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://docs.example/product/assets/pdf/Terms-and-Conditions.pdf"));
                startActivity(i);
            }else{
                ApiHelper.showInternetErrorDialog(Onboarding_Terms_Conditions.this);
            }}
        });
        // The decline dialog cannot be canceled by back or an outside tap; its close button only
        // dismisses it and leaves the user on this screen.
        notProceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    final Dialog dialog = new Dialog(Onboarding_Terms_Conditions.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.activity_tnc);
                    Button btnClose = dialog.findViewById(R.id.btn_proceed);
                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                TextView exit = dialog.findViewById(R.id.tv_exit);
                // Adds the underline flag while keeping the view's existing paint flags.
                exit.setPaintFlags(exit.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                exit.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v){
                        // finishAffinity closes this task's activities, and System.exit(0) then
                        // ends the process.
                        finishAffinity();
                        System.exit(0);
                    }
                });
                    dialog.show();
                }

            });
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Proceeding needs network; without it the force-exit dialog is shown instead of
               // the softer internet error dialog used by the links.
               if(NetworkUtils.isNetworkAvailable(Onboarding_Terms_Conditions.this)) {
                   Intent intent = new Intent(Onboarding_Terms_Conditions.this, Onboarding_Create_4DigitPin.class);
                   startActivity(intent);
                   // finish() removes this screen from the back stack, so back from the PIN screen
                   // does not return here.
                   finish();
               }else{
                   ApiHelper.showForceExitDialog(Onboarding_Terms_Conditions.this);
               }
            }
        });

    }
}
