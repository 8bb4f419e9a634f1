/*
 * Immutable result of one device attestation by the Safety Detect system: the raw JWS, its parsed
 * payload, the outcome of the local binary check and an error code. Instances come from the
 * Companion factory or from a Parcel, and isSuccess combines all four into one verdict. The Parcel
 * form writes and reads the fields in one fixed order, and the nested payload is restored through
 * SafetyDetectPayload's own Parcelable support.
 */
package ee.talrolor.smartid.dto.deviceattestation;

import android.os.Parcel;

/**
 * {@link SafetyDetectAttestation} is an object to encapsulate Huawei Safety Detect operational details and parsed JWS Payload in one place.
 */
public class SafetyDetectAttestation implements DeviceAttestation {

    /**
     * Kept fixed so that serialized instances stay readable when the class changes.
     */
    private static final long serialVersionUID = -61040653998547513L;

    /**
     * Instances come only from {@link Companion#create$splitkey_service_release} or from the
     * Parcel constructor.
     */
    public static final Companion Companion = new Companion();

    /**
     * The outcome of local binary validation, as the caller supplies it; isSuccess requires it to
     * be true.
     */
    private final boolean isLocalBinaryValidationSuccessful;

    /**
     * The attestation token as received; null means no attestation data was returned.
     */
    private final String payloadJWS;

    /**
     * Null when the JWS could not be parsed, which makes isAttestationDataParsable false.
     */
    private final SafetyDetectPayload payloadParsed;

    /**
     * Zero means no error; any other value makes isSuccess false, even when all the data checks
     * pass.
     */
    private final long errorCode;

    private SafetyDetectAttestation(final String payloadJWS, final SafetyDetectPayload attestationPayload, final boolean
            isLocalBinaryValidationSuccessful, final long errorCode) {
        this.isLocalBinaryValidationSuccessful = isLocalBinaryValidationSuccessful;
        this.payloadJWS = payloadJWS;
        this.payloadParsed = attestationPayload;
        this.errorCode = errorCode;
    }

    @Override
    public long getErrorCode() {
        return this.errorCode;
    }

    @Override
    public String getPayloadJWS() {
        return this.payloadJWS;
    }

    @Override
    public SafetyDetectPayload getPayloadParsed() {
        return this.payloadParsed;
    }

    @Override
    public boolean isAttestationDataParsable() {
        return getPayloadParsed() != null;
    }

    @Override
    public boolean isAttestationDataPresent() {
        return getPayloadJWS() != null;
    }

    @Override
    public boolean isLocalBinaryValidationSuccessful() {
        return isLocalBinaryValidationSuccessful;
    }

    /**
     * For example, a present JWS, a parsed payload and a passed local check still give false with
     * error code 7; only all four holding gives true.
     */
    @Override
    public boolean isSuccess() {
        // The same four conditions as for SafetyNet.
        return (isAttestationDataPresent() && isAttestationDataParsable() && isLocalBinaryValidationSuccessful())
               && (getErrorCode() == 0);
    }

    /**
     * Always reports Safety Detect, whatever the payload holds.
     */
    @Override
    public String getAttestationSystemType() {
        return DEVICE_ATTESTATION_SYSTEM_ID_HUAWEI_SAFETY_DETECT;
    }

    /**
     * The write order must match the Parcel constructor exactly: flag byte, JWS, payload, error
     * code.
     */
    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        // The flag is written as one byte and read back as true for any nonzero value.
        parcel.writeByte(this.isLocalBinaryValidationSuccessful ? (byte) 1 : (byte) 0);
        parcel.writeString(this.payloadJWS);
        parcel.writeParcelable(this.payloadParsed, i);
        parcel.writeLong(this.errorCode);
    }

    protected SafetyDetectAttestation(final Parcel in) {
        this.isLocalBinaryValidationSuccessful = in.readByte() != 0;
        this.payloadJWS = in.readString();
        // The payload's class loader lets readParcelable find SafetyDetectPayload's CREATOR.
        this.payloadParsed = in.readParcelable(SafetyDetectPayload.class.getClassLoader());
        this.errorCode = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SafetyDetectAttestation> CREATOR = new Creator<SafetyDetectAttestation>() {
        @Override
        public SafetyDetectAttestation createFromParcel(final Parcel source) {
            return new SafetyDetectAttestation(source);
        }

        @Override
        public SafetyDetectAttestation[] newArray(final int size) {
            return new SafetyDetectAttestation[size];
        }
    };

    /**
     * Factory reached as {@code SafetyDetectAttestation.Companion}.
     */
    public static final class Companion {
        /**
         * Private so that the single Companion instance is the only factory object.
         */
        private Companion() {
        }

        /**
         * @param payload null when the JWS could not be parsed
         */
        public SafetyDetectAttestation create$splitkey_service_release(final String payloadJWS, final SafetyDetectPayload payload,
                                                                      final boolean isLocalBinaryValidationSuccessful, final long errorCode) {
            return new SafetyDetectAttestation(payloadJWS, payload, isLocalBinaryValidationSuccessful, errorCode);
        }
    }
}
