/*
 * Generates a Diffie-Hellman key pair for an encrypted-key wrapper that is already stored, then
 * saves the pair inside that wrapper. KeyManager.generateDiffieHellmanKeyPair runs it on a new
 * Thread. Each outcome is handed to listeners.notifyUI as one notifier: wrapper missing,
 * generation failed, storage failed, or success with the encoded public key. The run stops at the
 * first failure, so each later step works only with a wrapper that was found and a pair that was
 * generated.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.dto.DiffieHellmanGroup;
import ee.talrolor.smartid.cryptolib.dto.DiffieHellmanKeyPair;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.tse.dto.EncryptKeyWrapper;

class DhKeyPairTask implements Runnable {
    final KeyManager manager;
    final String keyReference;
    final String tag;

    DhKeyPairTask(KeyManager manager, String tseKeyReference, String tag) {
        this.manager = manager;
        this.keyReference = tseKeyReference;
        this.tag = tag;
    }

    @Override
    public void run() {
        // The wrapper is looked up by the id that EncryptKeyWrapper.getId derives from the key
        // reference, not by the raw reference.
        EncryptKeyWrapper wrapper = this.manager.loadEncryptedKey(EncryptKeyWrapper.getId(this.keyReference));
        if (wrapper == null) {
            this.manager.listeners.notifyUI(new DhKeyPairWrapperMissingNotifier(DhKeyPairTask.this));
            return;
        }
        DiffieHellmanKeyPair dhKeyPair;
        try {
            // The pair is made in group 14. It is stored in the wrapper that InitializeKeyTask and
            // ValidateKeyCreationTask later read through getDhKeyPair.
            DiffieHellmanGroup diffieHellmanGroup = DiffieHellmanGroup.createGroup(14L);
            dhKeyPair = this.manager.keyGeneration.generateDiffieHellmanKeyPair(diffieHellmanGroup);
        } catch (final CryptoRuntimeException e) {
            this.manager.listeners.notifyUI(new DhKeyPairGenerationFailedNotifier(DhKeyPairTask.this, e));
            return;
        }
        // The pair is set on the loaded copy before saving. If the save fails, the stored wrapper
        // keeps its previous state and no public key is reported.
        wrapper.setDHKeyPair(dhKeyPair);
        try {
            this.manager.updateEncryptedKey(wrapper);
        } catch (final StorageException e) {
            this.manager.listeners.notifyUI(new DhKeyPairStorageFailedNotifier(DhKeyPairTask.this, e));
            return;
        }
        // The public key is encoded and reported only after the save succeeded, so the caller
        // never gets a public key whose pair is absent from storage.
        final String encodedPublicKey = this.manager.encoding.encodeDecimalToBase64(dhKeyPair.getPublicKey());
        this.manager.listeners.notifyUI(new DhKeyPairSuccessNotifier(DhKeyPairTask.this, encodedPublicKey));
    }
}
