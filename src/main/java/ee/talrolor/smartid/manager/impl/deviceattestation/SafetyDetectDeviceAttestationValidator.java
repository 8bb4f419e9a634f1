/*
 * Contract for checking a SafetyDetect JWS response against the nonce that was sent and wrapping
 * the verdict in a worker result.
 */
package ee.talrolor.smartid.manager.impl.deviceattestation;

public interface SafetyDetectDeviceAttestationValidator {
    DeviceAttestationWorkerResult validateAttestationResponse(String jwsResult, byte[] originalNonce);
}
