package ee.talrolor.smartid.tse.inter;

import ee.talrolor.smartid.cryptolib.dto.TestResult;
import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.GenerateKeysResp;

/**
 * GenerateKeys complete call listener
 */

public interface GenerateKeysListener extends TSEListener {

    /**
     * Key generation progress during the key generation process lifetime
     *
     * @param current
     * @param total
     */
    void onGenerateKeysProgress(String requestId, int current, int total);

    /**
     * Runtime PRNG testing results update
     *
     * @param results
     */
    void onGenerateKeysPRNGTestUpdate(String requestId, TestResult[] results);

    /**
     * Keys generation successful finish call
     *
     * @param resp
     */
    void onGenerateKeysSuccess(String requestId, GenerateKeysResp resp);

    /**
     * Keys generation failed due to generic error
     *
     * @param error
     */
    void onGenerateKeysFailed(String requestId, TSEError error);
}
