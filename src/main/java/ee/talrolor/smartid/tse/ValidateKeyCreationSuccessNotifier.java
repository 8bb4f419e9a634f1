/*
 * Delivers the verification outcome to the tag's ValidateKeyCreationResponseListener. Success here
 * means the check ran to the end; resp carries whether the signature was valid.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ValidateKeyCreationResp;
import ee.talrolor.smartid.tse.inter.ValidateKeyCreationResponseListener;

class ValidateKeyCreationSuccessNotifier implements Runnable {
    final ValidateKeyCreationTask task;
    final ValidateKeyCreationResp resp;

    ValidateKeyCreationSuccessNotifier(ValidateKeyCreationTask task, ValidateKeyCreationResp resp) {
        this.task = task;
        this.resp = resp;
    }

    @Override
    public void run() {
        ValidateKeyCreationResponseListener listener = task.manager.listeners.getListener(
                task.tag, true, ValidateKeyCreationResponseListener.class);
        // Nothing is delivered if no listener is registered for the tag.
        if (listener != null) {
            listener.onValidateKeyCreationResponseSuccess(task.tag, resp);
        }
    }
}
