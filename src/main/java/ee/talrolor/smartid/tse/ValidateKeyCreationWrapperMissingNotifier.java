/*
 * Reports code 1011 with err_no_such_keys_found_regenerate_keys_2 when no encrypted-key wrapper is
 * stored for the task's key reference.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.ValidateKeyCreationResponseListener;

class ValidateKeyCreationWrapperMissingNotifier implements Runnable {
    final ValidateKeyCreationTask task;

    ValidateKeyCreationWrapperMissingNotifier(ValidateKeyCreationTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // KeyManager's seven-day expiry and removeEncryptedKey also delete wrappers, so a
        // reference whose wrapper was removed ends here too.
        task.manager.listeners.notifyError(
                task.tag,
                task.manager.listeners.getListener(task.tag, true, ValidateKeyCreationResponseListener.class),
                TSEError.from(
                        task.manager.clock,
                        1011L,
                        task.manager.resources.getApplicationContext().getString(
                                R.string.err_no_such_keys_found_regenerate_keys_2)
                )
        );
    }
}
