/*
 * Describes the state of one account key: which key it is, its status, and optionally its document
 * number and creation time, lock counters and certificate. The two-argument constructor fills only
 * keyType and status and leaves the other four fields null. The six-argument constructor chains to
 * it and then adds the details. RPCErrorData wraps one of these, so an RPC error can carry the
 * key's state.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc;

import java.io.Serializable;

public class AccountKeyStatus implements Serializable {
    private static final long serialVersionUID = 141499663328630381L;

    /**
     * Expected keyType values; the constructors store any string without checking it against them.
     */
    public static final String ACCOUNT_KEY_TYPE_AUTHENTICATION = "AUTHENTICATION";
    public static final String ACCOUNT_KEY_TYPE_SIGNATURE = "SIGNATURE";

    /**
     * Expected status values; the class stores status as given and never compares it to these.
     */
    public static final String ACCOUNT_KEY_STATUS_OK = "OK";
    public static final String ACCOUNT_KEY_STATUS_LOCKED = "LOCKED";
    public static final String ACCOUNT_KEY_STATUS_EXPIRED = "EXPIRED";
    public static final String ACCOUNT_KEY_STATUS_REVOKED = "REVOKED";
    public static final String ACCOUNT_KEY_STATUS_IN_PREPARATION = "IN_PREPARATION";

    private String keyType;
    private String status;

    private String documentNumber;
    private String documentCreationTime;
    private AccountKeyLockInfo lockInfo;
    private AccountKeyCertificate certificate;

    public AccountKeyStatus(String keyType, String status) {
        this.keyType = keyType;
        this.status = status;
    }

    public AccountKeyStatus(String keyType, String status, String documentNumber,
                            String documentCreationTime, AccountKeyLockInfo lockInfo,
                            AccountKeyCertificate certificate) {
        // Delegating keeps the keyType and status assignment in one place for both constructors.
        this(keyType, status);
        this.documentNumber = documentNumber;
        this.documentCreationTime = documentCreationTime;
        this.lockInfo = lockInfo;
        this.certificate = certificate;
    }

    public AccountKeyCertificate getCertificate() {
        return certificate;
    }

    public String getDocumentCreationTime() {
        return documentCreationTime;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public String getKeyType() {
        return keyType;
    }

    public AccountKeyLockInfo getLockInfo() {
        return lockInfo;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "AccountKeyStatus{" +
            "keyType='" + keyType + '\'' +
            ", status='" + status + '\'' +
            ", documentNumber='" + documentNumber + '\'' +
            ", documentCreationTime='" + documentCreationTime + '\'' +
            ", lockInfo=" + lockInfo +
            ", certificate=" + certificate +
            '}';
    }
}
