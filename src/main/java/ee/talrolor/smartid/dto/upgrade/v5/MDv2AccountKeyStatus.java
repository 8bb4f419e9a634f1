/*
 * Status of one key: key type, status string, document number and creation time, lock counters and
 * certificate. Constructors fill the fields and no setter follows, so callers only read. The
 * constants list status and key-type values; MDv2AccountState compares a key type against the two
 * key-type constants to pick its auth or sign field.
 */
package ee.talrolor.smartid.dto.upgrade.v5;

import java.io.Serializable;

@SuppressWarnings({"unused", "WeakerAccess"})
public class MDv2AccountKeyStatus implements Serializable {

  private static final long serialVersionUID = 141499663328630381L;

  /*
   * Key has expired, and needs re-creation
   */
  public static final String ACCOUNT_KEY_STATUS_EXPIRED = "EXPIRED";
  /*
   * Key is in final preparation stage, waiting for last POST request to complete.
   */
  public static final String ACCOUNT_KEY_STATUS_IN_PREPARATION = "IN_PREPARATION";

  /*
   * Key is locked but otherwise fine.
   */
  public static final String ACCOUNT_KEY_STATUS_LOCKED = "LOCKED";

  /*
   * Key is functional.
   */
  public static final String ACCOUNT_KEY_STATUS_OK = "OK";

  /*
   * Key has been revoked, and needs re-creation
   */
  public static final String ACCOUNT_KEY_STATUS_REVOKED = "REVOKED";

  /*
   * Key is used for authentication purposes
   */
  public static final String ACCOUNT_KEY_TYPE_AUTHENTICATION = "AUTHENTICATION";

  /*
   * Key is used for signing purposes
   */
  public static final String ACCOUNT_KEY_TYPE_SIGNATURE = "SIGNATURE";

  private String keyType;
  private String status;
  private String documentNumber;
  private String documentCreationTime;
  private MDv2AccountKeyLockInfo lockInfo;
  private MDv2AccountKeyCertificate certificate;

  // Leaves document number, creation time, lock info and certificate null, so callers must
  // null-check those getters on instances built this way.
  public MDv2AccountKeyStatus(final String keyType,
                              final String status) {
    this.keyType = keyType;
    this.status = status;
  }

  public MDv2AccountKeyStatus(
      final String keyType,
      final String status,
      final String documentNumber,
      final String documentCreationTime,
      final MDv2AccountKeyLockInfo lockInfo,
      final MDv2AccountKeyCertificate certificate) {
    // Delegates so key type and status are assigned in one place before the optional parts.
    this(keyType, status);
    this.documentNumber = documentNumber;
    this.documentCreationTime = documentCreationTime;
    this.lockInfo = lockInfo;
    this.certificate = certificate;
  }

  public MDv2AccountKeyCertificate getCertificate() {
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

  public MDv2AccountKeyLockInfo getLockInfo() {
    return lockInfo;
  }

  public String getStatus() {
    return status;
  }

  @Override
  public String toString() {
    // Label reads AccountKeyStatus and nests the lock info and certificate text from their own
    // toString.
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
