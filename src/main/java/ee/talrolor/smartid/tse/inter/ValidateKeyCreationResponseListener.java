/*
 * Callback pair for validating a key creation response, reporting the validation response on
 * success or a TSEError on failure, keyed by request id.
 */
package ee.talrolor.smartid.tse.inter;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ValidateKeyCreationResp;

/**
 * ValidateKeyCreationResponse complete call listener
 */

public interface ValidateKeyCreationResponseListener extends TSEListener {

    void onValidateKeyCreationResponseSuccess(String requestId, ValidateKeyCreationResp resp);

    void onValidateKeyCreationResponseFailed(String requestId, TSEError error);
}
