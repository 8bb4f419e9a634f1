/*
 * Second step of the verification chain, run once the service is initialised. A failed lookup or
 * an empty account list ends the flow: flowStatus becomes "Done", which stops the countdown, the
 * progress dialog is dismissed and an alert is shown. Otherwise the first account's UUID is passed
 * to the status request, whose callback keeps a reference back to this object.
 */
package com.galsavik.secureid;

import android.util.Log;

import com.galsavik.secureid.api.ApiHelper;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountsResp;
import ee.talrolor.smartid.inter.GetAccountsListener;

class GetAccountsCallback implements GetAccountsListener {
    final InitServiceCallback initCallback;
    GetAccountsCallback(InitServiceCallback initCallback) {
        this.initCallback = initCallback;
    }
    @Override
    public void onGetAccountsFailed(String message, SmartIdError error) {
        initCallback.verification.flowStatus="Done";
        initCallback.verification.progressDialog.dismiss();
        // Same SSL-first order as the other steps; the mapped description is used only when it is
        // non-empty.
        String errorDesc = ApiHelper.findErrorMessage(error.getCode() + "");
        if(error.getMessage().contains("SSL")){
            ApiHelper.showAlertDialog(initCallback.verification,"Something went wrong. Please check your network connection and try again.");
        }else if(errorDesc.length() != 0){
            ApiHelper.showAlertDialog(initCallback.verification,ApiHelper.findErrorMessage(error.getCode() + ""));
        }else{
            ApiHelper.showAlertDialog(initCallback.verification,"Something went wrong. Please check your network connection and try again.");
        }
    }
    @Override
    public void onGetAccountsSuccess(String message, GetAccountsResp getAccountsResp) {
        Log.v("getAccountsResp", getAccountsResp+"");
        Log.v("Test","Test");
        // An empty list would make get(0) below throw, so this check must stay ahead of the status
        // request.
        if (getAccountsResp.getAccounts().isEmpty()) {
            initCallback.verification.flowStatus="Done";
            initCallback.verification.progressDialog.dismiss();
            ApiHelper.showAlertDialog(initCallback.verification,"Something went wrong. Please check your network connection and try again.");
            return;
        }
        initCallback.verification.smartIdService.getAccountStatus(ApiHelper.appName , getAccountsResp.getAccounts()
                .get(0).getAccountUUID(),new GetAccountStatusCallback(this));
    }
}
