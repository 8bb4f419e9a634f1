/*
 * Serializable bundle of one key's client-side values: a client share, n1, composite modulus and
 * its bit length, PIN length, szId, and an optional derived key with its id. The constructor sets
 * the share, n1, PIN length and szId and stamps the current format version. The modulus values and
 * derived key come later through setters, so the bit count reads zero until set.
 */
package ee.talrolor.smartid.dto.upgrade.v5;

import android.text.TextUtils;

import ee.talrolor.smartid.cryptolib.inter.EncodingOp;

import java.io.Serializable;

/**
 * Contains the numbers we need for crypto-ops.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class MDv2Key implements Serializable {

  private static final long serialVersionUID = -5586446105321853353L;

  // Only the constructor writes this into formatVersion; deserialized objects keep the version
  // they were stored with.
  private static final int CURRENT_FORMAT_VERSION = 4;

  private PreMDv2AndMDv2ClientShare d1Prime;
  private String n1;
  private String compositeModulus;
  private int compositeModulusBits;

  private int keyPinLength;
  private final String szId;

  private String dhDerivedKeyId;
  private String dhDerivedKey;
  private int formatVersion;

  public MDv2Key(final PreMDv2AndMDv2ClientShare d1Prime,
          final String n1,
          final int keyPinLength,
          final String szId) {
    this.d1Prime = d1Prime;
    this.n1 = n1;
    this.keyPinLength = keyPinLength;
    this.szId = szId;
    formatVersion = CURRENT_FORMAT_VERSION;
  }

  public int getCompositeModulusBits() {
    return compositeModulusBits;
  }

  public PreMDv2AndMDv2ClientShare getD1Prime() {
    return d1Prime;
  }

  public String getDHDerivedKey() {
    return dhDerivedKey;
  }

  // Returns null for a null or empty stored key without calling the codec; otherwise
  // Base64-decodes the stored string through the given codec.
  public byte[] getDHDerivedKeyBytes(EncodingOp codec) {
    if (!TextUtils.isEmpty(dhDerivedKey)) {
      return codec.decodeBytesFromBase64(dhDerivedKey);
    }
    return null;
  }

  public String getDhDerivedKeyId() {
    return dhDerivedKeyId;
  }

  public int getKeyPinLength() {
    return keyPinLength;
  }

  // Zero when no client share is present; otherwise the share's own key size.
  public int getKeySize() {
    if (d1Prime == null) {
      return 0;
    }
    return d1Prime.getKeySize();
  }

  public String getN1() {
    return n1;
  }

  public String getSZId() {
    return szId;
  }

  public void setCompositeModulus(String nComposite) {
    this.compositeModulus = nComposite;
  }

  public void setCompositeModulusBits(int bits) {
    this.compositeModulusBits = bits;
  }


  public void setDHDerivedKey(String keyId, String key) {
    this.dhDerivedKeyId = keyId;
    this.dhDerivedKey = key;
  }

  // Leaves out the composite modulus, the derived key and its id.
  @Override
  public String toString() {
    return "Key{" +
        "d1Prime=" + d1Prime +
        ", n1='" + n1 + '\'' +
        ", compositeModulusBits=" + compositeModulusBits +
        ", keyPinLength=" + keyPinLength +
        ", szId=" + szId +
        ", formatVersion=" + formatVersion +
        '}';
  }
}
