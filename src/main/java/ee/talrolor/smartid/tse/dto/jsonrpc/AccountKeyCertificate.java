/*
 * Holds one account key's certificate: validity bounds, type and value as plain strings, and the
 * subject kept as a RawJson so it can be handed out as serialized text. Its methods only read, and
 * the fixed serialVersionUID keeps its serialized form compatible while the fields stay the same.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc;

import ee.talrolor.smartid.tse.dto.RawJson;

import java.io.Serializable;

public class AccountKeyCertificate implements Serializable {
    private static final long serialVersionUID = -8385523086015452278L;

    /**
     * Known values for the type field; nothing in the class checks type against them.
     */
    public static final String CERTIFICATE_TYPE_QUALIFIED = "QUALIFIED";
    public static final String CERTIFICATE_TYPE_ADVANCED = "ADVANCED";

    private String validSince;
    private String validUntil;
    private RawJson subject;
    private String type;
    private String value;

    /**
     * Returns keys cert subjects in JSON format
     *
     * @return subjects in JSON format
     */
    public String getSubject() {
        // With no subject set, null is returned instead of calling getSerialized on a null
        // reference.
        return subject == null ? null : subject.getSerialized();
    }

    public String getType() {
        return type;
    }

    public String getValidSince() {
        return validSince;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "AccountKeyCertificate{" +
            "validSince='" + validSince + '\'' +
            ", validUntil='" + validUntil + '\'' +
            ", subject=" + subject +
            ", type='" + type + '\'' +
            ", value='" + value + '\'' +
            '}';
    }
}
