/*
 * Receives the course of one key generation request: progress as current out of total while it
 * runs, then the GenerateKeysResp on success or a SmartIdError on failure, each with the request
 * id.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.GenerateKeysResp;

/**
 * GenerateKeys call complete listener
 */

public interface GenerateKeysListener extends ServiceListener {

    /**
     * Key generation progress during the key generation process lifetime
     */
    void onGenerateKeysProgress(String requestId, int current, int total);

    void onGenerateKeysSuccess(String requestId, GenerateKeysResp resp);

    void onGenerateKeysFailed(String requestId, SmartIdError error);
}
