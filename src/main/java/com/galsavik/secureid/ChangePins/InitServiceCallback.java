/*
 * Receives the result of the service initialisation started by
 * Change_Create_6DigitPin.initSmartIdService and carries both PINs and the identity token to the
 * next step. On success it wraps PIN 2 as a single PinInfo and asks the service to validate it,
 * handing itself to ValidatePinCallback so those values stay reachable. On failure it dismisses
 * the screen's progress dialog and shows the error message.
 */
package com.galsavik.secureid.ChangePins;

import android.util.Log;

import com.galsavik.secureid.api.ApiHelper;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.inter.InitServiceListener;
import ee.talrolor.smartid.tse.dto.PinInfo;

import java.util.ArrayList;

class InitServiceCallback implements InitServiceListener {

    /**
     * ValidatePinCallback reads these fields directly to continue the chain.
     */
    final Change_Create_6DigitPin screen;
    final String pin2Value;
    final String pin1Value;
    final String identityToken;

    InitServiceCallback(final Change_Create_6DigitPin screen, final String pin2Value, final String pin1Value, final String identityToken) {
        this.screen = screen;
        this.pin2Value = pin2Value;
        this.pin1Value = pin1Value;
        this.identityToken = identityToken;
    }

    @Override
    public void onInitServiceFailed(final String s, final SmartIdError smartIdError) {
        Log.v("failure", s);
        screen.errorMessage = "error :" + smartIdError;
        screen.progressDialog.dismiss();
        // String.valueOf turns a null message into "null", so the first branch also covers that
        // case.
        final String errorMsg = String.valueOf(smartIdError.getMessage());
        if (errorMsg.length() != 0) {
            ApiHelper.showAlertDialog(screen, errorMsg);
        } else {
            ApiHelper.showAlertDialog(screen, smartIdError.getMessage());
        }
    }

    @Override
    public void onInitServiceSuccess(final String s, final SmartIdError[] smartIdErrors) {
        // Check PIN 2 against the service's PIN rules before generating keys
        ArrayList<PinInfo> pins = new ArrayList<>();
        pins.add(new PinInfo("pin", pin2Value));
        // screen.smartIdService was assigned before initService was called, so it is set when this
        // runs.
        screen.smartIdService.validatePins(ApiHelper.appName, pins, new ValidatePinCallback(InitServiceCallback.this));
    }
}
