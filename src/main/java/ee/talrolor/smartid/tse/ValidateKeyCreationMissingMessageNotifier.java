/*
 * Reports code 1018 with err_failed_to_decrypt_server_response when ValidateKeyCreationTask
 * receives no KeyData or an empty server Diffie-Hellman message.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.ValidateKeyCreationResponseListener;

class ValidateKeyCreationMissingMessageNotifier implements Runnable {
    final ValidateKeyCreationTask task;

    ValidateKeyCreationMissingMessageNotifier(ValidateKeyCreationTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // This is the task's first check, so nothing has been loaded or derived when it fires.
        task.manager.listeners.notifyError(
                task.tag,
                task.manager.listeners.getListener(task.tag, true, ValidateKeyCreationResponseListener.class),
                TSEError.from(
                        task.manager.clock,
                        1018L,
                        task.manager.resources.getApplicationContext().getString(
                                R.string.err_failed_to_decrypt_server_response)
                )
        );
    }
}
