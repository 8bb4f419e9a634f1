/*
 * Persists keys, key states, key state metadata and freshness tokens through one shared StorageOp.
 * Every public method runs under one private lock, so a multi-step read, check and write sequence
 * in this class is not interleaved with another. The storage ids of a key's state, meta and
 * freshness token are derived through ResourceAccess from the key id or key state id each time
 * they are needed. A key state goes from idle to active in startKeyStateOperation, which encrypts
 * an operation payload with the key's Diffie-Hellman derived secret. It returns to idle through
 * finishKeyStateOperation, with a new one-time password decrypted from the refresh payload, or
 * through rollbackKeyStateOperation, which keeps the old password. A failed precondition throws
 * StorageException with code 1 before anything is written.
 */
package ee.talrolor.smartid.tse;

import android.text.TextUtils;

import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.cryptolib.inter.CryptoOp;
import ee.talrolor.smartid.cryptolib.inter.EncodingOp;
import ee.talrolor.smartid.cryptolib.inter.StorageOp;
import ee.talrolor.smartid.tse.dto.Key;
import ee.talrolor.smartid.tse.dto.KeyState;
import ee.talrolor.smartid.tse.dto.KeyStateMeta;
import ee.talrolor.smartid.tse.dto.jsonrpc.payload.OneTimePasswordSZPayload;
import ee.talrolor.smartid.tse.dto.jsonrpc.payload.RefreshCloneDetectionSZPayload;
import ee.talrolor.smartid.tse.dto.jsonrpc.payload.SubmitClientSecondPartSZPayload;
import ee.talrolor.smartid.tse.dto.jsonrpc.payload.SubmitSignatureSZPayload;
import ee.talrolor.smartid.tse.inter.KeyStorageAccess;
import ee.talrolor.smartid.tse.inter.LogAccess;
import ee.talrolor.smartid.tse.inter.ResourceAccess;
import ee.talrolor.smartid.tse.inter.WallClock;
import ee.talrolor.smartid.tse.util.Log;

import java.lang.reflect.Type;

import androidx.core.util.Pair;

import com.google.gson.reflect.TypeToken;

/**
 * Facade for storing the keys and state data in the app's storage.
 */
final class KeyStorage implements KeyStorageAccess {

  /**
   * Set once by getInstance and then shared by all callers. It is volatile so that the unlocked
   * first read in getInstance sees either null or a fully constructed object.
   */
  private static volatile KeyStorage instance;

  private final CryptoOp cryptoOp;

  private final StorageOp storageOp;

  private final EncodingOp encodingOp;

  private final WallClock clock;

  private final ResourceAccess resourceAccess;

  /**
   * Private monitor taken by every public method. Java monitors are reentrant, so methods that
   * already hold it, such as initializeKeyState, can call getKeyStateById, getKey or
   * storeIdleKeyState without deadlocking.
   */
  private final Object lock = new Object();

  private final LogAccess log = Log.getInstance(KeyStorage.class);

  private KeyStorage(CryptoOp cryptoOp, StorageOp storageOp,
                     EncodingOp encodingOp, WallClock clock,
                     ResourceAccess resourceAccess) {
    this.cryptoOp = cryptoOp;
    this.storageOp = storageOp;
    this.encodingOp = encodingOp;
    this.clock = clock;
    this.resourceAccess = resourceAccess;
  }

  /**
   * Returns the single shared instance. Only the first call that finds it null uses its arguments.
   * Every later call gets that first instance, and the dependencies passed in the later call are
   * ignored.
   */
  static KeyStorage getInstance(CryptoOp cryptoOp, StorageOp storageOp, EncodingOp encodingOp,
                                WallClock clock, ResourceAccess resourceAccess) {

    // Double-checked locking on a volatile field, so a not yet initiated instance can't be read
    if (instance == null) {
      synchronized (KeyStorage.class) {
        if (instance == null) {
          instance = new KeyStorage(cryptoOp, storageOp, encodingOp, clock, resourceAccess);
        }
      }
    }

    return instance;
  }

  /**
   * Overwrites both the KeyState under keyStateId and its KeyStateMeta under the derived meta id
   * with fresh idle records. The empty OTP check comes first, so a rejected call writes nothing.
   * The state is written before the meta, so if the second storeData throws, only the state has
   * been replaced.
   */
  private void storeIdleKeyState(String keyStateId, String keyId, String accountUUID,
                                 String keyType, String oneTimePassword) throws StorageException {
    synchronized (lock) {
      if (TextUtils.isEmpty(oneTimePassword)) {
        throw new StorageException(1,
                "The oneTimePassword can't be null!");
      }

      // Storing the new KeyState and KeyStateMeta
      KeyState newKeyState = KeyState.forIdle(keyStateId, keyId, accountUUID, keyType,
              oneTimePassword);
      storageOp.storeData(keyStateId, newKeyState);

      KeyStateMeta newKeyStateMeta = KeyStateMeta.forIdle(clock, resourceAccess, keyStateId);
      storageOp.storeData(resourceAccess.getKeyStateMetaIdByKeyStateId(keyStateId),
              newKeyStateMeta);
    }
  }

  /**
   * Reads and then removes the token in one locked step. Two callers going through this class
   * therefore can't both read the same token before it is removed. The value read is returned even
   * after removeData has run.
   */
  @Override
  public String consumeFreshnessToken(String keyStateId) throws StorageException {
    synchronized (lock) {

      log.d("consumeFreshnessToken - keyStateId: " + keyStateId);

      Type type = new TypeToken<String>() {
      }.getType();

      String freshnessTokenEncoded = storageOp.retrieveData(
              resourceAccess.getFreshnessTokenId(keyStateId), type);

      storageOp.removeData(resourceAccess.getFreshnessTokenId(keyStateId));

      return freshnessTokenEncoded;
    }
  }

  /**
   * Removes four records in a fixed order: the key, its state, the state's meta and the freshness
   * token. The last three ids are each derived from keyId again through ResourceAccess. If a
   * removeData call throws, the records after it are left in storage.
   */
  @Override
  public void deleteKeyAndRelatedObjects(String keyId) throws StorageException {
    synchronized (lock) {

      log.d("deleteKeyAndRelatedObjects - keyId: " + keyId);

      // Delete key
      storageOp.removeData(keyId);

      // Delete KeyState & related objects
      storageOp.removeData(resourceAccess.getKeyStateIdByKeyId(keyId));
      storageOp.removeData(resourceAccess
              .getKeyStateMetaIdByKeyStateId(resourceAccess.getKeyStateIdByKeyId(keyId)));
      storageOp.removeData(resourceAccess
              .getFreshnessTokenId(resourceAccess.getKeyStateIdByKeyId(keyId)));
    }
  }

  /**
   * Completes an active operation and returns the state to idle. The old state must be active,
   * with a non-empty payload and payload encoding, and its meta must exist. After the next OTP is
   * decrypted, storeIdleKeyState replaces both the state and the meta, so the operation's payload
   * fields are dropped.
   */
  @Override
  public void finishKeyStateOperation(String keyStateId, String keyId,
                                      String accountUUID,
                                      String keyType,
                                      String refreshCloneDetectionPayload,
                                      String otpEncryptionKey) throws StorageException {
    synchronized (lock) {
      log.d("finishKeyStateOperation - accountUUID: " + accountUUID + ", keyType: " + keyType);


      // --- Validations ---

      // Retrieving the existing KeyState
      KeyState oldState = getKeyStateById(keyStateId);
      if (oldState == null) {
        throw new StorageException(1, "The existing KeyState can't be null!");
      } else {
        if (!oldState.isInActiveState()) {
          throw new StorageException(1, "The existing KeyState must be active!");
        }
        if (TextUtils.isEmpty(oldState.getPayload())) {
          throw new StorageException(1, "The payload of the existing KeyState can't be null!");
        }
        if (TextUtils.isEmpty(oldState.getPayloadEncoding())) {
          throw new StorageException(1, "The payload encoding of the existing KeyState can't be empty!");
        }
      }

      // Checked before decryption so that an empty refresh payload fails as a StorageException and
      // does not reach the decryptor.
      if (TextUtils.isEmpty(refreshCloneDetectionPayload)) {
        throw new StorageException(1, "The refreshCloneDetectionPayload of the new KeyState can't be null!");
      }

      // Retrieving the KeyStateMeta and failing hard if it is not present
      KeyStateMeta oldKeyStateMeta = getKeyStateMetaByKeyStateId(keyStateId);
      if (oldKeyStateMeta == null) {
        throw new StorageException(1, "The existing KeyStateMeta can't be null!");
      }


      // --- Updating the data ---

      // Getting the next OTP
      String nextOTP;

      // Decryption needs the key's material, so this instance is passed in as the
      // KeyStorageAccess. Reentrancy on the lock makes any call back into this class legal here. A
      // CryptoRuntimeException is rethrown as a checked StorageException with code 1 and the same
      // message, so callers see one exception type.
      try {
        nextOTP = OneTimePasswordSZPayload.decryptAndDeserializeOTP(
                resourceAccess.getApplicationContext(),
                keyId, refreshCloneDetectionPayload, otpEncryptionKey, cryptoOp, this, encodingOp);
      } catch (CryptoRuntimeException e) {
        throw new StorageException(1, e.getMessage());
      }

      // Storing the new KeyState and KeyStateMeta
      storeIdleKeyState(keyStateId, keyId, accountUUID, keyType, nextOTP);
    }
  }

  /**
   * Each getter builds a Gson TypeToken so that retrieveData knows which class to deserialize the
   * stored record into.
   */
  @Override
  public Key getKey(String keyId) {
    synchronized (lock) {

      Type keyType = new TypeToken<Key>() {
      }.getType();
      return storageOp.retrieveData(keyId, keyType);
    }
  }

  @Override
  public KeyState getKeyStateById(String keyStateId) {
    synchronized (lock) {

      Type keyStateType = new TypeToken<KeyState>() {
      }.getType();
      return storageOp.retrieveData(keyStateId, keyStateType);
    }
  }

  /**
   * Resolves the state id from the key id and then delegates. The nested lock taken by
   * getKeyStateById is reentrant.
   */
  @Override
  public KeyState getKeyStateByKeyId(String keyId) {
    synchronized (lock) {
      return getKeyStateById(resourceAccess.getKeyStateIdByKeyId(keyId));
    }
  }

  @Override
  public KeyStateMeta getKeyStateMetaById(String metaId) {
    synchronized (lock) {

      Type keyStateType = new TypeToken<KeyStateMeta>() {
      }.getType();
      return storageOp.retrieveData(metaId, keyStateType);
    }
  }

  /**
   * Meta records are stored under an id derived from the key state id, not under the key state id
   * itself.
   */
  @Override
  public KeyStateMeta getKeyStateMetaByKeyStateId(String keyStateId) {
    synchronized (lock) {
      return getKeyStateMetaById(resourceAccess.getKeyStateMetaIdByKeyStateId(keyStateId));
    }
  }

  /**
   * Refuses to overwrite. If any Key is already stored under keyId, this throws and the new key is
   * not written.
   */
  @Override
  public void initializeKey(String keyId, Key key) throws StorageException {
    synchronized (lock) {

      log.d("initializeKey - keyId: " + keyId);

      Type keyType = new TypeToken<Key>() {
      }.getType();
      Key oldKey = storageOp.retrieveData(keyId, keyType);
      if (oldKey != null) {
        throw new StorageException(1, "There is already a Key created for this id!");
      } else {
        storageOp.storeData(keyId, key);
      }
    }
  }

  /**
   * Creates the first idle state for a key. It needs a non-empty OTP, no existing state or meta
   * under keyStateId, and a stored key with Diffie-Hellman derived bytes. That key material is
   * needed later when startKeyStateOperation encrypts payloads.
   */
  @Override
  public void initializeKeyState(String keyStateId, String keyId,
                                 String accountUUID,
                                 String keyType,
                                 String oneTimePassword) throws StorageException {
    synchronized (lock) {

      log.d("initializeKeyState - accountUUID: " + accountUUID + ", keyType: " + keyType);


      // --- Validations ---

      if (TextUtils.isEmpty(oneTimePassword)) {
        throw new StorageException(1, "The oneTimePassword can't be null!");
      }

      // Any excising states shouldn't be present
      KeyState oldState = getKeyStateById(keyStateId);
      if (oldState != null) {
        throw new StorageException(1,
                "There can't be any excising states when calling initializeKeyState!");
      }

      // Any excising meta states shouldn't be present
      KeyStateMeta oldMetaState = getKeyStateMetaByKeyStateId(keyStateId);
      if (oldMetaState != null) {
        throw new StorageException(1,
                "There can't be any excising meta states when calling initializeKeyState!");
      }

      // The Diffie-Hellman derived key material needs to be present
      Key key = getKey(keyId);
      if (key == null || key.getDHDerivedKeyBytes(encodingOp) == null) {
        throw new StorageException(1,
                "The Diffie-Hellman derived key material can't be null when calling initializeKeyState!");
      }


      // --- Creating the objects ---

      // Storing the new KeyState and KeyStateMeta
      storeIdleKeyState(keyStateId, keyId, accountUUID, keyType, oneTimePassword);
    }
  }

  /**
   * Returns an active state to idle without a new password. The state must be active and allow
   * rollback, and must hold a non-empty OTP, which storeIdleKeyState then writes into the new idle
   * state. The stored meta is replaced with a fresh idle one.
   */
  @Override
  public void rollbackKeyStateOperation(String keyStateId, String keyId,
                                        String accountUUID,
                                        String keyType) throws StorageException {
    synchronized (lock) {

      log.d("rollbackKeyStateOperation - accountUUID: " + accountUUID + ", keyType: " + keyType);


      // --- Validations ---

      // Retrieving the existing KeyState
      KeyState oldState = getKeyStateById(keyStateId);
      if (oldState == null) {
        throw new StorageException(1, "The existing KeyState can't be null!");
      } else {
        if (!oldState.isInActiveState()) {
          throw new StorageException(1, "The existing KeyState must be active!");
        }
        if (!oldState.isRollbackAllowed()) {
          throw new StorageException(1,
                  "The existing KeyState (" + oldState.getHumanReadableNameForType() + ") does not support rollback!");
        }
        if (TextUtils.isEmpty(oldState.getOneTimePassword())) {
          throw new StorageException(1, "The oneTimePassword of the existing KeyState can't be null!");
        }
      }

      // Retrieving the KeyStateMeta and failing hard if it is not present
      KeyStateMeta keyStateMeta = getKeyStateMetaByKeyStateId(keyStateId);
      if (keyStateMeta == null) {
        throw new StorageException(1, "The existing KeyStateMeta can't be null!");
      }


      // --- Updating the data ---

      // Replacing the old KeyState with a new Idle state from the old oneTimePassword
      storeIdleKeyState(keyStateId, keyId, accountUUID, keyType, oldState.getOneTimePassword());
    }
  }

  /**
   * Moves an idle state to an active one for operation type 1, 3 or 4. The method validates the
   * arguments, then checks the old state, the meta and the key, then encrypts the payload, and
   * finally stores the new state and meta and returns them as a pair.
   */
  @Override
  public Pair<KeyState, KeyStateMeta> startKeyStateOperation(String keyStateId, String keyId,
                                                          int keyOperationType,
                                                          String accountUUID,
                                                          String transactionUUID,
                                                          String keyType,
                                                          String signatureShare,
                                                          String digest,
                                                          String digestAlgorithm,
                                                          String nonce,
                                                          String clientShareSecondPart,
                                                          String clientModulus) throws StorageException {
    synchronized (lock) {

      log.d("startKeyStateOperation - keyOperationType: " + keyOperationType + ", accountUUID: " + accountUUID + ", keyType: " + keyType);


      // --- Validations ---

      // Check for the validity of the parameters
      if (keyOperationType == 0) {
        throw new StorageException(1, "Idle states can't be stored via this method!");
      }
      // The nonce is required for every operation type, because each payload built below includes
      // it.
      if (TextUtils.isEmpty(nonce)) {
        throw new StorageException(1, "The nonce can't be empty. Are you trying to store an idle state with startKeyStateOperation?");
      }
      // Type 1, which the messages call a sign operation, also needs transactionUUID,
      // signatureShare, digest and digestAlgorithm. Type 4 needs clientShareSecondPart and
      // clientModulus. Type 3 needs nothing beyond the nonce.
      if (keyOperationType == 1) {
        if (TextUtils.isEmpty(transactionUUID)) {
          throw new StorageException(1, "The transactionUUID can't be empty if you are doing a sign operation. Are you trying to store an idle state with startKeyStateOperation?");
        }
      }
      if (keyOperationType == 1) {
        if (TextUtils.isEmpty(signatureShare)) {
          throw new StorageException(1, "The signatureShare can't be empty if you are doing a sign operation. Are you trying to store an idle state with startKeyStateOperation?");
        }
      }
      if (keyOperationType == 1) {
        if (TextUtils.isEmpty(digest)) {
          throw new StorageException(1, "The digest can't be empty if you are doing a sign operation. Are you trying to store an idle state with startKeyStateOperation?");
        }
      }
      if (keyOperationType == 1) {
        if (TextUtils.isEmpty(digestAlgorithm)) {
          throw new StorageException(1, "The digestAlgorithm can't be empty if you are doing a sign operation. Are you trying to store an idle state with startKeyStateOperation?");
        }
      }
      if (keyOperationType == 4) {
        if (TextUtils.isEmpty(clientShareSecondPart)) {
          throw new StorageException(1, "The clientShareSecondPart can't be empty if you are doing a submit client second part operation. Are you trying to store an idle state with startKeyStateOperation?");
        }
      }
      if (keyOperationType == 4) {
        if (TextUtils.isEmpty(clientModulus)) {
          throw new StorageException(1, "The clientModulus can't be empty if you are doing a submit client second part operation. Are you trying to store an idle state with startKeyStateOperation?");
        }
      }
      // Clone detection operations require no additional parameters

      String keyStateMetaId = resourceAccess.getKeyStateMetaIdByKeyStateId(keyStateId);

      // Retrieving the existing KeyState
      KeyState oldState = getKeyStateById(keyStateId);
      // The old state must be idle, and none of its operation fields may be set. A state still
      // carrying data from an earlier operation therefore can't be started again.
      if (oldState == null) {
        throw new StorageException(1, "The existing KeyState can't be null!");
      } else {
        if (oldState.isInActiveState()) {
          throw new StorageException(1, "The old KeyState needs to be idle!");
        }
        if (!TextUtils.isEmpty(oldState.getSignatureShare())) {
          throw new StorageException(1, "The signatureShare of the old state needs to be empty!");
        }
        if (!TextUtils.isEmpty(oldState.getNonce())) {
          throw new StorageException(1, "The nonce of the old state needs to be empty!");
        }
        if (!TextUtils.isEmpty(oldState.getClientShareSecondPart())) {
          throw new StorageException(1, "The ClientShareSecondPart of the old state needs to be empty!");
        }
        if (!TextUtils.isEmpty(oldState.getDigest())) {
          throw new StorageException(1, "The digest of the old state needs to be empty!");
        }
        if (!TextUtils.isEmpty(oldState.getDigestAlgorithm())) {
          throw new StorageException(1, "The digestAlgorithm of the old state needs to be empty!");
        }
        if (!TextUtils.isEmpty(oldState.getClientModulus())) {
          throw new StorageException(1, "The clientModulus of the old state needs to be empty!");
        }
        if (!TextUtils.isEmpty(oldState.getTransactionUUID())) {
          throw new StorageException(1, "The transactionUUID of the old state needs to be empty!");
        }
      }

      // Retrieving the KeyStateMeta and failing hard if it is not present
      KeyStateMeta oldKeyStateMeta = getKeyStateMetaByKeyStateId(keyStateId);
      if (oldKeyStateMeta == null) {
        throw new StorageException(1, "The existing KeyStateMeta can't be null!");
      }

      // The shared secret needs to be present
      Key key = getKey(keyId);
      // Both the derived key bytes and their id must be present. The bytes encrypt the payload,
      // and the id is passed along with them to serializeAndEncrypt.
      if (key == null || key.getDHDerivedKeyBytes(encodingOp) == null || TextUtils.isEmpty(key.getDhDerivedKeyId())) {
        throw new StorageException(1, "Unable to retrieve the Diffie-Hellman derived key material!");
      }


      // --- Creating the objects ---

      KeyState newKeyState;
      KeyStateMeta newKeyStateMeta;

      // Generating the new KeyState and KeyStateMeta
      if (keyOperationType == 1) {

        // Generating the payload encoding
        byte[] sharedSecret = key.getDHDerivedKeyBytes(encodingOp);
        String sharedSecretId = key.getDhDerivedKeyId();
        // The old state's OTP is put both in the encrypted payload and in the new state. That
        // stored copy is what rollbackKeyStateOperation restores if the operation is undone.
        SubmitSignatureSZPayload payload = new SubmitSignatureSZPayload(signatureShare,
                "JWE", digestAlgorithm, digest, oldState.getOneTimePassword(), nonce);
        // The result is kept as the state's payload, with "JWE" as its encoding.
        // finishKeyStateOperation later requires both of these to be non-empty.
        String payloadEncoded = payload.serializeAndEncrypt(cryptoOp, sharedSecret, sharedSecretId);

        // Creating the objects
        newKeyState = KeyState.forSign(keyStateId, keyId, keyType, accountUUID,
                transactionUUID, digest, digestAlgorithm,
                payloadEncoded, "JWE", oldState.getOneTimePassword());
        // Each branch gives the state a fresh active meta in place of the idle one.
        newKeyStateMeta = KeyStateMeta.forActive(clock, resourceAccess, keyStateId);

      } else if (keyOperationType == 3) {

        // Generating the payload encoding
        byte[] sharedSecret = key.getDHDerivedKeyBytes(encodingOp);
        String sharedSecretId = key.getDhDerivedKeyId();
        RefreshCloneDetectionSZPayload payload =
                new RefreshCloneDetectionSZPayload(oldState.getOneTimePassword(), nonce);
        String payloadEncoded = payload.serializeAndEncrypt(cryptoOp, sharedSecret, sharedSecretId);

        // Creating the objects
        newKeyState = KeyState.forCloneDetection(keyStateId, keyId, accountUUID, keyType,
                payloadEncoded, "JWE", oldState.getOneTimePassword());
        newKeyStateMeta = KeyStateMeta.forActive(clock, resourceAccess, keyStateId);

      } else if (keyOperationType == 4) {

        // Generating the payload encoding
        byte[] sharedSecret = key.getDHDerivedKeyBytes(encodingOp);
        String sharedSecretId = key.getDhDerivedKeyId();
        SubmitClientSecondPartSZPayload payload = new SubmitClientSecondPartSZPayload(
                clientShareSecondPart, "JWE", clientModulus, oldState.getOneTimePassword(), nonce);
        String payloadEncoded = payload.serializeAndEncrypt(cryptoOp, sharedSecret, sharedSecretId);

        // Creating the objects
        newKeyState = KeyState.forSubmitClientSecondPart(keyStateId, keyId, accountUUID,
                keyType, payloadEncoded, "JWE",
                oldState.getOneTimePassword());
        newKeyStateMeta = KeyStateMeta.forActive(clock, resourceAccess, keyStateId);

      } else {
        // Any other type, for example 2 with a non-empty nonce, passes all the validations above,
        // because only types 1 and 4 have extra checks. It reaches this line and throws an
        // unchecked CryptoRuntimeException, not a StorageException, before anything is stored.
        throw new CryptoRuntimeException(1,
                "Unsupported operation type \"" + keyOperationType + "\"!");
      }


      // --- Updating the data ---

      // Storing
      storageOp.storeData(keyStateId, newKeyState);
      // The state is stored before its meta. If storing the meta throws, the active state is
      // already in storage alongside the old idle meta.
      storageOp.storeData(keyStateMetaId, newKeyStateMeta);

      // Returning
      return new Pair<>(newKeyState, newKeyStateMeta);
    }
  }

  @Override
  public void updateFreshnessToken(String keyStateId, String freshnessTokenEncoded) throws StorageException {
    synchronized (lock) {

      log.d("updateFreshnessToken - keyStateId: " + keyStateId);

      // Overwrites any existing token without checking that the key state exists, unlike
      // updateKeyStateMeta.
      storageOp.storeData(resourceAccess.getFreshnessTokenId(keyStateId), freshnessTokenEncoded);
    }
  }

  @Override
  public void updateKeyStateMeta(final KeyStateMeta meta) throws StorageException {
    synchronized (lock) {
      // We can assume that there is an ID here cause it's a update and not an insert
      if (meta == null) {
        throw new StorageException(1, "KeyStateMeta can't be null!");
      } else {
        // Updates only an existing record: the meta must already be stored under its own id, and
        // it is then replaced whole with the given object.
        KeyStateMeta oldStateMeta = getKeyStateMetaById(meta.getId());
        if (oldStateMeta == null) {
          throw new StorageException(1, "The existing KeyStateMeta can't be null!");
        }
        log.d("updateKeyStateMeta - id: " + meta.getId());
        storageOp.storeData(meta.getId(), meta);
      }
    }
  }

}
