/*
 * Lets the user pick an active SIM while onboarding or recovering an account, then confirms its
 * number by sending an SMS that carries a random token from that SIM and asking a server for the
 * number tied to that token. onCreate reads the subscriptions through getSimInfoList, fills one or
 * two rows, pre-checks a radio and attaches the listeners; with no entries it sends the user
 * straight to manual entry. The Next button, or a granted SEND_SMS request handled in
 * onRequestPermissionsResult, draws otpCode, sends it through sendSmsFromSim, saves the chosen
 * entry's identifiers and the device model and serial through ApiHelper.savePreference, and starts
 * a SecureIdRequester lookup. onResult receives the answer through Callback and retries up to
 * twice on error, using the static retryCount. On success it saves the number and opens OTP
 * verification; failure paths lead to showRetryDialog or to manual entry.
 */
package com.galsavik.secureid;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.Callback;
import com.galsavik.secureid.api.NetworkUtils;
import com.galsavik.secureid.api.SecureIdRequester;
import com.galsavik.secureid.api.SimInfo;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Callback so that SecureIdRequester can hand lookup outcomes to onResult; every lookup
 * passes this same instance both as its context and as its callback.
 */
public class ActivityNumberSelection extends AppCompatActivity implements Callback {

    Context context;
    RadioButton sim1Radio, sim2Radio, noSimRadio;
    /**
     * Static, so every instance of this screen shares it and it outlives the activity; onCreate
     * and each new send reset it to 0 before use. onResult counts error answers with it: at 0 and
     * at 1 it schedules another lookup, and at 2 it shows the retry dialog.
     */
    public static int retryCount = 0;
    TextView sim1NameView, sim2NameView, recoverInfoView;
    /**
     * Holds the "Recovery" extra when extras are supplied, otherwise stays empty. It is forwarded
     * to the next screens and compared case-insensitively with "Recovery" to choose between the
     * recovery screen and manual entry.
     */
    String recoveryMode = "";
    LinearLayout sim2Layout, sim1Layout;
    /**
     * Starts disabled in onCreate and is enabled once a row or the no-SIM option is shown. A send
     * from Next disables it again, and onResult re-enables it for non-error answers (for the SIM1
     * row only on "success").
     */
    Button nextButton;
    /**
     * Token of the last SMS sent from the Next button or after SEND_SMS is granted. The lookup and
     * its retries read it when they run.
     */
    int otpCode = 0;
    /**
     * Null until onCreate passes the READ_PHONE_STATE check and calls getSimInfoList, which always
     * returns a list, so it is non-null afterwards. Index order follows SubscriptionManager rather
     * than slot order, which is why the row mapping tests getSimSlotIndex against "0".
     */
    ArrayList<SimInfo> simList;

    /**
     * Returns true when SEND_SMS is already held, and false after issuing request 101, whose
     * answer arrives later in onRequestPermissionsResult. Below API 23 a request may still be
     * issued, but isEnabled stays true there, so that branch always returns true.
     */
    public Boolean requestSmsPermission() {
        Boolean isEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                isEnabled = false;
                requestPermissions(new String[] { Manifest.permission.SEND_SMS }, 101);
            } else if (ContextCompat.checkSelfPermission(ActivityNumberSelection.this,
                    Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                isEnabled = false;
                ActivityCompat.requestPermissions(ActivityNumberSelection.this,
                        new String[] { Manifest.permission.SEND_SMS }, 101);
            }
        } else {
            if (ContextCompat.checkSelfPermission(ActivityNumberSelection.this,
                    Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ActivityNumberSelection.this,
                        new String[] { Manifest.permission.SEND_SMS }, 101);
            }
        }

        if (isEnabled) {
            return Boolean.valueOf(true);
        } else {
            return false;
        }
    }

    /**
     * Used below API 23 by both send paths. It returns false only when the permission is missing
     * and no rationale is due, and in that case it also issues request 101. When the permission is
     * missing but a rationale is due, it returns true without requesting anything.
     */
    public Boolean requestSmsPermissionLegacy() {
        Boolean isEnabled = true;
        if (ContextCompat.checkSelfPermission(ActivityNumberSelection.this,
                Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(ActivityNumberSelection.this,
                    Manifest.permission.SEND_SMS)) {
                isEnabled = false;
                ActivityCompat.requestPermissions(ActivityNumberSelection.this,
                        new String[] { Manifest.permission.SEND_SMS }, 101);
            }
        }

        if (isEnabled) {
            return Boolean.valueOf(true);
        } else {
            return false;
        }
    }

    /**
     * Applies the same request rule as requestSmsPermissionLegacy, but it returns true in every
     * case, so a caller cannot tell whether a request was issued or whether the permission is
     * held.
     */
    public Boolean requestSmsPermissionQuietly() {
        if (ContextCompat.checkSelfPermission(ActivityNumberSelection.this,
                Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(ActivityNumberSelection.this,
                    Manifest.permission.SEND_SMS)) {
                ActivityCompat.requestPermissions(ActivityNumberSelection.this,
                        new String[] { Manifest.permission.SEND_SMS }, 101);
            }
        }

        return Boolean.valueOf(true);
    }

    /**
     * Runs the same checks and requests as requestSmsPermission, yet returns true whatever the
     * permission state, so a caller proceeds at once even while request 101 is still pending.
     */
    public Boolean requestSmsPermissionSilently() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.SEND_SMS }, 101);
            } else if (ContextCompat.checkSelfPermission(ActivityNumberSelection.this,
                    Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ActivityNumberSelection.this,
                        new String[] { Manifest.permission.SEND_SMS }, 101);
            }
        } else {
            if (ContextCompat.checkSelfPermission(ActivityNumberSelection.this,
                    Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ActivityNumberSelection.this,
                        new String[] { Manifest.permission.SEND_SMS }, 101);
            }
        }

        return Boolean.valueOf(true);
    }

    /** The entry shown in the SIM1 row: entry 1 when two entries are listed in swapped order. */
    private SimInfo sim1RowEntry() {
        // Example: entries with slots "1","0" give index 1, the entry in slot 0. Entries with
        // slots "0","1", or a single entry, give index 0.
        return simList.get((simList.size() == 2 && !simList.get(0).getSimSlotIndex().equalsIgnoreCase("0")) ? 1 : 0);
    }

    /**
     * Builds one SimInfo per active subscription, in the order SubscriptionManager returns
     * them. Below API 22 the list stays null. Any exception, including one from that null list or
     * a missing permission, is printed, and the entries built so far are returned, possibly none.
     */
    public ArrayList<SimInfo> getSimInfoList(Context c) {
        // Created before the try so that a failure partway still returns the entries added so far;
        // callers never receive null from this method.
        ArrayList<SimInfo> simInfoList = new ArrayList<SimInfo>();

        try {
            TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            SubscriptionManager subManager = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                subManager = (SubscriptionManager) c.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            }

            List<SubscriptionInfo> subInfoList = null;

            ContextCompat.checkSelfPermission(ActivityNumberSelection.this,
                    Manifest.permission.READ_PHONE_STATE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                subInfoList = subManager.getActiveSubscriptionInfoList();
            }

            // Each subscription's fields are copied into a SimInfo, with numeric fields stored as
            // decimal text; an mcc of 310, for example, is stored as "310".
            if (subInfoList.size() != 0) {
                for (int i = 0; i < subInfoList.size(); i++) {

                    CharSequence carrierName = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        carrierName = subInfoList.get(i).getCarrierName();
                    }
                    String countryIso = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        countryIso = subInfoList.get(i).getCountryIso();
                    }
                    int dataRoaming = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        dataRoaming = subInfoList.get(i).getDataRoaming();
                    }
                    CharSequence displayName = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        displayName = subInfoList.get(i).getDisplayName();
                    }
                    String iccId = null;
                    int mcc = 0;
                    // Below API 29 the real ICCID is read. From API 29 on, the subscription ID's
                    // decimal text goes into the ICCID field instead, so the value later saved
                    // under iccidKey depends on the OS level.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT <
                            Build.VERSION_CODES.Q) {
                        iccId = subInfoList.get(i).getIccId();
                    } else {
                        iccId = String.valueOf(subInfoList.get(i).getSubscriptionId());
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        mcc = subInfoList.get(i).getMcc();
                    }
                    int mnc = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        mnc = subInfoList.get(i).getMnc();
                    }
                    String number = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        number = subInfoList.get(i).getNumber();
                    }
                    int simSlotIndex = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        simSlotIndex = subInfoList.get(i).getSimSlotIndex();
                    }
                    int subId = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        subId = subInfoList.get(i).getSubscriptionId();
                    }

                    telephonyManager.isNetworkRoaming();

                    SimInfo info = new SimInfo();
                    // A null carrier or display name throws a NullPointerException here; the catch
                    // below then drops this entry and every entry after it.
                    info.setCarrierName(carrierName.toString());
                    info.setDisplayName(displayName.toString());
                    info.setCountryIso(countryIso);
                    info.setMcc(mcc + "");
                    info.setMnc(mnc + "");
                    info.setDataRoaming(dataRoaming + "");

                    // Stored as text; onCreate and the send paths compare it with "0" to decide
                    // which row the entry fills and which entry a send stores.
                    info.setSimSlotIndex(simSlotIndex + "");
                    info.setNumber(number);
                    // The IMEI always receives null here.
                    info.setImei(null);
                    info.setIccId(iccId);
                    info.setSubscriptionId(subId + "");

                    simInfoList.add(info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return simInfoList;
    }

    /**
     * Sends one text from the subscription active in the given slot, with 0 used for the SIM1 row
     * and 1 for the SIM2 row. No sent or delivery intents are passed, so no delivery result
     * reaches this class. Below API 22, or without READ_PHONE_STATE, it returns without sending
     * and without telling the caller, and the lookup that follows still runs.
     */
    public void sendSmsFromSim(String number, String message, int simSlot) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

            SubscriptionManager subscriptionManager =
                    getSystemService(SubscriptionManager.class);
            if (ContextCompat.checkSelfPermission(ActivityNumberSelection.this,
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                return;
            }
            // The slot is resolved to a subscription ID at send time, so the message goes out over
            // whichever subscription currently occupies that slot.
            int subscriptionId = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(simSlot).getSubscriptionId();
            SmsManager.getSmsManagerForSubscriptionId(subscriptionId).sendTextMessage(number, null, message, null, null);
        }
    }

    // Alert shown when the number could not be detected
    public void showRetryDialog(final Context context, String msg) {
        // Builds a dialog from activity_silent_sms with msg as its body. setCancelable(false)
        // means Back and outside taps do not close it; both buttons finish this activity, Cancel
        // returning to Splash_Screen and Proceed opening manual number entry.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_silent_sms);

        TextView tvWrongPin = (TextView) dialog.findViewById(R.id.tv_wrongpin);
        tvWrongPin.setText("Jio SecureID Alert!");

        Button btnProceed = (Button) dialog.findViewById(R.id.btn_proceed);
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityNumberSelection.this, Splash_Screen.class);
                startActivity(intent);
                ActivityNumberSelection.this.finish();
            }
        });

        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ActivityNumberSelection.this, Onboarding_Enter_Mobile.class);
                startActivity(intent);
                ActivityNumberSelection.this.finish();
            }
        });

        ApiHelper apiHelper = new ApiHelper();

        TextView tvResult = (TextView) dialog.findViewById(R.id.tv_jioid);
        tvResult.setText(msg);

        dialog.show();
    }

    /**
     * Receives each lookup outcome. An "error" response drives the retries. Any other response is
     * handled only while the SIM1 or SIM2 radio is checked, and result is parsed as JSON whose
     * status and data.phoneNumber fields decide the next screen.
     */
    @Override
    public void onResult(String response, String result) throws UnsupportedEncodingException {
        if (response.equalsIgnoreCase("error")) {
            // Trace from 0: the first error sets 1 and repeats the lookup after 2000 ms with the
            // same otpCode, and the second error sets 2 and repeats it again. The third error
            // shows the dialog, so one token gets at most three lookups.
            if (retryCount == 0) {
                retryCount = 1;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // otpCode is read when the Runnable runs, not when it is posted, so a send
                        // made in the meantime would make this retry use the newer token.
                        new SecureIdRequester().retrievePhoneNumber(ActivityNumberSelection.this, "" + otpCode, ActivityNumberSelection.this);
                    }
                }, 2000L);

            } else if (retryCount == 1) {
                retryCount = 2;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new SecureIdRequester().retrievePhoneNumber(ActivityNumberSelection.this, "" + otpCode, ActivityNumberSelection.this);
                    }
                }, 2000L);
            } else if (retryCount == 2) {
                showRetryDialog(ActivityNumberSelection.this, "We were unable to detect your mobile number. Please proceed to enter number manually.");
            }
        } else {
            // For the SIM1 row, Next is re-enabled only on "success"; other non-error responses
            // leave it disabled and show nothing.
            if (sim1Radio.isChecked()) {
                if (response.equalsIgnoreCase("success")) {
                    nextButton.setEnabled(true);
                    try {
                        //get result
                        JSONObject json = new JSONObject(result);
                        if (json.getString("status").equalsIgnoreCase("SUCCESS")) {

                            JSONObject jsonData = json.getJSONObject("data");
                            String phoneNo = jsonData.getString("phoneNumber");

                            // Only a number of exactly ten characters proceeds; a twelve-character
                            // number with a country prefix, for example, shows the retry dialog. A
                            // status other than SUCCESS falls through with neither dialog nor
                            // navigation.
                            if (phoneNo == null || phoneNo.length() == 0 || phoneNo.length() != 10) {

                                showRetryDialog(ActivityNumberSelection.this, "We were unable to detect your mobile number. Please proceed to enter number manually.");
                            } else {
                                ApiHelper apiHelper = new ApiHelper();
                                // The number is saved under mobileNumberKey before leaving. The
                                // selected row's shown name, the number and recoveryMode travel to
                                // Onboarding_Verify_OTP as extras.
                                apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.mobileNumberKey, phoneNo);
                                Intent intent = new Intent(ActivityNumberSelection.this, Onboarding_Verify_OTP.class);
                                intent.putExtra("name", sim1NameView.getText().toString());
                                intent.putExtra("number", phoneNo);
                                intent.putExtra("Recovery", recoveryMode);
                                startActivity(intent);
                                ActivityNumberSelection.this.finish();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (sim2Radio.isChecked()) {
                // In the SIM2 branch Next is enabled for every non-error response, before
                // "success" is checked, and phoneNumber is forwarded without the ten-character
                // test. A status other than SUCCESS shows the retry dialog.
                nextButton.setEnabled(true);
                if (response.equalsIgnoreCase("success")) {
                    try {
                        //get result
                        JSONObject json = new JSONObject(result);
                        if (json.getString("status").equalsIgnoreCase("SUCCESS")) {

                            JSONObject jsonData = json.getJSONObject("data");
                            String phoneNo = jsonData.getString("phoneNumber");
                            ApiHelper apiHelper = new ApiHelper();
                            apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.mobileNumberKey, phoneNo);
                            Intent intent = new Intent(ActivityNumberSelection.this, Onboarding_Verify_OTP.class);
                            intent.putExtra("name", sim2NameView.getText().toString());
                            intent.putExtra("number", phoneNo);
                            intent.putExtra("Recovery", recoveryMode);
                            startActivity(intent);
                            ActivityNumberSelection.this.finish();
                        } else {
                            showRetryDialog(ActivityNumberSelection.this, "We were unable to detect your mobile number. Please proceed to enter number manually.");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always opens Onboarding_Create_Account and finishes this screen, whatever screen
        // came before it.
        Intent myIntent = new Intent(ActivityNumberSelection.this, Onboarding_Create_Account.class);
        startActivity(myIntent);
        ActivityNumberSelection.this.finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_selection);
        // retryCount is static and may still hold a count from an earlier instance, so it is reset
        // here. ApiHelper's linkedFlag and linkedFlagAlias are also cleared on each entry to this
        // screen.
        retryCount = 0;
        context = this;
        ApiHelper.linkedFlag = false;
        ApiHelper.linkedFlagAlias = false;

        recoverInfoView = (TextView) findViewById(R.id.tv_recoverInfo);
        recoverInfoView.setVisibility(View.INVISIBLE);

        final TextView recoverView = (TextView) findViewById(R.id.tv_recover);

        final TextView titleView = (TextView) findViewById(R.id.tv_title);
        String recoverType = "";
        Bundle extras = getIntent().getExtras();
        // With extras present, the "Recovery" value (in any case) selects the recovery title and
        // shows the info text. Any other value shows a custom toast pinned to the top of the
        // screen and the account-creation title. Without extras, only the account-creation title
        // is set.
        if (extras != null) {
            recoverType = extras.getString("Recovery");
            recoveryMode = recoverType;
            if (recoverType.equalsIgnoreCase("Recovery")) {
                titleView.setText(Html.fromHtml("<font color=#224797>Select your Jio SecureID number </font>" +
                        " <font color=#000000>to recover your account</font>"));
                recoverInfoView.setVisibility(View.VISIBLE);
            } else {
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.custom_toast,
                        (ViewGroup) findViewById(R.id.custom_toast_layout));
                LinearLayout msgLayout = layout.findViewById(R.id.ll_msg);
                msgLayout.setBackground(getResources().getDrawable(R.drawable.msg_4steps, null));

                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();
                titleView.setText(Html.fromHtml("<font color=#224797>Select mobile number</font>" +
                        " <font color=#000000>for creation of Jio SecureID account</font>"));
            }
        } else {
            titleView.setText(Html.fromHtml("<font color=#224797>Select mobile number</font>" +
                    " <font color=#000000>for creation of Jio SecureID account</font>"));
        }


        sim1Radio = (RadioButton) findViewById(R.id.rb_sim1);
        sim2Radio = (RadioButton) findViewById(R.id.rb_sim2);
        noSimRadio = (RadioButton) findViewById(R.id.rb_nosim);

        sim1NameView = (TextView) findViewById(R.id.tv_sim1_name);
        TextView sim1NumberView = (TextView) findViewById(R.id.tv_sim1_number);
        sim2NameView = (TextView) findViewById(R.id.tv_sim2_name);
        TextView sim2NumberView = (TextView) findViewById(R.id.tv_sim2_number);

        sim2Layout = (LinearLayout) findViewById(R.id.ll_sim2);
        sim1Layout = (LinearLayout) findViewById(R.id.ll_sim1);

        nextButton = (Button) findViewById(R.id.bt_next);
        nextButton.setEnabled(false);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Without READ_PHONE_STATE the method returns here, before simList is filled and before
        // any listener is attached, so Next stays disabled and the radios get no click handlers.
        if (ContextCompat.checkSelfPermission(ActivityNumberSelection.this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        } else {
            simList = getSimInfoList(context);
            Log.v("", "" + simList.size());
            // With no readable entries the no-SIM option is checked and the user is sent straight
            // to manual entry, carrying recoveryMode.
            if (simList.size() == 0) {
                sim2Layout.setVisibility(View.GONE);
                sim1Layout.setVisibility(View.GONE);
                noSimRadio.setChecked(true);
                nextButton.setBackgroundResource(R.drawable.btn_manually);
                nextButton.setEnabled(true);

                Intent intent = new Intent(ActivityNumberSelection.this, Onboarding_Enter_Mobile.class);
                intent.putExtra("Recovery", recoveryMode);
                startActivity(intent);
                this.finish();

            } else if (simList.size() == 2) {
                // Two entries show both rows, enable Next and then set each row's name and
                // pre-check one radio.
                sim2Layout.setVisibility(View.VISIBLE);
                nextButton.setBackgroundResource(R.drawable.btn_sendotp);
                nextButton.setEnabled(true);

                // If the first entry's slot index reads "0", list order matches the rows: entry 0
                // fills SIM1 and entry 1 fills SIM2. Otherwise the two entries are shown swapped.
                if (simList.get(0).getSimSlotIndex().equalsIgnoreCase("0")) {
                    // When the display name contains "SIM", the row shows the carrier name instead.
                    if (simList.get(0).getDisplayName().contains("SIM")) {
                        sim1NameView.setText(simList.get(0).getCarrierName());
                    } else {
                        sim1NameView.setText(simList.get(0).getDisplayName());
                    }

                    if (simList.get(1).getDisplayName().contains("SIM")) {
                        sim2NameView.setText(simList.get(1).getCarrierName());
                    } else {
                        sim2NameView.setText(simList.get(1).getDisplayName());
                    }
                    // Pre-selection runs the name test on display names and carrier names in a
                    // fixed order, and the first match checks a radio; with no match the SIM1 row
                    // is checked. The user can still switch rows afterwards.
                    if ((simList.get(0).getDisplayName().contains("Jio") || simList.get(0).getDisplayName().contains("JIO") || simList.get(0).getDisplayName().contains("jio"))) {
                        sim1Radio.setChecked(true);
                    } else if ((simList.get(0).getCarrierName().contains("Jio") || simList.get(0).getCarrierName().contains("JIO") || simList.get(0).getCarrierName().contains("jio"))) {
                        sim1Radio.setChecked(true);
                    } else if ((simList.get(1).getDisplayName().contains("Jio") || simList.get(1).getDisplayName().contains("JIO") ||
                            simList.get(0).getDisplayName().contains("jio"))) {
                        sim2Radio.setChecked(true);
                    } else if ((simList.get(1).getCarrierName().contains("Jio") || simList.get(1).getCarrierName().contains("JIO") ||
                            simList.get(0).getCarrierName().contains("jio"))) {
                        sim2Radio.setChecked(true);
                    } else {
                        sim1Radio.setChecked(true);
                    }
                } else {
                    // Example with slots "1","0": entry 0 names the SIM2 row and entry 1, the
                    // slot-0 entry, names the SIM1 row, using the same "SIM" rule for the shown
                    // name.
                    if (simList.get(0).getDisplayName().contains("SIM")) {
                        sim2NameView.setText(simList.get(0).getCarrierName());
                    } else {
                        sim2NameView.setText(simList.get(0).getDisplayName());
                    }

                    if ((simList.get(1).getDisplayName().contains("SIM"))) {
                        sim1NameView.setText(simList.get(1).getCarrierName());
                    } else {
                        sim1NameView.setText(simList.get(1).getDisplayName());
                    }

                    // As in the branch above, the first match among these checks picks the row,
                    // and with no match the SIM1 row is checked.
                    if ((simList.get(1).getDisplayName().contains("Jio") || simList.get(1).getDisplayName().contains("JIO") || simList.get(0).getDisplayName().contains("jio"))) {
                        sim1Radio.setChecked(true);
                    } else if ((simList.get(1).getCarrierName().contains("Jio") || simList.get(1).getCarrierName().contains("JIO") || simList.get(0).getCarrierName().contains("jio"))) {
                        sim1Radio.setChecked(true);
                    } else if ((simList.get(0).getDisplayName().contains("Jio") || simList.get(0).getDisplayName().contains("JIO") ||
                            simList.get(0).getDisplayName().contains("jio"))) {
                        sim2Radio.setChecked(true);
                    } else if ((simList.get(0).getCarrierName().contains("Jio") || simList.get(0).getCarrierName().contains("JIO") ||
                            simList.get(0).getCarrierName().contains("jio"))) {
                        sim2Radio.setChecked(true);
                    } else {
                        sim1Radio.setChecked(true);
                    }
                }
            } else {
                // Any list size other than 0 or 2 lands here and uses only entry 0. Its slot index
                // decides whether it fills the SIM1 row or the SIM2 row, and the other row is
                // hidden.
                if (simList.get(0).getSimSlotIndex().equalsIgnoreCase("0")) {
                    Log.v("test", "" + simList.get(0).getDisplayName());
                    Log.v("test", "" + simList.get(0).getCarrierName());
                    // The shown name is the display name if it passes the name test, else the carrier
                    // name if that passes, else the carrier name when the display name contains
                    // "SIM", otherwise the display name. Every branch checks the single visible row
                    // and enables Next.
                    if ((simList.get(0).getDisplayName().contains("Jio") || simList.get(0).getDisplayName().contains("JIO") ||
                            simList.get(0).getDisplayName().contains("jio"))) {
                        sim1NameView.setText(simList.get(0).getDisplayName());
                        sim2Layout.setVisibility(View.GONE);
                        sim1Radio.setChecked(true);
                        nextButton.setBackgroundResource(R.drawable.btn_sendotp);
                        nextButton.setEnabled(true);
                    } else if ((simList.get(0).getCarrierName().contains("Jio") || simList.get(0).getCarrierName().contains("JIO") ||
                            simList.get(0).getCarrierName().contains("jio"))) {
                        sim1NameView.setText(simList.get(0).getCarrierName());
                        sim2Layout.setVisibility(View.GONE);
                        sim1Radio.setChecked(true);
                        nextButton.setBackgroundResource(R.drawable.btn_sendotp);
                        nextButton.setEnabled(true);
                    } else {
                        if (simList.get(0).getDisplayName().contains("SIM")) {
                            sim1NameView.setText(simList.get(0).getCarrierName());
                            sim2Layout.setVisibility(View.GONE);
                            sim1Radio.setChecked(true);
                            nextButton.setBackgroundResource(R.drawable.btn_sendotp);
                            nextButton.setEnabled(true);
                        } else {
                            sim1NameView.setText(simList.get(0).getDisplayName());
                            sim2Layout.setVisibility(View.GONE);
                            sim1Radio.setChecked(true);
                            nextButton.setBackgroundResource(R.drawable.btn_sendotp);
                            nextButton.setEnabled(true);


                        }
                    }
                } else {
                    // An entry outside slot "0" fills the SIM2 row and hides SIM1. The shown name
                    // follows the same order as in the SIM1 case, and because the SIM2 radio is
                    // checked, Next will send from slot 1.
                    if ((simList.get(0).getDisplayName().contains("Jio") || simList.get(0).getDisplayName().contains("JIO") ||
                            simList.get(0).getDisplayName().contains("jio"))) {
                        sim2NameView.setText(simList.get(0).getDisplayName());
                        sim1Layout.setVisibility(View.GONE);
                        sim2Radio.setChecked(true);
                        nextButton.setBackgroundResource(R.drawable.btn_sendotp);
                        nextButton.setEnabled(true);
                    } else if ((simList.get(0).getCarrierName().contains("Jio") || simList.get(0).getCarrierName().contains("JIO") ||
                            simList.get(0).getCarrierName().contains("jio"))) {
                        sim2NameView.setText(simList.get(0).getCarrierName());
                        sim1Layout.setVisibility(View.GONE);
                        sim2Radio.setChecked(true);
                        nextButton.setBackgroundResource(R.drawable.btn_sendotp);
                        nextButton.setEnabled(true);
                    } else {
                        if (simList.get(0).getDisplayName().contains("SIM")) {
                            sim2NameView.setText(simList.get(0).getCarrierName());
                            sim1Layout.setVisibility(View.GONE);
                            sim2Radio.setChecked(true);
                            nextButton.setBackgroundResource(R.drawable.btn_sendotp);
                            nextButton.setEnabled(true);
                        } else {
                            sim2NameView.setText(simList.get(0).getDisplayName());
                            sim1Layout.setVisibility(View.GONE);
                            sim2Radio.setChecked(true);
                            nextButton.setBackgroundResource(R.drawable.btn_sendotp);
                            nextButton.setEnabled(true);

                        }
                    }
                }
            }
        }

        // Each radio clears the other two itself, so after any tap only the tapped one stays
        // checked. The SIM radios set the send-OTP background and the no-SIM radio sets the
        // manual-entry one.
        sim1Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sim2Radio.setChecked(false);
                noSimRadio.setChecked(false);
                nextButton.setBackgroundResource(R.drawable.btn_sendotp);
                nextButton.setEnabled(true);
            }
        });

        sim2Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sim1Radio.setChecked(false);
                noSimRadio.setChecked(false);
                nextButton.setBackgroundResource(R.drawable.btn_sendotp);
                nextButton.setEnabled(true);
            }
        });

        noSimRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sim1Radio.setChecked(false);
                sim2Radio.setChecked(false);
                nextButton.setBackgroundResource(R.drawable.btn_manually);
                nextButton.setEnabled(true);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, Next only shows the force-exit dialog. Otherwise the checked radio
                // picks the path: SIM1 sends from slot 0, SIM2 from slot 1, and no-SIM navigates
                // without sending.
                if (NetworkUtils.isOnline(ActivityNumberSelection.this)) {
                    if (sim1Radio.isChecked()) {
                        Boolean flag = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            flag = requestSmsPermission();
                        } else {
                            flag = requestSmsPermissionLegacy();
                        }
                        // When the helper had to ask for permission, flag is false and nothing is
                        // sent now; onRequestPermissionsResult repeats this send once SEND_SMS is
                        // granted.
                        if (flag) {
                            // Disabled before sending so that repeated taps cannot send a second
                            // token while the lookup is pending; onResult turns it back on.
                            nextButton.setEnabled(false);
                            // Random token sent by SMS, then used to look up the sender's number
                            Random random = new SecureRandom();
                            // nextInt(100000001) yields 0 to 100000000, so otpCode lies between
                            // 900000000 and 1000000000: nine digits, with ten only for the top
                            // value. A draw of 12345, for example, gives 900012345.
                            otpCode = random.nextInt(100000001) + 900000000;
                            // The message is the client version, the token and a trailing colon,
                            // for example "<version>:900012345:"; the same token is later passed
                            // to retrievePhoneNumber.
                            String msg = ApiHelper.clientVersion + ":" + otpCode + ":";

                            ApiHelper apiHelper = new ApiHelper();

                            // The SMS goes out before the preferences are saved and the lookup is
                            // scheduled; a send that sendSmsFromSim skips is not detected here.
                            sendSmsFromSim(ApiHelper.smsVerificationNumber, msg, 0);
                            // Stores the ICCID and the IMEI of the entry shown in the SIM1 row under
                            // iccidKey and imeiKey. simList is non-null here because this listener is
                            // attached only after getSimInfoList ran.
                            apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.iccidKey, String.valueOf(sim1RowEntry().getIccId()));
                            // String.valueOf turns a null ICCID or IMEI into the text "null", so
                            // each key always receives some value.
                            apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.imeiKey, String.valueOf(sim1RowEntry().getImei()));
                            String serial = Build.SERIAL;
                            String model = Build.MODEL;
                            // Model and serial come from Build and are saved on every send,
                            // whichever row was chosen.
                            apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.modelKey, model);
                            apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.serialNumberKey, serial);

                            // Connectivity is checked again just before the lookup. That lookup
                            // starts 2000 ms after the send, with retryCount reset to 0 so
                            // onResult gets the full set of retries.
                            if (NetworkUtils.isOnline(ActivityNumberSelection.this)) {
                                retryCount = 0;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        new SecureIdRequester().retrievePhoneNumber(ActivityNumberSelection.this, "" + otpCode, ActivityNumberSelection.this);
                                    }
                                }, 2000L);
                            } else {
                                ApiHelper.showForceExitDialog(ActivityNumberSelection.this);
                            }
                        }
                    } else if (sim2Radio.isChecked()) {
                        Boolean flag = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            flag = requestSmsPermission();
                        } else {
                            flag = requestSmsPermissionLegacy();
                        }
                        if (flag) {
                            nextButton.setEnabled(false);
                            Random random = new SecureRandom();
                            otpCode = random.nextInt(100000001) + 900000000;
                            String msg = ApiHelper.clientVersion + ":" + otpCode + ":";

                            ApiHelper apiHelper = new ApiHelper();

                            // Slot 1 is used for the SIM2 row whatever the list order, matching
                            // onCreate, which placed entries in rows by slot index.
                            sendSmsFromSim(ApiHelper.smsVerificationNumber, msg, 1);
                            // With a single entry shown in the SIM2 row, or two entries in swapped
                            // order, that entry is index 0, so the preferences come from get(0).
                            if (simList.size() == 2 && simList.get(0).getSimSlotIndex().equalsIgnoreCase("0")) {
                                apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.iccidKey, String.valueOf(simList.get(1).getIccId()));
                                apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.imeiKey, String.valueOf(simList.get(1).getImei()));
                            } else {
                                apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.iccidKey, String.valueOf(simList.get(0).getIccId()));
                                apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.imeiKey, String.valueOf(simList.get(0).getImei()));
                            }

                            String serial = Build.SERIAL;
                            String model = Build.MODEL;
                            apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.modelKey, model);
                            apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.serialNumberKey, serial);

                            if (NetworkUtils.isOnline(ActivityNumberSelection.this)) {
                                retryCount = 0;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        new SecureIdRequester().retrievePhoneNumber(ActivityNumberSelection.this, "" + otpCode, ActivityNumberSelection.this);
                                    }
                                }, 2000L);
                            } else {
                                ApiHelper.showForceExitDialog(ActivityNumberSelection.this);
                            }
                        }
                    } else {
                        // The no-SIM option needs no SMS permission and no lookup; it only chooses
                        // the next screen from recoveryMode and finishes.
                        if (noSimRadio.isChecked()) {
                            if (recoveryMode.equalsIgnoreCase("Recovery")) {
                                Intent intent = new Intent(ActivityNumberSelection.this, ActivityRecoverDevice.class);
                                startActivity(intent);
                                ActivityNumberSelection.this.finish();
                            } else {
                                Intent intent = new Intent(ActivityNumberSelection.this, Onboarding_Enter_Mobile.class);
                                startActivity(intent);
                                ActivityNumberSelection.this.finish();
                            }
                        }
                    }
                } else {
                    ApiHelper.showForceExitDialog(ActivityNumberSelection.this);
                }
            }
        });
    }

    /**
     * Handles request 101 from the permission helpers. A grant repeats the checked row's send
     * path, in which the helper now finds SEND_SMS held and returns true. Unlike the Next path,
     * this path does not disable Next.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (NetworkUtils.isOnline(ActivityNumberSelection.this)) {
                    // If neither SIM radio is checked when the grant arrives, nothing further
                    // happens.
                    if (sim1Radio.isChecked()) {
                        Boolean flag = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            flag = requestSmsPermission();
                        } else {
                            flag = requestSmsPermissionLegacy();
                        }
                        if (flag) {

                            Random random = new SecureRandom();
                            // The token is drawn here because the tap that asked for permission
                            // returned before drawing one; its range is the same, 900000000 to
                            // 1000000000.
                            otpCode = random.nextInt(100000001) + 900000000;
                            String msg = ApiHelper.clientVersion + ":" + otpCode + ":";

                            ApiHelper apiHelper = new ApiHelper();

                            sendSmsFromSim(ApiHelper.smsVerificationNumber, msg, 0);
                            // As in the Next path, the ICCID and IMEI come from the entry shown in
                            // the SIM1 row.
                            apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.iccidKey, String.valueOf(sim1RowEntry().getIccId()));
                            apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.imeiKey, String.valueOf(sim1RowEntry().getImei()));
                            String serial = Build.SERIAL;
                            String model = Build.MODEL;
                            apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.modelKey, model);
                            apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.serialNumberKey, serial);

                            if (NetworkUtils.isOnline(ActivityNumberSelection.this)) {
                                // Here the lookup runs at once, without the 2000 ms delay, after
                                // resetting retryCount.
                                retryCount = 0;
                                new SecureIdRequester().retrievePhoneNumber(ActivityNumberSelection.this, "" + otpCode, ActivityNumberSelection.this);
                            } else {
                                ApiHelper.showForceExitDialog(ActivityNumberSelection.this);
                            }
                        }
                    } else if (sim2Radio.isChecked()) {
                        Boolean flag = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            flag = requestSmsPermission();
                        } else {
                            flag = requestSmsPermissionLegacy();
                        }
                        if (flag) {
                            Random random = new SecureRandom();
                            otpCode = random.nextInt(100000001) + 900000000;
                            String msg = ApiHelper.clientVersion + ":" + otpCode + ":";

                            ApiHelper apiHelper = new ApiHelper();

                            sendSmsFromSim(ApiHelper.smsVerificationNumber, msg, 1);
                            // As in the Next path, entry 1 is used only when two entries are in
                            // slot order; otherwise entry 0 is used.
                            if (simList.size() == 2 && simList.get(0).getSimSlotIndex().equalsIgnoreCase("0")) {
                                apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.iccidKey, String.valueOf(simList.get(1).getIccId()));
                                apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.imeiKey, String.valueOf(simList.get(1).getImei()));
                            } else {
                                apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.iccidKey, String.valueOf(simList.get(0).getIccId()));
                                apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.imeiKey, String.valueOf(simList.get(0).getImei()));
                            }

                            String serial = Build.SERIAL;
                            String model = Build.MODEL;
                            apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.modelKey, model);
                            apiHelper.savePreference(ActivityNumberSelection.this, ApiHelper.serialNumberKey, serial);

                            if (NetworkUtils.isOnline(ActivityNumberSelection.this)) {
                                retryCount = 0;
                                new SecureIdRequester().retrievePhoneNumber(ActivityNumberSelection.this, "" + otpCode, ActivityNumberSelection.this);
                            } else {
                                ApiHelper.showForceExitDialog(ActivityNumberSelection.this);
                            }
                        }
                    }
                } else {
                    ApiHelper.showForceExitDialog(ActivityNumberSelection.this);
                }
            } else {
                // On denial the user goes to manual entry. An empty grantResults makes
                // grantResults[0] throw; the empty catch swallows this and the screen stays as it
                // is.
                try {
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        Intent intent = new Intent(ActivityNumberSelection.this, Onboarding_Enter_Mobile.class);
                        startActivity(intent);
                        ActivityNumberSelection.this.finish();
                    }
                } catch (Exception e) {
                }
            }
        } else if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (noSimRadio.isChecked()) {
                    Boolean flag = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        flag = requestSmsPermissionSilently();
                    } else {
                        flag = requestSmsPermissionQuietly();
                    }
                    if (flag) {
                        if (recoveryMode.equalsIgnoreCase("Recovery")) {
                            Intent intent = new Intent(ActivityNumberSelection.this, ActivityRecoverDevice.class);
                            startActivity(intent);
                            ActivityNumberSelection.this.finish();
                        } else {
                            Intent intent = new Intent(ActivityNumberSelection.this, Onboarding_Enter_Mobile.class);
                            startActivity(intent);
                            ActivityNumberSelection.this.finish();
                        }
                    }
                }
            } else {
                if (recoveryMode.equalsIgnoreCase("Recovery")) {
                    Intent intent = new Intent(ActivityNumberSelection.this, ActivityRecoverDevice.class);
                    startActivity(intent);
                    ActivityNumberSelection.this.finish();
                } else {
                    Intent intent = new Intent(ActivityNumberSelection.this, Onboarding_Enter_Mobile.class);
                    startActivity(intent);
                    ActivityNumberSelection.this.finish();
                }
            }
        }
    }
}
