package ee.talrolor.smartid.dto.deviceattestation;

import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * {@link DeviceAttestation} is an object to encapsulate device attestation operational details and parsed JWS Payload in one place.
 */
public interface DeviceAttestation extends Serializable, Parcelable {

    /**
     * Identifiers that getAttestationSystemType returns; the default isAttestationSystem checks
     * compare against these exact strings.
     */
    String DEVICE_ATTESTATION_SYSTEM_ID_HUAWEI_SAFETY_DETECT = "ID_HUAWEI_SAFETY_DETECT";

    String DEVICE_ATTESTATION_SYSTEM_ID_GOOGLE_SAFETY_NET    = "ID_GOOGLE_SAFETYNET";

    /**
     * Holds the attestation system type, can be <br>1. Google SafetyNet<br>2. Huawei Safety Detect</br>
     *
     * @return one of the {@link DeviceAttestationSystemLocalId} values
     */
    String getAttestationSystemType();

    /**
     * @return parsed payload
     */
    AttestationPayload getPayloadParsed();

    /**
     * @return raw payload, usually a JWS
     */
    String getPayloadJWS();

    /**
     * @return error code if the attestation invocation was unsuccessful
     */
    long getErrorCode();

    /**
     * @return true if the attestation system is Google SafetyNet, otherwise false
     */
    default boolean isAttestationSystemSafetyNet() {
        // TextUtils.equals tolerates null, so a null system type gives false instead of throwing.
        return TextUtils.equals(getAttestationSystemType(), DEVICE_ATTESTATION_SYSTEM_ID_GOOGLE_SAFETY_NET);
    }

    /**
     * @return true if the attestation system is Huawei Safety Detect, otherwise false
     */
    default boolean isAttestationSystemSafetyDetect() {
        return TextUtils.equals(getAttestationSystemType(), DEVICE_ATTESTATION_SYSTEM_ID_HUAWEI_SAFETY_DETECT);
    }

    /**
     * @return true if any top level attestation data is present in the response
     */
    boolean isAttestationDataPresent();

    /**
     * Checks if payload was parsable.
     *
     * @return true if attestation data is present and payload data of the response could be parsed.
     */
    boolean isAttestationDataParsable();

    boolean isLocalBinaryValidationSuccessful();

    /**
     * Checks if the attestation is technically successful.
     */
    boolean isSuccess();


    /**
     * Source-retention marker only: it is dropped at compile time and enforces nothing at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface DeviceAttestationSystemLocalId {

    }

    /**
     * Re-exposes the two identifiers as static fields of a nested class. They are assigned from
     * the interface constants, so they always match. The private constructor leaves INSTANCE as
     * the only instance.
     */
    final class Companion {
        static final Companion INSTANCE = new Companion();

        public static final String DEVICE_ATTESTATION_SYSTEM_ID_HUAWEI_SAFETY_DETECT             =
                DeviceAttestation.DEVICE_ATTESTATION_SYSTEM_ID_HUAWEI_SAFETY_DETECT;

        public static final String DEVICE_ATTESTATION_SYSTEM_ID_GOOGLE_SAFETY_NET                =
                DeviceAttestation.DEVICE_ATTESTATION_SYSTEM_ID_GOOGLE_SAFETY_NET;

        private Companion() {
        }
    }
}
