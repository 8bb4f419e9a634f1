/*
 * Rejects a server response whose Diffie-Hellman message encoding is not JWE, reporting code 1037
 * to the tag's InitializeKeyAndKeyStatesListener.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.InitializeKeyAndKeyStatesListener;

class InitializeKeyDhEncodingNotifier implements Runnable {
    final InitializeKeyTask task;

    InitializeKeyDhEncodingNotifier(InitializeKeyTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The encoding actually received is filled into the placeholder of
        // err_unsupported_response_encoding_x. keyData is non-null here because InitializeKeyTask
        // checks it before the encoding.
        task.manager.listeners.notifyError(
                task.tag,
                task.manager.listeners.getListener(
                        task.tag,
                        true,
                        InitializeKeyAndKeyStatesListener.class),
                TSEError.from(task.manager.clock,
                        1037L,
                        task.manager.resources.getApplicationContext().getString(
                                R.string.err_unsupported_response_encoding_x,
                                task.keyData.getServerDhMessageEncoding())
                )
        );
    }
}
