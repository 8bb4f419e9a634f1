/*
 * Carries an account identifier together with a reason and a message for deleting that account.
 * All three values are final and set only by the constructor.
 */
package ee.talrolor.smartid.dto.jsonrpc.param;

import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCParams;

public class DeleteAccountParams extends RPCParams {

    private static final long serialVersionUID = -701388274463953106L;
    private final String  accountUUID;
    private final String  reason;
    private final String  message;

    public DeleteAccountParams(String accountUUID, String reason, String message) {
        this.accountUUID = accountUUID;
        this.reason = reason;
        this.message = message;
    }

    @Override
    public String toString() {
        // The text from the RPCParams superclass is appended after the closing brace, so the
        // output also shows whatever that class prints.
        return "DeleteAccountParams{" +
                "accountUUID='" + accountUUID + '\'' +
                ", reason='" + reason + '\'' +
                ", message='" + message + '\'' +
                "} " + super.toString();
    }

}
