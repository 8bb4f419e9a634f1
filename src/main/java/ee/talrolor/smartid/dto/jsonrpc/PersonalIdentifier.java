/*
 * Describes a personal identifier as an issuer, a scheme, a value and a semantic ID. isValid
 * combines three checks: the scheme must be one of the four scheme constants, issuer and value
 * must be non-empty, and the value must fit in 64 bytes once UTF-8 encoded. personSemanticID is
 * never checked.
 */
package ee.talrolor.smartid.dto.jsonrpc;

import android.text.TextUtils;

import ee.talrolor.smartid.util.Util;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PersonalIdentifier implements Serializable {
    private static final long serialVersionUID = -6741255815027212128L;


    private String issuer;
    private String scheme;
    private String value;
    private String personSemanticID;

    public static final String PERSONAL_IDENTIFIER_SCHEME_ETSI_IDC = "ETSI_IDC";
    public static final String PERSONAL_IDENTIFIER_SCHEME_ETSI_PAS = "ETSI_PAS";
    public static final String PERSONAL_IDENTIFIER_SCHEME_ETSI_PNO = "ETSI_PNO";
    public static final String PERSONAL_IDENTIFIER_SCHEME_PRIVATE = "PRIVATE";
    /**
     * The limit counts encoded bytes, not characters: 64 ASCII characters pass, but 33 two-byte
     * characters such as "ä" make 66 bytes and fail.
     */
    static final int MAX_VALUE_UTF_8_ENCODED_BYTE_LENGTH_INCLUSIVE = 64;

    private boolean isValueLessOrEqualToMaxByteSize() {
        return Util.getByteCountInUTF8(value) <= MAX_VALUE_UTF_8_ENCODED_BYTE_LENGTH_INCLUSIVE;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getPersonSemanticID() {
        return personSemanticID;
    }

    public String getScheme() {
        return scheme;
    }

    public String getValue() {
        return value;
    }

    public boolean isValid() {
        // The empty-value test runs before the byte count because && stops at the first false, so
        // from here the byte count is never taken of a null value.
        return isValidScheme() && !TextUtils.isEmpty(issuer) && !TextUtils.isEmpty(value)
                && isValueLessOrEqualToMaxByteSize();
    }

    public boolean isValidScheme() {
        // Needed before the switch, because switching on a null String throws
        // NullPointerException.
        if (TextUtils.isEmpty(scheme)) {
            return false;
        }
        // Matching is exact and case-sensitive, so "etsi_pno" or any unlisted scheme falls through
        // to false.
        switch (scheme) {
            case PERSONAL_IDENTIFIER_SCHEME_ETSI_IDC:
            case PERSONAL_IDENTIFIER_SCHEME_ETSI_PNO:
            case PERSONAL_IDENTIFIER_SCHEME_ETSI_PAS:
            case PERSONAL_IDENTIFIER_SCHEME_PRIVATE:
                return true;
        }

        return false;
    }

    public String toString() {
        return "PersonalIdentifier{"
                + "scheme='" + scheme + '\'' +
                ", issuer='" + issuer + '\'' +
                ", value='" + value + '\'' +
                ", personSemanticID='" + personSemanticID + '\'' +
                '}';
    }

    /**
     * Source-retention marker with no members: the compiler discards it, so it has no effect at
     * run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PersonalIdentifierScheme {
    }
}
