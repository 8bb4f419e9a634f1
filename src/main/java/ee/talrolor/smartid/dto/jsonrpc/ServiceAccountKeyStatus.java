/*
 * Describes one account key: its UUID, type, status, document number and creation time, lock info
 * and certificate. Status, document data, lock info and certificate are final and fixed at
 * construction, while keyUUID and keyType can change later through setters. from builds an
 * instance out of an AccountKeyStatus: it reads the key UUID by reflection, converts the lock info
 * with ServiceAccountKeyLockInfo.from, and leaves the document number, creation time and
 * certificate null. isValid needs only a non-empty key type and status.
 */
package ee.talrolor.smartid.dto.jsonrpc;

import android.text.TextUtils;

import ee.talrolor.smartid.tse.dto.jsonrpc.AccountKeyStatus;
import ee.talrolor.smartid.tse.inter.Validatable;
import ee.talrolor.smartid.util.ReflectionUtil;

import java.io.Serializable;

public class ServiceAccountKeyStatus implements Serializable, Validatable {

    private static final long serialVersionUID = 8191158200242559087L;
    public static final String ACCOUNT_KEY_STATUS_OK = "OK";
    public static final String ACCOUNT_KEY_STATUS_LOCKED = "LOCKED";
    public static final String ACCOUNT_KEY_STATUS_EXPIRED = "EXPIRED";
    public static final String ACCOUNT_KEY_STATUS_REVOKED = "REVOKED";
    public static final String ACCOUNT_KEY_STATUS_IN_PREPARATION = "IN_PREPARATION";

    public static final String ACCOUNT_KEY_TYPE_AUTHENTICATION = "AUTHENTICATION";
    public static final String ACCOUNT_KEY_TYPE_SIGNATURE = "SIGNATURE";
    /**
     * Final fields are assigned once in the constructor and cannot be replaced afterwards.
     */
    private final ServiceAccountKeyCertificate certificate;
    private final ServiceAccountKeyLockInfo lockInfo;
    private final String documentCreationTime;
    private final String documentNumber;
    private final String status;
    private String keyUUID;
    private String keyType;

    public ServiceAccountKeyStatus(String keyUUID, String keyType, String status,
                                   String documentNumber, String documentCreationTime,
                                   ServiceAccountKeyLockInfo lockInfo,
                                   ServiceAccountKeyCertificate certificate
    ) {
        this.keyUUID = keyUUID;
        this.keyType = keyType;
        this.status = status;
        this.documentNumber = documentNumber;
        this.documentCreationTime = documentCreationTime;
        this.lockInfo = lockInfo;
        this.certificate = certificate;
    }

    // Read via reflection; an empty key UUID is treated as absent
    private static String findKeyUUID(AccountKeyStatus accountKeyStatus) {
        String result = ReflectionUtil.callStringGetterByName(accountKeyStatus, "getKeyUUID");
        // Empty and null results both end as null, so for an instance built by from, keyUUID is
        // either null or non-empty.
        if (!TextUtils.isEmpty(result)) {
            return result;
        }
        return null;
    }

    /**
     * Lock info is converted only when present, because ServiceAccountKeyLockInfo.from would throw
     * on null. On this path the document number, creation time and certificate are always null,
     * since nothing is read from AccountKeyStatus for them.
     */
    public static ServiceAccountKeyStatus from(AccountKeyStatus tseAccountKeyStatus) {
        return new ServiceAccountKeyStatus(
                findKeyUUID(tseAccountKeyStatus),
                tseAccountKeyStatus.getKeyType(),
                tseAccountKeyStatus.getStatus(),
                null,
                null,
                tseAccountKeyStatus.getLockInfo() != null ?
                        ServiceAccountKeyLockInfo.from(tseAccountKeyStatus.getLockInfo()) : null,
                null
        );
    }

    public ServiceAccountKeyCertificate getCertificate() {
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

    public String getKeyUUID() {
        return keyUUID;
    }

    public ServiceAccountKeyLockInfo getLockInfo() {
        return lockInfo;
    }

    public String getStatus() {
        return status;
    }

    public boolean isValid() {
        // keyUUID, lock info and certificate are not required, so a key built by from with type
        // "SIGNATURE", status "LOCKED" and no UUID is valid.
        return !TextUtils.isEmpty(this.getKeyType()) && !TextUtils.isEmpty(this.getStatus());
    }

    /**
     * Changing the type can change isValid: setting null or "" makes it return false.
     */
    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }
    public void setKeyUUID(String keyUUID) {
        this.keyUUID = keyUUID;
    }

    public String toString() {
        return "ServiceAccountKeyStatus{" +
                "keyUUID='" + keyUUID + '\'' +
                ", keyType='" + keyType + '\'' +
                ", status='" + status + '\'' +
                ", documentNumber='" + documentNumber + '\'' +
                ", documentCreationTime='" + documentCreationTime + '\'' +
                ", lockInfo=" + lockInfo +
                ", certificate=" + certificate +
                '}';
    }
}
