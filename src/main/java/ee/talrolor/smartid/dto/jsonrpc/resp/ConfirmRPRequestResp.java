/*
 * Result of confirming an RP request, holding the request id together with the account UUID and RP
 * request UUID exactly as passed in.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

@SuppressWarnings("unused")
public class ConfirmRPRequestResp extends BaseResp {

    private static final long serialVersionUID = 2634908682589964816L;

    private final String accountUUID;
    private final String rpRequestUUID;

    public ConfirmRPRequestResp(String id, String accountUUID, String rpRequestUUID) {
        super(id);
        this.accountUUID = accountUUID;
        this.rpRequestUUID = rpRequestUUID;
    }

    public String getAccountUUID() {
        return accountUUID;
    }

    public String getRPRequestUUID() {
        return rpRequestUUID;
    }

    /**
     * Prints only the two UUIDs; it does not append super.toString(), so the request id is absent
     * from the output.
     */
    @Override
    public String toString() {
        return "ConfirmRPRequestResp{" +
            "accountUUID='" + accountUUID + '\'' +
            ", rpRequestUUID='" + rpRequestUUID + '\'' +
            '}';
    }
}
