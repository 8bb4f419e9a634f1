/*
 * Base for payloads sent to SZ. A subclass's fields are turned into JSON with the API Gson
 * configuration, then encrypted into a JWE with the given public key and exchange key id.
 */
package ee.talrolor.smartid.tse.inter;

import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.inter.CryptoOp;
import ee.talrolor.smartid.tse.network.TSEAPI;
import ee.talrolor.smartid.tse.util.Log;

import java.io.Serializable;

/**
 * Payload that can be serialized and encrypted.
 * Should be parent for all payload data structures, transmitted to SZ
 */

abstract public class SZPayload implements Serializable {

    private static final long serialVersionUID = 7983967089385921824L;

    public String serializeAndEncrypt(CryptoOp jce, byte[] pubKey, String exchangeKeyId) throws CryptoRuntimeException {
        final String payload = serializeToJSONString();
        Log.getInstance(this).d("serializeAndEncrypt");
        // exchangeKeyId is passed for two parameters, with the fixed "SERVER" value last. Only the
        // method name is logged, not the payload.
        return jce.encryptToTEKEncryptedJWE(payload, pubKey, exchangeKeyId, exchangeKeyId, "SERVER");
    }

    /**
     * Protected so a subclass can override how it is turned into JSON before encryption.
     */
    protected String serializeToJSONString() {
        return TSEAPI.createGSONBuilderForAPIResponses().create().toJson(this);
    }
}
