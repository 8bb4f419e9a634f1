/*
 * Checks, without writing anything, that the server's key-creation response fits this device's
 * Diffie-Hellman exchange. It validates the KeyData, loads the wrapper and its pair, picks the
 * preferred KTK key, derives the AES key, decrypts the server's JWE, and verifies the KTK
 * signature over both public keys. Each failed check hands its own notifier to listeners.notifyUI
 * and returns. A completed check reports a ValidateKeyCreationResp carrying the valid flag, even
 * when that flag is false.
 */
package ee.talrolor.smartid.tse;

import android.text.TextUtils;

import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.tse.dto.EncryptKeyWrapper;
import ee.talrolor.smartid.tse.dto.KTKPublicKey;
import ee.talrolor.smartid.tse.dto.jsonrpc.KeyData;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ValidateKeyCreationResp;

import com.nimbusds.jose.JWEObject;

class ValidateKeyCreationTask implements Runnable {
    final KeyManager manager;
    final KeyData keyData;
    final String tag;
    final String keyReference;

    ValidateKeyCreationTask(KeyManager manager, KeyData responseData, String tag, String keyReference) {
        this.manager = manager;
        this.keyData = responseData;
        this.tag = tag;
        this.keyReference = keyReference;
    }

    @Override
    public void run() {
        // Unlike InitializeKeyTask, this first check looks at the server Diffie-Hellman message,
        // not at a key id or the response data.
        if (this.keyData == null || TextUtils.isEmpty(this.keyData.getServerDhMessage())) {
            this.manager.listeners.notifyUI(new ValidateKeyCreationMissingMessageNotifier(ValidateKeyCreationTask.this));
            return;
        }
        // Both encodings must be exactly "JWE"; a null encoding fails TextUtils.equals.
        if (!TextUtils.equals(this.keyData.getServerDhMessageEncoding(), "JWE")) {
            this.manager.listeners.notifyUI(new ValidateKeyCreationDhEncodingNotifier(ValidateKeyCreationTask.this));
            return;
        }
        if (!TextUtils.equals(this.keyData.getResponseDataEncoding(), "JWE")) {
            this.manager.listeners.notifyUI(new ValidateKeyCreationResponseEncodingNotifier(ValidateKeyCreationTask.this));
            return;
        }
        // The wrapper id is derived from the key reference by EncryptKeyWrapper.getId, as in every
        // other wrapper lookup in this package.
        EncryptKeyWrapper wrapper = this.manager.loadEncryptedKey(EncryptKeyWrapper.getId(this.keyReference));
        if (wrapper == null) {
            this.manager.listeners.notifyUI(new ValidateKeyCreationWrapperMissingNotifier(ValidateKeyCreationTask.this));
            return;
        }
        // DhKeyPairTask must already have set the pair. InitializeKeyTask clears it on success, so
        // a call after initialization stops here.
        if (wrapper.getDhKeyPair() == null) {
            this.manager.listeners.notifyUI(new ValidateKeyCreationDhKeyPairMissingNotifier(ValidateKeyCreationTask.this));
            return;
        }
        // The key's Secure Zone id selects the KTK key, so a missing key or empty id is reported
        // before the resources lookup.
        if (wrapper.getKey() == null || TextUtils.isEmpty(wrapper.getKey().getSZId())) {
            this.manager.listeners.notifyUI(new ValidateKeyCreationSzKeyMissingNotifier(ValidateKeyCreationTask.this));
            return;
        }
        final KTKPublicKey pref = this.manager.resources.getPreferredSZKTKPublicKey(
                wrapper.getKey().getSZId());
        if (pref == null) {
            this.manager.listeners.notifyUI(new ValidateKeyCreationKtkMissingNotifier(ValidateKeyCreationTask.this));
            return;
        }
        JWEObject jweEncryptedObject;
        String derivedAESKeyEncoded;
        // Derivation, decryption and key-ID extraction share one try, so a failure in any of them
        // gives the same decrypt-failed report.
        try {
            byte[] derivedAESKey = this.manager.keyGeneration.calculateConcatKDFWithSHA256(
                    wrapper.getDhKeyPair(),
                    this.manager.encoding.decodeDecimalFromBase64(this.keyData.getServerDhPublicKey())
            );
            jweEncryptedObject = this.manager.crypto.decryptFromTEKEncryptedJWE(this.keyData.getServerDhMessage(),
                    derivedAESKey, null, null, "CLIENT");
            // The JWE key ID is what verifyServerDhSignature receives as derivedAESKeyEncoded.
            derivedAESKeyEncoded = jweEncryptedObject.getHeader().getKeyID();
        } catch (final CryptoRuntimeException e) {
            this.manager.listeners.notifyUI(new ValidateKeyCreationDecryptFailedNotifier(this, e));
            return;
        }
        // A false result from verification is not an error; it is delivered through the success
        // notifier with isValid false.
        boolean isValid = false;
        try {
            isValid = this.manager.verifyServerDhSignature(
                    pref, derivedAESKeyEncoded, wrapper.getDhKeyPair().getPublicKey(),
                    jweEncryptedObject, this.keyData);
        } catch (final CryptoRuntimeException e) {
            // Only an exception thrown during verification becomes a failure report here.
            this.manager.listeners.notifyUI(new ValidateKeyCreationVerifyFailedNotifier(this, e));
            return;
        }
        final ValidateKeyCreationResp resp = new ValidateKeyCreationResp(this.tag, isValid);
        this.manager.listeners.notifyUI(new ValidateKeyCreationSuccessNotifier(ValidateKeyCreationTask.this, resp));
    }
}
