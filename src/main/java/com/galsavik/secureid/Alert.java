/*
 * Shows an alert whose text comes from the "AccountStatus" extra: Locked, Recovery or Onboard (in
 * any case) map to string resources, and any other value keeps the layout's own text. Tapping the
 * outer area closes it and resets ApiHelper.connectionMode to 0.
 */
package com.galsavik.secureid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsavik.secureid.api.ApiHelper;

public class Alert extends Activity {

    private LinearLayout mainLayout;
    private LinearLayout headerLayout;
    private TextView alertText;
    /**
     * Starts as "" so that a missing extra matches no case. getString can still set it to null,
     * which is why every comparison checks for null first.
     */
    private String accountStatus = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must be called before setContentView, because window features cannot be requested
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.alert_notification);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            accountStatus = extras.getString("AccountStatus");
        }
        mainLayout = (LinearLayout) findViewById(R.id.ll_main);
        headerLayout = (LinearLayout) findViewById(R.id.ll_alert_header);
        alertText = (TextView) findViewById(R.id.tv_alert);
        if (accountStatus != null && accountStatus.equalsIgnoreCase("Locked")) {
            alertText.setText(getResources().getString(R.string.suspended));
        } else if (accountStatus != null && accountStatus.equalsIgnoreCase("Recovery")) {
            alertText.setText(getResources().getString(R.string.recovered));
        } else if (accountStatus != null && accountStatus.equalsIgnoreCase("Onboard")) {
            alertText.setText(getResources().getString(R.string.activatedsuccess));
        }
        // Taps on the message and header are consumed so only the outer area dismisses the alert
        alertText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                ApiHelper.connectionMode = 0;
            }
        });
    }
}
