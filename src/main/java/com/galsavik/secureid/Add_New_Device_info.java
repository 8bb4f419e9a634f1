/*
 * Static information screen that closes itself from either button, returning to whatever screen
 * opened it; nothing is entered, saved or sent.
 */
package com.galsavik.secureid;

import android.os.Bundle;
import android.view.View;

/**
 * Drawer "add device" page on a phone that already holds the ID. It only explains the steps: the
 * new phone logs in with this number (Add_Login_JSID, Add_Auth_Other_Device), and the approval
 * then reaches this phone as a pending request. Both buttons return to Home.
 */
public class Add_New_Device_info extends IdleTimeoutActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_device_info);
        // One listener serves both buttons, since back and next do the same thing here: finish
        // this activity.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        findViewById(R.id.btn_back).setOnClickListener(close);
        findViewById(R.id.bt_next).setOnClickListener(close);
    }
}
