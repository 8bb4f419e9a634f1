/*
 * Click handler that cancels the given dialog, then starts Splash_Screen from the activity held by
 * the countdown runnable's timeout task and finishes that activity.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final PinTimeoutRunnable countdownRunnable;
    final Dialog dialog;

    DismissClickListener(PinTimeoutRunnable countdownRunnable, Dialog dialog) {
        this.countdownRunnable = countdownRunnable;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The dialog is cancelled before navigating, so it is gone before its activity finishes.
        dialog.cancel();
        Intent intent = new Intent(this.countdownRunnable.timeoutTask.activity, Splash_Screen.class);
        this.countdownRunnable.timeoutTask.activity.startActivity(intent);
        this.countdownRunnable.timeoutTask.activity.finish();
    }
}
