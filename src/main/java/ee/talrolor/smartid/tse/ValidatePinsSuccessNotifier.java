/*
 * Delivers the collected PIN errors to the ValidatePinListener under the task's tag, as a
 * ValidatePinResp.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ValidatePinResp;
import ee.talrolor.smartid.tse.inter.ValidatePinListener;

import java.util.ArrayList;

class ValidatePinsSuccessNotifier implements Runnable {
    final ValidatePinsTask task;
    final ArrayList errorList;

    ValidatePinsSuccessNotifier(ValidatePinsTask task, ArrayList errorList) {
        this.task = task;
        this.errorList = errorList;
    }

    @Override
    public void run() {
        ValidatePinListener listener = this.task.manager.listeners.getListener(
                this.task.tag, true, ValidatePinListener.class);
        if (listener != null) {
            // This is a success callback even when the list holds errors; the receiver inspects
            // the response to decide.
            listener.onValidatePinSuccess(
                    this.task.tag, new ValidatePinResp(this.task.tag, this.errorList));
        }
    }
}
