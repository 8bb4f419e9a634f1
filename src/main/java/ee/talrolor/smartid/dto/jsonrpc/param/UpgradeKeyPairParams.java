/*
 * Carries the values for a key-pair upgrade call: account, key type, one-time password, retransmit
 * nonce, known server keys and a client public key. All of these are final. Only freshnessToken
 * can be read and replaced after construction, through its getter and setter. toString prints
 * every field, followed by the RPCParams text.
 */
package ee.talrolor.smartid.dto.jsonrpc.param;

import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCParams;

import java.util.ArrayList;

public class UpgradeKeyPairParams extends RPCParams {

    private static final long serialVersionUID = -8603324855975270347L;

    private final String accountUUID;
    private final String keyType;
    private final String oneTimePassword;
    private final String retransmitNonce;
    /**
     * This is the one non-final field, so a caller can swap in a new freshness token on an
     * existing instance without rebuilding the other six values.
     */
    private String freshnessToken;
    private final ArrayList<String> knownServerKeys;
    private final String clientDhPublicKey;

    /**
     * All seven arguments are stored unchecked. Six are Strings, so their order is not enforced by
     * type.
     */
    public UpgradeKeyPairParams(String accountUUID,
                                String keyType,
                                String oneTimePassword,
                                String retransmitNonce,
                                String freshnessToken,
                                ArrayList<String> knownServerKeys,
                                String clientDhPublicKey) {
        this.accountUUID = accountUUID;
        this.keyType = keyType;
        this.oneTimePassword = oneTimePassword;
        this.retransmitNonce = retransmitNonce;
        this.freshnessToken = freshnessToken;
        // The list reference is kept, not copied, and the field being final does not stop the
        // list's contents from changing.
        this.knownServerKeys = knownServerKeys;
        this.clientDhPublicKey = clientDhPublicKey;
    }

    public String getFreshnessToken() {
        return freshnessToken;
    }

    public void setFreshnessToken(String freshnessToken) {
        this.freshnessToken = freshnessToken;
    }

    @Override
    public String toString() {
        // Every field appears in the output as it is, including oneTimePassword and
        // freshnessToken, and the text from the RPCParams superclass is appended at the end.
        return "UpgradeKeyPairParams{" +
                "accountUUID='" + accountUUID + '\'' +
                ", keyType='" + keyType + '\'' +
                ", oneTimePassword='" + oneTimePassword + '\'' +
                ", retransmitNonce='" + retransmitNonce + '\'' +
                ", freshnessToken='" + freshnessToken + '\'' +
                ", knownServerKeys=" + knownServerKeys +
                ", clientDhPublicKey='" + clientDhPublicKey + '\'' +
                "} " + super.toString();
    }
}
