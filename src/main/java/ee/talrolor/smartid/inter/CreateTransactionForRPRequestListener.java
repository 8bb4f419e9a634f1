/*
 * Callback pair for creating a transaction for an RP request: success receives a
 * CreateTransactionForRpRequestResp and failure a SmartIdError, each with the call's request id.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.CreateTransactionForRpRequestResp;

/**
 * CreateTransactionForRPRequest call complete listener
 */

public interface CreateTransactionForRPRequestListener extends ServiceListener {

    void onCreateTransactionForRPRequestSuccess(String requestId, CreateTransactionForRpRequestResp resp);

    void onCreateTransactionForRPRequestFailed(String requestId, SmartIdError error);
}
