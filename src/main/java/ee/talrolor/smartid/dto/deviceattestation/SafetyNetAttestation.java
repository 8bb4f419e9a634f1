/*
 * Immutable, Parcelable record of one SafetyNet attestation result: the raw JWS string, its parsed
 * SafetyNetPayload, a flag for local binary validation, and an error code. Instances come from the
 * static create factory or, when unparcelled, from the Parcel constructor via CREATOR. isSuccess
 * combines the presence, parse and validation checks with a zero error code. The system-type
 * methods always answer SafetyNet, whatever the payload holds.
 */
package ee.talrolor.smartid.dto.deviceattestation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@link SafetyNetAttestation} is an object to encapsulate Google API SafetyNet operational details and parsed JWS Payload in one place.
 */
public class SafetyNetAttestation implements DeviceAttestation {

    private static final long serialVersionUID = 5801566542018675614L;

    private final boolean isLocalBinaryValidationSuccessful;

    private final String  payloadJWS;

    private final SafetyNetPayload payloadParsed;

    private final long errorCode;

    private SafetyNetAttestation(final String payloadJWS, final SafetyNetPayload attestationPayload, final boolean
            isLocalBinaryValidationSuccessful, final long errorCode) {
        this.isLocalBinaryValidationSuccessful = isLocalBinaryValidationSuccessful;
        this.payloadJWS = payloadJWS;
        this.payloadParsed = attestationPayload;
        this.errorCode = errorCode;
    }

    /**
     * The public way to build an instance directly. Arguments are stored as given without checks,
     * so null values are accepted and simply make the presence or parse checks fail.
     */
    public static SafetyNetAttestation create(final String payloadJWS, final SafetyNetPayload attestationPayload,
                                              final boolean isLocalBinaryValidationSuccessful, final long errorCode) {
        return new SafetyNetAttestation(payloadJWS, attestationPayload, isLocalBinaryValidationSuccessful, errorCode);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes rather than using instanceof, so an instance of a subclass never
        // equals a SafetyNetAttestation. The same four fields that hashCode uses take part.
        if (o == null || SafetyNetAttestation.class != o.getClass()) {
            return false;
        }

        final SafetyNetAttestation that = (SafetyNetAttestation) o;

        if (this.isLocalBinaryValidationSuccessful != that.isLocalBinaryValidationSuccessful) {
            return false;
        }
        if (this.errorCode != that.errorCode) {
            return false;
        }
        if (this.payloadJWS != null ? !this.payloadJWS.equals(that.payloadJWS) : that.payloadJWS != null) {
            return false;
        }
        return this.payloadParsed != null ? this.payloadParsed.equals(that.payloadParsed) : that.payloadParsed == null;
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
    public int hashCode() {
        // Standard chain with multiplier 31. The long error code is folded to an int by XOR of its
        // high and low halves; for example, 0x100000002 gives 3.
        final int result_1 = (this.payloadJWS != null ? this.payloadJWS.hashCode() : 0);
        final int result_2 = (31 * result_1) + (this.payloadParsed != null ? this.payloadParsed.hashCode() : 0);
        final int result_3 = (31 * result_2) + (this.isLocalBinaryValidationSuccessful ? 1 : 0);
        return (31 * result_3) + (int) (this.errorCode ^ (this.errorCode >>> 32));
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
     * All four conditions must hold. For example, a present and parsed payload with validation
     * true but errorCode 7 still reports failure.
     */
    @Override
    public boolean isSuccess() {
        return (isAttestationDataPresent() && isAttestationDataParsable() && isLocalBinaryValidationSuccessful())
               && (getErrorCode() == 0);
    }

    @Override
    public String toString() {
        return "SafetyNetAttestation{"
               + "isLocalBinaryValidationSuccessful=" + isLocalBinaryValidationSuccessful
               + ", payloadJWS='" + payloadJWS + '\''
               + ", payloadParsed=" + payloadParsed
               + ", errorCode=" + errorCode
               + '}';
    }

    /**
     * The field order here is the wire format. The Parcel constructor reads in exactly this order,
     * so adding or reordering a field means changing both together.
     */
    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        parcel.writeByte(this.isLocalBinaryValidationSuccessful ? (byte) 1 : (byte) 0);
        parcel.writeString(this.payloadJWS);
        parcel.writeParcelable(this.payloadParsed, i);
        parcel.writeLong(this.errorCode);
    }

    @Override
    public SafetyNetPayload getPayloadParsed() {
        return payloadParsed;
    }

    protected SafetyNetAttestation(final Parcel in) {
        // The boolean travels as one byte, and any nonzero byte reads back as true.
        this.isLocalBinaryValidationSuccessful = in.readByte() != 0;
        this.payloadJWS = in.readString();
        // The payload's own class loader is passed so that its CREATOR can be found while
        // unparcelling.
        this.payloadParsed = in.readParcelable(SafetyNetPayload.class.getClassLoader());
        this.errorCode = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * These overrides return constants instead of checking the data, so an instance always reports
     * SafetyNet, never Safety Detect.
     */
    @Override
    public String getAttestationSystemType() {
        return DEVICE_ATTESTATION_SYSTEM_ID_GOOGLE_SAFETY_NET;
    }

    @Override
    public boolean isAttestationSystemSafetyDetect() {
        return false;
    }

    @Override
    public boolean isAttestationSystemSafetyNet() {
        return true;
    }

    /**
     * Parcelable factory that delegates to the protected Parcel constructor.
     */
    public static final Creator<SafetyNetAttestation> CREATOR = new Creator<SafetyNetAttestation>() {
        @Override
        public SafetyNetAttestation createFromParcel(final Parcel source) {
            return new SafetyNetAttestation(source);
        }

        @Override
        public SafetyNetAttestation[] newArray(final int size) {
            return new SafetyNetAttestation[size];
        }
    };
}
