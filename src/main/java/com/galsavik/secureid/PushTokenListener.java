/*
 * Receives the result of registering the push notification token and hands it back to the
 * onboarding PIN activity that created it. On failure it stores the error on that activity,
 * dismisses its progress dialog, and shows the message. On success it confirms the PIN typed in
 * the activity's second entry field.
 */
package com.galsavik.secureid;

import com.galsavik.secureid.api.ApiHelper;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.SetPushNotificationTokenResp;
import ee.talrolor.smartid.inter.SetPushNotificationTokenListener;

/**
 * Passes the result of push-token registration on to the PIN activity.
 */
class PushTokenListener implements SetPushNotificationTokenListener {
    /**
     * Kept so the callbacks can reach the activity's fields and confirmSignPin once the
     * asynchronous call returns.
     */
    final Onboarding_Authenticate_4DigitPin pinActivity;

    PushTokenListener(Onboarding_Authenticate_4DigitPin pinActivity) {
        this.pinActivity = pinActivity;
    }

    @Override
    public void onSetPushNotificationTokenFailed(String str, SmartIdError smartIdError) {
        this.pinActivity.lastErrorMessage = "error :" + smartIdError;
        this.pinActivity.progressDialog.dismiss();
        // String.valueOf turns a null message into the text "null", so the first branch also
        // covers a missing message.
        String message = String.valueOf(smartIdError.getMessage());
        if(message.length() != 0){
            ApiHelper.showAlertDialog(this.pinActivity, message);
        }else{
            ApiHelper.showAlertDialog(this.pinActivity, smartIdError.getMessage());
        }

    }

    @Override
    public void onSetPushNotificationTokenSuccess(String str, SetPushNotificationTokenResp setPushNotificationTokenResp) {
        Onboarding_Authenticate_4DigitPin onboarding_Authenticate_4DigitPin = this.pinActivity;
        // The PIN text is read from secondPinEntry when this callback runs, not when the
        // registration was requested.
        onboarding_Authenticate_4DigitPin.confirmSignPin(onboarding_Authenticate_4DigitPin.secondPinEntry.getText().toString());
    }
}
