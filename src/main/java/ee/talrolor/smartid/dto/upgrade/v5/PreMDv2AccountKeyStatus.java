package ee.talrolor.smartid.dto.upgrade.v5;

import java.io.Serializable;

/**
 * status and keyType are plain strings and are not validated against the constants below, so any
 * other value passes through unchanged.
 */
public class PreMDv2AccountKeyStatus implements Serializable {

    /**Current account key status is OK*/
    public static final String ACCOUNT_KEY_STATUS_OK = "OK";

    /**Current account key status is LOCKED*/
    public static final String ACCOUNT_KEY_STATUS_LOCKED = "LOCKED";

    /**Current account key is not in use and is under preparation*/
    public static final String ACCOUNT_KEY_STATUS_IN_PREPARATION = "IN_PREPARATION";

    /**Current account key is not usable because the key has expired*/
    public static final String ACCOUNT_KEY_STATUS_EXPIRED = "EXPIRED";

    /**Current account key is not usable because the key has been revoked*/
    public static final String ACCOUNT_KEY_STATUS_REVOKED = "REVOKED";

    /**Current account key is for authentication*/
    public static final String ACCOUNT_KEY_TYPE_AUTHENTICATION = "AUTHENTICATION";

    /**Current account key is for signature*/
    public static final String ACCOUNT_KEY_TYPE_SIGNATURE = "SIGNATURE";

    private static final long serialVersionUID = 141499663328630381L;

    /**
     * Account key type
     */
    private String keyType;

    /**
     * Current account key status
     */
    private String status;

    /**
     * Document number identifying the current active document
     */
    private String documentNumber;

    /**
     * Current active document creation time
     */
    private String documentCreationTime;

    /**
     * Lock information
     */
    private PreMDv2AccountKeyLockInfo lockInfo;

    /**
     * Certificate information
     */
    private PreMDv2AccountKeyCertificate certificate;

    /**
     * Leaves every field null, so each getter returns null until the fields are filled.
     */
    public PreMDv2AccountKeyStatus() {
    }

    public PreMDv2AccountKeyStatus(
        String type,
        String status,
        String documentNumber,
        String documentCreationTime,
        PreMDv2AccountKeyLockInfo lockInfo,
        PreMDv2AccountKeyCertificate certificate) {
        // The first constructor argument is named type but is stored as keyType. It holds an
        // ACCOUNT_KEY_TYPE_* value, not a certificate type.
        this.keyType = type;
        this.status = status;
        this.documentNumber = documentNumber;
        this.documentCreationTime = documentCreationTime;
        // lockInfo and certificate are stored by reference. Later changes to those objects show
        // through this status.
        this.lockInfo = lockInfo;
        this.certificate = certificate;
    }

    /**
     * Get account key certificate information
     *
     * @return account key certificate information
     */
    public PreMDv2AccountKeyCertificate getCertificate() {
        return certificate;
    }

    /**
     * Get current active document creation time
     *
     * @return document creation time
     */
    public String getDocumentCreationTime() {
        return documentCreationTime;
    }

    /**
     * Get current active document number
     *
     * @return document number
     */
    public String getDocumentNumber() {
        return documentNumber;
    }

    /**
     * Get account key type
     *
     * @return account key type
     */
    public String getKeyType() {
        return keyType;
    }

    /**
     * Detailed lock information
     *
     * @return detailed lock information
     */
    public PreMDv2AccountKeyLockInfo getLockInfo() {
        return lockInfo;
    }

    /**
     * Get current account key status<br/>
     * Possible values:
     * <ul>
     * <li>{@link #ACCOUNT_KEY_STATUS_OK}
     * <li>{@link #ACCOUNT_KEY_STATUS_LOCKED}
     * <li>{@link #ACCOUNT_KEY_STATUS_IN_PREPARATION}
     * <li>{@link #ACCOUNT_KEY_STATUS_EXPIRED}
     * <li>{@link #ACCOUNT_KEY_STATUS_REVOKED}
     * </ul>
     *
     * @return current account key status
     */
    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // The nested lockInfo and certificate print through their own toString, or as "null" when
        // absent.
        return "PreMDv2AccountKeyStatus{" +
            "keyType='" + keyType + '\'' +
            ", status='" + status + '\'' +
            ", documentNumber='" + documentNumber + '\'' +
            ", documentCreationTime='" + documentCreationTime + '\'' +
            ", lockInfo=" + lockInfo +
            ", certificate=" + certificate +
            '}';
    }

}
