/*
 * Describes the crypto operation a key is running, created through four static factories: forIdle
 * sets type 0, forSign 1, forCloneDetection 3 and forSubmitClientSecondPart 4. Each factory passes
 * the key credential to the constructor as the one-time password, clears operation fields it does
 * not use and stamps format version 3. isRetriableByProto matches this state against a
 * retry-flagged MDv2ProtoKeyState, and isRollbackAllowed depends only on type.
 */
package ee.talrolor.smartid.dto.upgrade.v5;

import android.text.TextUtils;

/**
 * Contains data for the currently running crypto-operation of a key.<br/>
 */
@SuppressWarnings("WeakerAccess")
public class MDv2KeyState extends MDv2ProtoKeyState {

  private static final long serialVersionUID = -77146794861453547L;

  /**
   * Each factory writes FORMAT_VERSION_3 through CURRENT_FORMAT_VERSION.
   */
  public static final int FORMAT_VERSION_1 = 1;
  public static final int FORMAT_VERSION_2 = 2;
  public static final int FORMAT_VERSION_3 = 3;

  private static final int CURRENT_FORMAT_VERSION = FORMAT_VERSION_3;

  private String payload;

  /**
   * Filled from the keyCredential argument of each factory.
   */
  private String oneTimePassword;

  private String payloadEncoding;


  /**
   * Protected, so code outside this package and its subclasses goes through the factories, which
   * set type, origin and operation fields.
   */
  protected MDv2KeyState(final String szId, final String accountUUID, final String keyReference,
                         final String oneTimePassword) {
    super(szId, accountUUID, keyReference);
    this.oneTimePassword = oneTimePassword;
  }

  public static MDv2KeyState forCloneDetection(final String szId, final String accountUUID,
                                               final String keyReference,
                                               final String keyType,
                                               final String payload,
                                               final String payloadEncoding,
                                               final String keyCredential) {

    MDv2KeyState state = new MDv2KeyState(szId, accountUUID, keyReference, keyCredential);
    state.type = 3;
    // Origin 1 is shared with forSign and forSubmitClientSecondPart; only forIdle uses 0.
    state.operationOrigin = 1;
    state.transactionUUID = null;
    state.nonce = null;
    state.signatureShare = null;
    state.digest = null;
    state.digestAlgorithm = null;

    state.keyType = keyType;
    state.payload = payload;
    state.payloadEncoding = payloadEncoding;

    state.formatVersion = CURRENT_FORMAT_VERSION;
    return state;
  }

  public static MDv2KeyState forIdle(final String szId, final String accountUUID,
                                     final String keyReference,final String keyType,
                                     final String keyCredential) {

    MDv2KeyState state = new MDv2KeyState(szId, accountUUID, keyReference, keyCredential);
    state.type = 0;
    state.operationOrigin = 0;
    state.transactionUUID = null;
    state.signatureShare = null;
    state.digest = null;
    state.digestAlgorithm = null;

    state.keyType = keyType;
    // Idle carries no payload, so toString reports that no payload exists.
    state.payload = null;
    state.payloadEncoding = null;

    state.formatVersion = CURRENT_FORMAT_VERSION;
    return state;
  }

  public static MDv2KeyState forSign(final String szId, final String accountUUID,
                                     final String keyType,
                                     final String keyReference,
                                     final String transactionUUID,
                                     final String digest, final String digestAlgorithm,
                                     final String payload,
                                     final String payloadEncoding,
                                     final String keyCredential) {

    MDv2KeyState state = new MDv2KeyState(szId, accountUUID, keyReference, keyCredential);
    state.type = 1;
    state.operationOrigin = 1;
    // Only forSign keeps a transaction UUID and digest; the other factories null them, and
    // isRetriableByProto requires transaction UUIDs to match.
    state.transactionUUID = transactionUUID;
    state.nonce = null;
    state.signatureShare = null;
    state.digest = digest;
    state.digestAlgorithm = digestAlgorithm;

    state.keyType = keyType;
    state.payload = payload;
    state.payloadEncoding = payloadEncoding;
    state.formatVersion = CURRENT_FORMAT_VERSION;
    return state;
  }

  public static MDv2KeyState forSubmitClientSecondPart(final String szId, final String accountUUID,
                                                       final String keyReference,
                                                       final String keyType,
                                                       final String payload,
                                                       final String payloadEncoding,
                                                       final String keyCredential) {

    MDv2KeyState state = new MDv2KeyState(szId, accountUUID, keyReference, keyCredential);
    state.type = 4;
    state.operationOrigin = 1;
    state.transactionUUID = null;
    state.nonce = null;
    state.signatureShare = null;
    state.digest = null;
    state.digestAlgorithm = null;

    state.keyType = keyType;
    // Also clears the client share second part and client modulus, which no other factory sets.
    state.clientShareSecondPart = null;
    state.clientModulus = null;
    state.payload = payload;
    state.payloadEncoding = payloadEncoding;

    state.formatVersion = CURRENT_FORMAT_VERSION;
    return state;
  }

  public String getOneTimePassword() {
    return oneTimePassword;
  }

  public String getPayload() {
    return payload;
  }

  public String getPayloadEncoding() {
    return payloadEncoding;
  }

  /**
   * True only when protoState is non-null, marked retry, and has the same type, id, account UUID,
   * transaction UUID and key type; the last three match when both are null. Example: a forSign
   * state with transaction T1 matches a retry proto of type 1 with T1 and equal other fields, but
   * not one with a null transaction UUID. Nonce, digest, payload and signature share are not
   * compared.
   */
  public boolean isRetriableByProto(MDv2ProtoKeyState protoState) {
    boolean result = false;

    if (protoState == null) {
      return false;
    }
    if (!protoState.isRetry()) {
      return false;
    }

    if (type != protoState.type) {
      return false;
    }
    if (!id.equals(protoState.id)) {
      return false;
    }

    if (accountUUID != null) {
      if (!accountUUID.equals(protoState.accountUUID)) {
        return false;
      }
    } else {
      if (protoState.accountUUID != null) {
        return false;
      }
    }

    if (transactionUUID != null) {
      if (!transactionUUID.equals(protoState.transactionUUID)) {
        return false;
      }
    } else {
      if (protoState.transactionUUID != null) {
        return false;
      }
    }

    // Key type decides the result because every earlier mismatch has already returned false.
    if (keyType != null) {
      result = keyType.equals(protoState.keyType);
    } else {
      result = protoState.keyType == null;
    }

    return result;
  }

  /**
   * States from forSign and forCloneDetection return true, as does any type other than 0 or 4.
   */
  public boolean isRollbackAllowed() {
    // idle and submit-client-second-part states cannot be rolled back
    return type != 0 && type != 4;
  }

  @Override
  public String toString() {
    // Reports only whether a payload exists, never its text, then appends the superclass's text;
    // the one-time password is not printed here.
    return "KeyState{" +
        "id='" + id + '\'' +
        ", payload exists: " + !TextUtils.isEmpty(payload) +
        "} " + super.toString();
  }
}
