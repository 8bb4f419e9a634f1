/*
 * Read-only record of a key: a PreMDv2ClientShare named d1Prime, a string n1, a composite modulus
 * bit count, a PIN length and a format version. Each has a getter except the format version, which
 * only toString exposes.
 */
package ee.talrolor.smartid.dto.upgrade.v5;

public class PreMDv2Key {

    private static final int CURRENT_FORMAT_VERSION = 3;

    private static final long serialVersionUID = -5586446105321853353L;

    private PreMDv2ClientShare d1Prime;

    private String n1;

    private int compositeModulusBits;

    /**
     * Starts at -1 and keeps that value unless the process that fills the record assigns a length.
     */
    private int keyPinLength = -1;

    private int formatVersion;

    public int getCompositeModulusBits() {
        return compositeModulusBits;
    }

    public PreMDv2ClientShare getD1Prime() {
        return d1Prime;
    }

    public int getKeyPinLength() {
        return keyPinLength;
    }

    public String getN1() {
        return n1;
    }

    @Override
    public String toString() {
        return "PreMDv2Key{" +
            "d1Prime=" + d1Prime +
            ", n1='" + n1 + '\'' +
            ", compositeModulusBits=" + compositeModulusBits +
            ", keyPinLength=" + keyPinLength +
            ", formatVersion=" + formatVersion +
            '}';
    }
}
