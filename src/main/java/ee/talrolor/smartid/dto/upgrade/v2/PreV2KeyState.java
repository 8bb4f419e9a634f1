package ee.talrolor.smartid.dto.upgrade.v2;

import android.text.TextUtils;

import ee.talrolor.smartid.dto.jsonrpc.Transaction;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Flat key state record holding the operation type, transaction, signature share, OTP, flags,
 * retry count and key status together.
 */
public class PreV2KeyState implements Serializable
{
	private static final long serialVersionUID = -8535762538312231154L;

	private static final int CURRENT_FORMAT_VERSION = 1;

	// initial state
	public static final int TYPE_IDLE = 0;
	// active signing operation
	public static final int TYPE_SIGN = 1;
	/**
	 * active cancellation of a transaction, see isActiveCancel
	 */
	public static final int TYPE_CANCEL = 2;
	// active clone detection operation
	public static final int TYPE_CLONE_DETECTION = 3;

	// flag showing that the state has been in INCORRECT_PIN condition at least once during the operation
	public static final int FLAG_IS_INCORRECT_PIN_ERROR = 1 << 0;
	// flag showing that the state has been in PIN_CHANGE condition at least once during the operation
	public static final int FLAG_IS_PIN_CHANGE = 1 << 1;

	/**
	 * Source-only marker for the TYPE_* values, so nothing of it remains at runtime.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface Type {
	}

	private String id;

	private int type;

	private String freshnessToken;

	private String accountUUID;

	private Transaction transaction;

	private String signatureShare;

	// ppt -> OTP
	private String oneTimePassword;

	/**
	 * Bit set of FLAG_* values, read with hasFlag and cleared with removeFlag.
	 */
	private int flags;

	private String retransmitNonce;
	private String signatureShareEncoding;

	private long timestamp;

	// notification listener tag
	private String listenerTag;

	private String keyType;

	private int currentRetry;

	private long keyStatusTimestamp;

	private V2AccountKeyStatus keyStatus;

	private int formatVersion;

	public PreV2KeyState()
	{

	}

	/**
	 * Get key operation type
	 *
	 * @return Current active key operation type
	 * @see #TYPE_IDLE
	 * @see #TYPE_SIGN
	 * @see #TYPE_CLONE_DETECTION
	 */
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

		// A null or empty accountUUID both fall back to the transaction. With no transaction, the
		// stored value is returned even if null or empty.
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

	public int getCurrentRetry()
	{

		return currentRetry;
	}

	public String getFreshnessToken()
	{
		return freshnessToken;
	}

	public boolean hasValidFreshnessToken()
	{

		return !TextUtils.isEmpty(freshnessToken);
	}

	public String getSignatureShare()
	{
		return signatureShare;
	}

	public String getRetransmitNonce()
	{

		return retransmitNonce;
	}


	public String getSignatureShareEncoding()
	{

		return signatureShareEncoding;
	}

	public String getOneTimePassword()
	{
		return oneTimePassword;
	}

	public boolean hasFlag(int flag)
	{

		// True only when every bit of flag is set, so a combined mask needs all of them. Flag 0
		// always gives true.
		return (flags & flag) == flag;
	}

	public void removeFlag(int flag)
	{

		// Clears only the given bits. For example, flags 3 with flag 1 leaves 2.
		flags = ~flag & flags;
	}

	public long getTimestamp()
	{

		return timestamp;
	}

	public String getListenerTag()
	{

		return listenerTag;
	}

	public String getKeyType()
	{
		return keyType;
	}

	public int getFormatVersion()
	{
		return formatVersion;
	}

	public boolean isInLongTermRetryMode()
	{

		// Any positive retry count means long-term retry. Zero or negative does not.
		return currentRetry > 0;
	}

	/**
	 * @return True if current KeyState has an active SIGN, CANCEL or CLONE_DETECTION operation.
	 */
	public boolean isInActiveState()
	{
		return isActiveSign() || isActiveCancel() || isActiveCloneDetection();
	}

	/**
	 * @return True if current KeyState is under active SIGN operation for some transaction.
	 */
	public boolean isActiveSign()
	{
		// Type alone is not enough. A SIGN state missing its share, nonce, OTP or transaction
		// counts as inactive.
		return type == TYPE_SIGN
				&& !TextUtils.isEmpty(signatureShare)
				&& !TextUtils.isEmpty(retransmitNonce)
				&& !TextUtils.isEmpty(oneTimePassword)
				&& transaction != null;
	}

	/**
	 * @return True if current KeyState was initiated by me for the transaction that is under cancelation right now.
	 */
	public boolean isActiveCancel()
	{
		// A CANCEL state needs both the transaction and the OTP to count as active.
		return type == TYPE_CANCEL
				&& transaction != null
				&& !TextUtils.isEmpty(oneTimePassword);
	}

	/**
	 * @return True if current KeyState is under active CLONE_DETECTION operation.
	 */
	public boolean isActiveCloneDetection()
	{
		// Clone detection needs the OTP and the nonce but no transaction.
		return type == TYPE_CLONE_DETECTION
				&& !TextUtils.isEmpty(oneTimePassword)
				&& !TextUtils.isEmpty(retransmitNonce);
	}

	public boolean isAutoResolvable()
	{
		// Either PIN flag alone blocks automatic resolution.
		return !hasFlag(FLAG_IS_INCORRECT_PIN_ERROR)
				&& !hasFlag(FLAG_IS_PIN_CHANGE);
	}

	public boolean isForSameTransaction(Transaction transaction)
	{
		// Null on either side gives false. If both transactions have null UUIDs, TextUtils.equals
		// treats them as equal.
		return transaction != null
				&& this.transaction != null
				&& TextUtils.equals(transaction.getTransactionUUID(), this.transaction.getTransactionUUID());
	}

	@Override
	public String toString()
	{
		return "KeyStateOld{" +
				"id='" + id + '\'' +
				", accountUUID='" + accountUUID + '\'' +
				", freshnessToken='" + freshnessToken + '\'' +
				", transaction=" + transaction +
				", signatureShare='" + signatureShare + '\'' +
				", retransmitNonce='" + retransmitNonce + '\'' +
				", signatureShareEncoding='" + signatureShareEncoding + '\'' +
				", oneTimePassword='" + oneTimePassword + '\'' +
				", timestamp=" + timestamp +
				", listenerTag='" + listenerTag + '\'' +
				", keyType='" + keyType + '\'' +
				", flags=" + flags +
				", type=" + type +
				", currentRetry=" + currentRetry +
				", keyStatusTimestamp=" + keyStatusTimestamp +
				", keyStatus=" + keyStatus +
				", formatVersion=" + formatVersion +
				'}';
	}
}
