/*
 * Callbacks for a GetTransaction request. Success carries the GetTransactionResp and failure a
 * SmartIdError, each alongside the id of the request.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetTransactionResp;

/**
 * GetTransaction call complete listener
 */

public interface GetTransactionListener extends ServiceListener {

    void onGetTransactionSuccess(String requestId, GetTransactionResp resp);

    void onGetTransactionFailed(String requestId, SmartIdError error);
}
