/*
 * Describes the operation one key is currently in: idle, signing, clone detection or submitting
 * the client's second share. It carries the identifiers and payload that operation needs and is
 * Serializable. Instances come only from the static factories, because the constructor is
 * protected. Each factory stamps the current format version and leaves the fields its operation
 * does not use null. retryFrom turns an active KeyState into a retry state that keeps the
 * identifiers, key type and transaction UUID but drops the payload. equals and hashCode cover
 * every field except formatVersion.
 */
package ee.talrolor.smartid.tse.dto;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ProtoKeyState implements Serializable {
	/**
	 * Every factory writes this value into formatVersion, so it equals FORMAT_VERSION_3. Changing
	 * it affects only states created afterwards, because deserialized instances keep the version
	 * they were written with.
	 */
	private static final int CURRENT_FORMAT_VERSION = 3;

	public static final int FORMAT_VERSION_1 = 1;
	public static final int FORMAT_VERSION_2 = 2;
	public static final int FORMAT_VERSION_3 = 3;

	/**
	 * NONE marks idle states, NEW marks operations built from fresh input, and RETRY marks states
	 * rebuilt by retryFrom. getHumanReadableNameForOperationOrigin shows any other value as
	 * OPERATION_ORIGIN_UNKNOWN.
	 */
	protected static final int OPERATION_ORIGIN_NEW = 1;
	protected static final int OPERATION_ORIGIN_NONE = 0;
	protected static final int OPERATION_ORIGIN_RETRY = 2;

	/**
	 * Both annotations have no members and SOURCE retention, so they are dropped at compile time
	 * and nothing checks int values against them at runtime.
	 */
	@Retention(RetentionPolicy.SOURCE)
	protected @interface KeyOperationOrigin {
	}

	@Retention(RetentionPolicy.SOURCE)
	public @interface KeyOperationType {
	}

	/**
	 * isActive* and isInActiveState test these codes, and TYPE_IDLE is the only one of them that
	 * never counts as active.
	 */
	public static final int TYPE_IDLE = 0;
	public static final int TYPE_SIGN = 1;
	public static final int TYPE_CLONE_DETECTION = 3;

	public static final int TYPE_SUBMIT_CLIENT_SECOND_PART = 4;

	/**
	 * Changing this makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 6066534114912370588L;
	/**
	 * accountUUID, id and keyId are final and set only by the constructor. All other fields are
	 * filled by the factories.
	 */
	protected final String accountUUID;
	protected String clientModulus;
	protected String clientShareSecondPart;
	protected String digest;
	protected String digestAlgorithm;
	protected int formatVersion;

	protected final String id;

	protected final String keyId;
	protected String keyType;
	protected String nonce;

	protected int operationOrigin;

	protected String signatureShare;
	protected String transactionUUID;
	protected int type;

	/**
	 * Fields the caller does not set keep Java defaults: null strings, type 0 (TYPE_IDLE) and
	 * origin 0 (NONE).
	 */
	protected ProtoKeyState(final String id, final String keyId, final String accountUUID) {
		this.id = id;
		this.keyId = keyId;
		this.accountUUID = accountUUID;
	}

	/**
	 * A new clone-detection operation carries only the server nonce as payload and has no
	 * transaction UUID.
	 */
	public static ProtoKeyState forCloneDetection(final String id,
	                                              final String keyId,
	                                              final String accountUUID,
	                                              final String keyType,
	                                              final String serverNonce) {
		final ProtoKeyState res = new ProtoKeyState(id, keyId, accountUUID);
		res.type = TYPE_CLONE_DETECTION;
		res.operationOrigin = OPERATION_ORIGIN_NEW;
		res.transactionUUID = null;
		res.nonce = serverNonce;
		res.signatureShare = null;
		res.digest = null;
		res.digestAlgorithm = null;
		res.keyType = keyType;
		res.clientShareSecondPart = null;
		res.clientModulus = null;
		res.formatVersion = CURRENT_FORMAT_VERSION;
		return res;
	}

	/**
	 * nonce is never assigned here and stays null from construction.
	 */
	public static ProtoKeyState forIdle(final String id,
	                                    final String keyId,
	                                    final String accountUUID,
	                                    final String keyType) {
		final ProtoKeyState res = new ProtoKeyState(id, keyId, accountUUID);
		res.type = TYPE_IDLE;
		res.operationOrigin = OPERATION_ORIGIN_NONE;
		res.transactionUUID = null;
		res.signatureShare = null;
		res.digest = null;
		res.digestAlgorithm = null;
		res.keyType = keyType;
		res.clientShareSecondPart = null;
		res.clientModulus = null;
		res.formatVersion = CURRENT_FORMAT_VERSION;
		return res;
	}

	/**
	 * Called only by retryFrom. It nulls the nonce and every payload field, so a retry carries
	 * just the identifiers, key type, transaction UUID and the given type.
	 */
	private static ProtoKeyState forRetry(final String id,
	                                      final String keyId,
	                                      final String accountUUID,
	                                      final String transactionUUID,
	                                      final String keyType,
	                                      final int type) {
		final ProtoKeyState res = new ProtoKeyState(id, keyId, accountUUID);
		res.type = type;
		res.operationOrigin = OPERATION_ORIGIN_RETRY;
		res.transactionUUID = transactionUUID;
		res.nonce = null;
		res.signatureShare = null;
		res.digest = null;
		res.digestAlgorithm = null;
		res.keyType = keyType;
		res.clientShareSecondPart = null;
		res.clientModulus = null;
		res.formatVersion = CURRENT_FORMAT_VERSION;
		return res;
	}

	/**
	 * The only factory that sets signatureShare, digest and digestAlgorithm, and it does so
	 * together with a transaction UUID.
	 */
	public static ProtoKeyState forSign(final String id,
	                                    final String keyId,
	                                    final String accountUUID,
	                                    final String keyType,
	                                    final String serverNonce,
	                                    final String transactionUUID,
	                                    final String signatureShare,
	                                    final String digest,
	                                    final String digestAlgorithm) {
		final ProtoKeyState res = new ProtoKeyState(id, keyId, accountUUID);
		res.type = TYPE_SIGN;
		res.operationOrigin = OPERATION_ORIGIN_NEW;
		res.transactionUUID = transactionUUID;
		res.nonce = serverNonce;
		res.signatureShare = signatureShare;
		res.digest = digest;
		res.digestAlgorithm = digestAlgorithm;
		res.keyType = keyType;
		res.clientShareSecondPart = null;
		res.clientModulus = null;
		res.formatVersion = CURRENT_FORMAT_VERSION;
		return res;
	}

	/**
	 * The only factory that sets clientShareSecondPart and clientModulus. It has no transaction
	 * UUID.
	 */
	public static ProtoKeyState forSubmitClientSecondPart(final String id,
	                                                      final String keyId,
	                                                      final String accountUUID,
	                                                      final String keyType,
	                                                      final String serverNonce,
	                                                      final String clientShareSecondPart,
	                                                      final String clientModulus) {
		final ProtoKeyState res = new ProtoKeyState(id, keyId, accountUUID);
		res.type = TYPE_SUBMIT_CLIENT_SECOND_PART;
		res.operationOrigin = OPERATION_ORIGIN_NEW;
		res.transactionUUID = null;
		res.nonce = serverNonce;
		res.signatureShare = null;
		res.digest = null;
		res.digestAlgorithm = null;
		res.keyType = keyType;
		res.clientShareSecondPart = clientShareSecondPart;
		res.clientModulus = clientModulus;
		res.formatVersion = CURRENT_FORMAT_VERSION;
		return res;
	}

	/**
	 * Checks clone detection, then client second part, then sign, and the first match decides the
	 * retry type. For example, a signing KeyState with transaction "t1" yields type 1, origin 2,
	 * transaction "t1" and a null nonce. An idle state or one of unknown type throws.
	 */
	public static ProtoKeyState retryFrom(final KeyState keyState) throws IllegalArgumentException {
		if (keyState == null) {
			throw new IllegalArgumentException("The keyState param can't be null!");
		}
		if (keyState.isActiveCloneDetection()) {
			return forRetry(keyState.id,
				keyState.keyId,
				keyState.accountUUID,
				keyState.getTransactionUUID(),
				keyState.keyType,
				TYPE_CLONE_DETECTION);
		}
		if (keyState.isActiveSubmitClientSecondPart()) {
			return forRetry(keyState.id,
				keyState.keyId,
				keyState.accountUUID,
				keyState.getTransactionUUID(),
				keyState.keyType,
				TYPE_SUBMIT_CLIENT_SECOND_PART);
		}
		if (keyState.isActiveSign()) {
			return forRetry(keyState.id,
				keyState.keyId,
				keyState.accountUUID,
				keyState.getTransactionUUID(),
				keyState.keyType,
				TYPE_SIGN);
		}
		throw new IllegalArgumentException("Invalid keyState, unable to convert!");
	}

	/**
	 * The cheap int comparisons run first. id and keyId are dereferenced without null checks here
	 * and in hashCode, so factories expect them non-null. formatVersion is not compared.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ProtoKeyState)) {
			return false;

		}
		final ProtoKeyState that = (ProtoKeyState) o;

		if (type != that.type) {
			return false;
		}
		if (operationOrigin != that.operationOrigin) {
			return false;
		}
		if (!id.equals(that.id)) {
			return false;
		}
		if (!keyId.equals(that.keyId)) {
			return false;
		}
		if (nonce != null ? !nonce.equals(that.nonce) : that.nonce != null) {
			return false;
		}
		if (accountUUID != null ? !accountUUID.equals(that.accountUUID) : that.accountUUID != null) {
			return false;
		}
		if (transactionUUID != null ? !transactionUUID.equals(that.transactionUUID) : that.transactionUUID != null) {
			return false;
		}
		if (digest != null ? !digest.equals(that.digest) : that.digest != null) {
			return false;
		}
		if (digestAlgorithm != null ? !digestAlgorithm.equals(that.digestAlgorithm) : that.digestAlgorithm != null) {
			return false;
		}
		if (signatureShare != null ? !signatureShare.equals(that.signatureShare) : that.signatureShare != null) {
			return false;
		}
		if (clientShareSecondPart != null ?
			!clientShareSecondPart.equals(that.clientShareSecondPart) :
			that.clientShareSecondPart != null) {
			return false;
		}
		if (clientModulus != null ? !clientModulus.equals(that.clientModulus) : that.clientModulus != null) {
			return false;
		}
		return keyType != null ? keyType.equals(that.keyType) : that.keyType == null;
	}

	public String getAccountUUID() {
		return accountUUID;
	}

	public String getClientModulus() {
		return clientModulus;
	}

	public String getClientShareSecondPart() {
		return clientShareSecondPart;
	}

	public String getDigest() {
		return digest;
	}

	public String getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public int getFormatVersion() {
		return formatVersion;
	}

	/**
	 * Unknown origin values become OPERATION_ORIGIN_UNKNOWN instead of throwing, which keeps
	 * toString usable on any state.
	 */
	public String getHumanReadableNameForOperationOrigin() {
		String res;
		switch (operationOrigin) {
			case OPERATION_ORIGIN_NONE:
				res = "OPERATION_ORIGIN_NONE";
				break;
			case OPERATION_ORIGIN_RETRY:
				res = "OPERATION_ORIGIN_RETRY";
				break;
			case OPERATION_ORIGIN_NEW:
				res = "OPERATION_ORIGIN_NEW";
				break;
			default:
				res = "OPERATION_ORIGIN_UNKNOWN";
				break;
		}
		return res;
	}

	public String getHumanReadableNameForType() {
		String res;
		switch (type) {
			case TYPE_IDLE:
				res = "TYPE_IDLE";
				break;
			case TYPE_SIGN:
				res = "TYPE_SIGN";
				break;
			case TYPE_SUBMIT_CLIENT_SECOND_PART:
				res = "TYPE_SUBMIT_CLIENT_SECOND_PART";
				break;
			case TYPE_CLONE_DETECTION:
				res = "TYPE_CLONE_DETECTION";
				break;
			default:
				res = "TYPE_UNKNOWN";
				break;
		}
		return res;
	}

	public String getId() {
		return id;
	}

	public String getKeyId() {
		return keyId;
	}

	public String getKeyType() {
		return keyType;
	}

	public String getNonce() {
		return nonce;
	}

	public String getSignatureShare() {
		return signatureShare;
	}

	public String getTransactionUUID() {
		return transactionUUID;
	}

	public int getType() {
		return type;
	}

	/**
	 * Uses the same fields as equals, with formatVersion omitted, so equal objects hash alike. A
	 * null field contributes 0 before the next multiplication by 31.
	 */
	@Override
	public int hashCode() {
		int result = id.hashCode();
		result = 31 * result + keyId.hashCode();
		result = 31 * result + type;
		result = 31 * result + operationOrigin;
		result = 31 * result + (nonce != null ? nonce.hashCode() : 0);
		result = 31 * result + (accountUUID != null ? accountUUID.hashCode() : 0);
		result = 31 * result + (transactionUUID != null ? transactionUUID.hashCode() : 0);
		result = 31 * result + (digest != null ? digest.hashCode() : 0);
		result = 31 * result + (digestAlgorithm != null ? digestAlgorithm.hashCode() : 0);
		result = 31 * result + (signatureShare != null ? signatureShare.hashCode() : 0);
		result = 31 * result + (clientShareSecondPart != null ? clientShareSecondPart.hashCode() : 0);
		result = 31 * result + (clientModulus != null ? clientModulus.hashCode() : 0);
		result = 31 * result + (keyType != null ? keyType.hashCode() : 0);
		return result;
	}

	public boolean isActiveCloneDetection() {
		return type == TYPE_CLONE_DETECTION;
	}

	public boolean isActiveSign() {
		return type == TYPE_SIGN;
	}

	public boolean isActiveSubmitClientSecondPart() {
		return type == TYPE_SUBMIT_CLIENT_SECOND_PART;
	}

	/**
	 * True for types 1, 3 and 4. False for idle and for any unknown type.
	 */
	public boolean isInActiveState() {
		return isActiveSign() || isActiveCloneDetection() || isActiveSubmitClientSecondPart();
	}

	public boolean isRetry() {
		return operationOrigin == OPERATION_ORIGIN_RETRY;
	}

	/**
	 * The only setter. It changes equals and hashCode, so an instance should not be mutated while
	 * it is held in a hashed collection.
	 */
	public void setSignatureShare(final String signatureShare) {
		this.signatureShare = signatureShare;
	}

	/**
	 * Omits nonce, digest, digestAlgorithm, signatureShare, clientShareSecondPart and
	 * clientModulus. The numeric type and origin are printed with their names.
	 */
	@Override
	public String toString() {
		return "ProtoKeyState{" +
			"id='" + id + '\'' +
			", keyId='" + keyId + '\'' +
			", type=" + type + "(" + getHumanReadableNameForType() + ")" +
			", operationOrigin=" + operationOrigin + "(" + getHumanReadableNameForOperationOrigin() + ")" +
			", accountUUID='" + accountUUID + '\'' +
			", transactionUUID='" + transactionUUID + '\'' +
			", keyType='" + keyType + '\'' +
			", formatVersion=" + formatVersion +
			'}';
	}

}
