/*
 * Handles the PIN 2 rule check requested by InitServiceCallback. An empty error list continues the
 * chain by calling createKeysAndAccount with the values kept in that callback. A listed error
 * stops the chain, clears both PIN fields and shows the complex-PIN toast, while a failed check
 * shows the service's error message. Both stopping paths dismiss the progress dialog.
 */
package com.galsavik.secureid.ChangePins;

import android.view.View;

import com.galsavik.secureid.api.ApiHelper;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.inter.ValidatePinListener;
import ee.talrolor.smartid.tse.dto.PinValidationError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ValidatePinResp;

import java.util.ArrayList;

class ValidatePinCallback implements ValidatePinListener {

    final InitServiceCallback initCallback;

    ValidatePinCallback(final InitServiceCallback initCallback) {
        this.initCallback = initCallback;
    }

    @Override
    public void onValidatePinSuccess(final String s, final ValidatePinResp validatePinResp) {

        ArrayList<PinValidationError> errorList = validatePinResp.getErrors();
        // Example: a PIN 2 that breaks one rule gives a one-item list, so no keys are made and the
        // user must enter a new PIN.
        if (errorList.size() == 0) {
            initCallback.screen.createKeysAndAccount(initCallback.pin1Value, initCallback.pin2Value, initCallback.identityToken);
        } else {
            initCallback.screen.progressDialog.dismiss();
            final String message = errorList.get(0).getErrorMessage();
            // Clearing PIN 2 fires its watcher, which clears the re-entry field and shows the
            // blank-PIN labels; the next lines hide both labels, so only the toast explains the
            // rejection.
            initCallback.screen.pinEntry.setText("");
            initCallback.screen.confirmPinEntry.setText("");
            initCallback.screen.moberror1.setVisibility(View.INVISIBLE);
            initCallback.screen.moberror.setVisibility(View.INVISIBLE);
            initCallback.screen.showComplexPinToast();
        }
    }

    @Override
    public void onValidatePinFailed(final String s, final SmartIdError smartIdError) {
        // The dialog is dismissed first so the alert is not hidden behind it.
        initCallback.screen.progressDialog.dismiss();
        final String errorMsg = String.valueOf(smartIdError.getMessage());
        if (errorMsg.length() != 0) {
            ApiHelper.showAlertDialog(initCallback.screen, errorMsg);
        } else {
            ApiHelper.showAlertDialog(initCallback.screen, smartIdError.getMessage());
        }

    }
}
