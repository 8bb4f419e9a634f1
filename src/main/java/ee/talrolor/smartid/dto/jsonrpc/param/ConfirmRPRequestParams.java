/*
 * Carries an account identifier and an rp request identifier for confirming that request.
 */
package ee.talrolor.smartid.dto.jsonrpc.param;

import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCParams;

public class ConfirmRPRequestParams extends RPCParams {

    private static final long serialVersionUID = 3846550652262398170L;
    private String accountUUID;
    private String rpRequestUUID;

    /**
     * This constructor takes accountUUID first, while GetRPRequestParams takes the request
     * identifier first, so arguments copied between the two calls have to be reordered.
     */
    public ConfirmRPRequestParams(String accountUUID, String rpRequestUUID) {
        this.accountUUID = accountUUID;
        this.rpRequestUUID = rpRequestUUID;
    }

    @Override
    public String toString() {
        return "GetTransactionParams{" +
                "rpRequestUUID='" + rpRequestUUID + '\'' +
                ", accountUUID='" + accountUUID + '\'' +
                '}';
    }
}
