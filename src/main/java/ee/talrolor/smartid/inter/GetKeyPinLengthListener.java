/*
 * Callback pair for a GetKeyPinLength request. Success delivers a GetKeyPinLengthResp, failure a
 * SmartIdError, and both name the request they belong to.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetKeyPinLengthResp;

/**
 * GetKeyPinLength call complete listener
 */

public interface GetKeyPinLengthListener extends ServiceListener {

    void onGetKeyPinLengthSuccess(String requestId, GetKeyPinLengthResp resp);

    void onGetKeyPinLengthFailed(String requestId, SmartIdError error);
}
