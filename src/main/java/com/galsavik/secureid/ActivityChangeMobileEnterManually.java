package com.galsavik.secureid;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.galsavik.secureid.api.ApiHelper;

/**
 * Takes the new mobile number by hand and passes it on to OTP triggering.
 */
public class ActivityChangeMobileEnterManually extends IdleTimeoutActivity {
    private Button sendOtpButton;
    private TextView mobileError;
    AutoCompleteTextView mobileInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changemobilenumber);

        this.mobileError = (TextView) this.findViewById(R.id.moberror);
        TextInputLayout mobileNumberLayout = (TextInputLayout) this.findViewById(R.id.et_mobile);
        this.mobileInput = (AutoCompleteTextView) this.findViewById(R.id.address);
        // The watcher uses sendOtpButton, which is only assigned further down. The button must be
        // found before any text change fires, or the watcher hits a null field.
        mobileInput.addTextChangedListener(new TextWatcher() {

            // This checks the character count only; no check here rejects non-digit characters.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button is enabled only for a 10-digit number
                if (ActivityChangeMobileEnterManually.this.mobileInput.getText().toString().length() == 10) {
                    ActivityChangeMobileEnterManually.this.mobileError.setVisibility(View.INVISIBLE);
                    ActivityChangeMobileEnterManually.this.sendOtpButton.setBackgroundResource(R.drawable.btn_sendotp);
                    ActivityChangeMobileEnterManually.this.sendOtpButton.setEnabled(true);
                } else {
                    ActivityChangeMobileEnterManually.this.mobileError.setVisibility(View.VISIBLE);
                    ActivityChangeMobileEnterManually.this.sendOtpButton.setEnabled(false);
                    ActivityChangeMobileEnterManually.this.sendOtpButton.setBackgroundResource(R.drawable.btn_sendotpgrey);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });


        this.sendOtpButton = (Button) this.findViewById(R.id.bt_next);
        this.sendOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiHelper util = new ApiHelper();
                // Later screens read the new number from preferences under this key, not from the
                // intent extras. The confirm screen uses it in its title and the success screen
                // uses it in its message.
                util.savePreference(ActivityChangeMobileEnterManually.this, ApiHelper.changeMobileNumberKey, ActivityChangeMobileEnterManually.this.mobileInput.getText().toString());
                Intent i = new Intent(ActivityChangeMobileEnterManually.this, ActivityChangeNumberOTPTrigger.class);
                // The same text is sent as both "name" and "number".
                i.putExtra("name", ActivityChangeMobileEnterManually.this.mobileInput.getText().toString());
                i.putExtra("number", ActivityChangeMobileEnterManually.this.mobileInput.getText().toString());
                startActivity(i);
                // Finishing means Back from the OTP screen skips this entry screen.
                finish();
            }
        });
        // The field starts empty and the watcher has not run yet, so the button must start
        // disabled. It is enabled once exactly 10 characters are present.
        this.sendOtpButton.setEnabled(false);
    }
}
