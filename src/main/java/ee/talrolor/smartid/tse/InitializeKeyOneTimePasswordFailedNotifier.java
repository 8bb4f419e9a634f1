/*
 * Reports that the one-time password payload in the server response data could not be decrypted or
 * deserialized. By this point InitializeKeyTask has already stored the key.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.InitializeKeyAndKeyStatesListener;

class InitializeKeyOneTimePasswordFailedNotifier implements Runnable {
    final InitializeKeyTask task;
    final CryptoRuntimeException e;

    InitializeKeyOneTimePasswordFailedNotifier(InitializeKeyTask task, CryptoRuntimeException e) {
        this.task = task;
        this.e = e;
    }

    @Override
    public void run() {
        // The TSEError is converted from the crypto exception. The key written by the earlier
        // initializeKey call stays in storage when this is reported.
        task.manager.listeners.notifyError(
                task.tag,
                task.manager.listeners.getListener(
                        task.tag,
                        true,
                        InitializeKeyAndKeyStatesListener.class
                ),
                TSEError.from(
                        task.manager.resources.getApplicationContext(),
                        task.manager.clock, e)
        );
    }
}
