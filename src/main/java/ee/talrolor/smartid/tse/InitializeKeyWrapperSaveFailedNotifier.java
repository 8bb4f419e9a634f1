/*
 * Reports that saving the wrapper with its Diffie-Hellman pair cleared failed; this is the last
 * storage step of InitializeKeyTask. The StorageException is converted into a TSEError for the
 * tag's listener.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.InitializeKeyAndKeyStatesListener;

class InitializeKeyWrapperSaveFailedNotifier implements Runnable {
    final InitializeKeyTask task;
    final StorageException e;

    InitializeKeyWrapperSaveFailedNotifier(InitializeKeyTask task, StorageException e) {
        this.task = task;
        this.e = e;
    }

    @Override
    public void run() {
        // The key and key state are already stored when this fires; only the stored wrapper still
        // holds the Diffie-Hellman pair.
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
