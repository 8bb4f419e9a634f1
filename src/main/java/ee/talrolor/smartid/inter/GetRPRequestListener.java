/*
 * Outcome of a GetRPRequest request: a GetRPRequestResp on success, a SmartIdError on failure,
 * each paired with the request id.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetRPRequestResp;

/**
 * GetRPRequest call complete listener
 */

public interface GetRPRequestListener extends ServiceListener {

    void onGetRPRequestSuccess(String requestId, GetRPRequestResp resp);

    void onGetRPRequestFailed(String requestId, SmartIdError error);
}
