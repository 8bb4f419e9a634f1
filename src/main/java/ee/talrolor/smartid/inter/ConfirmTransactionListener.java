/*
 * Callback pair for a confirm-transaction call; its success response type comes from the tse
 * package, and failure gives a SmartIdError with the request id.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ConfirmTransactionResp;

/**
 * ConfirmTransaction call complete listener
 */

public interface ConfirmTransactionListener extends ServiceListener {

    void onConfirmTransactionSuccess(String requestId, ConfirmTransactionResp resp);

    void onConfirmTransactionFailed(String requestId, SmartIdError error);
}
