/*
 * Reports whether a locally pending operation exists and, if so, its kind and reference, along
 * with account, key type and transaction UUIDs. The three string constants are the recognised type
 * values, and hasLocalPendingState combines the reference id and type into one yes/no answer. The
 * short constructor is for results that carry only the reference and type, and it leaves the other
 * fields null.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import android.text.TextUtils;

import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CheckLocalPendingStateResp extends BaseResp {

    private static final long serialVersionUID = -1469732831357217080L;

    @CheckLocalPendingStateType
    public static final String LOCAL_PENDING_STATE_TYPE_NONE = "none";
    @CheckLocalPendingStateType
    public static final String LOCAL_PENDING_STATE_TYPE_CONFIRM_TRANSACTION = "confirmTransaction";
    @CheckLocalPendingStateType
    public static final String LOCAL_PENDING_STATE_TYPE_REGISTRATION = "addAccount";

    private final String transactionUUID;
    private final String accountUUID;
    private final String keyType;
    private final String localPendingStateReferenceId;
    /**
     * Expected to hold one of the LOCAL_PENDING_STATE_TYPE_* values, but both constructors accept
     * any string.
     */
    @CheckLocalPendingStateType
    private final String localPendingStateType;

    public CheckLocalPendingStateResp(String id, String accountUUID, String keyType,
                                      String localPendingStateReferenceId,
                                      String localPendingStateType, String transactionUUID) {
        super(id);
        this.transactionUUID = transactionUUID;
        this.accountUUID = accountUUID;
        this.keyType = keyType;
        this.localPendingStateReferenceId = localPendingStateReferenceId;
        this.localPendingStateType = localPendingStateType;
    }

    public String getAccountUUID() {
        return accountUUID;
    }

    public String getKeyType() {
        return keyType;
    }

    public String getLocalPendingStateReferenceId() {
        return localPendingStateReferenceId;
    }

    public String getLocalPendingStateType() {
        return localPendingStateType;
    }

    public String getTransactionUUID() {
        return transactionUUID;
    }

    /**
     * True only when the reference id and type are both non-null and non-empty and the type is not
     * "none". For example, ("r1", "none") or ("r1", null) give false, while ("r1", "addAccount")
     * gives true. TextUtils.equals handles null without throwing.
     */
    public boolean hasLocalPendingState() {
        return !TextUtils.isEmpty(localPendingStateReferenceId) && !TextUtils.isEmpty(localPendingStateType)
            && !TextUtils.equals(localPendingStateType, LOCAL_PENDING_STATE_TYPE_NONE);
    }

    @Override
    public String toString() {
        return "CheckLocalPendingStateResp{" +
            "localPendingStateReferenceId='" + localPendingStateReferenceId + '\'' +
            ", accountUUID='" + accountUUID + '\'' +
            ", keyType='" + keyType + '\'' +
            ", localPendingStateType='" + localPendingStateType + '\'' +
            ", transactionUUID='" + transactionUUID + '\'' +
            "} " + super.toString();
    }

    /**
     * Marker annotation with no members and source-only retention, so it documents which strings
     * are meant but is dropped at compile time and enforces nothing at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CheckLocalPendingStateType {
    }

    public CheckLocalPendingStateResp(String id, String localPendingStateReferenceId, String localPendingStateType) {
        super(id);
        this.transactionUUID = null;
        this.accountUUID = null;
        this.keyType = null;
        this.localPendingStateReferenceId = localPendingStateReferenceId;
        this.localPendingStateType = localPendingStateType;
    }
}
