/*
 * Intro screen for choosing the new PINs. Its only action opens Change_Create_4DigitPin and
 * finishes this screen, so pressing back from the next step does not return here.
 */
package com.galsavik.secureid.ChangePins;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galsavik.secureid.R;
import com.galsavik.secureid.IdleTimeoutActivity;

public class Change_Pin_Get_Started extends IdleTimeoutActivity {

    private Button getStartedButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_pins_for_change);
        getStartedButton = (Button) findViewById(R.id.btn_get_started);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Change_Pin_Get_Started.this, Change_Create_4DigitPin.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
