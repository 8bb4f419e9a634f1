/*
 * Request parameters naming an account and a key type for a new freshness token. Its fields are
 * set through setters, so it stays mutable, unlike the other params classes whose fields are
 * final.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.param;

import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCParams;

public class NewFreshnessTokenParams extends RPCParams {
    private static final long serialVersionUID = 9131628772852811726L;

    private String accountUUID;
    private String keyType;

    public void setAccountUUID(String accountUUID) {
        this.accountUUID = accountUUID;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    @Override
    public String toString() {
        return "NewFreshnessTokenParams{" +
            "accountUUID='" + accountUUID + '\'' +
            ", keyType='" + keyType + '\'' +
            '}';
    }
}
