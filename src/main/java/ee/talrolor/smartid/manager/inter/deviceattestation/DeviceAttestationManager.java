/*
 * Declares making a local nonce, and requesting an attestation for a nonce under a tag with a
 * GetDeviceAttestationListener.
 */
package ee.talrolor.smartid.manager.inter.deviceattestation;

import ee.talrolor.smartid.inter.GetDeviceAttestationListener;

/**
 * Device attestation
 */

public interface DeviceAttestationManager {

    byte[] generateUnsafeLocalAttestationNonceValue();

    void getDeviceAttestation(String tag, byte[] nonce, GetDeviceAttestationListener listener);
}
