/*
 * Rejects a key-creation response whose Diffie-Hellman message encoding is not JWE. It reports
 * code 1037 with the received encoding to the tag's ValidateKeyCreationResponseListener.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.ValidateKeyCreationResponseListener;

class ValidateKeyCreationDhEncodingNotifier implements Runnable {
    final ValidateKeyCreationTask task;

    ValidateKeyCreationDhEncodingNotifier(ValidateKeyCreationTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // keyData is non-null when this runs, because ValidateKeyCreationTask checks for missing
        // data before the encodings.
        task.manager.listeners.notifyError(
                task.tag,
                task.manager.listeners.getListener(task.tag, true, ValidateKeyCreationResponseListener.class),
                TSEError.from(
                        task.manager.clock,
                        1037L,
                        task.manager.resources.getApplicationContext().getString(
                                R.string.err_unsupported_response_encoding_x,
                                task.keyData.getServerDhMessageEncoding())
                )
        );
    }
}
