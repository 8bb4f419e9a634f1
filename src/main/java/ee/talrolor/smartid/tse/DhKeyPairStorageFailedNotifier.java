/*
 * Reports that saving the encrypted-key wrapper with its new Diffie-Hellman pair failed. run
 * fetches the task's GenerateDiffieHellmanKeyPairListener by tag and hands notifyError a TSEError
 * built from the StorageException.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.GenerateDiffieHellmanKeyPairListener;

class DhKeyPairStorageFailedNotifier implements Runnable {
    final DhKeyPairTask task;
    final StorageException e;

    DhKeyPairStorageFailedNotifier(DhKeyPairTask task, StorageException e) {
        this.task = task;
        this.e = e;
    }

    @Override
    public void run() {
        // The reporting path matches the generation-failure notifier; only the exception type
        // passed to TSEError.from differs.
        task.manager.listeners.notifyError(
                task.tag,
                task.manager.listeners.getListener(task.tag, true, GenerateDiffieHellmanKeyPairListener.class),
                TSEError.from(
                        task.manager.resources.getApplicationContext(), task.manager.clock, e)
        );
    }
}
