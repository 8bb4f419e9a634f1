/*
 * Runs each PIN through KeyManager.validatePin on the thread that validatePins starts, collecting
 * rule violations into one list. The list is reported through listeners.notifyUI at the end. The
 * first exception stops the loop and is reported instead, and any errors gathered so far are
 * discarded.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.PinInfo;
import ee.talrolor.smartid.tse.dto.PinValidationError;

import java.util.ArrayList;

class ValidatePinsTask implements Runnable {
    final KeyManager manager;
    final ArrayList pins;
    final String tag;

    ValidatePinsTask(KeyManager manager, ArrayList pins, String tag) {
        this.manager = manager;
        this.pins = pins;
        this.tag = tag;
    }

    @Override
    public void run() {
        PinValidationError pinError;
        Exception exception;
        final ArrayList<PinValidationError> errorList = new ArrayList<>();
        for (Object o : this.pins) {
            // A null element gives a null PinInfo, for which validatePin returns null, so it adds
            // no error.
            PinInfo pinInfo = (PinInfo) o;
            try {
                pinError = this.manager.validatePin(pinInfo);
                // Only failing PINs add an entry, so a fully valid batch produces an empty list
                // rather than null.
                if (pinError != null) {
                    errorList.add(pinError);
                }
            } catch (Exception e) {
                exception = e;
                // Only one report is sent per run: either this failure or the success notifier
                // below.
                this.manager.listeners.notifyUI(new ValidatePinsFailedNotifier(ValidatePinsTask.this, exception));
                return;
            }
        }
        this.manager.listeners.notifyUI(new ValidatePinsSuccessNotifier(ValidatePinsTask.this, errorList));
    }
}
