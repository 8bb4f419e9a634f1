/*
 * Stand-in for com.google.android.gms.safetynet.SafetyNet (play-services-safetynet): the entry to
 * Google's SafetyNet attestation service, reached through Play services on a device.
 */
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {
    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient(context.getApplicationContext());
    }
}
