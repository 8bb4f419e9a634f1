/*
 * Reports a failed Diffie-Hellman key-pair generation for a DhKeyPairTask. run looks up the
 * GenerateDiffieHellmanKeyPairListener registered under the task's tag and passes it to
 * notifyError, together with a TSEError built from the caught crypto exception.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.GenerateDiffieHellmanKeyPairListener;

class DhKeyPairGenerationFailedNotifier implements Runnable {
    final DhKeyPairTask task;
    final CryptoRuntimeException e;

    DhKeyPairGenerationFailedNotifier(DhKeyPairTask task, CryptoRuntimeException e) {
        this.task = task;
        this.e = e;
    }

    @Override
    public void run() {
        // The code and message come from TSEError.from converting the exception, not from a fixed
        // resource string.
        task.manager.listeners.notifyError(
                task.tag,
                task.manager.listeners.getListener(task.tag, true, GenerateDiffieHellmanKeyPairListener.class),
                TSEError.from(
                        task.manager.resources.getApplicationContext(), task.manager.clock, e)
        );
    }
}
