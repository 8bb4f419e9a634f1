package com.galsavik.secureid;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galsavik.secureid.ActivityNaviGation.Home;
import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.NetworkUtils;

/**
 * Success screen after activation or recovery. It goes Home when the 8 second countdown ends or
 * when Proceed is tapped.
 */
public class Onboarding_JSID_Activated extends IdleTimeoutActivity {
    Button proceedButton;
    TextView idText, messageText, descriptionText, countdownText;


    /**
     * <p>
     * Redirect to Home after Successful Entry
     * </p>
     */
    public void redirectToHome() {
        // Without network, the force-exit dialog shows instead of Home. This screen is not
        // finished on either path.
        if (NetworkUtils.isNetworkAvailable(Onboarding_JSID_Activated.this)) {

            if (ApiHelper.linkedFlag) {
                /**If Linked Flag is true , it is a Recovery account; Home is opened with "Recovery" status*/
                Intent intent = new Intent(Onboarding_JSID_Activated.this, Home.class);
                intent.putExtra("AccountStatus", "Recovery");

                startActivity(intent);
            } else {
                /**If Linked Flag is false , it is a New Jsid Onboard; Home is opened with "Onboard" status*/
                Intent intent = new Intent(Onboarding_JSID_Activated.this, Home.class);
                intent.putExtra("AccountStatus", "Onboard");
                startActivity(intent);
            }
        } else {
            ApiHelper.showForceExitDialog(Onboarding_JSID_Activated.this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smartidcongrats);

        /**
         * <p>
         *     proceedButton - This button skips the countdown and redirects to Home
         *     idText - This TextView shows the country code and mobile number of the ID
         *     messageText - This TextView is used for Success/Recovered flows
         *     descriptionText - This TextView holds the description text
         *     countdownText - This TextView shows the remaining seconds before the redirect
         * */
        proceedButton = (Button) findViewById(R.id.bt_proceed);
        idText = (TextView) findViewById(R.id.tv_id);
        messageText = (TextView) findViewById(R.id.tv_msg);
        descriptionText = (TextView) findViewById(R.id.tv_description);
        countdownText = (TextView) findViewById(R.id.tv_countdown);
        ApiHelper apiHelper = new ApiHelper();
        String countryCode = apiHelper.getPreference(Onboarding_JSID_Activated.this, "cc");
        // Joins the saved "cc" and mobile number with no separator, for example "+44" and "1234"
        // give "+441234".
        idText.setText("Your Vaultline ID " + countryCode + apiHelper.getPreference(Onboarding_JSID_Activated.this, ApiHelper.mobileNumberKey) + " is");

        /**
         * <p>
         *     If Linked Flag is True - >> the ID is recovered
         *     Else >> the ID is activated
         *     countdownText - after 8sec -> redirect to home
         * </p>
         * */

        if (ApiHelper.linkedFlag) {
            messageText.setText("recovered.");
            descriptionText.setText(getResources().getString(R.string.usesmartid2));
        } else {
            messageText.setText("activated.");
        }


        // Runs 8000 ms in total, with a tick every 1000 ms. millisUntilFinished / 1000 truncates,
        // so 7999 ms shows as 7 seconds.
        CountDownTimer countDownTimer = new CountDownTimer(8000, 1000) {
            public void onTick(long millisUntilFinished) {
                countdownText.setText("You are being redirected in " + millisUntilFinished / 1000 + " seconds");
            }

            public void onFinish() {
                redirectToHome();
            }
        };
        countDownTimer.start();

        proceedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancelling first stops onFinish from calling redirectToHome a second time.
                countDownTimer.cancel();
                redirectToHome();
            }
        });

    }
}
