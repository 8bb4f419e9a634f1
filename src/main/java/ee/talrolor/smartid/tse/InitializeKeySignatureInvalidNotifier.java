/*
 * Reports that the server's signed Diffie-Hellman payload was checked without an exception but did
 * not verify. It uses code 1018 with err_failed_to_verify_the_server_response_signature.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.InitializeKeyAndKeyStatesListener;

class InitializeKeySignatureInvalidNotifier implements Runnable {
    final InitializeKeyTask task;

    InitializeKeySignatureInvalidNotifier(InitializeKeyTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // It fires before anything is written, so the stored key and wrapper are unchanged; only
        // the in-memory wrapper copy is dropped.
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
                                R.string.err_failed_to_verify_the_server_response_signature)
                )
        );
    }
}
