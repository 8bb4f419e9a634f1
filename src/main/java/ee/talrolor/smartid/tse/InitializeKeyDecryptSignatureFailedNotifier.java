/*
 * Used by InitializeKeyTask when verifying the server's signed Diffie-Hellman payload throws. It
 * reports code 1018 to the tag's InitializeKeyAndKeyStatesListener.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.InitializeKeyAndKeyStatesListener;

class InitializeKeyDecryptSignatureFailedNotifier implements Runnable {
    final InitializeKeyTask task;

    InitializeKeyDecryptSignatureFailedNotifier(InitializeKeyTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The message is the same err_failed_to_decrypt_server_response used for decryption
        // failures, and no exception detail is added, so the listener receives the same text in
        // both cases.
        task.manager.listeners.notifyError(
                task.tag,
                task.manager.listeners.getListener(
                        task.tag,
                        true,
                        InitializeKeyAndKeyStatesListener.class),
                TSEError.from(
                        task.manager.clock,
                        1018L,
                        task.manager.resources.getApplicationContext().getString(
                                R.string.err_failed_to_decrypt_server_response)
                )
        );
    }
}
