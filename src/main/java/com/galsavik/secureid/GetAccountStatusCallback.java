/*
 * Third step of the verification chain, after the account lookup. On failure it records the error,
 * marks the flow finished so the countdown stops, dismisses the progress dialog and shows an
 * alert. On success it asks the service to check the transaction's verification code against the
 * hash the user picked, and hands the answer to VerifyCodeCallback.
 */
package com.galsavik.secureid;

import android.util.Log;

import com.galsavik.secureid.api.ApiHelper;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountStatusResp;
import ee.talrolor.smartid.inter.GetAccountStatusListener;

class GetAccountStatusCallback implements GetAccountStatusListener {
    final GetAccountsCallback accountsCallback;
    GetAccountStatusCallback(GetAccountsCallback accountsCallback) {
        this.accountsCallback = accountsCallback;
    }
    @Override
    public void onGetAccountStatusFailed(String message, SmartIdError error) {
        accountsCallback.initCallback.verification.errorMessage = "error :"+error;
        accountsCallback.initCallback.verification.flowStatus="Done";
        accountsCallback.initCallback.verification.progressDialog.dismiss();
        // A failure whose message mentions SSL gets the generic text first. Otherwise a non-empty
        // mapped description for the error code is shown, and an empty one falls back to the
        // generic text.
        String errorDesc = ApiHelper.findErrorMessage(error.getCode() + "");
        if(error.getMessage().contains("SSL")){
            ApiHelper.showAlertDialog(accountsCallback.initCallback.verification,"Something went wrong. Please check your network connection and try again.");
        }else if(errorDesc.length() != 0){
            ApiHelper.showAlertDialog(accountsCallback.initCallback.verification,ApiHelper.findErrorMessage(error.getCode() + ""));
        }else{
            ApiHelper.showAlertDialog(accountsCallback.initCallback.verification,"Something went wrong. Please check your network connection and try again.");
        }
    }
    @Override
    public void onGetAccountStatusSuccess(String message, GetAccountStatusResp getAccountStatusResp) {
        Log.v("getAccountStatusResp", getAccountStatusResp+"");
        accountsCallback.initCallback.verification.smartIdService.verifyTransactionVerificationCode(ApiHelper.appName ,
                accountsCallback.initCallback.verification.uuid, accountsCallback.initCallback.hash,new VerifyCodeCallback(this));
    }
}
