/*
 * Serializable client-side record of a key: a ClientShare, an n1 string, the PIN length and szId
 * are set at construction, while the server's modulus bit count and a Diffie-Hellman derived key
 * with its id are filled in later through setters. The derived key is kept as Base64 text and
 * decoded on demand with an EncodingOp the caller supplies. The constructor stamps formatVersion
 * with the current version.
 */
package ee.talrolor.smartid.tse.dto;

import android.text.TextUtils;

import ee.talrolor.smartid.cryptolib.dto.ClientShare;
import ee.talrolor.smartid.cryptolib.inter.EncodingOp;
import ee.talrolor.smartid.tse.dto.jsonrpc.KeyData;

import java.io.Serializable;

public class Key implements Serializable {

	/**
	 * The constructor writes this into formatVersion, so every newly built Key records version 4.
	 */
	private static final int CURRENT_FORMAT_VERSION = 4;

	private static final long serialVersionUID = -5586446105321853353L;

	// private key D share
	private ClientShare d1Prime;

	// private key N share
	private String n1;

	/**
	 * Stays 0 until setServerData copies it from the server's KeyData.
	 */
	private int compositeModulusBits;

	// PIN code length
	private int keyPinLength = -1;

	private int formatVersion;

	// scrambled ZId
	private final String szId;

	private String dhDerivedKey;
	private String dhDerivedKeyId;

	public Key(
			final ClientShare d1Prime,
			final String n1,
			final int keyPinLength,
			final String szId) {

		this.d1Prime = d1Prime;
		this.n1 = n1;
		this.keyPinLength = keyPinLength;
		this.szId = szId;
		this.formatVersion = CURRENT_FORMAT_VERSION;
	}

	public int getCompositeModulusBits() {
		return this.compositeModulusBits;
	}

	public ClientShare getD1Prime() {
		return this.d1Prime;
	}

	public String
	getDHDerivedKey() {
		return this.dhDerivedKey;
	}

	public byte[]
	getDHDerivedKeyBytes(EncodingOp op) {
		// A null or empty stored key gives null rather than an empty array, so callers must check
		// for null.
		if (!TextUtils.isEmpty(this.dhDerivedKey)) {
			return op.decodeBytesFromBase64(this.dhDerivedKey);
		}

		return null;
	}

	public String
	getDhDerivedKeyId() {
		return this.dhDerivedKeyId;
	}

	public int getKeyPinLength() {
		return this.keyPinLength;
	}

	public int getKeySize() {
		// Reports 0 when no share is held instead of throwing.
		return (this.d1Prime == null) ? 0 : this.d1Prime.getKeySize();
	}

	public String getN1() {
		return this.n1;
	}

	public String getSZId() {
		return this.szId;
	}

	/**
	 * The id and the key are replaced in one call, so the pair describes the same derived key.
	 */
	public void setDHDerivedKey(final String dhDerivedKeyId, final String dhDerivedKey) {
		this.dhDerivedKeyId = dhDerivedKeyId;
		this.dhDerivedKey = dhDerivedKey;
	}

	public void
	setServerData(final KeyData keyData) {
		this.compositeModulusBits = keyData.getCompositeModulusBits();
	}

	@Override
	public String
	toString() {
		// The DH-derived key and its id are left out of this text.
		return "Key{" +
				"d1Prime=" + this.d1Prime +
				", n1='" + this.n1 + '\'' +
				", compositeModulusBits=" + this.compositeModulusBits +
				", keyPinLength=" + this.keyPinLength +
				", szId=" + this.szId +
				", formatVersion=" + this.formatVersion +
				'}';
	}
}
