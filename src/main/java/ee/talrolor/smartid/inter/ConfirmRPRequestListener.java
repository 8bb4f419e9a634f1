/*
 * Callback pair for confirming an RP request, which passes either the ConfirmRPRequestResp or a
 * SmartIdError along with the request id.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.ConfirmRPRequestResp;

/**
 * ConfirmRPRequest call complete listener
 */

public interface ConfirmRPRequestListener extends ServiceListener {

    void onConfirmRPRequestSuccess(String requestId, ConfirmRPRequestResp resp);

    void onConfirmRPRequestFailed(String requestId, SmartIdError error);
}
