package ee.talrolor.smartid.dto.upgrade.v5;

import ee.talrolor.smartid.dto.upgrade.v2.V2RawJson;

import java.io.Serializable;

/**
 * There are no setters or constructor arguments. type and the validity dates are kept as raw
 * strings and are not parsed or checked against the constants.
 */
public class PreMDv2AccountKeyCertificate implements Serializable {

    /**Key certificate is of type ADVANCED*/
    public static final String CERTIFICATE_TYPE_ADVANCED = "ADVANCED";

    /**Key certificate is of type QUALIFIED*/
    public static final String CERTIFICATE_TYPE_QUALIFIED = "QUALIFIED";

    private static final long serialVersionUID = -8385523086015452278L;

    private String validSince;

    private String validUntil;

    private V2RawJson subject;

    private String type;

    private String value;

    /**
     * Account key certificate subject in serialized JSON string.
     *
     * @return serialized JSON string, or null if there is no subject
     */
    public String getSubject() {
        // Returns null when no subject is stored rather than an empty string, so callers must
        // handle null.
        if (subject == null) {
            return null;
        }
        return subject.getSerialized();
    }

    /**
     * Get account key certificate type<br/>
     * Possible values:
     * <ul>
     * <li>{@link #CERTIFICATE_TYPE_ADVANCED}
     * <li>{@link #CERTIFICATE_TYPE_QUALIFIED}
     * </ul>
     *
     * @return certificate type
     */
    public String getType() {
        return type;
    }

    /**
     * Get account key certificate valid since date string
     *
     * @return valid since date string
     */
    public String getValidSince() {
        return validSince;
    }

    /**
     * Get account key certificate valid until date string
     *
     * @return valid until date string
     */
    public String getValidUntil() {
        return validUntil;
    }

    /**
     * Get encoded certificate
     *
     * @return encoded certificate
     */
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "PreMDv2AccountKeyCertificate{" +
            "validSince='" + validSince + '\'' +
            ", validUntil='" + validUntil + '\'' +
            ", subject=" + subject +
            ", type='" + type + '\'' +
            ", value='" + value + '\'' +
            '}';
    }
}
