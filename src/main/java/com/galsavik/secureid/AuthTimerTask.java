/*
 * Timer tick that moves onto the activity's UI thread each period and hands the countdown step to
 * CountdownRunnable.
 */
package com.galsavik.secureid;

import java.util.TimerTask;

class AuthTimerTask extends TimerTask {
    final Transc_Image_Verification verification;
    AuthTimerTask(Transc_Image_Verification verification) {
        this.verification = verification;
    }
    @Override
    public void run() {
        verification.runOnUiThread(new CountdownRunnable(this));
    }
}
