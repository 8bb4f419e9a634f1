/*
 * Outcome callbacks for a GetDeviceFingerprint request. As a ServiceListener it can be registered
 * by tag in ListenerAccess and fetched back as this type.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetDeviceFingerprintResp;

/**
 * GetDeviceFingerprint call complete listener
 */

public interface GetDeviceFingerprintListener extends ServiceListener {

    void onGetDeviceFingerprintSuccess(String requestId, GetDeviceFingerprintResp resp);

    void onGetDeviceFingerprintFailed(String requestId, SmartIdError error);
}
