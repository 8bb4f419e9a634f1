/*
 * Click handler for the timeout dialog's button. It cancels the dialog, starts Splash_Screen and
 * finishes the activity that owned the countdown, which it reaches through tick.task.activity.
 */
package com.galsavik.secureid.ChangePins;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.galsavik.secureid.Splash_Screen;

class RestartClickListener implements View.OnClickListener {
    final CountdownTick tick;
    final Dialog dialog;

    RestartClickListener(CountdownTick tick, Dialog dialog) {this.tick=tick; this.dialog=dialog;}

    @Override
    public void onClick(View view) {
        dialog.cancel();
        Intent intent = new Intent(tick.task.activity, Splash_Screen.class);
        tick.task.activity.startActivity(intent);
        tick.task.activity.finish();
    }
}
