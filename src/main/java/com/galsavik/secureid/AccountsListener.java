/*
 * Second step of the row-tap chain. After the service has started, it receives the account list
 * and requests the status of the first account, passing itself to AccountStatusListener. An empty
 * list or a failed request ends the flow: it sets the activity's status to "Done" and shows an
 * alert.
 */
package com.galsavik.secureid;

import android.util.Log;

import com.galsavik.secureid.api.ApiHelper;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountsResp;
import ee.talrolor.smartid.inter.GetAccountsListener;

class AccountsListener implements GetAccountsListener {
    /**
     * Back-reference to the first step; the activity and the chosen hash are reached through it.
     */
    final AuthInitListener authInitListener;

    AccountsListener(AuthInitListener authInitListener) {
        this.authInitListener = authInitListener;
    }

    @Override
    public void onGetAccountsFailed(String s, SmartIdError smartIdError) {
        this.authInitListener.verification.status = "Done";
        String findErrorMessage = ApiHelper.findErrorMessage(smartIdError.getCode() + "");
        // As in the later step, an SSL message takes priority over any known message for the error
        // code.
        if (smartIdError.getMessage().contains("SSL")) {
            ApiHelper.showAlertDialog(this.authInitListener.verification, "Something went wrong. Please check your network connection and try again.");
        } else if (findErrorMessage.length() != 0) {
            ApiHelper.showAlertDialog(this.authInitListener.verification, ApiHelper.findErrorMessage(smartIdError.getCode() + ""));
        } else {
            ApiHelper.showAlertDialog(this.authInitListener.verification, "Something went wrong. Please check your network connection and try again.");
        }
    }

    @Override
    public void onGetAccountsSuccess(String s, GetAccountsResp getAccountsResp) {
        Log.v("getAccountsResp", "" + getAccountsResp);
        Log.v("Test", "Test");
        // Guards the get(0) below. With no accounts there is nothing to check, so the flow ends
        // with the generic network message.
        if (getAccountsResp.getAccounts().isEmpty()) {
            this.authInitListener.verification.status = "Done";
            ApiHelper.showAlertDialog(this.authInitListener.verification, "Something went wrong. Please check your network connection and try again.");
            return;
        }
        // Only the first account is used; any other accounts in the list are ignored.
        this.authInitListener.verification.smartIdService.getAccountStatus(ApiHelper.appName, getAccountsResp.getAccounts().get(0).getAccountUUID(), new AccountStatusListener(this));
    }
}
