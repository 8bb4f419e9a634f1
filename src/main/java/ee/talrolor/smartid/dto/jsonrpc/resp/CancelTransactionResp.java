/*
 * Result of cancelling a transaction: pairs the request id with the transaction's UUID, which is
 * stored unchanged and exposed through one getter; toString appends the base response's text after
 * the UUID.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

public class CancelTransactionResp extends BaseResp {

    private static final long serialVersionUID = 7052926748667185963L;

    private final String transactionUUID;

    public CancelTransactionResp(String id, String transactionUUID) {
        super(id);
        this.transactionUUID = transactionUUID;
    }

    public String getTransactionUUID() {
        return transactionUUID;
    }

    @Override
    public String toString() {
        return "CancelTransactionResp{" +
                "transactionUUID='" + transactionUUID + '\'' +
                "} " + super.toString();
    }
}
