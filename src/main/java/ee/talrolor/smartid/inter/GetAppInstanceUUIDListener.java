/*
 * Callbacks for a GetAppInstanceUUID request. Like every service listener it extends
 * ServiceListener, so ListenerAccess can keep it under a tag and hand it back by type.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAppInstanceUUIDResp;

/**
 * GetAppInstanceUUID call complete listener
 */

public interface GetAppInstanceUUIDListener extends ServiceListener {

    void onGetAppInstanceUUIDSuccess(String requestId, GetAppInstanceUUIDResp resp);

    void onGetAppInstanceUUIDFailed(String requestId, SmartIdError error);
}
