/*
 * Shows the result of the PIN change and returns to Splash_Screen, either when an eight-second
 * countdown ends or when the button is pressed. The button cancels the timer before starting
 * Splash_Screen, so the timer's onFinish cannot start it a second time.
 */
package com.galsavik.secureid.ChangePins;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galsavik.secureid.R;
import com.galsavik.secureid.Splash_Screen;
import com.galsavik.secureid.IdleTimeoutActivity;

/**
 * The success screen does not finish itself in either path below, so it stays on the back stack
 * under Splash_Screen.
 */
public class Change_Pin_Success extends IdleTimeoutActivity {

    private Button getStartedButton;
    TextView countdownText;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin_success);

        countdownText = (TextView) findViewById(R.id.tv_countdown);

        // 8 seconds of count down with 1 second of intervals
        final CountDownTimer timer = new CountDownTimer(8000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so a tick at 7999 ms left reads as 7 seconds.
                countdownText.setText("You are being redirected in " + millisUntilFinished / 1000 + " seconds");
            }

            @Override
            public void onFinish() {
                // After the count down finished
                // This method will call automatically
                Intent intent = new Intent(Change_Pin_Success.this, Splash_Screen.class);
                // CountDownTimer delivers its callbacks on the thread that created it, here the UI
                // thread, so starting an activity from this callback needs no hand-off to another
                // thread.
                startActivity(intent);
            }
        }.start();

        getStartedButton = (Button) findViewById(R.id.btn_get_started);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timer.cancel();

                Intent intent = new Intent(Change_Pin_Success.this, Splash_Screen.class);
                startActivity(intent);
            }
        });
    }
}
