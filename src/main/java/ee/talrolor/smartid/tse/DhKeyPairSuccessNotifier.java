/*
 * Delivers the Base64-encoded Diffie-Hellman public key to the
 * GenerateDiffieHellmanKeyPairListener registered under the task's tag, wrapped in a
 * GenerateDiffieHellmanKeyPairResp that also carries the tag.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.dto.jsonrpc.resp.GenerateDiffieHellmanKeyPairResp;
import ee.talrolor.smartid.tse.inter.GenerateDiffieHellmanKeyPairListener;

class DhKeyPairSuccessNotifier implements Runnable {
    final DhKeyPairTask task;
    final String encodedPublicKey;

    DhKeyPairSuccessNotifier(DhKeyPairTask task, String encodedPublicKey) {
        this.task = task;
        this.encodedPublicKey = encodedPublicKey;
    }

    @Override
    public void run() {
        GenerateDiffieHellmanKeyPairListener listener = task.manager.listeners.getListener(task.tag, true, GenerateDiffieHellmanKeyPairListener.class);
        // If no listener is found for the tag, the public key is dropped and no error is reported.
        if (listener != null) {
            listener.onGenerateDiffieHellmanKeyPairSuccess(
                    task.tag, new GenerateDiffieHellmanKeyPairResp(task.tag, encodedPublicKey)
            );
        }
    }
}
