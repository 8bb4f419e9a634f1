/*
 * Callback pair for a local pending-state check: success carries the response, failure an error,
 * both keyed by the request id.
 */
package ee.talrolor.smartid.tse.inter;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.CheckLocalPendingStateResp;

/**
 * CheckLocalPendingState complete call listener
 */

public interface CheckLocalPendingStateListener extends TSEListener {

    void onCheckLocalPendingStateSuccess(String requestId, CheckLocalPendingStateResp resp);

    void onCheckLocalPendingStateFailed(String requestId, TSEError error);
}
