/*
 * Builds the stored state of a key operation on top of ProtoKeyState and adds a one-time password
 * plus an optional payload with its encoding. The public entry points are four static factories,
 * each setting type, operationOrigin, cleared transaction fields and formatVersion 3 for one kind
 * of operation: idle (type 0), sign (1), clone detection (3) and submitting the client second part
 * (4). isRetriableByProto checks whether a retry request matches a stored state, and
 * isRollbackAllowed refuses the idle and second-part types.
 */
package ee.talrolor.smartid.tse.dto;

import android.text.TextUtils;

public class KeyState extends ProtoKeyState {
	public final static int FORMAT_VERSION_1 = 1;
	public final static int FORMAT_VERSION_2 = 2;
	public final static int FORMAT_VERSION_3 = 3;
	private static final int CURRENT_FORMAT_VERSION = FORMAT_VERSION_3;

	private static final long serialVersionUID = -77146794861453547L;

	private String oneTimePassword;

	private String payload;
	private String payloadEncoding;

	/**
	 * Passes id, account and otp up to ProtoKeyState and keeps the one-time password; the calling
	 * factory fills in every other field.
	 */
	protected KeyState(final String id,
			final String accountUUID,
			final String otp,
			final String oneTimePassword) {
		super(id, accountUUID, otp);

		this.oneTimePassword = oneTimePassword;
	}

	public static KeyState forCloneDetection(final String id,
			final String accountUUID,
			final String otp,
			final String keyType,
			final String payload,
			final String encoding,
			final String oneTimePassword) {

		final KeyState state = new KeyState(id, accountUUID, otp, oneTimePassword);

		// clone detection action, started by the app
		state.type = 3;
		// Origin 1 marks an action the app started; the idle factory uses 0.
		state.operationOrigin = 1;
		// Transaction, nonce, signature and digest fields are cleared because clone detection
		// carries no transaction.
		state.transactionUUID = null;
		state.nonce = null;
		state.signatureShare = null;
		state.digest = null;
		state.digestAlgorithm = null;
		state.keyType = keyType;

		state.payload = payload;
		state.payloadEncoding = encoding;

		state.formatVersion = FORMAT_VERSION_3;

		return state;
	}

	public static KeyState forIdle(final String id,
			final String accountUUID,
			final String otp,
			final String keyType,
			final String oneTimePassword) {

		final KeyState state = new KeyState(id, accountUUID, otp, oneTimePassword);

		// idle state
		state.type = 0;
		// Origin 0 together with null transaction, signature, digest and payload marks a key with
		// no operation in progress.
		state.operationOrigin = 0;
		state.transactionUUID = null;
		state.signatureShare = null;
		state.digest = null;
		state.digestAlgorithm = null;
		state.keyType = keyType;

		state.payload = null;
		state.payloadEncoding = null;

		state.formatVersion = FORMAT_VERSION_3;

		return state;
	}

	public static KeyState forSign(final String id,
			final String accountUUID,
			final String keyType,
			final String otp,
			final String transactionUUID,
			final String digest,
			final String digestAlgorithm,
			final String payload,
			final String encoding,
			final String oneTimePassword) {

		// This factory takes keyType before otp, unlike the others, so positional calls must
		// follow this exact signature.
		final KeyState state = new KeyState(id, accountUUID, otp, oneTimePassword);

		// sign action, started by the app
		state.type = 1;
		state.operationOrigin = 1;
		// Only the sign factory stores a transaction UUID; isRetriableByProto compares it with the
		// one in the retry request.
		state.transactionUUID = transactionUUID;
		state.nonce = null;
		state.signatureShare = null;
		state.digest = digest;
		state.digestAlgorithm = digestAlgorithm;
		state.keyType = keyType;

		state.payload = payload;
		state.payloadEncoding = encoding;

		state.formatVersion = FORMAT_VERSION_3;

		return state;
	}

	public static KeyState forSubmitClientSecondPart(final String id,
			final String accountUUID,
			final String otp,
			final String keyType,
			final String payload,
			final String encoding,
			final String oneTimePassword) {

		final KeyState state = new KeyState(id, accountUUID, otp, oneTimePassword);

		// submit client second part action, started by the app
		state.type = 4;
		state.operationOrigin = 1;
		state.transactionUUID = null;
		state.nonce = null;
		state.signatureShare = null;
		state.digest = null;
		state.digestAlgorithm = null;
		state.keyType = keyType;
		// Besides the shared fields, this factory also clears the client share second part and
		// client modulus held in ProtoKeyState.
		state.clientShareSecondPart = null;
		state.clientModulus = null;

		state.payload = payload;
		state.payloadEncoding = encoding;

		state.formatVersion = FORMAT_VERSION_3;

		return state;
	}

	public String
	getOneTimePassword() {
		return this.oneTimePassword;
	}

	public String getPayload() {
		return this.payload;
	}

	public String getPayloadEncoding() {
		return this.payloadEncoding;
	}

	/**
	 * @return {@code true} if other proto object can be retried as this state.
	 */
	public boolean
	isRetriableByProto(final ProtoKeyState proto) {
		// Checks run in order and the first mismatch returns false: proto present, flagged as a
		// retry, same type, id, account, transaction and key type.
		if (proto == null) {
			return false;
		}

		if (!proto.isRetry()) {
			return false;
		}

		if (this.type != proto.type) {
			return false;
		}

		// This state's id is dereferenced directly, so it must not be null; a null id on the proto
		// just fails the match.
		if (!this.id.equals(proto.id)) {
			return false;
		}

		// Null-aware comparison: two null account UUIDs count as equal, while one null and one set
		// do not.
		if (this.accountUUID != null ? !this.accountUUID.equals(proto.accountUUID) : proto.accountUUID != null) {
			return false;
		}

		// Every factory but forSign stores a null transaction UUID, so for those states a retry
		// proto matches only if its own UUID is null too.
		if (this.transactionUUID != null ? !this.transactionUUID.equals(proto.transactionUUID) : proto.transactionUUID != null) {
			return false;
		}

		return (this.keyType != null) ? this.keyType.equals(proto.keyType) : proto.keyType == null; // null == null
	}

	/**
	 * @return {@code true} if this state is eligible for rollback. Some states cannot be rolled back.
	 */
	public boolean
	isRollbackAllowed() {
		// idle and submit client second part states cannot be rolled back
		return ((this.type == 0) ||
				(this.type == 4)) ? false : true;
	}

	@Override
	public String
	toString() {
		// Shows only whether a payload exists, not its content, and leaves out the one-time
		// password.
		return "KeyState{" +
				"id='" + this.id + '\'' +
				", payload exists: " + !TextUtils.isEmpty(this.payload) +
				"} " + super.toString();
	}
}
