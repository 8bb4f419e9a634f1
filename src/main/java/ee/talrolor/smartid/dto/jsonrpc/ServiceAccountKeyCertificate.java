/*
 * Describes an account key's certificate: its validity bounds, encoded value, subject, certificate
 * type and a QSCD flag held as an int. getSubject returns the subject's serialized JSON text, and
 * isQSCDKeyPair turns the int flag into a boolean.
 */
package ee.talrolor.smartid.dto.jsonrpc;

import ee.talrolor.smartid.tse.dto.RawJson;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ServiceAccountKeyCertificate implements Serializable {

    public static final int IS_NOT_QSCD_KEYPAIR = 0;
    public static final int IS_QSCD_KEYPAIR = 1;
    public static final String CERTIFICATE_TYPE_ADVANCED = "ADVANCED";
    public static final String CERTIFICATE_TYPE_QUALIFIED = "QUALIFIED";
    private static final long serialVersionUID = -9188611108613342664L;
    private String validSince;
    private String validUntil;
    private String value;
    private RawJson subject;
    private String type;
    /**
     * Compared against the constants above, where 1 means a QSCD key pair and 0 means not.
     */
    private int qscd;

    @AccountKeyCertificateQSCDExtension
    public int getQSCD() {
        return qscd;
    }

    public String getSubject() {
        // A missing subject yields null instead of a NullPointerException.
        if (subject == null) return null;
        return subject.getSerialized();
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

    public boolean isQSCDKeyPair() {
        // Only 1 yields true; 0 and any other number, such as 2, yield false.
        return qscd == IS_QSCD_KEYPAIR;
    }

    @Override
    public String toString() {
        return "ServiceAccountKeyCertificate{" +
                "validSince='" + validSince + '\'' +
                ", validUntil='" + validUntil + '\'' +
                ", subject=" + subject +
                ", type='" + type + '\'' +
                ", value='" + value + '\'' +
                ", qscd='" + qscd + '\'' +
                '}';
    }

    /**
     * Source-only marker placed on getQSCD; the compiler drops it, and it changes nothing at run
     * time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AccountKeyCertificateQSCDExtension {
    }
}
