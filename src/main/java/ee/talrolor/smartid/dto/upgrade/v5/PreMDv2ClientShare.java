/*
 * Serializable holder of a key share string and its size with getters only; no constructor or
 * setter assigns the fields, so their values come from outside, such as deserialization.
 */
package ee.talrolor.smartid.dto.upgrade.v5;

import java.io.Serializable;

public final class PreMDv2ClientShare implements Serializable {
    private static final long serialVersionUID = -3129596564388722283L;

    private String keyShare;

    private int keySize;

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
