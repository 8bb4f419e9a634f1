/*
 * Reports to the tag's InitializeKeyAndKeyStatesListener that InitializeKeyTask could not decrypt
 * the server's Diffie-Hellman JWE or read its key ID header. It uses code 1018 and
 * err_failed_to_decrypt_server_response.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.InitializeKeyAndKeyStatesListener;

class InitializeKeyDecryptFailedNotifier implements Runnable {
    final InitializeKeyTask task;

    InitializeKeyDecryptFailedNotifier(InitializeKeyTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The caught exception is not passed in, so the listener receives only the fixed code and
        // message.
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
