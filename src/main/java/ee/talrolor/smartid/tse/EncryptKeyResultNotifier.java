/*
 * Delivers the final outcome of EncryptKeyStorageTask to the EncryptKeyListener registered under
 * the task's tag. On success it returns an EncryptKeyResp holding the tag and the key reference.
 * Otherwise it converts the stored exception into a TSEError.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.EncryptKeyResp;
import ee.talrolor.smartid.tse.inter.EncryptKeyListener;

class EncryptKeyResultNotifier implements Runnable {
    final EncryptKeyStorageTask task;
    final boolean success;
    final Exception error;

    EncryptKeyResultNotifier(EncryptKeyStorageTask task, boolean success, Exception error) {
        this.task = task;
        this.success = success;
        this.error = error;
    }

    @Override
    public void run() {
        EncryptKeyListener listener = this.task.manager.listeners.getListener(this.task.tag, true, EncryptKeyListener.class);
        // Both branches need a listener, so with none registered neither success nor failure is
        // reported. The success flag, not whether error is null, chooses the branch.
        if (listener != null && this.success) {
            listener.onEncryptKeySuccess(this.task.tag, new EncryptKeyResp(this.task.tag, this.task.keyReference));
        } else if (listener != null) {
            listener.onEncryptKeyFailed(
                    this.task.tag,
                    TSEError.from(
                            this.task.manager.resources.getApplicationContext(),
                            this.task.manager.clock, this.error)
            );
        }
    }
}
