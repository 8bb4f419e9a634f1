/*
 * Click handler for a dialog linked to an AuthImageCountdownTick. It cancels that dialog, opens
 * Splash_Screen from the verification activity reached through the tick's countdownTask, and
 * finishes that activity so it leaves the back stack.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

class CountdownDialogClickListener implements View.OnClickListener {
    final Dialog dialog;
    final AuthImageCountdownTick countdownTick;

    CountdownDialogClickListener(AuthImageCountdownTick countdownTick, Dialog dialog) {
        this.countdownTick = countdownTick;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.cancel();
        Intent intent = new Intent(this.countdownTick.countdownTask.verification, Splash_Screen.class);
        this.countdownTick.countdownTask.verification.startActivity(intent);
        this.countdownTick.countdownTask.verification.finish();
    }
}
