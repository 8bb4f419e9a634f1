/*
 * Extends the clone-detection result with a CSR transaction UUID, stored alongside the inherited
 * response data and encoding.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.result;

/**
 * SubmitClientSecondPart result data structure
 *
 */

public class SubmitClientSecondPartResult extends RefreshCloneDetectionResult {

    private static final long serialVersionUID = -1347197545797833704L;

    /**
     * This field is not part of the inherited isValid check. A result with data and encoding but a
     * null UUID still counts as valid.
     */
    private String csrTransactionUUID;

    /**
     * Default constructor
     */
    public SubmitClientSecondPartResult() {
        super();
    }

    /**
     * Getter
     *
     * @return csrTransactionUUID
     */
    public String getCsrTransactionUUID() {
        return csrTransactionUUID;
    }

    @Override
    public String toString() {
        return "SubmitClientSecondPartResult{} " + super.toString();
    }

    /**
     * Value-filling constructor
     *
     * @param responseData
     * @param responseDataEncoding
     * @param csrTransactionUUID
     */
    public SubmitClientSecondPartResult(String responseData, String responseDataEncoding, String csrTransactionUUID) {
        // The parent stores the data and encoding first, then the UUID is set here.
        super(responseData, responseDataEncoding);
        this.csrTransactionUUID = csrTransactionUUID;
    }
}
