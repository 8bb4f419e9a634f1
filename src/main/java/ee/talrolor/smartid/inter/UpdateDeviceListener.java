/*
 * Outcome of an UpdateDevice request: an UpdateDeviceResp when it succeeds, a SmartIdError when it
 * fails, each with the request id.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.UpdateDeviceResp;

/**
 * UpdateDevice call complete listener
 */

public interface UpdateDeviceListener extends ServiceListener {

    void onUpdateDeviceSuccess(String requestId, UpdateDeviceResp resp);

    void onUpdateDeviceFailed(String requestId, SmartIdError error);
}
