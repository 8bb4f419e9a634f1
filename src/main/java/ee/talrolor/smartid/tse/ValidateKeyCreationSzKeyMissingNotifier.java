/*
 * Reports code 1043 with err_no_such_ktk_found when the stored wrapper has no key, or its key has
 * an empty Secure Zone id.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.ValidateKeyCreationResponseListener;

class ValidateKeyCreationSzKeyMissingNotifier implements Runnable {
    final ValidateKeyCreationTask task;

    ValidateKeyCreationSzKeyMissingNotifier(ValidateKeyCreationTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The code and message match the KTK-missing notifier; only the cause that leads here
        // differs.
        task.manager.listeners.notifyError(
                task.tag,
                task.manager.listeners.getListener(task.tag, true, ValidateKeyCreationResponseListener.class),
                TSEError.from(
                        task.manager.clock,
                        1043L,
                        task.manager.resources.getApplicationContext().getString(
                                R.string.err_no_such_ktk_found)
                )
        );
    }
}
