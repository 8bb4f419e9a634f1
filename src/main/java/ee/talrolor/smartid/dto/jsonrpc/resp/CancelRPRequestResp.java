/*
 * Result of cancelling an RP request, holding the request id plus the UUIDs of the RP request and
 * its account; the values are stored as given, without checks.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

@SuppressWarnings("unused")
public class CancelRPRequestResp extends BaseResp {

    private static final long serialVersionUID = 7052926748667185963L;

    private final String rpRequestUUID;
    private final String accountUUID;

    public CancelRPRequestResp(String id, String rpRequestUUID, String accountUUID) {
        super(id);
        this.rpRequestUUID = rpRequestUUID;
        this.accountUUID = accountUUID;
    }

    public String getAccountUUID() {
        return accountUUID;
    }

    public String getRpRequestUUID() {
        return rpRequestUUID;
    }

    /**
     * The output ends with super.toString(), so the base response's text follows the two UUIDs.
     */
    @Override
    public String toString() {
        return "CancelRPRequestResp{" +
                "rpRequestUUID='" + rpRequestUUID + '\'' +
                ", accountUUID='" + accountUUID + '\'' +
                "} " + super.toString();
    }
}
