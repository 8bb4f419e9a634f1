/*
 * Created by PinTimeoutTask for each timer firing; it reads the countdown state the screen shares
 * through requestStatus and countdownSeconds and either ends silently once the request has a
 * result, shows the not-cancelable timeout dialog when the count is at zero, or decrements the
 * count by one.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galsavik.secureid.api.ApiHelper;

/**
 * One countdown tick, run on the UI thread so it can read activity fields and show a dialog.
 */
class PinTimeoutRunnable implements Runnable {
    final PinTimeoutTask timeoutTask;

    PinTimeoutRunnable(PinTimeoutTask timeoutTask) {
        this.timeoutTask = timeoutTask;
    }

    @Override
    public void run() {
        // A non-empty requestStatus stops the countdown without showing a dialog.
        if (this.timeoutTask.activity.requestStatus.length() != 0) {
            this.timeoutTask.cancel();
            return;
        }
        PinTimeoutTask pinTimeoutTask = this.timeoutTask;
        if (pinTimeoutTask.activity.countdownSeconds == 0) {
            // The task is cancelled before the dialog is built, so the dialog appears only once.
            pinTimeoutTask.cancel();
            Dialog dialog = new Dialog(this.timeoutTask.activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.activity_wronge_image);
            ((TextView) dialog.findViewById(R.id.tv_wrongpin)).setText("Authentication Failed");
            Button bt_proceed = (Button) dialog.findViewById(R.id.btn_proceed);
            bt_proceed.setBackground(this.timeoutTask.activity.getResources().getDrawable(R.drawable.btn_proceedtryagain, null));
            // The dialog cannot be cancelled by Back or outside taps, so this button is the only
            // way to close it.
            bt_proceed.setOnClickListener(new DismissClickListener(this, dialog));
            ((TextView) dialog.findViewById(R.id.tv_jioid)).setText("Authentication request failed due to timeout.");
            dialog.show();
        } else {
            // Example: starting from 3, three ticks reach 0 and the fourth shows the dialog,
            // unless requestStatus becomes non-empty first.
            pinTimeoutTask.activity.countdownSeconds--;
        }
    }
}
