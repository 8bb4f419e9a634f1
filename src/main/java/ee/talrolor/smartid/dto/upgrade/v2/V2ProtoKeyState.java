package ee.talrolor.smartid.dto.upgrade.v2;

import android.text.TextUtils;

import ee.talrolor.smartid.dto.jsonrpc.Transaction;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Base key state. id and accountUUID are fixed at construction, and operation fields are filled by
 * subclasses and the setters.
 */
public class V2ProtoKeyState implements Serializable
{
	private static final long serialVersionUID = 6066534114912370588L;

	private static final int CURRENT_FORMAT_VERSION = 1;

	// initial state
	public static final int TYPE_IDLE = 0;
	// active signing operation
	public static final int TYPE_SIGN = 1;
	// active clone detection operation
	public static final int TYPE_CLONE_DETECTION = 3;

	/**
	 * Source-only marker for the TYPE_* values on getType.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface KeyOperationType {
	}

	protected final String id;
	protected final String accountUUID;
	protected String keyType;
	protected int type;
	protected Transaction transaction;
	protected String signatureShare;

	protected String signatureShareEncoding;
	protected String nonce;

	protected int formatVersion;

	protected V2ProtoKeyState(String id, String accountUUID)
	{

		// Either argument may be null. getAccountUUID then falls back to the transaction.
		this.id = id;
		this.accountUUID = accountUUID;
	}

	/**
	 * Get key operation type
	 *
	 * @return Current active key operation type
	 * @see #TYPE_IDLE
	 * @see #TYPE_SIGN
	 * @see #TYPE_CLONE_DETECTION
	 */
	@KeyOperationType
	public int getType()
	{

		return type;
	}

	public String getId()
	{

		return id;
	}

	/**
	 * @return Account UUID, or the account UUID of the transaction if none is set
	 */
	public String getAccountUUID()
	{

		// A null or empty accountUUID falls back to the transaction, if one is set.
		if (TextUtils.isEmpty(accountUUID) && transaction != null)
		{
			return transaction.getAccountUUID();
		}

		return accountUUID;
	}

	/**
	 * Get transaction for signing
	 *
	 * @return Active sign transaction. Only valid if .{@link #getType} returns {@link #TYPE_SIGN}
	 */
	public Transaction getTransaction()
	{

		return transaction;
	}

	public String getSignatureShare()
	{
		return signatureShare;
	}

	public String getNonce()
	{

		return nonce;
	}


	public String getSignatureShareEncoding()
	{

		return signatureShareEncoding;
	}

	public String getKeyType()
	{
		return keyType;
	}

	public int getFormatVersion()
	{
		return formatVersion;
	}

	/**
	 * @return True if current KeyState has an active SIGN or CLONE_DETECTION operation.
	 */
	public boolean isInActiveState()
	{
		return isActiveSign() || isActiveCloneDetection();
	}

	/**
	 * @return True if current KeyState is of SIGN type.
	 */
	public boolean isActiveSign()
	{
		// Only the type decides here. A missing share, nonce or transaction does not make it
		// inactive.
		return type == TYPE_SIGN;
	}

	/**
	 * @return True if current KeyState is of CLONE_DETECTION type.
	 */
	public boolean isActiveCloneDetection()
	{
		return type == TYPE_CLONE_DETECTION;
	}
	public boolean isForSameTransaction(Transaction transaction)
	{
		// Null on either side gives false. Two null transaction UUIDs compare equal.
		return transaction != null
				&& this.transaction != null
				&& TextUtils.equals(transaction.getTransactionUUID(), this.transaction.getTransactionUUID());
	}

	public void setTransaction(Transaction transaction)
	{
		this.transaction = transaction;
	}

	public void setSignatureShare(String signatureShare)
	{
		this.signatureShare = signatureShare;
	}

	public void setSignatureShareEncoding(String signatureShareEncoding)
	{
		this.signatureShareEncoding = signatureShareEncoding;
	}

	@Override
	public String toString()
	{
		return "KeyState{" +
				"id='" + id + '\'' +
				", type=" + type +
				", nonce='" + nonce + '\'' +
				", accountUUID='" + accountUUID + '\'' +
				", transaction=" + transaction +
				", signatureShare='" + signatureShare + '\'' +
				", signatureShareEncoding='" + signatureShareEncoding + '\'' +
				", keyType='" + keyType + '\'' +
				", formatVersion=" + formatVersion +
				'}';
	}
}
