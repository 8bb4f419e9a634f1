/*
 * Extra payload of an RPC error, holding the AccountKeyStatus of the key involved; the no-argument
 * constructor leaves it null.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.base;

import ee.talrolor.smartid.tse.dto.jsonrpc.AccountKeyStatus;

import java.io.Serializable;

public class RPCErrorData implements Serializable {
    private static final long serialVersionUID = 5658436703863964798L;

    private AccountKeyStatus keyInfo;

    public RPCErrorData() {
    }

    public RPCErrorData(AccountKeyStatus keyInfo) {
        this.keyInfo = keyInfo;
    }

    /**
     * Reads the keyInfo field; the getter's name differs from the field's name.
     */
    public AccountKeyStatus getKeyStatusInfo() {
        return keyInfo;
    }

    @Override
    public String toString() {
        return "RPCErrorData{" +
            "keyInfo=" + keyInfo +
            '}';
    }
}
