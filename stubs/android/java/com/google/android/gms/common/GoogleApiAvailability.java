/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability (play-services-base): it asks
 * the device whether Google Play services are installed and usable. The stand-in device has Play
 * services, so the answer is SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
