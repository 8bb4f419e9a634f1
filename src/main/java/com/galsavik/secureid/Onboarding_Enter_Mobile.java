/*
 * Collects the mobile number for onboarding or recovery. A country picker, defaulting to India,
 * keeps the dialling code in the countryCode field and in the "cc" preference. A text watcher
 * enables the next button only for a valid length. Next rejects any non-digit, saves the number
 * and opens the OTP screen with the number, the code and the "Recovery" mode. getSimSubscriptions
 * gathers the details of the active SIM subscriptions into SimInfo objects.
 */
package com.galsavik.secureid;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.SimInfo;
import com.rilixtech.widget.countrycodepicker.Country;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Onboarding_Enter_Mobile extends AppCompatActivity {
    private Button nextButton;
    AutoCompleteTextView mobileInput;
    Context context;
    private TextView mobileError;
    private ImageView backArrow;
    /**
     * Read only when the phone-state request is denied; if it is true, the denial still leads on
     * to the OTP screen.
     */
    public Boolean proceedAfterDenial = false;
    /**
     * Copied from the starting intent's "Recovery" extra and passed on unchanged to the OTP
     * screen; it becomes null if the extras exist but lack that key.
     */
    String recoveryMode = "";
    /**
     * Holds the code with a leading plus, such as "+91", and decides which length rule the text
     * watcher applies.
     */
    String countryCode = "";

    /**
     * getSimSubscriptions() - collects the details of each active SIM subscription
     * into a list and returns it.
     */
    public ArrayList<SimInfo> getSimSubscriptions(Context context) {

        // Every exception in the block below is caught, so the caller always gets a list back. It
        // holds the entries added before any failure and may be empty.
        ArrayList<SimInfo> list = new ArrayList<SimInfo>();

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);

            SubscriptionManager sManager = null;
            // SubscriptionManager and its active-subscription list exist only from API 22
            // (LOLLIPOP_MR1), so each subscription field below is read under that same guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                sManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            }

            ContextCompat.checkSelfPermission(Onboarding_Enter_Mobile.this, Manifest.permission.READ_PHONE_STATE);
            List<SubscriptionInfo> sl = null;
            //sl - the active subscriptions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                sl = sManager.getActiveSubscriptionInfoList();
            }
            if (sl.size() != 0) {
                for (int i = 0; i < sl.size(); i++) {
                    CharSequence cn = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        cn = sl.get(i).getCarrierName();//Name of the Carrier
                    }
                    String cni = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        cni = sl.get(i).getCountryIso();//ISO country code.
                    }
                    int dat = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        dat = sl.get(i).getDataRoaming();
                    }
                    CharSequence dp = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        dp = sl.get(i).getDisplayName();
                    }
                    String id = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        // From API 22 up to, but not including, Q the ICC ID is stored; from Q on,
                        // the numeric subscription id is stored instead as a string, e.g. 3
                        // becomes "3".
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            id = sl.get(i).getIccId();
                        }else{
                            id = String.valueOf(sl.get(i).getSubscriptionId());
                        }

                    }
                    int ic = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        ic = sl.get(i).getMcc();
                    }
                    int mnc = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        mnc = sl.get(i).getMnc();
                    }
                    String num = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        num = sl.get(i).getNumber();
                    }
                    int sii = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        sii = sl.get(i).getSimSlotIndex();//Network Slot index. Like SIMSlotone or Two
                    }
                    int sId = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        sId = sl.get(i).getSubscriptionId();
                    }
                    boolean netRoaming = tm.isNetworkRoaming();
                    SimInfo transaction = new SimInfo();
                    // Carrier and display names are converted with toString; an exception here is
                    // caught below and ends the loop with the entries gathered so far.
                    transaction.setCarrierName(cn.toString());//carrier name
                    transaction.setDisplayName(dp.toString());//display name
                    transaction.setCountryIso(cni);//country ccode
                    // Numeric values are stored as strings by concatenation with "", so an MCC of
                    // 404 becomes "404" and a roaming flag of 0 becomes "0".
                    transaction.setMcc("" + ic);//mcc
                    transaction.setMnc("" + mnc);//mnc
                    transaction.setDataRoaming("" + dat);//dataroaming
                    transaction.setSimSlotIndex("" + sii);//slot index
                    transaction.setNumber(num);//number
                    // The IMEI is set to null for every subscription entry.
                    transaction.setImei(null);
                    transaction.setIccId(id);//iccid
                    transaction.setSubscriptionId("" + sId);//subscription id
                    list.add(transaction);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Onboarding_Enter_Mobile.this, Onboarding_Create_Account.class);
        startActivity(intent);
        finish();
    }

    /**
     * <p>
     * onCreate -- Method used to initiate the mobile number entry screen.
     * </p>
     * <p>
     * countryPicker - Selects the country code, which is saved under "cc".
     * </p>
     * <p>
     * ErrorMessage - Shown while the number length is not valid:
     * 10 digits for +91, 4 to 15 digits otherwise. The next button stays disabled meanwhile.
     * </p>
     * <p>
     * backArrow - Moves back to "Onboarding_Create_Account".
     * </p>
     * <p>
     * nextButton - Saves the entered number and takes the customer towards "Onboarding_Verify_OTP" activity.
     * </p>
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_entermanually);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            recoveryMode = bundle.getString("Recovery");

        }
        mobileError = (TextView) findViewById(R.id.moberror);
        TextInputLayout text = (TextInputLayout) findViewById(R.id.et_mobile);
        mobileInput = findViewById(R.id.address);


        backArrow = findViewById(R.id.iv_leftarrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Onboarding_Enter_Mobile.this, Onboarding_Create_Account.class);
                startActivity(intent);
                finish();

            }
        });

        final CountryCodePicker countryPicker = (CountryCodePicker) findViewById(R.id.ccp);

        //use below code to hide flag image
        countryPicker.showFlag(false);

        ApiHelper apiHelper = new ApiHelper();
        // Selecting India sets the code to "+91". It is written to "cc" at once, so the preference
        // holds a value even if the user never touches the picker.
        countryPicker.setDefaultCountryUsingNameCode("IN");
        countryCode = countryPicker.getSelectedCountryCodeWithPlus();
        apiHelper.savePreference(this, "cc", countryCode);
        countryPicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country country) {

                countryCode = countryPicker.getSelectedCountryCodeWithPlus();
                // Clearing the input fires the text watcher under the new code; with length 0 it
                // shows the error and disables next, so a number typed for another country is
                // never carried over.
                mobileInput.getText().clear();
                apiHelper.savePreference(Onboarding_Enter_Mobile.this, "cc", countryCode);
            }
        });
        mobileInput.addTextChangedListener(new TextWatcher() {
            // The watcher uses nextButton, which is assigned further down in onCreate. This works
            // only because text changes arrive after onCreate has finished.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (countryCode.equals("+91")) {
                    // For "+91" exactly 10 characters are accepted: "98765" (5) shows the error
                    // and greys out next, while "9876543210" (10) enables it.
                    if (mobileInput.getText().toString().length() == 10) {
                        mobileError.setVisibility(View.INVISIBLE);
                        nextButton.setBackgroundResource(R.drawable.btn_sendotp);
                        nextButton.setEnabled(true);
                    } else {
                        mobileError.setVisibility(View.VISIBLE);
                        nextButton.setEnabled(false);
                        nextButton.setBackgroundResource(R.drawable.btn_sendotpgrey);

                    }
                } else {
                    // For any other code the accepted range is 4 to 15 characters inclusive: "123"
                    // is rejected, "1234" is accepted, and a 16-character entry is rejected.
                    if (mobileInput.getText().toString().length() >= 4 && mobileInput.getText().toString().length() <= 15) {
                        mobileError.setVisibility(View.INVISIBLE);
                        nextButton.setBackgroundResource(R.drawable.btn_sendotp);
                        nextButton.setEnabled(true);
                    } else {
                        mobileError.setVisibility(View.VISIBLE);
                        nextButton.setEnabled(false);
                        nextButton.setBackgroundResource(R.drawable.btn_sendotpgrey);

                    }
                }


            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {

            }
        });

        getSimSubscriptions(context);

        nextButton = (Button) findViewById(R.id.bt_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ApiHelper apiHelper = new ApiHelper();
                // The fixed strings "iccid" and "imei" are written under the ICC ID and IMEI keys
                // before the number is examined.
                apiHelper.savePreference(Onboarding_Enter_Mobile.this, ApiHelper.iccidKey, "iccid");
                apiHelper.savePreference(Onboarding_Enter_Mobile.this, ApiHelper.imeiKey, "imei");

                String regex = "[^0-9]";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(mobileInput.getText().toString());
                // The watcher checks only the length, so this check catches any character outside
                // 0–9 anywhere in the entry; for example, "98765-43210" fails because of the dash
                // and the dialog is shown instead of the move to the OTP screen.
                if (matcher.find()) {
                    String message1 = "Please enter valid 10 digit Mobile number";
                    ApiHelper.showDismissFinishDialog(Onboarding_Enter_Mobile.this, message1);
                } else {
                    // The stored number has no country code; the code goes separately as the "cc"
                    // extra and the "cc" preference.
                    apiHelper.savePreference(Onboarding_Enter_Mobile.this, ApiHelper.mobileNumberKey, mobileInput.getText().toString());

                    Intent intent = new Intent(Onboarding_Enter_Mobile.this, Onboarding_Verify_OTP.class);
                    // The same digits are sent as both "name" and "number".
                    intent.putExtra("name", mobileInput.getText().toString());
                    intent.putExtra("number", mobileInput.getText().toString());
                    intent.putExtra("cc", countryCode);
                    intent.putExtra("Recovery", recoveryMode);
                    startActivity(intent);
                    finish();
                }

            }
        });
        // Next starts disabled and stays so until the watcher sees a valid length for the current
        // code.
        nextButton.setEnabled(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                // A grant needs no action here. On a denial, proceedAfterDenial decides whether
                // the flow still moves on.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    if (proceedAfterDenial) {

                        new ApiHelper().savePreference(Onboarding_Enter_Mobile.this, ApiHelper.mobileNumberKey, mobileInput.getText().toString());

                        Intent intent = new Intent(Onboarding_Enter_Mobile.this, Onboarding_Verify_OTP.class);
                        intent.putExtra("name", mobileInput.getText().toString());
                        intent.putExtra("number", mobileInput.getText().toString());
                        intent.putExtra("cc", countryCode);
                        intent.putExtra("Recovery", recoveryMode);
                        startActivity(intent);
                        finish();
                    }
                }
                return;
        }
    }


}
