/*
 * Callback pair for an encrypt-keys call: success delivers the EncryptKeysResp and failure a
 * SmartIdError, each with the request id.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.EncryptKeysResp;

/**
 * EncryptKeys call complete listener
 */

public interface EncryptKeysListener extends ServiceListener {

    void onEncryptKeysSuccess(String requestId, EncryptKeysResp resp);

    void onEncryptKeysFailed(String requestId, SmartIdError error);
}
