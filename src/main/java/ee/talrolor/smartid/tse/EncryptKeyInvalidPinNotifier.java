/*
 * Tells the EncryptKeyListener registered under the pin listener's tag that key encryption stopped
 * because the PIN did not pass validation. The error carries code 1022 and the err_invalid_pins
 * message. It also attaches the whole ValidatePinResp under the EXTRA_PIN_VALIDATION_RESP name, so
 * the caller can read the individual validation errors.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ValidatePinResp;
import ee.talrolor.smartid.tse.inter.EncryptKeyListener;

class EncryptKeyInvalidPinNotifier implements Runnable {
    final EncryptKeyPinValidationListener pinListener;
    final ValidatePinResp response;

    EncryptKeyInvalidPinNotifier(EncryptKeyPinValidationListener pinListener, ValidatePinResp response) {
        this.pinListener = pinListener;
        this.response = response;
    }

    @Override
    public void run() {
        EncryptKeyListener listener = pinListener.manager.listeners.getListener(
                pinListener.tag, true, EncryptKeyListener.class);
        // With no listener registered for the tag, the failure is dropped.
        if (listener != null) {
            listener.onEncryptKeyFailed(
                    pinListener.tag,
                    TSEError.from(pinListener.manager.clock, 1022L,
                            pinListener.manager.resources.getApplicationContext().getString(
                                    R.string.err_invalid_pins), response,
                            "ee.talrolor.smartid.EXTRA_PIN_VALIDATION_RESP"));
        }
    }
}
