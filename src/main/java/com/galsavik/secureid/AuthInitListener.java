/*
 * First step of the row-tap chain, created by startAuthentication with the activity and the hash
 * of the tapped row. When the service starts successfully, it requests the accounts through
 * AccountsListener. When it fails, it sets status to "Done" and shows either the known message for
 * the error code or a generic one.
 */
package com.galsavik.secureid;

import android.util.Log;

import com.galsavik.secureid.api.ApiHelper;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.inter.InitServiceListener;

class AuthInitListener implements InitServiceListener {
    final Auth_Image_Verification verification;
    /**
     * The hash of the tapped row. It is carried unchanged to the verification-code call and to the
     * "hash" extra of the PIN screen.
     */
    final String hash;

    AuthInitListener(Auth_Image_Verification verification, String hash) {
        this.verification = verification;
        this.hash = hash;
    }

    @Override
    public void onInitServiceFailed(String s, SmartIdError smartIdError) {
        this.verification.status = "Done";
        Log.v("failure", s);
        // Unlike the later steps, this step has no SSL check; only the lookup by error code
        // chooses the message.
        if (ApiHelper.findErrorMessage(smartIdError.getCode() + "").length() != 0) {
            ApiHelper.showAlertDialog(this.verification, ApiHelper.findErrorMessage(smartIdError.getCode() + ""));
            return;
        }
        ApiHelper.showAlertDialog(this.verification, "Something went wrong. Please check your network connection and try again.");
    }

    @Override
    public void onInitServiceSuccess(String s, SmartIdError[] smartIdErrors) {
        Log.v("Success", s);
        this.verification.smartIdService.getAccounts(ApiHelper.appName, new AccountsListener(this));
    }
}
