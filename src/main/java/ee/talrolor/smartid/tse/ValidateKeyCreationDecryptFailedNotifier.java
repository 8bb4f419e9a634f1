/*
 * Reports code 1018 to the tag's ValidateKeyCreationResponseListener. It is used when
 * ValidateKeyCreationTask fails to derive the AES key, decrypt the server's Diffie-Hellman JWE, or
 * read its key ID.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.ValidateKeyCreationResponseListener;

class ValidateKeyCreationDecryptFailedNotifier implements Runnable {
    final ValidateKeyCreationTask task;
    final CryptoRuntimeException e;

    ValidateKeyCreationDecryptFailedNotifier(ValidateKeyCreationTask task, CryptoRuntimeException e) {
        this.task = task;
        this.e = e;
    }

    @Override
    public void run() {
        // The exception message is appended after a space to
        // err_failed_to_decrypt_server_response. A null message shows up as the text "null",
        // following Java string concatenation.
        task.manager.listeners.notifyError(
                task.tag,
                task.manager.listeners.getListener(task.tag, true, ValidateKeyCreationResponseListener.class),
                TSEError.from(
                        task.manager.clock,
                        1018L,
                        task.manager.resources.getApplicationContext().getString(
                                R.string.err_failed_to_decrypt_server_response) + " " + e.getMessage()
                )
        );
    }
}
