/*
 * Button handler for the timeout dialog: it cancels the dialog, opens Splash_Screen and finishes
 * the verification activity, which it reaches through the CountdownRunnable and AuthTimerTask it
 * was built from.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

class DismissAndSplashClick implements View.OnClickListener {
    final Dialog dialog;
    final CountdownRunnable countdown;
    DismissAndSplashClick(CountdownRunnable countdown, Dialog dialog) {
        this.countdown = countdown;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.cancel();
        Intent intent = new Intent(countdown.timerTask.verification, Splash_Screen.class);
        countdown.timerTask.verification.startActivity(intent);
        countdown.timerTask.verification.finish();
    }
}
