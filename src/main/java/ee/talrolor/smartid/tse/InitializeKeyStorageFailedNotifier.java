/*
 * Reports that storing the key, with its Diffie-Hellman derived key and server data, through
 * initializeKey failed. It sends the tag's InitializeKeyAndKeyStatesListener a TSEError converted
 * from the StorageException.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.InitializeKeyAndKeyStatesListener;

class InitializeKeyStorageFailedNotifier implements Runnable {
    final InitializeKeyTask task;
    final StorageException e;

    InitializeKeyStorageFailedNotifier(InitializeKeyTask task, StorageException e) {
        this.task = task;
        this.e = e;
    }

    @Override
    public void run() {
        // No key state has been written when this fires, because InitializeKeyTask stops right
        // after the failed initializeKey.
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
