/*
 * Recovery variant of the number-selection screen: it tags its own intent with the Recovery extra
 * and then hands over to the parent's onCreate.
 */
package com.galsavik.secureid;

import android.os.Bundle;

/**
 * SIM choice for account recovery: ActivityNumberSelection in its "Recovery" mode, so the
 * detected number goes on to Onboarding_Verify_OTP with the Recovery extra and the no-SIM choice
 * to ActivityRecoverDevice. It is the screen that ActivityRecoverDevice returns to on Back.
 */
public class ActivityRecoverNumberSelection extends ActivityNumberSelection {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before the parent runs, so the extra is already present from the parent's first
        // step.
        getIntent().putExtra("Recovery", "Recovery");
        super.onCreate(savedInstanceState);
    }
}
