/*
 * Carries one final transaction identifier for a transaction query.
 */
package ee.talrolor.smartid.dto.jsonrpc.param;

import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCParams;

public class GetTransactionParams extends RPCParams {

    private static final long serialVersionUID = -8518452825384599982L;

    private final String transactionUUID;

    public GetTransactionParams(String transactionUUID) {
        this.transactionUUID = transactionUUID;
    }

    @Override
    public String toString() {
        return "GetTransactionParams{" + "transactionUUID='" + transactionUUID + '\'' + '}';
    }
}
