/*
 * Response reporting whether a key has an unfinished local step, together with the key id, the
 * transaction UUID and a state type string. The expected type values are the three string
 * constants.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.resp;

import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CheckLocalPendingStateResp extends BaseResp {

	private static final long serialVersionUID = 6384983719299627162L;

	public static final String LOCAL_PENDING_STATE_TYPE_NONE = "none";
	public static final String LOCAL_PENDING_STATE_TYPE_SUBMIT_CLIENT_SECOND_PART = "submitClientSecondPart";
	public static final String LOCAL_PENDING_STATE_TYPE_CONFIRM_TRANSACTION = "confirmTransaction";

	/**
	 * Marker annotation kept only in source and carrying no values. Nothing in this class applies
	 * it, so no code checks a state string against the constants.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface CheckLocalPendingStateType {}

	private final String keyId;
	private final String transactionUUID;
	private final String localPendingStateType;

	public CheckLocalPendingStateResp(String tag, String keyId, String localPendingStateType, String transactionUUID) {
		super(tag);
		this.keyId = keyId;
		this.transactionUUID = transactionUUID;
		this.localPendingStateType = localPendingStateType;
	}

	public String getKeyId() {
		return keyId;
	}

	public String getLocalPendingStateType() {
		return localPendingStateType;
	}

	public String getTransactionUUID() {
		return transactionUUID;
	}

	/**
	 * True only when keyId is non-empty and the state type is non-empty and not "none". For
	 * example, keyId "k1" with type "confirmTransaction" gives true, while an empty keyId gives
	 * false whatever the type.
	 */
	public boolean hasLocalPendingState() {
		return !TextUtils.isEmpty(keyId) &&
				!TextUtils.isEmpty(localPendingStateType) &&
				!TextUtils.equals(localPendingStateType, LOCAL_PENDING_STATE_TYPE_NONE);
	}

	@Override
	public String toString() {
		return "CheckLocalPendingStateResp{" +
				", localPendingStateType='" + localPendingStateType + '\'' +
				", keyId='" + keyId + '\'' +
				", transactionUUID='" + transactionUUID + '\'' +
				"} " + super.toString();
	}
}
