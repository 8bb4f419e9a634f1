/*
 * Reports that InitializeKeyTask failed to derive the shared AES key from the stored
 * Diffie-Hellman pair and the server public key. It sends the tag's
 * InitializeKeyAndKeyStatesListener a TSEError converted from the crypto exception.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.InitializeKeyAndKeyStatesListener;

class InitializeKeyDhDerivationFailedNotifier implements Runnable {
    final InitializeKeyTask task;
    final CryptoRuntimeException e;

    InitializeKeyDhDerivationFailedNotifier(InitializeKeyTask task, CryptoRuntimeException e) {
        this.task = task;
        this.e = e;
    }

    @Override
    public void run() {
        // The exception is converted rather than replaced by a fixed message, so the code and text
        // depend on what TSEError.from produces for it.
        task.manager.listeners.notifyError(
                task.tag,
                task.manager.listeners.getListener(
                        task.tag,
                        true,
                        InitializeKeyAndKeyStatesListener.class),
                TSEError.from(
                        task.manager.resources.getApplicationContext(),
                        task.manager.clock, e)
        );
    }
}
