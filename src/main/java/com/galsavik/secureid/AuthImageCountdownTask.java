/*
 * Timer task for the image-verification countdown: each timer firing posts one
 * AuthImageCountdownTick, which updates or ends the countdown on the UI thread.
 */
package com.galsavik.secureid;

import java.util.TimerTask;

class AuthImageCountdownTask extends TimerTask {
    final Auth_Image_Verification verification;

    AuthImageCountdownTask(Auth_Image_Verification verification) {
        this.verification = verification;
    }

    @Override
    public void run() {
        // Timer runs on its own thread, so the tick is posted to the UI thread before it touches
        // views or fields.
        this.verification.runOnUiThread(new AuthImageCountdownTick(this));
    }
}
