package ee.talrolor.smartid.manager.inter.deviceattestation;

/**
 * SafetyNet device attestation
 */

public interface SafetyNetDeviceAttestationWorker extends DeviceAttestationWorker {

}
