/*
 * Serializable status of one account key: its key type, status string, document number and
 * creation time, plus nested lock info and certificate. The string constants name known status and
 * key-type values, but the fields take any String. An instance comes either empty from the
 * no-argument constructor or fully populated by the six-argument one, and the getters hand back
 * the stored references.
 */
package ee.talrolor.smartid.dto.upgrade.v2;

import java.io.Serializable;

public class V2AccountKeyStatus implements Serializable
{

	public static final String ACCOUNT_KEY_STATUS_OK = "OK";
	public static final String ACCOUNT_KEY_STATUS_LOCKED = "LOCKED";
	public static final String ACCOUNT_KEY_STATUS_EXPIRED = "EXPIRED";
	public static final String ACCOUNT_KEY_STATUS_IN_PREPARATION = "IN_PREPARATION";
	public static final String ACCOUNT_KEY_STATUS_REVOKED = "REVOKED";

	public static final String ACCOUNT_KEY_TYPE_AUTHENTICATION = "AUTHENTICATION";
	public static final String ACCOUNT_KEY_TYPE_SIGNATURE = "SIGNATURE";

	private static final long serialVersionUID = 141499663328630381L;

	private String keyType;
	private String status;
	private String documentNumber;
	private String documentCreationTime;
	private V2AccountKeyLockInfo lockInfo;
	private V2AccountKeyCertificate certificate;

	/**
	 * Leaves every field null.
	 */
	public V2AccountKeyStatus()
	{

	}

	public V2AccountKeyCertificate getCertificate()
	{

		return certificate;
	}

	public String getDocumentCreationTime()
	{

		return documentCreationTime;
	}

	public String getDocumentNumber()
	{

		return documentNumber;
	}

	public String getKeyType()
	{

		return keyType;
	}

	public V2AccountKeyLockInfo getLockInfo()
	{

		return lockInfo;
	}

	public String getStatus()
	{

		return status;
	}

	@Override
	public String toString()
	{
		// Nested lockInfo and certificate print through their own toString, or as null.
		return "AccountKeyStatus{" +
				"keyType='" + keyType + '\'' +
				", status='" + status + '\'' +
				", documentNumber='" + documentNumber + '\'' +
				", documentCreationTime='" + documentCreationTime + '\'' +
				", lockInfo=" + lockInfo +
				", certificate=" + certificate +
				'}';
	}

	/**
	 * Assigns each argument directly, nulls included; lockInfo and certificate are kept as the
	 * caller's objects, so later changes to them show here.
	 */
	public V2AccountKeyStatus(String keyType, String status, String documentNumber, String documentCreationTime, V2AccountKeyLockInfo lockInfo, V2AccountKeyCertificate certificate)
	{
		this.keyType = keyType;
		this.status = status;
		this.documentNumber = documentNumber;
		this.documentCreationTime = documentCreationTime;
		this.lockInfo = lockInfo;
		this.certificate = certificate;
	}
}
