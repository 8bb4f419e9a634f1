package com.galsavik.secureid.ChangePins;

import com.galsavik.secureid.api.ApiHelper;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.SetPushNotificationTokenResp;
import ee.talrolor.smartid.inter.SetPushNotificationTokenListener;

/**
 * Result of registering the push token during new-PIN confirmation. Success moves on to signing;
 * failure records the error, closes the progress dialog and alerts.
 */
class PushTokenListener implements SetPushNotificationTokenListener {

    final ConfirmPinAuthHolder wrapper;

    PushTokenListener(ConfirmPinAuthHolder wrapper){
        this.wrapper = wrapper;
    }

    @Override
    public void onSetPushNotificationTokenFailed(String s, SmartIdError smartIdError) {
        wrapper.authListener.pinCallback.auth.lastErrorMessage = "error :" + smartIdError;
        wrapper.authListener.pinCallback.auth.progressDialog.dismiss();
        // String.valueOf turns a null message into "null", so the else branch runs only for an
        // empty message.
        String err = String.valueOf(smartIdError.getMessage());
        if (err.length() != 0) {
            ApiHelper.showAlertDialog(wrapper.authListener.pinCallback.auth,err);
        } else {
            ApiHelper.showAlertDialog(wrapper.authListener.pinCallback.auth, smartIdError.getMessage());
        }

    }

    @Override
    public void onSetPushNotificationTokenSuccess(String s, SetPushNotificationTokenResp setPushNotificationTokenResp) {
        // Signing starts only after the token is registered, using the PIN currently in the field.
        Change_Confirm_New_Pin_Auth pinActivity =wrapper.authListener.pinCallback.auth;
        pinActivity.signWithPin(pinActivity.pin2Entry.getText().toString());
    }
}
