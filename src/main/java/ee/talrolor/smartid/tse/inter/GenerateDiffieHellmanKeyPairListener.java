/*
 * Callback pair for Diffie-Hellman key pair generation, reporting the generated response or a
 * TSEError for the given request id.
 */
package ee.talrolor.smartid.tse.inter;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.GenerateDiffieHellmanKeyPairResp;

/**
 * GenerateDiffieHellmanKeyPair complete call listener
 */

public interface GenerateDiffieHellmanKeyPairListener extends TSEListener {

    void onGenerateDiffieHellmanKeyPairSuccess(String requestId, GenerateDiffieHellmanKeyPairResp resp);

    void onGenerateDiffieHellmanKeyPairFailed(String requestId, TSEError error);
}
