/*
 * Lets the user enter a value in the address field and enables the next button only when it is
 * exactly ten characters long. The next button stores that value under ApiHelper.mobileNumberKey
 * and opens Onboarding_Verify_OTP, passing the value as both the "name" and "number" extras plus a
 * "Recovery" marker. The help button opens an external help page through an ACTION_VIEW intent
 * when NetworkUtils reports a connection, and otherwise shows ApiHelper's internet error dialog.
 * Two helpers request the SMS send, read and receive permissions under request code 101.
 * onRequestPermissionsResult handles that code by running the helper for the current API level,
 * then opening the same OTP screen.
 */
package com.galsavik.secureid;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.NetworkUtils;

public class ActivityRecoverDevice extends IdleTimeoutActivity {
    ImageButton helpButton;

    /**
     * Starts disabled at the end of onCreate, and only the text watcher enables or disables it
     * afterwards.
     */
    private Button nextButton;

    AutoCompleteTextView mobileInput;
    TextView recoverTitle;

    /**
     * Shown while the entered length differs from ten and hidden when it is exactly ten.
     */
    private TextView errorText;

    /**
     * For each of SEND_SMS, READ_SMS and RECEIVE_SMS that is not granted and needs no rationale,
     * clears isAllpermissionsDenied and sends a separate request with code 101, so one call can
     * issue up to three requests. A missing permission that does need a rationale is neither
     * requested nor counted. For example, SEND_SMS granted and READ_SMS missing without a
     * rationale gives one request and a false result.
     */
    public Boolean requestSmsPermissionsPreM() {
        Boolean isAllpermissionsDenied=true;
        Boolean isAllpermissionsApproved=true;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.SEND_SMS)){
            isAllpermissionsDenied=false;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.SEND_SMS},
                    101);
        }



        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_SMS)){
            isAllpermissionsDenied=false;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_SMS},
                    101);
        }



        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.RECEIVE_SMS)){
            isAllpermissionsDenied=false;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECEIVE_SMS},
                    101);
        }


        // isAllpermissionsApproved is never changed in this method, so the result is simply
        // isAllpermissionsDenied: true only when nothing was requested.
        if (isAllpermissionsDenied && isAllpermissionsApproved) {
            return true;
        }else{
            return false;
        }



    }


    /**
     * Checks READ_SMS, SEND_SMS and RECEIVE_SMS in that order and requests each missing one with
     * code 101. On API 23 and up, a missing permission clears isAllpermissionsDenied, and each
     * else branch re-checks the same permission through ContextCompat after it was found granted.
     * The result is true only when both flags stay set, meaning all three permissions were already
     * granted.
     */
    public Boolean requestSmsPermissions() {
        Boolean isAllpermissionsDenied=true;
        Boolean isAllpermissionsApproved=true;

        // check permission is given
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadSMSPermission = checkSelfPermission(Manifest.permission.READ_SMS);
            if (hasReadSMSPermission != PackageManager.PERMISSION_GRANTED) {

                isAllpermissionsDenied=false;
                // request permission (see result in onRequestPermissionsResult() method)
                requestPermissions(new String[]{Manifest.permission.READ_SMS},
                        101);
            }else{
                // Reached only after checkSelfPermission reported a grant, so
                // isAllpermissionsApproved is cleared only if the two checks disagree.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {

                    isAllpermissionsApproved=false;
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_SMS},
                            101);
                }
            }

        }



        // check permission is given
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadSMSPermission = checkSelfPermission(Manifest.permission.SEND_SMS);
            if (hasReadSMSPermission != PackageManager.PERMISSION_GRANTED) {


                isAllpermissionsDenied=false;
                // request permission (see result in onRequestPermissionsResult() method)
                requestPermissions(new String[]{Manifest.permission.SEND_SMS},
                        101);
            }else{
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {

                    isAllpermissionsApproved=false;
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.SEND_SMS},
                            101);
                }
            }

        }else {
            // Below API 23, READ_SMS is not checked at all, and a missing SEND_SMS or RECEIVE_SMS
            // is requested without touching either flag, so the method then returns true.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.SEND_SMS},
                        101);
            }
        }


        // check permission is given
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadSMSPermission = checkSelfPermission(Manifest.permission.RECEIVE_SMS);
            if (hasReadSMSPermission != PackageManager.PERMISSION_GRANTED) {


                isAllpermissionsDenied=false;
                // request permission (see result in onRequestPermissionsResult() method)
                requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS},
                        101);
            }else{
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {

                    isAllpermissionsApproved=false;
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECEIVE_SMS},
                            101);
                }
            }

        }else {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECEIVE_SMS},
                        101);
            }
        }


        if (isAllpermissionsDenied && isAllpermissionsApproved) {
            return true;
        }else{
            return false;
        }



    }


    /**
     * Replaces the default back behaviour by opening the number selection screen and finishing
     * this one, so it does not stay on the back stack.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(ActivityRecoverDevice.this, ActivityRecoverNumberSelection.class);
        startActivity(intent);
        this.finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recoverdevice);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            extras.getString("Recovery");
        }
        recoverTitle = findViewById(R.id.tv_recover);
        // Html.fromHtml renders the font tags, so the two halves of the title appear in different
        // colours.
        recoverTitle.setText(Html.fromHtml("<font color=#224797>Enter your Nova SecureID </font> <font color=#000000>to recover your account</font>"));


        errorText = findViewById(R.id.moberror);
        nextButton=findViewById(R.id.bt_next);
        mobileInput=findViewById(R.id.address);

        TextInputLayout  textInputLayout = (TextInputLayout)findViewById(R.id.et_mobile);


        mobileInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Reads the field directly rather than s. Exactly ten characters hides the error
                // and enables the button with the active background. Any other length, such as 0,
                // 9 or 11, shows the error and disables and greys the button.
                if(mobileInput.getText().toString().length()==10)
                {
                    errorText.setVisibility(View.INVISIBLE);
                    nextButton.setBackgroundResource(R.drawable.btn_sendotp);
                    nextButton.setEnabled(true);

                }
                else
                {
                    errorText.setVisibility(View.VISIBLE);
                    nextButton.setEnabled(false);
                    nextButton.setBackgroundResource(R.drawable.btn_sendotpgrey);
                }

            }
        });
        helpButton = findViewById(R.id.btn_needhelp);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Launching the help page is attempted only when online; otherwise the user gets
                // the internet error dialog instead.
                if (NetworkUtils.isOnline(ActivityRecoverDevice.this)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://secureid.nova.example/secureid/product/#/Faq#recovery"));
                    startActivity(intent);
                } else {
                    ApiHelper.showInternetErrorDialog(ActivityRecoverDevice.this);
                }
            }
        });


        // This click goes straight to the OTP screen without calling either permission helper. It
        // repeats the same save, intent and start steps used in onRequestPermissionsResult.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

				ApiHelper apiHelper = new ApiHelper();

				// The same text is stored as a preference and also placed in the intent as both
				// the name and the number.
				apiHelper.savePreference(ActivityRecoverDevice.this, ApiHelper.mobileNumberKey, mobileInput.getText().toString());

                Intent intent = new Intent(ActivityRecoverDevice.this, Onboarding_Verify_OTP.class);
                intent.putExtra("name",mobileInput.getText().toString()) ;
                intent.putExtra("number", mobileInput.getText().toString());
                intent.putExtra("Recovery","Recovery") ;
                // This screen is not finished here, so going back from the OTP screen returns to
                // it.
                startActivity(intent);
            }
        });


        // Disabled last so the button does nothing until the watcher sees a ten-character entry.
        nextButton.setEnabled(false);
    }

    /**
     * Handles only code 101, which both helpers use. If the first result is a grant, it runs the
     * helper for the current API level and opens the OTP screen only when that helper returns
     * true. That helper may itself issue further requests that come back here. If the first result
     * is a denial, or the array is empty because the request was interrupted, it opens the OTP
     * screen straight away, so a denial still leads to OTP verification.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    Boolean isAllPermissionsGranted;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        isAllPermissionsGranted=requestSmsPermissions();

                    }else{

                        isAllPermissionsGranted=requestSmsPermissionsPreM();
                    }


                    if (isAllPermissionsGranted) {
                        ApiHelper apiHelper = new ApiHelper();

                        apiHelper.savePreference(ActivityRecoverDevice.this, ApiHelper.mobileNumberKey, mobileInput.getText().toString());
                        Intent intent = new Intent(ActivityRecoverDevice.this, Onboarding_Verify_OTP.class);
                        intent.putExtra("name", mobileInput.getText().toString());
                        intent.putExtra("number", mobileInput.getText().toString());
                        intent.putExtra("Recovery", "Recovery");
                        startActivity(intent);
                    }

                }else {
                    ApiHelper apiHelper = new ApiHelper();

                    apiHelper.savePreference(ActivityRecoverDevice.this, ApiHelper.mobileNumberKey, mobileInput.getText().toString());
                    Intent intent = new Intent(ActivityRecoverDevice.this, Onboarding_Verify_OTP.class);
                    intent.putExtra("name", mobileInput.getText().toString());
                    intent.putExtra("number", mobileInput.getText().toString());
                    intent.putExtra("Recovery", "Recovery");
                    startActivity(intent);
                }
                break;
        }
    }


}
