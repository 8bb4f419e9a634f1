/*
 * Completes a key created with the server. It checks the server KeyData, derives an AES key from
 * the wrapper's Diffie-Hellman pair and the server public key, then decrypts and verifies the
 * server's Diffie-Hellman message. It then stores the key and its key state and drops the pair
 * from the wrapper. Each failed check hands one specific notifier to listeners.notifyUI and
 * returns, so at most one notifier is sent per run. Storage is written in a fixed order (key, key
 * state, wrapper), and a later failure leaves the earlier writes in place.
 */
package ee.talrolor.smartid.tse;

import android.text.TextUtils;

import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.tse.dto.EncryptKeyWrapper;
import ee.talrolor.smartid.tse.dto.KTKPublicKey;
import ee.talrolor.smartid.tse.dto.jsonrpc.KeyData;
import ee.talrolor.smartid.tse.dto.jsonrpc.payload.OneTimePasswordSZPayload;

import com.nimbusds.jose.JWEObject;

class InitializeKeyTask implements Runnable {
    final KeyManager manager;
    final KeyData keyData;
    final String tag;
    final String keyReference;
    final String keyId;
    /**
     * keyStateData and keyStateNonce are not read by this task; they are passed unchanged to
     * initializeKeyState along with the decrypted one-time password.
     */
    final String keyStateData;
    final String keyStateNonce;

    InitializeKeyTask(KeyManager manager, String keyId, KeyData keyData, String tag, String keyReference, String keyStateData, String keyStateNonce) {
        this.manager = manager;
        this.keyId = keyId;
        this.keyData = keyData;
        this.tag = tag;
        this.keyReference = keyReference;
        this.keyStateData = keyStateData;
        this.keyStateNonce = keyStateNonce;
    }

    @Override
    public void run() {
        // Missing inputs are checked first, so no later step touches storage or crypto with absent
        // data. Example: a keyId of "" stops here with code 1028 even when keyData is complete.
        if (TextUtils.isEmpty(this.keyId) || this.keyData == null || TextUtils.isEmpty(this.keyData.getResponseData())) {
            this.manager.listeners.notifyUI(new InitializeKeyMissingDataNotifier(InitializeKeyTask.this));
            return;
        }

        // Both the Diffie-Hellman message and the response data must be labelled exactly "JWE".
        // TextUtils.equals is case-sensitive and treats null as different from "JWE".
        if (!TextUtils.equals(this.keyData.getServerDhMessageEncoding(), "JWE")) {
            this.manager.listeners.notifyUI(new InitializeKeyDhEncodingNotifier(InitializeKeyTask.this));
            return;
        }
        if (!TextUtils.equals(this.keyData.getResponseDataEncoding(), "JWE")) {
            this.manager.listeners.notifyUI(new InitializeKeyResponseEncodingNotifier(InitializeKeyTask.this));
            return;
        }

        // The wrapper was created by encryptKeyInternal and given its Diffie-Hellman pair by
        // DhKeyPairTask; that pair is combined with the server public key below.
        EncryptKeyWrapper wrapper = this.manager.loadEncryptedKey(EncryptKeyWrapper.getId(this.keyReference));
        if (wrapper == null) {
            this.manager.listeners.notifyUI(new InitializeKeyWrapperMissingNotifier(InitializeKeyTask.this));
            return;
        }
        // The KTK key is chosen by the Secure Zone id stored in the wrapper's key, not by an
        // argument of this task.
        final KTKPublicKey pref = this.manager.resources.getPreferredSZKTKPublicKey(
                wrapper.getKey().getSZId());
        if (pref == null) {
            this.manager.listeners.notifyUI(new InitializeKeyKtkMissingNotifier(InitializeKeyTask.this));
            return;
        }

        byte[] derivedAESKey;
        try {
            // The server public key arrives as Base64 and is decoded to a BigInteger. The Concat
            // KDF with SHA-256 then combines it with the local pair into the AES key bytes.
            derivedAESKey = this.manager.keyGeneration.calculateConcatKDFWithSHA256(
                    wrapper.getDhKeyPair(),
                    this.manager.encoding.decodeDecimalFromBase64(this.keyData.getServerDhPublicKey())
            );
        } catch (final CryptoRuntimeException e) {
            this.manager.listeners.notifyUI(new InitializeKeyDhDerivationFailedNotifier(InitializeKeyTask.this, e));
            return;
        }

        JWEObject jweEncryptedObject;
        String dhKeyId;
        try {
            // The server message is decrypted with the derived AES key. The JWE header's key ID
            // becomes dhKeyId, which is used for signature verification and stored with the
            // derived key.
            jweEncryptedObject = this.manager.crypto.decryptFromTEKEncryptedJWE(this.keyData.getServerDhMessage(),
                    derivedAESKey, null, null, "CLIENT");
            dhKeyId = jweEncryptedObject.getHeader().getKeyID();
        } catch (CryptoRuntimeException e) {
            this.manager.listeners.notifyUI(new InitializeKeyDecryptFailedNotifier(InitializeKeyTask.this));
            return;
        }
        // An empty key ID after a successful decryption is its own failure, because both
        // verifyServerDhSignature and setDHDerivedKey need it.
        if (TextUtils.isEmpty(dhKeyId)) {
            this.manager.listeners.notifyUI(new InitializeKeyDhKeyIdMissingNotifier(InitializeKeyTask.this));
            return;
        }
        boolean isValid;
        try {
            // A thrown exception and a false result are reported differently: the first as a
            // verification failure, the second as an invalid signature.
            isValid = this.manager.verifyServerDhSignature(
                    pref, dhKeyId, wrapper.getDhKeyPair().getPublicKey(),
                    jweEncryptedObject, this.keyData);
        } catch (final CryptoRuntimeException e) {
            this.manager.listeners.notifyUI(new InitializeKeyDecryptSignatureFailedNotifier(InitializeKeyTask.this));
            return;
        }

        if (!isValid) {
            this.manager.listeners.notifyUI(new InitializeKeySignatureInvalidNotifier(InitializeKeyTask.this));
            return;
        }
        // The derived AES key is attached Base64-encoded under dhKeyId, and the server KeyData is
        // kept with the key. Both changes reach storage only through initializeKey below.
        wrapper.getKey().setDHDerivedKey(dhKeyId, this.manager.encoding.encodeBytesToBase64(derivedAESKey));
        wrapper.getKey().setServerData(this.keyData);
        try {
            this.manager.initializeKey(this.keyId, wrapper.getKey());
        } catch (final StorageException e) {
            this.manager.listeners.notifyUI(new InitializeKeyStorageFailedNotifier(InitializeKeyTask.this, e));
            return;
        }

        String oneTimePassword;
        try {
            // decryptAndDeserialize receives keyId and the key storage, so it runs only after
            // initializeKey has stored the key under that keyId.
            OneTimePasswordSZPayload payload = OneTimePasswordSZPayload.decryptAndDeserialize(
                    this.manager.resources.getApplicationContext(), this.keyId,
                    this.keyData.getResponseData(), this.keyData.getResponseDataEncoding(),
                    this.manager.crypto, manager.keyStorage, this.manager.encoding);
            oneTimePassword = payload.getOneTimePassword();
        } catch (CryptoRuntimeException e) {
            this.manager.listeners.notifyUI(new InitializeKeyOneTimePasswordFailedNotifier(InitializeKeyTask.this, e));
            return;
        }
        try {
            // The key state id comes from resources by keyId, and the one-time password is passed
            // in the dataHMAC position of initializeKeyState.
            this.manager.initializeKeyState(
                    this.manager.resources.getKeyStateIdByKeyId(this.keyId), this.keyId,
                    this.keyStateData, this.keyStateNonce, oneTimePassword);
        } catch (StorageException e) {
            this.manager.listeners.notifyUI(new InitializeKeyStateFailedNotifier(InitializeKeyTask.this, e));
            return;
        }
        // The Diffie-Hellman pair is cleared only after the key and key state are stored, so any
        // earlier failure leaves the pair in the stored wrapper.
        wrapper.setDHKeyPair(null);
        try {
            this.manager.updateEncryptedKey(wrapper);
        } catch (StorageException e) {
            this.manager.listeners.notifyUI(new InitializeKeyWrapperSaveFailedNotifier(InitializeKeyTask.this, e));
            return;
        }

        this.manager.listeners.notifyUI(new InitializeKeySuccessNotifier(InitializeKeyTask.this));
    }
}
