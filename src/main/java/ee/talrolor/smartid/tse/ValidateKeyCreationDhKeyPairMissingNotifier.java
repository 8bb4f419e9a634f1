/*
 * Reports code 1011 with err_no_such_keys_found_regenerate_keys_3 when the stored wrapper has no
 * Diffie-Hellman pair. That is the case before DhKeyPairTask stored one, or after
 * InitializeKeyTask cleared it.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.ValidateKeyCreationResponseListener;

class ValidateKeyCreationDhKeyPairMissingNotifier implements Runnable {
    final ValidateKeyCreationTask task;

    ValidateKeyCreationDhKeyPairMissingNotifier(ValidateKeyCreationTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The message resource differs from the wrapper-missing case while the code 1011 is the
        // same.
        task.manager.listeners.notifyError(
                task.tag,
                task.manager.listeners.getListener(task.tag, true, ValidateKeyCreationResponseListener.class),
                TSEError.from(
                        task.manager.clock,
                        1011L,
                        task.manager.resources.getApplicationContext().getString(
                                R.string.err_no_such_keys_found_regenerate_keys_3)
                )
        );
    }
}
