/*
 * Reports a pending operation for a request id as a transaction result, an RP request result, or
 * both. isTransaction and isRPRequest tell which is set by checking for null.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

public class GetPendingOperationResp extends BaseResp {

    private static final long serialVersionUID = 9147816846732201376L;

    private final GetTransactionResp transactionResp;

    private final GetRPRequestResp rpRequestResp;

    /**
     * Neither argument is checked, so both, one or none may be set; the two predicates are
     * independent and can both be true or both be false.
     */
    public GetPendingOperationResp(String id, GetTransactionResp transactionResp, GetRPRequestResp rpRequestResp) {
        super(id);
        this.transactionResp = transactionResp;
        this.rpRequestResp = rpRequestResp;
    }

    public GetRPRequestResp getRpRequestResp() {
        return rpRequestResp;
    }

    public GetTransactionResp getTransactionResp() {
        return transactionResp;
    }

    public boolean isRPRequest() {
        return rpRequestResp != null;
    }

    public boolean isTransaction() {
        return transactionResp != null;
    }

    @Override
    public String toString() {
        return "GetPendingOperationResp{" +
            "transactionResp=" + transactionResp +
            ", rpRequestResp=" + rpRequestResp +
            '}';
    }
}
