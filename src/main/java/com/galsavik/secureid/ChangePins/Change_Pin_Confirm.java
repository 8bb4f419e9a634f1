/*
 * Confirms that the PIN 2 check passed and leads on to choosing the new PIN. onCreate shows a long
 * custom toast at the top with the msg_pin2verified background. Its proceed button opens
 * Change_Confirm_New_Pin_Auth and finishes this screen, so pressing back does not return here.
 */
package com.galsavik.secureid.ChangePins;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galsavik.secureid.R;
import com.galsavik.secureid.IdleTimeoutActivity;

public class Change_Pin_Confirm extends IdleTimeoutActivity {

    private Button confirmButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_pins_for_change);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast,
                (ViewGroup) findViewById(R.id.custom_toast_layout));
        LinearLayout layout1 = layout.findViewById(R.id.ll_msg);
        layout1.setBackground(getResources().getDrawable(R.drawable.msg_pin2verified, null));
        Toast toast = new Toast(getApplicationContext());
        // TOP combined with FILL_HORIZONTAL places the toast at the top edge, stretched across the
        // screen width with no offset.
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
        confirmButton = (Button) findViewById(R.id.btn_proceed);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Change_Pin_Confirm.this, Change_Confirm_New_Pin_Auth.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
