/*
 * Callback pair for confirming a transaction; the request id ties each callback to its call, with
 * a response on success or an error on failure.
 */
package ee.talrolor.smartid.tse.inter;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ConfirmTransactionResp;

/**
 * ConfirmTransaction complete call listener
 */

public interface ConfirmTransactionListener extends TSEListener {

    void onConfirmTransactionSuccess(String requestId, ConfirmTransactionResp resp);

    void onConfirmTransactionFailed(String requestId, TSEError error);
}
