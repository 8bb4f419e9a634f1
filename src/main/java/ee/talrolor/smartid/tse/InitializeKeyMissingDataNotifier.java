/*
 * Reports to the tag's InitializeKeyAndKeyStatesListener that InitializeKeyTask got an empty key
 * id, no KeyData or empty response data. It uses code 1028.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.InitializeKeyAndKeyStatesListener;

class InitializeKeyMissingDataNotifier implements Runnable {
    final InitializeKeyTask task;

    InitializeKeyMissingDataNotifier(InitializeKeyTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The message resource is err_failed_to_write_to_storage. This is the task's first check,
        // so no storage has been touched when it fires.
        task.manager.listeners.notifyError(
                task.tag,
                task.manager.listeners.getListener(
                        task.tag, true,
                        InitializeKeyAndKeyStatesListener.class
                ),
                TSEError.from(
                        task.manager.clock,
                        1028L,
                        task.manager.resources.getApplicationContext().getString(
                                R.string.err_failed_to_write_to_storage)
                )
        );
    }
}
