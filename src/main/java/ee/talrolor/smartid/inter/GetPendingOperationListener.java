/*
 * Callbacks for a GetPendingOperation request. Being a ServiceListener, it can be stored under a
 * tag with ListenerAccess.setListener and looked up again when the answer is ready.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetPendingOperationResp;

/**
 * GetPendingOperation call complete listener
 */

public interface GetPendingOperationListener extends ServiceListener {

    void onGetPendingOperationSuccess(String requestId, GetPendingOperationResp resp);

    void onGetPendingOperationFailed(String requestId, SmartIdError error);
}
