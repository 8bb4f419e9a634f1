/*
 * Connects PIN validation to key encryption. KeyManager.encryptKey registers this object as the
 * ValidatePinListener, and it holds the encryptKey arguments until validation reports back. A
 * valid PIN goes straight on to encryptKeyInternal. An invalid PIN, or an error during validation,
 * is reported to the EncryptKeyListener through a notifier.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ValidatePinResp;
import ee.talrolor.smartid.tse.inter.ValidatePinListener;

class EncryptKeyPinValidationListener implements ValidatePinListener {
    final KeyManager manager;
    final String tag;
    final String keyReference;
    final String pin;
    final String ktkSzId;

    EncryptKeyPinValidationListener(KeyManager manager, String tag, String keyReference, String pin, String ktkSzId) {
        this.manager = manager;
        this.tag = tag;
        this.keyReference = keyReference;
        this.pin = pin;
        this.ktkSzId = ktkSzId;
    }

    /**
     * responseTag is the internal validation tag, so the stored encryptKey tag is used when
     * reporting.
     */
    @Override
    public void onValidatePinFailed(String responseTag, final TSEError error) {
        this.manager.listeners.notifyUI(new EncryptKeyPinValidationFailedNotifier(this, error));
    }

    /**
     * Only a response whose isValid is true goes on to encryption. From there, encryptKeyInternal
     * does all further reporting for the tag.
     */
    @Override
    public void onValidatePinSuccess(String responseTag, final ValidatePinResp response) {
        if (response.isValid()) {
            this.manager.encryptKeyInternal(tag, keyReference, pin, ktkSzId);
        } else {
            this.manager.listeners.notifyUI(new EncryptKeyInvalidPinNotifier(this, response));
        }
    }
}
