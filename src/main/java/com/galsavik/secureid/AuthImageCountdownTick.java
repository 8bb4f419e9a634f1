/*
 * Single countdown step for Auth_Image_Verification, created by AuthImageCountdownTask on each
 * timer firing; it reads the status and remainingSeconds fields that the screen shares with it and
 * either stops the task silently, shows the not-cancelable timeout dialog, or decrements
 * remainingSeconds by one.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galsavik.secureid.api.ApiHelper;

/**
 * One countdown step, run on the UI thread. A non-empty status is checked before zero, so a
 * finished flow never shows the timeout dialog. At 0 the task is cancelled and a dialog offers a
 * restart.
 */
class AuthImageCountdownTick implements Runnable {
    final AuthImageCountdownTask countdownTask;

    AuthImageCountdownTick(AuthImageCountdownTask countdownTask) {
        this.countdownTask = countdownTask;
    }

    @Override
    public void run() {
        if (this.countdownTask.verification.status.length() != 0) {
            this.countdownTask.cancel();
        } else if (this.countdownTask.verification.remainingSeconds == 0) {
            // Cancelling first stops further timer firings, so the timeout dialog is built only
            // once.
            this.countdownTask.cancel();
            Dialog dialog = new Dialog(this.countdownTask.verification);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.activity_wronge_image);
            ((TextView) dialog.findViewById(R.id.tv_wrongpin)).setText("Authentication Failed");
            Button button = (Button) dialog.findViewById(R.id.btn_proceed);
            button.setBackground(this.countdownTask.verification.getResources().getDrawable(R.drawable.btn_proceedtryagain, null));
            // The dialog cannot be cancelled by Back or outside taps, so this button is its only
            // way to close.
            button.setOnClickListener(new CountdownDialogClickListener(this, dialog));
            ((TextView) dialog.findViewById(R.id.tv_jioid)).setText("Authentication request failed due to timeout.");
            dialog.show();
        } else {
            Auth_Image_Verification auth_Image_Verification = this.countdownTask.verification;
            // Example: with remainingSeconds at 2, the first two ticks bring it to 0 and the third
            // shows the dialog, unless status becomes non-empty first.
            auth_Image_Verification.remainingSeconds--;
        }
    }
}
