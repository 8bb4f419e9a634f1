package ee.talrolor.smartid.manager.inter.deviceattestation;

/**
 * SafetyDetect device attestation
 */

public interface SafetyDetectDeviceAttestationWorker extends DeviceAttestationWorker {

}
