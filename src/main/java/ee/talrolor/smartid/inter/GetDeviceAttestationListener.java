/*
 * Reports the end of a GetDeviceAttestation request: the GetDeviceAttestationResp when it
 * succeeds, or a SmartIdError when it fails, both tagged with the request id.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetDeviceAttestationResp;

/**
 * GetDeviceAttestation call complete listener
 */

public interface GetDeviceAttestationListener extends ServiceListener {

    void onGetDeviceAttestationSuccess(String requestId, GetDeviceAttestationResp resp);

    void onGetDeviceAttestationFailed(String requestId, SmartIdError error);
}
