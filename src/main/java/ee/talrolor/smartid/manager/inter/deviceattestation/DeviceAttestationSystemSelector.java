/*
 * Declares one method that picks and returns a DeviceAttestationManagerImpl.AttestationSystem
 * value.
 */
package ee.talrolor.smartid.manager.inter.deviceattestation;

import ee.talrolor.smartid.manager.impl.deviceattestation.DeviceAttestationManagerImpl;

/**
 * Selects the device attestation system to use
 */

public interface DeviceAttestationSystemSelector {

    DeviceAttestationManagerImpl.AttestationSystem findAndSelectDeviceAttestationWorker();
}
