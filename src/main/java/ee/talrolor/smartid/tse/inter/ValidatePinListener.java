/*
 * Callback pair for PIN validation, delivering the response or a TSEError under the originating
 * request id.
 */
package ee.talrolor.smartid.tse.inter;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ValidatePinResp;

/**
 * ValidatePin call complete listener.
 */

public interface ValidatePinListener extends TSEListener {

    void onValidatePinSuccess(String requestId, ValidatePinResp resp);

    void onValidatePinFailed(String requestId, TSEError error);
}
