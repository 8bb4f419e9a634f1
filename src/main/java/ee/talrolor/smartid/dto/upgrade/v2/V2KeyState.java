/*
 * Adds a one-time password to the key state of V2ProtoKeyState, with instances made by three
 * static factories for idle, signing and clone-detection states. Each factory creates the object
 * with an id and account UUID, sets the type, key type, format version 1 and the password, and
 * clears or fills the transaction, signature-share and nonce fields for its case.
 */
package ee.talrolor.smartid.dto.upgrade.v2;

import ee.talrolor.smartid.dto.jsonrpc.Transaction;

public class V2KeyState extends V2ProtoKeyState
{

	private static final long serialVersionUID = -77146794861453547L;

	protected V2KeyState(String id, String accountUUID)
	{
		super(id, accountUUID);
	}

	/**
	 * Private to this class, so it is separate from the same-named constant in V2ProtoKeyState.
	 */
	private static final int CURRENT_FORMAT_VERSION = 1;

	private String oneTimePassword;

	public static V2KeyState forIdle(String keyId, String accountUUID, String keyType, String oneTimePassword) // ppt -> OTP
	{

		V2KeyState keyState = new V2KeyState(keyId, accountUUID);
		// An idle state carries no nonce, so getNonce returns null for it.
		keyState.type = TYPE_IDLE;
		keyState.transaction = null;
		keyState.signatureShare = null;
		keyState.signatureShareEncoding = null;
		keyState.keyType = keyType;
		keyState.formatVersion = CURRENT_FORMAT_VERSION;

		keyState.oneTimePassword = oneTimePassword;

		return keyState;
	}

	public static V2KeyState forSign(String keyId, String keyType, String signatureShare, String signatureShareEncoding, Transaction transaction, String nonce, String oneTimePassword) // ppt -> OTP
	{

		// The account UUID comes from the transaction, so a null transaction throws
		// NullPointerException here.
		V2KeyState keyState = new V2KeyState(keyId, transaction.getAccountUUID());
		keyState.type = TYPE_SIGN;
		keyState.nonce = nonce;
		keyState.transaction = transaction;
		keyState.signatureShare = signatureShare;
		keyState.signatureShareEncoding = signatureShareEncoding;
		keyState.keyType = keyType;
		keyState.formatVersion = CURRENT_FORMAT_VERSION;

		keyState.oneTimePassword = oneTimePassword;

		return keyState;
	}

	public static V2KeyState forCloneDetection(String keyId, String accountUUID, String keyType, String nonce, String oneTimePassword) // ppt -> OTP
	{
		V2KeyState keyState = new V2KeyState(keyId, accountUUID);
		keyState.type = TYPE_CLONE_DETECTION;
		keyState.nonce = nonce;
		keyState.transaction = null;
		keyState.signatureShare = null;
		keyState.signatureShareEncoding = null;
		keyState.keyType = keyType;
		keyState.formatVersion = CURRENT_FORMAT_VERSION;


		keyState.oneTimePassword = oneTimePassword;

		return keyState;
	}

	public String getOneTimePassword()
	{
		return oneTimePassword;
	}

	@Override
	public String toString()
	{
		return "KeyState{" +
				"oneTimePassword='" + oneTimePassword + '\'' +
				"} " + super.toString()
				;
	}
}
