package ee.talrolor.smartid.dto.deviceattestation;

import android.os.Parcelable;

import java.io.Serializable;

/**
 * AttestationPayload is the deserialized payload of the raw {@link DeviceAttestation#getPayloadJWS()}
 */
public interface AttestationPayload extends Serializable, Parcelable {
}
