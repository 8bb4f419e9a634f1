/*
 * Screen where the user enters a mobile number to add this device to an existing account. onCreate
 * pre-fills the number from the launching intent and tracks the selected country code. It enables
 * the proceed button only for a valid length. Tapping proceed stores the number, sets flowState to
 * "fetchStatus" and asks SecureIdRequester for the number's status, with this activity as the
 * callback. onResult branches on flowState: status "1" switches to "newDevice" and starts device
 * authentication, whose success opens Add_Auth_Other_Device, while "0" or "2" shows a no-account
 * dialog; onRequestPermissionsResult resumes the matching flow by request code 101 or 100.
 */
package com.galsavik.secureid;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.Callback;
import com.galsavik.secureid.api.NetworkUtils;
import com.galsavik.secureid.api.SecureIdRequester;
import com.rilixtech.widget.countrycodepicker.Country;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class Add_Login_JSID extends IdleTimeoutActivity implements Callback {
    private Button proceedButton ;
    /**
     * Number passed in the "MobNumber" extra; it is only used to pre-fill the input in onCreate.
     */
    public String intentMobileNumber = "";
    /**
     * Tells onResult which request a reply belongs to. The proceed button and the SMS permission
     * path set "fetchStatus", and a status of "1" moves it to "newDevice". The empty starting
     * value matches neither branch, so a reply arriving before any request does nothing.
     */
    public String flowState = "";
    private EditText mobileInput;
    /**
     * Dialling code with a plus sign from the picker, e.g. "+91". It picks the length rule for the
     * input and decides whether the number is sent bare or prefixed with the code.
     */
    String countryCode = "";

    public Add_Login_JSID() {
    }

    /**
     * Returns true when READ_PHONE_STATE is already granted, or when the device is below API 23
     * and the check is skipped. Otherwise it starts a request with code 101 and returns false, so
     * the caller must not navigate and onRequestPermissionsResult continues the flow once the user
     * answers.
     */
    public Boolean hasPhoneStatePermission() {
        Boolean t = true;
        int REQUEST = 101;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+
            int permissioncheck = this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (permissioncheck != PackageManager.PERMISSION_GRANTED) {
                t = false;
                this.requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, REQUEST);
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST);
                    t = false;
                }
            }

        }
        if (t) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gives the same result as hasPhoneStatePermission and uses the same request code 101. Callers
     * use it below API 23, where the permission block is skipped and it always returns true.
     */
    public Boolean hasPhoneStatePermissionWithSim() {
        Boolean t = true;
        int REQUEST = 101;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+
            int permissioncheck = this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (permissioncheck != PackageManager.PERMISSION_GRANTED) {
                t = false;
                this.requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, REQUEST);
            } else {
                TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST);
                    t = false;
                }

            }

        }
        if (t) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks READ_SMS and RECEIVE_SMS separately and requests each missing one with code 100. A
     * missing permission only counts as false when no rationale is due; if the system says a
     * rationale should be shown, that permission is neither requested nor counted, so the method
     * can return true without it.
     */
    public Boolean hasSmsPermissionsLegacy() {
        Boolean we = true;
        Boolean re = true;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)){
                re = false;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS},100);
            }
        }
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)){
                we = false;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS},100);
            }
        }
        if (re && we) {
            return  true;
        } else {
            return false;
        }

    }

    /**
     * On API 23 and above it checks READ_SMS, then RECEIVE_SMS, requests each missing one with
     * code 100, and returns true only when both are granted. Below API 23 only RECEIVE_SMS is
     * requested if missing, and both flags stay true, so the result there is always true.
     */
    public Boolean checkSmsPermissions() {
        Boolean we = true;
        Boolean re = true;
        int REQUEST = 100;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+
            int permissioncheck1 = this.checkSelfPermission(Manifest.permission.READ_SMS);
            if (permissioncheck1 != PackageManager.PERMISSION_GRANTED) {
                re = false;
                this.requestPermissions(new String[]{android.Manifest.permission.READ_SMS}, REQUEST);
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, REQUEST);
                    re = false;
                }
            }

        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+
            int permissioncheck = this.checkSelfPermission(Manifest.permission.RECEIVE_SMS);
            if (permissioncheck != PackageManager.PERMISSION_GRANTED) {
                we = false;
                this.requestPermissions(new String[]{android.Manifest.permission.RECEIVE_SMS}, REQUEST);
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, REQUEST);
                    we = false;
                }
            }

        } else {
            //Pre-Marshmallow
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS},REQUEST);
            }
        }
        if (re && we) {
            return  true;
        } else {
            return false;
        }

    }

    /**
     * Shows a non-cancelable dialog with a fixed title and the given message. Its only button
     * closes the dialog, finishes every activity in this task with finishAffinity, and then ends
     * the process with System.exit(0), so any message shown here ends the app once acknowledged.
     */
    public void showAlertDialog(Context context, String message) {
        final Dialog f = new Dialog(context);
        f.requestWindowFeature(Window.FEATURE_NO_TITLE);
        f.setCancelable(false);
        f.setContentView(R.layout.activity_wronge_image);
        TextView title = (TextView) f.findViewById(R.id.tv_wrongpin);
        title.setText("Jio SecureID Alert!");
        Button btnOk = (Button) f.findViewById(R.id.btn_proceed);
        btnOk.setBackground(context.getResources().getDrawable(R.drawable.btn_proceedblue, null));
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                f.cancel();
                finishAffinity();
                System.exit(0);
            }
        });
        ApiHelper helper = new ApiHelper();
        TextView tv = (TextView) f.findViewById(R.id.tv_jioid);
        tv.setText(message);
        f.show();
    }

    /**
     * Callback for both SecureIdRequester calls: s is "error" or "success", and response is the
     * error text or the raw JSON body. Error texts containing SSLException or UnknownHostException
     * get a generic network message, and any other error text is shown as-is; all of them go
     * through showAlertDialog, which exits the app. Any other value of s is ignored.
     */
    @Override
    public void onResult(String s, String response) throws UnsupportedEncodingException {
        if (s.equalsIgnoreCase("error")) {
            if(response.contains("SSLException")) {
                this.showAlertDialog(this, "Something went wrong. Please check your network connection and try again.");
            } else if (response.contains("UnknownHostException")) {
                this.showAlertDialog(this, "Something went wrong. Please check your network connection and try again.");
            } else {
                this.showAlertDialog(this, response);
            }
        } else if (s.equalsIgnoreCase("success")) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String status = jsonObject.getString("status");
                // The newDevice clause lets that flow's ERROR replies past this gate, since they
                // carry a status other than SUCCESS. A fetchStatus reply with any other status
                // does nothing.
                if (status.equalsIgnoreCase("SUCCESS") || (this.flowState != null && this.flowState.equalsIgnoreCase("newDevice"))) {
                    if (this.flowState != null && this.flowState.equalsIgnoreCase("fetchStatus")) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        String phoneNumberStatus = dataObject.getString("status");
                        // Number status from the server: "0" or "2" open the no-account dialog
                        // below, "1" starts new-device authentication, and any other value falls
                        // through with no action.
                        if (!phoneNumberStatus.equalsIgnoreCase("0") && !phoneNumberStatus.equalsIgnoreCase("2")) {
                            if (phoneNumberStatus.equalsIgnoreCase("1")) {
                                if (NetworkUtils.isNetworkAvailable(this)) {
                                    // flowState must change before the request is sent, so that
                                    // its reply is parsed by the newDevice branch instead of being
                                    // read as another status lookup.
                                    this.flowState = "newDevice";
                                    SecureIdRequester requester = new SecureIdRequester();
                                    requester.newDeviceAuthenticate(this, this);
                                } else {
                                    ApiHelper.showForceExitDialog(this);
                                }
                            }
                        } else {
                            // Non-cancelable dialog for a number with no account. Its button
                            // starts onboarding after the phone-state permission check, and the
                            // underlined restart link goes to account creation.
                            final Dialog dialog = new Dialog(this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setCancelable(false);
                            dialog.setContentView(R.layout.activity_adddeviceuser_exists);
                            Button btnOk = (Button) dialog.findViewById(R.id.btn_proceed);
                            btnOk.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    if (NetworkUtils.isNetworkAvailable(Add_Login_JSID.this)) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            // If the permission is missing, a request with code
                                            // 101 has just been sent and nothing navigates here.
                                            // onRequestPermissionsResult performs the same
                                            // navigation once the permission is granted.
                                            if (hasPhoneStatePermission()) {
                                                // This static flag is set false before going to
                                                // Onboarding_Enter_Mobile, whereas the proceed
                                                // button and the SMS permission path set it true.
                                                ApiHelper.linkedFlagAlias = Boolean.valueOf(false);
                                                Log.d("detectit", "Add device flow: " + ApiHelper.linkedFlagAlias.toString());
                                                Intent intent = new Intent(Add_Login_JSID.this, Onboarding_Enter_Mobile.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        } else if (hasPhoneStatePermissionWithSim()) {
                                            ApiHelper.linkedFlagAlias = Boolean.valueOf(false);
                                            Log.d("detectit", "Add device flow: " + ApiHelper.linkedFlagAlias.toString());
                                            Intent intent = new Intent(Add_Login_JSID.this, Onboarding_Enter_Mobile.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    } else {
                                        ApiHelper.showForceExitDialog(Add_Login_JSID.this);
                                    }
                                }
                            });
                            ApiHelper helper = new ApiHelper();
                            TextView tv = (TextView) dialog.findViewById(R.id.tv_jioid);
                            // Shows the current country code followed by the number that the
                            // proceed button saved under mobileNumberKey, e.g. "+91" followed by
                            // the ten digits entered.
                            tv.setText("No Jio SecureID created for " + this.countryCode + helper.getStoredPreference(this, ApiHelper.mobileNumberKey));
                            TextView textView = (TextView) dialog.findViewById(R.id.restart);
                            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            textView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent intent = new Intent(Add_Login_JSID.this, Onboarding_Create_Account.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            dialog.show();
                        }
                    } else if (this.flowState != null && this.flowState.equalsIgnoreCase("newDevice")) {
                        JSONObject jsonObject1 = new JSONObject(response);
                        String alias = jsonObject1.getString("status");
                        if (alias.equalsIgnoreCase("SUCCESS")) {
                            JSONObject object = jsonObject1.getJSONObject("data");
                            // The verificationCode from the data object is passed to
                            // Add_Auth_Other_Device as the "VCODE" extra. This screen then
                            // finishes, so Back from there does not return here.
                            final String vcode = object.getString("verificationCode");
                            final Intent intent = new Intent(this, Add_Auth_Other_Device.class);
                            intent.putExtra("VCODE", vcode);
                            startActivity(intent);
                            finish();
                        } else {
                            if (alias.equalsIgnoreCase("ERROR")) {
                                String error = jsonObject1.getString("error");
                                // USER_NOT_FOUND gets its own dialog whose button goes to account
                                // creation instead of exiting. Any other error code is shown
                                // through ApiHelper.showAlertDialog. A reply without an "error"
                                // field throws, and the surrounding catch drops it.
                                if (error.equalsIgnoreCase("USER_NOT_FOUND")) {
                                    final Dialog f = new Dialog(this);
                                    f.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    f.setCancelable(false);
                                    f.setContentView(R.layout.activity_wronge_image);
                                    TextView title = (TextView) f.findViewById(R.id.tv_wrongpin);
                                    title.setText("Jio SecureID Alert!");
                                    Button btnOk = (Button) f.findViewById(R.id.btn_proceed);
                                    btnOk.setBackground(this.getResources().getDrawable(R.drawable.btn_proceedblue, null));
                                    btnOk.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            f.cancel();
                                            Intent intent = new Intent(Add_Login_JSID.this, Onboarding_Create_Account.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                    ApiHelper helper = new ApiHelper();
                                    TextView tv = (TextView) f.findViewById(R.id.tv_jioid);
                                    tv.setText("We are not able to detect User on Old phone. Please check are you using the same phone");
                                    f.show();
                                } else {
                                    ApiHelper.showAlertDialog(this, error);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Back always opens account creation and finishes this screen. super is not called, so the
     * default return to the previous activity does not happen.
     */
    public void onBackPressed() {
        Intent intent = new Intent(this, Onboarding_Create_Account.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_adddevice);
        this.mobileInput = (android.widget.EditText) this.findViewById(R.id.et_mobile);
        this.proceedButton = (Button) this.findViewById(R.id.bt_next);
        // The button starts disabled; only a pre-filled number of valid length turns it on before
        // any typing.
        this.proceedButton.setEnabled(false);
        try {
            // With no extras at all, getExtras returns null and the getString call throws, so the
            // catch leaves the input empty and the button disabled.
            Bundle extras = getIntent().getExtras();
            this.intentMobileNumber = extras.getString("MobNumber");
            this.mobileInput.setText(this.intentMobileNumber);
            // The pre-fill uses the 4 to 15 rule because countryCode is still empty at this point,
            // even though the default +91 later requires exactly 10 characters. For example, a
            // pre-filled 8-digit number enables the button until the first edit.
            if (this.mobileInput.getText().toString().length() >= 4 && this.mobileInput.getText().toString().length() <= 15) {
                this.proceedButton.setBackgroundResource(R.drawable.btn_proceedblue);
                this.proceedButton.setEnabled(true);
            } else {
                this.proceedButton.setEnabled(false);
                this.proceedButton.setBackgroundResource(R.drawable.btn_proceedgrey);
            }
        } catch (Exception e) {
            this.mobileInput.setText("");
        }
        CountryCodePicker ccp = (CountryCodePicker) this.findViewById(R.id.ccp);
        ccp.showFlag(false);
        // India is the default, so countryCode starts as "+91" and the 10-digit rule applies until
        // another country is picked.
        ccp.setDefaultCountryUsingNameCode(("IN"));
        final ApiHelper apiHelper = new ApiHelper();
        this.countryCode = ccp.getSelectedCountryCodeWithPlus();
        // The code is saved under the "cc" preference here and again on every change, so the
        // preference follows the picker.
        apiHelper.savePreference(this, "cc", this.countryCode);
        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country country) {
                countryCode = ccp.getSelectedCountryCodeWithPlus();
                // Clearing the input re-runs the watcher when the field held text, which disables
                // the button. This way a number typed for one country is not submitted under
                // another country's code.
                mobileInput.getText().clear();
                apiHelper.savePreference(Add_Login_JSID.this, "cc", countryCode);
            }
        });
        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For +91 the input needs exactly 10 characters, so 9 disables the button and 10
                // enables it. Other codes accept 4 to 15 inclusive. The +91 failure case uses a
                // different grey drawable from the other paths.
                if (countryCode.equals("+91")) {
                    if (mobileInput.getText().toString().length() == 10) {
                        proceedButton.setBackgroundResource(R.drawable.btn_proceedblue);
                        proceedButton.setEnabled(true);
                    } else {
                        proceedButton.setEnabled(false);
                        proceedButton.setBackgroundResource(R.drawable.btn_sendotpgrey);
                    }
                } else {
                    if (mobileInput.getText().toString().length() >= 4 && mobileInput.getText().toString().length() <= 15) {
                        proceedButton.setBackgroundResource(R.drawable.btn_proceedblue);
                        proceedButton.setEnabled(true);
                    } else {
                        proceedButton.setEnabled(false);
                        proceedButton.setBackgroundResource(R.drawable.btn_proceedgrey);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // Added after the prefill above, so setting the initial text does not run the watcher.
        this.mobileInput.addTextChangedListener(textWatcher);
        this.proceedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ApiHelper.linkedFlagAlias = Boolean.valueOf(true);
                ApiHelper apiHelper = new ApiHelper();
                // The number is saved before the network check, so it is stored even when no
                // request is sent. The no-account dialog reads it back from this preference.
                apiHelper.savePreference(Add_Login_JSID.this, ApiHelper.mobileNumberKey, mobileInput.getText().toString());
                if (NetworkUtils.isNetworkAvailable(Add_Login_JSID.this)) {
                    flowState = "fetchStatus";
                    SecureIdRequester requester = new SecureIdRequester();
                    // For +91 the bare number is sent. Other codes are joined as code, hyphen,
                    // number; for example "+44" and "12345" become "+44-12345".
                    if (countryCode.equals("+91")) {
                        requester.getPhoneNumberStatus(Add_Login_JSID.this, mobileInput.getText().toString(), Add_Login_JSID.this);
                    } else {
                        requester.getPhoneNumberStatus(Add_Login_JSID.this, countryCode + "-" + mobileInput.getText().toString(), Add_Login_JSID.this);
                    }
                } else {
                    ApiHelper.showForceExitDialog(Add_Login_JSID.this);
                }
            }
        });
    }

    /**
     * Resumes the flow that asked for a permission: 101 is the phone-state request from the
     * no-account dialog, and 100 covers the SMS requests. Each request here asks for a single
     * permission, so only the first result is checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (NetworkUtils.isNetworkAvailable(this)) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The re-check now returns true because the permission was just granted.
                        // It then leads to Onboarding_Enter_Mobile, the same as the dialog button.
                        if (hasPhoneStatePermission()) {
                            ApiHelper.linkedFlagAlias = false;
                            Intent intent = new Intent(this, Onboarding_Enter_Mobile.class);
                            startActivity(intent);
                            finish();
                        }
                    } else if (hasPhoneStatePermissionWithSim()) {
                        ApiHelper.linkedFlagAlias = false;
                        Intent intent = new Intent(this, Onboarding_Enter_Mobile.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    ApiHelper.showForceExitDialog(this);
                }

            } else {
                // A phone-state denial only shows an explanation through ApiHelper's dialog and
                // starts no navigation.
                ApiHelper.showAlertDialog(this, "Access to your phone feature is required to provide secure and convenient service");
            }
        } else if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (NetworkUtils.isNetworkAvailable(this)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // If only READ_SMS has been granted so far, this call requests RECEIVE_SMS
                        // and returns false. Nothing proceeds now, and this callback runs again
                        // with code 100 after the user answers.
                        if (checkSmsPermissions()) {
                            ApiHelper.linkedFlagAlias = true;
                            ApiHelper apiHelper = new ApiHelper();
                            apiHelper.savePreference(this, ApiHelper.mobileNumberKey, mobileInput.getText().toString());
                            if (NetworkUtils.isNetworkAvailable(this)) {
                                flowState = "fetchStatus";
                                SecureIdRequester requester = new SecureIdRequester();
                                if (countryCode.equals("+91")) {
                                    requester.getPhoneNumberStatus(this, mobileInput.getText().toString(), this);
                                } else {
                                    requester.getPhoneNumberStatus(this, countryCode + "-" + mobileInput.getText().toString(), this);
                                }
                            } else {
                                ApiHelper.showForceExitDialog(this);
                            }
                        }
                    } else if (hasSmsPermissionsLegacy()) {
                        ApiHelper.linkedFlagAlias = true;
                        ApiHelper apiHelper = new ApiHelper();
                        apiHelper.savePreference(this, ApiHelper.mobileNumberKey, mobileInput.getText().toString());
                        if (NetworkUtils.isNetworkAvailable(this)) {
                            flowState = "fetchStatus";
                            SecureIdRequester requester = new SecureIdRequester();
                            if (countryCode.equals("+91")) {
                                requester.getPhoneNumberStatus(this, mobileInput.getText().toString(), this);
                            } else {
                                requester.getPhoneNumberStatus(this, countryCode + "-" + mobileInput.getText().toString(), this);
                            }
                        } else {
                            ApiHelper.showForceExitDialog(this);
                        }
                    }
                } else {
                    ApiHelper.showForceExitDialog(this);
                }
            } else {
                // A denied SMS permission still saves the number and sends the status lookup, so
                // the lookup does not wait on SMS access.
                ApiHelper.linkedFlagAlias = true;
                ApiHelper apiHelper = new ApiHelper();
                apiHelper.savePreference(this, ApiHelper.mobileNumberKey, mobileInput.getText().toString());
                if (NetworkUtils.isNetworkAvailable(this)) {
                    flowState = "fetchStatus";
                    SecureIdRequester requester = new SecureIdRequester();
                    if (countryCode.equals("+91")) {
                        requester.getPhoneNumberStatus(this, mobileInput.getText().toString(), this);
                    } else {
                        requester.getPhoneNumberStatus(this, countryCode + "-" + mobileInput.getText().toString(), this);
                    }
                } else {
                    ApiHelper.showForceExitDialog(this);
                }
            }
        }
    }
}
