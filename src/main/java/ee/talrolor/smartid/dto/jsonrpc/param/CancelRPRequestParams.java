/*
 * Carries the two identifiers needed to cancel an rp request, both fixed by the constructor.
 */
package ee.talrolor.smartid.dto.jsonrpc.param;

import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCParams;

public class CancelRPRequestParams extends RPCParams {

    private static final long serialVersionUID = -3542708611770457413L;

    private String rpRequestUUID;
    private String accountUUID;

    /**
     * The first argument is the request identifier and the second is the account. Both are
     * Strings, so swapping them still compiles.
     */
    public CancelRPRequestParams(String rpRequestUUID, String accountUUID) {
        this.rpRequestUUID = rpRequestUUID;
        this.accountUUID = accountUUID;
    }

    @Override
    public String toString() {
        return "CancelRPRequestParams{" +
                "rpRequestUUID='" + rpRequestUUID + '\'' +
                ", accountUUID='" + accountUUID + '\'' +
                '}';
    }
}
