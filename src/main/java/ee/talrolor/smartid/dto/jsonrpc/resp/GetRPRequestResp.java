/*
 * Describes an RP request: the account it belongs to, its UUID, the RP name, the request type and
 * a time-to-live value, all fixed at construction and read through getters.
 * GetPendingOperationResp holds one of these when the pending operation is an RP request.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

public class GetRPRequestResp extends BaseResp {

    private static final long serialVersionUID = 208380278217400734L;

    private final String accountUUID;
    private final String rpRequestUUID;
    private final String rpName;
    private final String requestType;
    /**
     * Stored exactly as passed; the constructor does not reject zero or negative values.
     */
    private final long ttlSec;

    public GetRPRequestResp(String id, String accountUUID, String rpRequestUUID, String rpName, String requestType,
                            long ttlSec) {
        super(id);
        this.accountUUID = accountUUID;
        this.rpRequestUUID = rpRequestUUID;
        this.rpName = rpName;
        this.requestType = requestType;
        this.ttlSec = ttlSec;
    }

    public String getAccountUUID() {
        return accountUUID;
    }

    public String getRequestType() {
        return requestType;
    }

    public String getRpName() {
        return rpName;
    }

    public String getRpRequestUUID() {
        return rpRequestUUID;
    }

    public long getTtlSec() {
        return ttlSec;
    }

    @Override
    public String toString() {
        return "GetRPRequestResp{" +
            "accountUUID='" + accountUUID + '\'' +
            ", rpRequestUUID='" + rpRequestUUID + '\'' +
            ", rpName='" + rpName + '\'' +
            ", requestType='" + requestType + '\'' +
            ", ttlSec=" + ttlSec +
            "} " + super.toString();
    }
}
