/*
 * Saves a newly built encrypted-key wrapper on a worker thread and posts the result back through
 * an Android Handler. encryptKeyInternal creates that Handler on the main looper, so
 * EncryptKeyResultNotifier runs on the main thread. The steps run in order: store the wrapper,
 * drop the in-memory key material, log. Any exception along the way becomes a failure report.
 */
package ee.talrolor.smartid.tse;

import android.os.Handler;

import ee.talrolor.smartid.tse.dto.EncryptKeyWrapper;
import ee.talrolor.smartid.tse.dto.KTKPublicKey;

class EncryptKeyStorageTask implements Runnable {
    final KeyManager manager;
    final EncryptKeyWrapper wrapper;
    final String keyReference;
    final KTKPublicKey ktkPublicKey;
    final Handler handler;
    final String tag;

    EncryptKeyStorageTask(KeyManager manager, EncryptKeyWrapper wrapper, String keyReference, KTKPublicKey ktkPublicKey, Handler handler, String tag) {
        this.manager = manager;
        this.wrapper = wrapper;
        this.keyReference = keyReference;
        this.ktkPublicKey = ktkPublicKey;
        this.handler = handler;
        this.tag = tag;
    }

    private void notifyResult(boolean isSuccess, Exception e) {
        // Posting to the main-looper handler keeps the listener callback off this worker thread.
        this.handler.post(new EncryptKeyResultNotifier(this, isSuccess, e));
    }

    @Override
    public void run() {
        try {
            // addEncryptedKey also schedules the seven-day removal alarm. If it throws,
            // removeGeneratedKeyFromMemory is skipped and the generated material stays in memory.
            this.manager.addEncryptedKey(this.wrapper);

            // The encrypted key is stored by now.
            this.manager.removeGeneratedKeyFromMemory(this.keyReference);

            this.manager.log.d("encryptKeyInternal - stored the key for Secure Zone szId: " +
                    this.ktkPublicKey.getSzId() + ", keyId: " + this.ktkPublicKey.getKeyId());

            notifyResult(true, null);
        } catch (Exception e) {
            this.manager.log.e("encryptKey", e);
            notifyResult(false, e);
        }
    }
}
