/*
 * Reports code 1043 with err_no_such_ktk_found to the tag's InitializeKeyAndKeyStatesListener. It
 * is used when resources return no preferred KTK public key for the Secure Zone id stored in the
 * wrapper's key.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.InitializeKeyAndKeyStatesListener;

class InitializeKeyKtkMissingNotifier implements Runnable {
    final InitializeKeyTask task;

    InitializeKeyKtkMissingNotifier(InitializeKeyTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Without that KTK key the server signature cannot be checked, so InitializeKeyTask stops
        // before deriving anything.
        task.manager.listeners.notifyError(
                task.tag,
                task.manager.listeners.getListener(
                        task.tag,
                        true,
                        InitializeKeyAndKeyStatesListener.class),
                TSEError.from(task.manager.clock,
                        1043L,
                        task.manager.resources.getApplicationContext().getString(
                                R.string.err_no_such_ktk_found)
                )
        );
    }
}
