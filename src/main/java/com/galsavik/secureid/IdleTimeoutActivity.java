/*
 * Base activity that enforces an idle timeout. onResume and every user interaction restart a
 * 600000 ms (ten-minute) timer on a Handler. If the timer runs out, a non-cancelable alert appears
 * whose only button calls finishAffinity and then System.exit(0). onCreate shows ApiHelper's
 * force-exit dialog when there is no network, and the back button asks for confirmation before
 * opening Splash_Screen.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.NetworkUtils;

public abstract class IdleTimeoutActivity extends AppCompatActivity {

    /**
     * Created with the activity on the thread that builds it, so the timeout runnable runs there
     * too. The callback returns true for any message, because the handler is used only to post the
     * runnable.
     */
    private Handler idleHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return true;
        }
    });

    private Runnable idleTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Built fresh each time the timer fires. Failures while building it are caught and
                // only logged.
                final Dialog dialogwrong = new Dialog(IdleTimeoutActivity.this);
                dialogwrong.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogwrong.setCancelable(false);
                dialogwrong.setContentView(R.layout.activity_wronge_image);
                Button btpproceed = dialogwrong.findViewById(R.id.btn_proceed);
                TextView tv_wrongpin = dialogwrong.findViewById(R.id.tv_wrongpin);
                tv_wrongpin.setText("Jio SecureID Alert!");
                btpproceed.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue,null));
                btpproceed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes every activity of this task, then ends the whole process.
                        finishAffinity();
                        System.exit(0);

                    }
                });
                TextView textView = dialogwrong.findViewById(R.id.tv_jioid);
                textView.setText("You have not used Jio SecureID application from long time. So for security reason you have been forced to exit the application. If you want you can start the application manually.");
                dialogwrong.show();
            }catch (Exception ex){
                Log.v("",ex.getMessage());
            }
        }
    };

    public void resetIdleTimer() {
        // Removing the pending runnable first keeps only one timeout queued. For example,
        // interactions at 0 s and 300 s leave a single timeout due at 900 s.
        idleHandler.removeCallbacks(idleTimeoutRunnable);
        // 600000 ms is 10 minutes of no interaction before the alert.
        idleHandler.postDelayed(idleTimeoutRunnable, 600000);

    }

    @Override
    public void onBackPressed() {
        final Dialog dialog = new Dialog(IdleTimeoutActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_alert); //This is the layout xml file for the dialog
        TextView tv_cancel = dialog.findViewById(R.id.cancel);
        Button btnProceed = dialog.findViewById(R.id.btn_proceed);
        tv_cancel.setPaintFlags(tv_cancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnProceed.setBackground(getResources().getDrawable(R.drawable.btn_proceedblue,null));
        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Proceed starts Splash_Screen and finishes this activity. The default back action
                // is never run.
                Intent intent = new Intent(IdleTimeoutActivity.this, Splash_Screen.class);
                startActivity(intent);
                finish();
            }
        });

        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!NetworkUtils.isNetworkAvailable(this)){
            ApiHelper.showForceExitDialog(this);
        }
    }

    @Override
    public void onResume() {
        ApiHelper helper = new ApiHelper();
        // Writes "no" to "isDestroyed" on each resume, before the framework's own onResume runs.
        helper.savePreference(getApplicationContext(),"isDestroyed","no");
        Log.d("detectit","onResume");
        super.onResume();
        resetIdleTimer();
    }

    @Override
    public void onUserInteraction() {
        // Called by the framework for touch, key, and trackball events, so any interaction pushes
        // the timeout back by the full ten minutes.
        resetIdleTimer();
    }
}
