package com.galsavik.secureid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.NetworkUtils;

/**
 * Shown when activation or recovery fails. It offers FAQ and help links, and a button that
 * restarts the flow from the splash screen.
 */
public class ActivityAccountFailed extends IdleTimeoutActivity {
    private Button nextButton;
    private TextView messageView;
    private TextView faqLink;
    ImageButton helpButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deactivation);

        ApiHelper util = new ApiHelper();
        // Session state is reset as soon as this screen opens, before the user does anything.
        util.resetSessionState();

        this.messageView = (TextView) this.findViewById(R.id.nojiosim);
        this.faqLink = (TextView) this.findViewById(R.id.tv_faq);
        this.helpButton = (ImageButton) this.findViewById(R.id.btn_needhelp);
        this.faqLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The browser opens only with a network connection; otherwise an error dialog is
                // shown and nothing is launched.
                if (NetworkUtils.isNetworkAvailable(ActivityAccountFailed.this)) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/product/#/Faq"));
                    startActivity(i);
                } else {
                    ApiHelper.showInternetErrorDialog(ActivityAccountFailed.this);
                }
            }
        });

        this.helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(ActivityAccountFailed.this)) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/product/#/Faq#ida"));
                    startActivity(i);
                } else {
                    ApiHelper.showInternetErrorDialog(ActivityAccountFailed.this);
                }
            }
        });

        // linkedFlag picks the "recover" or "activate" wording. Both read the number stored under
        // mobileNumberKey.
        if (ApiHelper.linkedFlag) {
            this.messageView.setText("We are unable to recover your Nimbus Guard " + util.getStoredPreference(this, ApiHelper.mobileNumberKey));
        } else {
            this.messageView.setText("We are unable to activate your Nimbus Guard " + util.getStoredPreference(this, ApiHelper.mobileNumberKey));
        }
        this.nextButton = (Button) this.findViewById(R.id.bt_next);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ActivityAccountFailed.this, Splash_Screen.class);
                startActivity(i);
                // Finishing means Back cannot return to this failure screen once the flow
                // restarts.
                finish();
            }
        });
    }
}
