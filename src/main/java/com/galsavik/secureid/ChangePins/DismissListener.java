/*
 * Click handler for the timeout dialog: closes the dialog, opens Splash_Screen and finishes the
 * PIN screen, reaching that activity through the TimeoutCheck and its TimeoutTask.
 */
package com.galsavik.secureid.ChangePins;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.galsavik.secureid.Splash_Screen;

class DismissListener implements View.OnClickListener {
    final TimeoutCheck check;
    final Dialog dialog;

    DismissListener(TimeoutCheck check,Dialog dialog){
        this.check = check;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.cancel();
        Intent intent = new Intent(check.task.pinActivity, Splash_Screen.class);
        check.task.pinActivity.startActivity(intent);
        check.task.pinActivity.finish();
    }
}
