/*
 * Shows the account-blocked screen after too many wrong PINs, built from the "hours" and
 * "Notification" extras of the starting intent. The FAQ link opens in a browser only when a
 * network is available, and the next button returns to the splash screen.
 */
package com.galsavik.secureid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.NetworkUtils;

public class Max_Pin_exceeded extends IdleTimeoutActivity {
    TextView accountLockedText;
    TextView faqLink;
    Button nextButton;
    TextView infoText;
    /**
     * Both start empty so that the screen still builds when the intent carries no extras.
     */
    String notification = "", blockedHours = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_max_pin_reached);
        infoText = findViewById(R.id.nojiosim);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            blockedHours = bundle.getString("hours");
            try {
                notification = bundle.getString("Notification");
                // Any non-empty notification hides infoText; a missing or empty one leaves it
                // visible, and a failure while reading resets notification to "".
                if (notification != null && notification.length() != 0) {
                    infoText.setVisibility(View.GONE);

                }
            } catch (Exception e) {
                notification = "";
            }
        }
        accountLockedText = (TextView) findViewById(R.id.tv_accountlocked);
        accountLockedText.setText("Your account is blocked for " + blockedHours + " due to entering wrong PIN.");
        faqLink = (TextView) findViewById(R.id.tv_faq);

        /**
         * <p>
         *     faqLink - It is a href link leads to FAQ Section.
         *     Without network - Call showInternetErrorDialog()
         * </p>
         * */
        faqLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The network is checked first; if it is down, the error dialog is shown and no
                // browser intent is started.
                if (NetworkUtils.isNetworkAvailable(Max_Pin_exceeded.this)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vaultline.example/portal/product/#/Faq"));
                    startActivity(browserIntent);
                } else {
                    ApiHelper.showInternetErrorDialog(Max_Pin_exceeded.this);
                }
            }
        });

        nextButton = (Button) findViewById(R.id.bt_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() drops this screen from the back stack, so Back from the splash screen
                // cannot return to the blocked message.
                Intent intent = new Intent(Max_Pin_exceeded.this, Splash_Screen.class);
                startActivity(intent);
                finish();
            }
        });

    }

}
