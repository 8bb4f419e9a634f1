/*
 * Holds a DeviceAttestation object for a request id and returns it unchanged.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import ee.talrolor.smartid.dto.deviceattestation.DeviceAttestation;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

public class GetDeviceAttestationResp extends BaseResp {

    private static final long serialVersionUID = 6454990003658482693L;

    private final DeviceAttestation attestation;

    public GetDeviceAttestationResp(String id, DeviceAttestation attestation) {
        super(id);
        this.attestation = attestation;
    }

    public DeviceAttestation getAttestation() {
        return attestation;
    }

    /**
     * The attestation is printed through its own toString inside quotes, under the label
     * GetSafetyNetAttestationResp, followed by the base response's text.
     */
    @Override
    public String toString() {
        return "GetSafetyNetAttestationResp{" +
                "attestation='" + attestation + '\'' +
                "} " + super.toString();
    }
}
