/*
 * Callback pair for an encrypt-key call, delivering its response or a TSEError under the
 * originating request id.
 */
package ee.talrolor.smartid.tse.inter;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.EncryptKeyResp;

/**
 * EncryptKey complete call listener
 */

public interface EncryptKeyListener extends TSEListener {

    void onEncryptKeySuccess(String requestId, EncryptKeyResp resp);

    void onEncryptKeyFailed(String requestId, TSEError error);
}
