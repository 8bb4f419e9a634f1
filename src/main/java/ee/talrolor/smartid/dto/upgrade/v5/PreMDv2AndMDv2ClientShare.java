/*
 * Pairs a key share string with its size, both set once through the constructor since no setters
 * exist; toString labels the output PreMDv2ClientShare.
 */
package ee.talrolor.smartid.dto.upgrade.v5;

import java.io.Serializable;

public final class PreMDv2AndMDv2ClientShare implements Serializable {
    /**
     * Same serialVersionUID value as PreMDv2ClientShare.
     */
    private static final long serialVersionUID = -3129596564388722283L;

    private String keyShare;

    private int keySize;

    public PreMDv2AndMDv2ClientShare(String keyShare, int keySize) {
        this.keyShare = keyShare;
        this.keySize = keySize;
    }

    public String getKeyShare() {
        return keyShare;
    }

    public int getKeySize() {
        return keySize;
    }

    @Override
    public String toString() {
        return "PreMDv2ClientShare{" +
                "keyShare='" + keyShare + '\'' +
                ", keySize=" + keySize +
                '}';
    }
}
