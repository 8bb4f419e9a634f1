/*
 * Receives messages delivered by the Play services SMS retriever, pulls a six-digit code from the
 * text and writes it into the OTP field of whichever verification screen the static
 * ApiHelper.currentFlow selects.
 */
package com.galsavik.secureid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.galsavik.secureid.api.ApiHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsReceiver extends BroadcastReceiver {
    /**
     * Returns the first run of six digits, or an empty string when there is none; a longer run
     * such as 12345678 yields its first six digits, 123456.
     */
    public static String extractOtp(String data) {
        Pattern pattern= Pattern.compile("(\\d{6})");
        Matcher matcher= pattern.matcher(data);
        String val="";
        if(matcher.find()) {
            val= matcher.group(0);
        }
        return val;
    }

    @Override
    public void onReceive (Context context, Intent intent){

        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {

            Bundle extras = intent.getExtras();
            if (extras != null) {
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                if (status != null) {

                    // Only SUCCESS is handled; any other status code is ignored.
                    switch (status.getStatusCode()) {
                        case CommonStatusCodes.SUCCESS:
                            // Get SMS message contents
                            String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                            Log.d("detectit", "onReceive: SMS received");
                            String OTP = extractOtp(message);

                                // An empty code leaves both OTP fields untouched.
                                if (!(OTP.length() == 0)) {
                                try{
                                    // The OTP fields are static on the two screens. If the target
                                    // field is not set, the resulting exception is caught and
                                    // logged, and the code is dropped.
                                    if ((ApiHelper.currentFlow.length() != 0) && (ApiHelper.currentFlow.equalsIgnoreCase("ChangeNumber")))
                                        ActivityChangeNumberOTPTrigger.otpInput.setText(OTP.trim());
                                    else {
                                        Log.d("detectit", "onReceive: looking for errors for otp");
                                        Onboarding_Verify_OTP.otpInput.setText(OTP.trim());
                                    }
                                } catch (Exception e) {
                                    Log.v("", e.getMessage());
                                }
                                }
                            break;
                    }
                }
            }
        }
    }
}
