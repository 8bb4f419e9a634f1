/*
 * Carries an rp request identifier and an account identifier for creating a transaction from that
 * request.
 */
package ee.talrolor.smartid.dto.jsonrpc.param;

import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCParams;

public class CreateTransactionForRPRequestParams extends RPCParams {

    private static final long serialVersionUID = -5787331335079208190L;

    private final String rpRequestUUID;
    private final String accountUUID;

    /**
     * Both values are final and there are no setters, so an instance cannot change after the
     * constructor runs.
     */
    public CreateTransactionForRPRequestParams(String rpRequestUUID, String accountUUID) {
        this.rpRequestUUID = rpRequestUUID;
        this.accountUUID = accountUUID;
    }

    @Override
    public String toString() {
        return "CreateTransactionForRPRequestParams{" +
                ", rpRequestUUID='" + rpRequestUUID + '\'' +
                ", accountUUID='" + accountUUID + '\'' +
                '}';
    }
}
