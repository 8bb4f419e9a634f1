/*
 * Reports an exception thrown while checking PINs to the ValidatePinListener registered under the
 * task's tag, converting it into a TSEError.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.ValidatePinListener;

class ValidatePinsFailedNotifier implements Runnable {
    final ValidatePinsTask task;
    final Exception error;

    ValidatePinsFailedNotifier(ValidatePinsTask task, Exception e) {
        this.task = task;
        this.error = e;
    }

    @Override
    public void run() {
        ValidatePinListener listener = this.task.manager.listeners.getListener(
                this.task.tag, true, ValidatePinListener.class);
        // When the validation came from encryptKey, this listener is
        // EncryptKeyPinValidationListener, which passes the error on to the EncryptKeyListener.
        if (listener != null) {
            listener.onValidatePinFailed(
                    this.task.tag,
                    TSEError.from(this.task.manager.resources.getApplicationContext(),
                            this.task.manager.clock, error)
            );
        }
    }
}
