/*
 * Holds one registration status record from a JSON-RPC reply: a state, an optional result code,
 * timeout source and missing approval, plus a document number and its capability list. The string
 * constants name the values these fields are compared against elsewhere; this class never checks a
 * field against them. Beyond the plain getters, only isValid and toString read the fields, and
 * isValid needs just the document number and the state.
 */
package ee.talrolor.smartid.dto.jsonrpc;

import android.text.TextUtils;

import ee.talrolor.smartid.tse.inter.Validatable;

import java.io.Serializable;
import java.util.Arrays;

public class GetAccountStatusRegistration implements Serializable, Validatable {
    private static final long serialVersionUID = -771870846957947280L;
    private String state;
    private String resultCode;
    private String timeoutSource;
    private String missingApproval;
    private String documentNumber;
    /**
     * May be null; the getter returns it as is, and toString prints "null" for it.
     */
    private String[] documentCapabilities;

    public static final String STATE_CSRS_CREATED = "CSRS_CREATED";
    public static final String STATE_CERTIFICATION = "CERTIFICATION";
    public static final String STATE_WAITING_APPROVAL = "WAITING_APPROVAL";
    public static final String STATE_DOCUMENT_CREATED = "DOCUMENT_CREATED";
    public static final String STATE_COMPLETE = "COMPLETE";
    public static final String RESULT_CODE_OK = "OK";
    public static final String RESULT_CODE_CA_REFUSED = "CA_REFUSED";
    public static final String RESULT_CODE_POOR_KEY = "POOR_KEY";
    public static final String RESULT_CODE_KEY_LOCKED = "KEY_LOCKED";
    public static final String RESULT_CODE_TIMEOUT = "TIMEOUT";
    public static final String RESULT_CODE_OTHER = "CA_REFUSED";
    public static final String TIMEOUT_SOURCE_CSR = "CSR";
    public static final String TIMEOUT_SOURCE_CA = "CA";
    public static final String TIMEOUT_SOURCE_APPROVAL = "APPROVAL";
    public static final String TIMEOUT_SOURCE_OTHER = "CA";
    public static final String MISSING_APPROVAL_RA = "RA";
    public static final String MISSING_APPROVAL_RA_BANK = "RA_BANK";
    public static final String MISSING_APPROVAL_RA_PORTAL = "RA_PORTAL";
    public static final String MISSING_APPROVAL_LEGAL_GUARDIAN = "LEGAL_GUARDIAN";
    public static final String MISSING_APPROVAL_KEY_VERIFIER = "KEY_VERIFIER";
    public static final String MISSING_APPROVAL_OTHER = "RA";

    /**
     * Returns the held array itself, not a copy, so a caller that changes its elements changes
     * this object and its toString output.
     */
    public String[] getDocumentCapabilities() {
        return documentCapabilities;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public String getMissingApproval() {
        return missingApproval;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getState() {
        return state;
    }

    public String getTimeoutSource() {
        return timeoutSource;
    }

    @Override
    public boolean isValid() {
        // TextUtils.isEmpty treats both null and "" as empty. A record with state "COMPLETE" but
        // no document number therefore fails, while resultCode, timeoutSource, missingApproval and
        // the capabilities may all be absent.
        return !TextUtils.isEmpty(this.getDocumentNumber()) && !TextUtils.isEmpty(this.getState());
    }

    public String toString() {
        // Arrays.toString prints the capability elements, such as [a, b], instead of an array
        // identity hash.
        return "GetAccountStatusRegistration{"
                + "documentNumber='" + documentNumber + '\'' +
                ", state='" + state + '\'' +
                ", resultCode='" + resultCode + '\'' +
                ", timeoutSource='" + timeoutSource + '\'' +
                ", missingApproval='" + missingApproval + '\'' +
                ", documentCapabilities='" + Arrays.toString(documentCapabilities) + '\'' +
                '}';
    }
}
