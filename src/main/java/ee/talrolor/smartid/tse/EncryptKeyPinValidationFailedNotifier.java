/*
 * Forwards an error raised while PIN validation itself ran, not a PIN that broke a rule. It goes
 * to the EncryptKeyListener of the original encryptKey tag, and the TSEError is passed on
 * unchanged.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.EncryptKeyListener;

class EncryptKeyPinValidationFailedNotifier implements Runnable {
    final EncryptKeyPinValidationListener pinListener;
    final TSEError error;

    EncryptKeyPinValidationFailedNotifier(EncryptKeyPinValidationListener pinListener, TSEError error) {
        this.pinListener = pinListener;
        this.error = error;
    }

    @Override
    public void run() {
        EncryptKeyListener listener = pinListener.manager.listeners.getListener(
                pinListener.tag, true, EncryptKeyListener.class);
        // Nothing is sent when no listener is registered for the tag.
        if (listener != null) {
            listener.onEncryptKeyFailed(pinListener.tag, error);
        }
    }
}
