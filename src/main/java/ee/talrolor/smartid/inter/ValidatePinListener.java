/*
 * Receives the answer to a ValidatePin request. Its success type, ValidatePinResp, comes from the
 * TSE response package rather than the service one.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ValidatePinResp;

/**
 * ValidatePin call complete listener
 */

public interface ValidatePinListener extends ServiceListener {

    void onValidatePinSuccess(String requestId, ValidatePinResp resp);

    void onValidatePinFailed(String requestId, SmartIdError error);
}
