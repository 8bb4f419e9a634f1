/*
 * Receives the result of a GetPRNGTestResult request. Success hands over a GetPRNGTestResultResp,
 * failure a SmartIdError, each with the originating request id.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetPRNGTestResultResp;

/**
 * GetPRNGTestResult call complete listener
 */

public interface GetPRNGTestResultListener extends ServiceListener {

    void onGetPRNGTestResultSuccess(String requestId, GetPRNGTestResultResp resp);

    void onGetPRNGTestResultFailed(String requestId, SmartIdError error);
}
