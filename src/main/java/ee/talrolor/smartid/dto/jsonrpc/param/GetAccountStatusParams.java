/*
 * Carries one final account identifier for an account-status query.
 */
package ee.talrolor.smartid.dto.jsonrpc.param;

import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCParams;

public class GetAccountStatusParams extends RPCParams {

    private static final long serialVersionUID = 4315360591060392734L;

    private final String accountUUID;

    public GetAccountStatusParams(String accountUUID) {
        this.accountUUID = accountUUID;
    }

    @Override
    public String toString() {
        return "GetAccountStatusParams{" + "accountUUID='" + accountUUID + '\'' + '}';
    }
}
