/*
 * Callback pair for a cancel-transaction call, which receives the CancelTransactionResp on success
 * or a SmartIdError on failure, both keyed by request id.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.CancelTransactionResp;

/**
 * CancelTransaction call complete listener
 */

public interface CancelTransactionListener extends ServiceListener {

    void onCancelTransactionSuccess(String requestId, CancelTransactionResp resp);

    void onCancelTransactionFailed(String requestId, SmartIdError error);
}
