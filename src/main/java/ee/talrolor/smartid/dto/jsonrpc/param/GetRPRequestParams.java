/*
 * Carries an rp request identifier and an account identifier for fetching that request.
 */
package ee.talrolor.smartid.dto.jsonrpc.param;

import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCParams;

public class GetRPRequestParams extends RPCParams {

    private static final long serialVersionUID = 3846550652262398170L;
    private final String accountUUID;
    private final String rpRequestUUID;

    /**
     * The request identifier comes first here, which is the reverse of the ConfirmRPRequestParams
     * constructor.
     */
    public GetRPRequestParams(String rpRequestUUID, String accountUUID) {
        this.rpRequestUUID = rpRequestUUID;
        this.accountUUID = accountUUID;
    }

    @Override public String toString() {
        return "GetRPRequestParams{" + "rpRequestUUID='" + rpRequestUUID + '\'' + ", accountUUID='" + accountUUID + '\'' +
                '}';
    }
}
