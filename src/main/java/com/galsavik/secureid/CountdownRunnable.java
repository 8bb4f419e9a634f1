/*
 * One countdown step for the authorization screen, run on the UI thread once per timer tick. It
 * stops the timer as soon as the activity's flowStatus is non-empty. Otherwise it counts
 * remainingSeconds down and, on reaching zero, stops the timer and shows a timeout dialog whose
 * button leads back to the splash screen.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galsavik.secureid.api.ApiHelper;

class CountdownRunnable implements Runnable {
    final AuthTimerTask timerTask;
    CountdownRunnable(AuthTimerTask timerTask) {
        this.timerTask = timerTask;
    }
    @Override
    public void run() {
        if(timerTask.verification.flowStatus.length()!=0){
            timerTask.cancel();
        }else{
            // With a start of 3, the ticks at 0, 1 and 2 seconds bring the count to 0, and the
            // tick at 3 seconds shows the dialog.
            if (timerTask.verification.remainingSeconds == 0) {
                timerTask.cancel();
                final Dialog dialog = new Dialog(timerTask.verification);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.activity_wronge_image);
                TextView alert_jio = (TextView) dialog.findViewById(R.id.tv_wrongpin);
                alert_jio.setText("Authentication Failed");
                Button btn_senotp = (Button) dialog.findViewById(R.id.btn_proceed);
                btn_senotp.setBackground(timerTask.verification.getResources().getDrawable(R.drawable.btn_proceedtryagain, null));
                btn_senotp.setOnClickListener(new DismissAndSplashClick(this, dialog));
                TextView tv_msg = (TextView) dialog.findViewById(R.id.tv_jioid);
                tv_msg.setText("Authorization request failed due to timeout. Please try again.");
                dialog.show();

            } else {
                timerTask.verification.remainingSeconds--;
            }
        }

    }
}
