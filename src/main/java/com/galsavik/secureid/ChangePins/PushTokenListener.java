/*
 * Receives the result of setting the push notification token for Change_Confirm_New_Pin_Auth and
 * writes straight into that activity's fields. On failure it stores the error text in
 * lastErrorMessage, dismisses progressDialog and shows the error message in an alert. On success
 * it continues by calling signWithPin with the current pin2Entry text.
 */
package com.galsavik.secureid.ChangePins;

import com.galsavik.secureid.api.ApiHelper;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.SetPushNotificationTokenResp;
import ee.talrolor.smartid.inter.SetPushNotificationTokenListener;

class PushTokenListener implements SetPushNotificationTokenListener {

    final Change_Confirm_New_Pin_Auth auth;

    PushTokenListener(Change_Confirm_New_Pin_Auth auth){
        this.auth = auth;
    }

    @Override
    public void onSetPushNotificationTokenFailed(String s, SmartIdError smartIdError) {
        auth.lastErrorMessage = "error :" + smartIdError;
        auth.progressDialog.dismiss();
        // String.valueOf turns a null message into "null", so this length test is false only for
        // an empty message.
        String err = String.valueOf(smartIdError.getMessage());
        if (err.length() != 0) {
            ApiHelper.showAlertDialog(auth,err);
        } else {
            ApiHelper.showAlertDialog(auth, smartIdError.getMessage());
        }

    }

    @Override
    public void onSetPushNotificationTokenSuccess(String s, SetPushNotificationTokenResp setPushNotificationTokenResp) {
        Change_Confirm_New_Pin_Auth pinActivity =auth;
        pinActivity.signWithPin(pinActivity.pin2Entry.getText().toString());
    }
}
