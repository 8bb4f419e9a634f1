/*
 * Callback pair for a GetAccountStatus request. Success carries the GetAccountStatusResp and
 * failure a SmartIdError, and both receive the id of the request they answer.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountStatusResp;

/**
 * GetAccountStatus call complete listener
 */

public interface GetAccountStatusListener extends ServiceListener {

    void onGetAccountStatusSuccess(String requestId, GetAccountStatusResp resp);

    void onGetAccountStatusFailed(String requestId, SmartIdError error);
}
