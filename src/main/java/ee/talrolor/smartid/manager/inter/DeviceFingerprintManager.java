/*
 * Declares the device fingerprint both as a direct String and through a
 * GetDeviceFingerprintListener under a request id.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.inter.GetDeviceFingerprintListener;

/**
 * The fingerprint that identifies this app installation on this device
 */

public interface DeviceFingerprintManager {

    String getDeviceFingerPrint();

    void getDeviceFingerprint(String requestId, GetDeviceFingerprintListener theListener);
}
