/*
 * Holds key material from the server as strings: a composite modulus with its bit length, the
 * server's Diffie-Hellman public key, a message with its encoding, response data with its
 * encoding, and a freshness token. There are only getters, so the fields stay at Java defaults
 * (null, 0) unless they are set without these methods.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc;

import java.io.Serializable;

public class KeyData implements Serializable {
    private static final long serialVersionUID = 5237213569545559241L;

    private String compositeModulus;
    /**
     * The bit length is stored apart from the modulus string; 0 means it was never set.
     */
    private int compositeModulusBits;

    private String serverDhPublicKey;
    /**
     * Each payload and its encoding are stored side by side, and no method here decodes the
     * payload.
     */
    private String serverDhMessageEncoding;
    private String serverDhMessage;

    private String responseDataEncoding;
    private String responseData;

    private String freshnessToken;

    public String getCompositeModulus() {
        return compositeModulus;
    }

    public int getCompositeModulusBits() {
        return compositeModulusBits;
    }

    public String getFreshnessToken() {
        return freshnessToken;
    }

    public String getResponseData() {
        return responseData;
    }

    public String getResponseDataEncoding() {
        return responseDataEncoding;
    }

    public String getServerDhMessage() {
        return serverDhMessage;
    }

    public String getServerDhMessageEncoding() {
        return serverDhMessageEncoding;
    }

    public String getServerDhPublicKey() {
        return serverDhPublicKey;
    }

    @Override
    public String toString() {
        return "KeyData{" +
            "compositeModulus='" + compositeModulus + '\'' +
            ", compositeModulusBits=" + compositeModulusBits +
            ", serverDhPublicKey='" + serverDhPublicKey + '\'' +
            ", serverDhMessageEncoding='" + serverDhMessageEncoding + '\'' +
            ", serverDhMessage='" + serverDhMessage + '\'' +
            ", responseDataEncoding='" + responseDataEncoding + '\'' +
            ", responseData='" + responseData + '\'' +
            ", freshnessToken='" + freshnessToken + '\'' +
            '}';
    }
}
