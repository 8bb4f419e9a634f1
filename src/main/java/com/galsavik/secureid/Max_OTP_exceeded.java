/*
 * Screen shown when the maximum number of OTP attempts is reached; its button restarts at
 * Splash_Screen.
 */
package com.galsavik.secureid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Max_OTP_exceeded extends IdleTimeoutActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_number_max_otp_reached);
        Button proceedButton = (Button) this.findViewById(R.id.bt_next);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Max_OTP_exceeded.this, Splash_Screen.class);
                startActivity(intent);
                // Finishing removes this screen, so Back from the splash screen does not return
                // here.
                finish();
            }
        });
    }
}
