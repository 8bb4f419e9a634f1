/*
 * Reports that the decrypted server Diffie-Hellman JWE had no key ID in its header.
 * InitializeKeyTask needs that ID both to verify the server signature and to store the derived
 * key.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.InitializeKeyAndKeyStatesListener;

class InitializeKeyDhKeyIdMissingNotifier implements Runnable {
    final InitializeKeyTask task;

    InitializeKeyDhKeyIdMissingNotifier(InitializeKeyTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Code 1018 with err_dh_key_id_missing goes to the tag's
        // InitializeKeyAndKeyStatesListener; no exception is involved.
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
                                R.string.err_dh_key_id_missing)
                )
        );
    }
}
