/*
 * Carries a transaction identifier, an account identifier and a free-text reason for cancelling
 * that transaction.
 */
package ee.talrolor.smartid.dto.jsonrpc.param;

import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCParams;

public class CancelTransactionParams extends RPCParams {

    private static final long serialVersionUID = -3542708611770457413L;

    private String transactionUUID;
    private String accountUUID;
    /**
     * Only reason is declared final, but there are no setters, so all three fields keep their
     * constructor values.
     */
    private final String reason;

    /**
     * The arguments are stored as given, with no null or format checks.
     */
    public CancelTransactionParams(String transactionUUID, String accountUUID, String reason) {
        this.transactionUUID = transactionUUID;
        this.accountUUID = accountUUID;
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "CancelTransactionParams{" +
                "transactionUUID='" + transactionUUID + '\'' +
                ", accountUUID='" + accountUUID + '\'' +
                ", reason='" + reason + '\'' +
                '}';
    }
}
