/*
 * Callback pair for cancelling an RP request, which reports either the CancelRPRequestResp or a
 * SmartIdError together with the request id.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.CancelRPRequestResp;

/**
 * CancelRPRequest call complete listener
 */

public interface CancelRPRequestListener extends ServiceListener {

    void onCancelRPRequestSuccess(String requestId, CancelRPRequestResp resp);

    void onCancelRPRequestFailed(String requestId, SmartIdError error);
}
