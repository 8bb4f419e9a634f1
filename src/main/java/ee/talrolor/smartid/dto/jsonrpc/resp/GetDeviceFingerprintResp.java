/*
 * Pairs a request id with a device fingerprint string, which is stored without checks and returned
 * as is; toString prints the fingerprint in quotes followed by the base response's text.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

public class GetDeviceFingerprintResp extends BaseResp {

    private static final long serialVersionUID = 1366839458228323689L;

    private final String deviceFingerprint;

    public GetDeviceFingerprintResp(String id, String deviceFingerprint) {
        super(id);
        this.deviceFingerprint = deviceFingerprint;
    }

    public String getDeviceFingerprint() {
        return deviceFingerprint;
    }

    @Override
    public String toString() {
        return "GetDeviceFingerprintResp{" +
                "deviceFingerprint='" + deviceFingerprint + '\'' +
                "} " + super.toString();
    }
}
