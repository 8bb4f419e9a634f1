/*
 * Third step of the row-tap chain. It receives the status of the first account and, on success,
 * asks the service to check the transaction's verification code against the chosen hash. It passes
 * itself to VerifyCodeListener so that the next step can reach the activity. On failure it sets
 * the activity's status to "Done", which stops the countdown, and shows an alert.
 */
package com.galsavik.secureid;

import android.util.Log;

import com.galsavik.secureid.api.ApiHelper;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountStatusResp;
import ee.talrolor.smartid.inter.GetAccountStatusListener;

class AccountStatusListener implements GetAccountStatusListener {
    /**
     * Back-reference to the previous step. The activity, its service and the chosen hash are all
     * reached through this field and its authInitListener.
     */
    final AccountsListener accountsListener;

    AccountStatusListener(AccountsListener accountsListener) {
        this.accountsListener = accountsListener;
    }

    @Override
    public void onGetAccountStatusFailed(String s, SmartIdError smartIdError) {
        // Set first, so the countdown stops even though the flow ends here.
        this.accountsListener.authInitListener.verification.status = "Done";
        this.accountsListener.authInitListener.verification.errorMessage = "error :" + smartIdError;
        // The error code is looked up as text, so code 404 becomes "404". An empty result means
        // there is no known message for that code.
        String findErrorMessage = ApiHelper.findErrorMessage(smartIdError.getCode() + "");
        // The SSL check runs before the code lookup. An error whose message contains "SSL" always
        // gets the generic network text, even when its code has a known message.
        if (smartIdError.getMessage().contains("SSL")) {
            ApiHelper.showAlertDialog(this.accountsListener.authInitListener.verification, "Something went wrong. Please check your network connection and try again.");
        } else if (findErrorMessage.length() != 0) {
            ApiHelper.showAlertDialog(this.accountsListener.authInitListener.verification, ApiHelper.findErrorMessage(smartIdError.getCode() + ""));
        } else {
            ApiHelper.showAlertDialog(this.accountsListener.authInitListener.verification, "Something went wrong. Please check your network connection and try again.");
        }
    }

    @Override
    public void onGetAccountStatusSuccess(String s, GetAccountStatusResp getAccountStatusResp) {
        Log.v("getAccountStatusResp", "" + getAccountStatusResp);
        Log.v("UUIUDP", this.accountsListener.authInitListener.verification.transactionUuid);
        // Sends the UUID read from the activity's "UUID" extra and the hash of the tapped row. The
        // reply goes to VerifyCodeListener, which holds this object.
        this.accountsListener.authInitListener.verification.smartIdService.verifyTransactionVerificationCode(ApiHelper.appName, this.accountsListener.authInitListener.verification.transactionUuid, this.accountsListener.authInitListener.hash, new VerifyCodeListener(this));
    }
}
