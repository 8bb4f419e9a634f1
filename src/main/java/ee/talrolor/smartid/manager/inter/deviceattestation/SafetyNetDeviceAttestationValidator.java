/*
 * Declares checking a SafetyNet JWS result String against the nonce that was sent, returning a
 * DeviceAttestationWorkerResult, as the SafetyDetect validator does for its result.
 */
package ee.talrolor.smartid.manager.inter.deviceattestation;

import ee.talrolor.smartid.manager.impl.deviceattestation.DeviceAttestationWorkerResult;

/**
 * Validates a SafetyNet attestation response
 */

public interface SafetyNetDeviceAttestationValidator {

    DeviceAttestationWorkerResult validateAttestationResponse(String jwsResult, byte[] originalNonce);
}
