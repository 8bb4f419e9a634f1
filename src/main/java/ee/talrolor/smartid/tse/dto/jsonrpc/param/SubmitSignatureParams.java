/*
 * Immutable parameters for submitting a signature: an account UUID, request data with its
 * encoding, a freshness token and a transaction UUID, all set once in the constructor. Only the
 * transaction UUID can be read back, through its getter.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.param;

import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCParams;

public class SubmitSignatureParams extends RPCParams {
    private static final long serialVersionUID = 1031614366956030996L;

    private final String accountUUID;
    private final String requestData;
    private final String requestDataEncoding;
    private final String freshnessToken;
    /**
     * The only field with a getter; the other four are written once and never read within the
     * class.
     */
    private final String transactionUUID;

    public SubmitSignatureParams(String accountUUID, String requestData, String requestDataEncoding, String freshnessToken, String transactionUUID) {
        this.accountUUID = accountUUID;
        this.requestData = requestData;
        this.requestDataEncoding = requestDataEncoding;
        this.freshnessToken = freshnessToken;
        this.transactionUUID = transactionUUID;
    }

    public String getTransactionUUID() {
        return transactionUUID;
    }

    @Override
    public String toString() {
        // Ends with super.toString(), which gives Object's default text because RPCParams has no
        // override.
        return "SubmitSignatureParams{" +
            "accountUUID='" + accountUUID + '\'' +
            ", requestData='" + requestData + '\'' +
            ", requestDataEncoding='" + requestDataEncoding + '\'' +
            ", freshnessToken='" + freshnessToken + '\'' +
            ", transactionUUID='" + transactionUUID + '\'' +
            "} " + super.toString();
    }
}
