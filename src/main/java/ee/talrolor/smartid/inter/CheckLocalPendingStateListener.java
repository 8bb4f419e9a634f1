/*
 * Callback pair for a check of the local pending state, which delivers the
 * CheckLocalPendingStateResp or a SmartIdError tagged with the request id.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.CheckLocalPendingStateResp;

/**
 * CheckLocalPendingState call complete listener
 */

public interface CheckLocalPendingStateListener extends ServiceListener {

    void onCheckLocalPendingStateSuccess(String requestId, CheckLocalPendingStateResp resp);

    void onCheckLocalPendingStateFailed(String requestId, SmartIdError error);
}
