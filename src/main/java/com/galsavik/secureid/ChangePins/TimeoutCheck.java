/*
 * Runs one countdown tick for Change_Auth_6DigitPin on the UI thread. A non-empty completionState
 * cancels the task without showing anything. Otherwise, a count of 0 cancels the task and shows a
 * non-cancelable timeout dialog whose button is handled by DismissListener, and any other count is
 * reduced by one.
 */
package com.galsavik.secureid.ChangePins;

import android.app.Dialog;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galsavik.secureid.R;
import com.galsavik.secureid.api.ApiHelper;

class TimeoutCheck implements  Runnable{
    final TimeoutTask task;

    TimeoutCheck(TimeoutTask task){
        this.task = task;
    }

    public void run() {
        if (task.pinActivity.completionState.length() != 0) {
            task.cancel();
        } else {
            // The zero test comes before the decrement, so a start value of 3 shows the dialog on
            // the fourth tick.
            if (task.pinActivity.countdownSeconds == 0) {
                task.cancel();
                final Dialog dialog = new Dialog(task.pinActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.activity_wronge_image);
                TextView title = (TextView) dialog.findViewById(R.id.tv_wrongpin);
                title.setText("Authentication Failed");
                Button registerPin1 = dialog.findViewById(R.id.btn_proceed);
                registerPin1.setBackground(task.pinActivity.getResources().getDrawable(R.drawable.btn_proceedtryagain, null));
                // DismissListener gets this check so it can reach the activity through
                // task.pinActivity.
                registerPin1.setOnClickListener(new DismissListener(this,dialog));
                TextView errorcode = (TextView) dialog.findViewById(R.id.tv_jioid);
                errorcode.setText("Authentication request failed due to timeout.");

                dialog.show();
            } else {
                task.pinActivity.countdownSeconds--;
            }
        }
    }
}
