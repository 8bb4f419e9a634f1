/*
 * Carries one account identifier for a pending-operation query, set only through the constructor.
 */
package ee.talrolor.smartid.dto.jsonrpc.param;

import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCParams;

public class GetPendingOperationParams extends RPCParams {

    private static final long serialVersionUID = -5040306544661892008L;
    private String accountUUID;

    public GetPendingOperationParams(String accountUUID) {
        this.accountUUID = accountUUID;
    }

    @Override
    public String toString() {
        return "GetPendingOperationParams{" +
                "accountUUID='" + accountUUID + '\'' +
                '}';
    }
}
