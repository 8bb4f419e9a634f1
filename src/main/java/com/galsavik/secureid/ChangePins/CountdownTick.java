/*
 * One step of the countdown, run on the UI thread. It stops the timer once the activity's
 * resultStatus is non-empty, shows a timeout dialog when remainingSeconds reaches zero, and
 * otherwise subtracts one second.
 */
package com.galsavik.secureid.ChangePins;

import android.app.Dialog;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galsavik.secureid.R;
import com.galsavik.secureid.api.ApiHelper;

class CountdownTick implements Runnable {

    final CountdownTask task;
    CountdownTick(CountdownTask task) {this.task = task;}

    @Override
    public void run(){
        // A non-empty resultStatus takes priority over the count, so a finished request never
        // shows the timeout dialog.
        if (task.activity.resultStatus.length() != 0)
            task.cancel();
        else if (task.activity.remainingSeconds == 0)
        {
            // The task is cancelled before the dialog is built, so the dialog appears only once.
            // Its button goes through RestartClickListener back to Splash_Screen.
            task.cancel();
            Dialog dialog=new Dialog(task.activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.activity_wronge_image);
            TextView headerText = (TextView) dialog.findViewById(R.id.tv_wrongpin);
            headerText.setText("Authentication Failed");
            Button proceed=(Button)dialog.findViewById(R.id.btn_proceed);
            proceed.setBackground(task.activity.getResources().getDrawable(R.drawable.btn_proceedtryagain, null));
            proceed.setOnClickListener(new RestartClickListener(this, dialog));
            ApiHelper apiHelper =new ApiHelper();
            TextView errorText = (TextView) dialog.findViewById(R.id.tv_jioid);
            errorText.setText("Authentication request failed due to timeout.");
            dialog.show();
        }
        else
            task.activity.remainingSeconds -= 1;
    }
}
