/*
 * Immutable, serializable holder for a public key string, its key identifier and an szId value;
 * the constructor sets all three and afterwards they are only read.
 */
package ee.talrolor.smartid.tse.dto;

import java.io.Serializable;

public class KTKPublicKey implements Serializable {

	private static final long serialVersionUID = -2270628765256295778L;

	// key identifier
	private final String keyId;

	// public key
	private final String publicKey;

	// szId
	private final String szId;

	/**
	 * Arguments come in the order szId, keyId, publicKey, which differs from the field order;
	 * swapping two of them still compiles because all are Strings.
	 */
	public KTKPublicKey(final String szId, final String keyId, final String publicKey) {
		this.szId = szId;
		this.keyId = keyId;
		this.publicKey = publicKey;
	}

	public String getKeyId() {
		return this.keyId;
	}

	public String getPublicKey() {
		return this.publicKey;
	}

	public String getSzId() {
		return this.szId;
	}

	@Override
	public String
	toString() {
		return "KTKPublicKey{" +
				"szId='" + this.szId + '\'' +
				", keyId='" + this.keyId + '\'' +
				", publicKey='" + this.publicKey + '\'' +
				'}';
	}
}
