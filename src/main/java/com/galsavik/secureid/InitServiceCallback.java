/*
 * First step of the verification chain; it holds the activity and the hash the user selected so
 * that later steps can read both. Success requests the account list. Failure ends the flow, stops
 * the countdown through flowStatus, dismisses the progress dialog and shows the matching message.
 */
package com.galsavik.secureid;

import android.util.Log;

import com.galsavik.secureid.api.ApiHelper;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.inter.InitServiceListener;

class InitServiceCallback implements InitServiceListener {
    final Transc_Image_Verification verification;
    final String hash;
    InitServiceCallback(Transc_Image_Verification verification, String hash) {
        this.verification = verification;
        this.hash = hash;
    }
    @Override
    public void onInitServiceFailed(String message, SmartIdError error) {
        verification.flowStatus="Done";
        verification.progressDialog.dismiss();
        Log.v("failure", message);
        String errorDesc = ApiHelper.findErrorMessage(error.getCode() + "");
        if(error.getMessage().contains("SSL")){
            ApiHelper.showAlertDialog(verification,"Something went wrong. Please check your network connection and try again.");
        }else if(ApiHelper.findErrorMessage(error.getCode() + "").equalsIgnoreCase("RP request not found")){
            ApiHelper.showDismissFinishDialog(verification,"AUTHORIZATION request from "+verification.requestorName+" has been expired due to timeout or security concerns. Please go back to the same App or Portal and re-initiate your session");
        }else if(errorDesc.length() != 0){
            ApiHelper.showAlertDialog(verification,ApiHelper.findErrorMessage(error.getCode() + ""));
        }else{
            ApiHelper.showAlertDialog(verification,"Something went wrong. Please check your network connection and try again.");
        }
    }
    @Override
    public void onInitServiceSuccess(String resp, SmartIdError[] errors){
        Log.v("Success",resp);
        // Only this object is passed on; the next step reaches the activity and the hash through
        // it.
        verification.smartIdService.getAccounts(ApiHelper.appName,new GetAccountsCallback(this));
    }
}
