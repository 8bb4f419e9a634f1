/*
 * An interface with no logic of its own. Implementations report whether attestation alone calls
 * for a new updateDevice, return the two latest attestation JWS payloads, and store both the
 * attestation last sent and the attestation last obtained.
 */
package ee.talrolor.smartid.manager.inter.updatedevice;

import ee.talrolor.smartid.dto.deviceattestation.DeviceAttestation;
import ee.talrolor.smartid.dto.jsonrpc.param.RegisterDeviceData;

/**
 * Device attestation data sent with updateDevice
 */

public interface UpdateDeviceDeviceAttestationManager {

    boolean isUpdateDeviceNeededForDeviceAttestation();

    String getLastSafetyNetAttestationPayloadJWS();

    String getLastSafetyDetectAttestationPayloadJWS();

    void setDeviceAttestationFromLastSentToServerByUpdateDevice(RegisterDeviceData registerDeviceData);

    void setLastDeviceAttestation(DeviceAttestation deviceAttestation);
}
