/*
 * Callback pair for a GetRegistrationToken request. Success carries a GetRegistrationTokenResp,
 * failure a SmartIdError, and both receive the id of the request they close.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetRegistrationTokenResp;

/**
 * GetRegistrationToken call complete listener
 */

public interface GetRegistrationTokenListener extends ServiceListener {

    void onGetRegistrationTokenSuccess(String requestId, GetRegistrationTokenResp resp);

    void onGetRegistrationTokenFailed(String requestId, SmartIdError error);
}
