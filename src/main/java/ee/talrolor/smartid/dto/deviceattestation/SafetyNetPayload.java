/*
 * Value object that mirrors the JSON payload of a SafetyNet attestation JWS: nonce, timestamp, app
 * package and digests, the two integrity verdicts, advice, evaluation type and error. It is built
 * through the no-argument constructor, the full constructor, or the Parcel constructor that
 * CREATOR uses. equals, hashCode and toString cover all ten fields. writeToParcel fixes a wire
 * order that the Parcel constructor must read back in the same sequence.
 */
package ee.talrolor.smartid.dto.deviceattestation;

import android.os.Parcel;
import android.os.Parcelable;

import ee.talrolor.smartid.util.Util;

import java.util.Arrays;

/**
 * Inner JSON data block of the attestation response for google.
 */
public class SafetyNetPayload implements AttestationPayload {

    private static final long serialVersionUID = -2656350077901195689L;

    /**
     * Known values for the advice field. getAdvice returns the raw stored string, so callers
     * compare it against these values themselves.
     */
    public static final String ADVICE_LOCK_BOOTLOADER         = "LOCK_BOOTLOADER";

    public static final String ADVICE_RESTORE_TO_FACTORY_ROM  = "RESTORE_TO_FACTORY_ROM";

    /**
     * Known value for the error field; the field is kept as the raw string from the payload.
     */
    public static final String ERROR_INTERNAL_ERROR           = "internal_error";

    /**
     * Evaluation type values. isEvaluationHardwareBacked passes the hardware-backed value to
     * Util.contains together with the stored evaluation type.
     */
    public static final String EVALUATION_TYPE_BASIC          = "BASIC";

    public static final String EVALUATION_TYPE_HARDWARE_BACKED = "HARDWARE_BACKED";

    private String nonce;

    /**
     * Millisecond timestamp. It takes part in equality and hashing, so two payloads that differ
     * only in time are unequal.
     */
    private long timestampMs;

    private String apkPackageName;

    /**
     * An array field: equals and hashCode use Arrays.equals and Arrays.hashCode, so the element
     * contents decide equality, not array identity. The getter returns the stored array itself, so
     * a caller's changes to it show up in this object.
     */
    private String[] apkCertificateDigestSha256;

    private String apkDigestSha256;

    private boolean basicIntegrity;

    private boolean ctsProfileMatch;

    private String advice;

    /**
     * Evaluation type of the attestation, e.g. {@link #EVALUATION_TYPE_BASIC} or
     * {@link #EVALUATION_TYPE_HARDWARE_BACKED}
     */
    private String evaluationType;

    // error reported in the attestation response, e.g. ERROR_INTERNAL_ERROR
    private String error;

    /**
     * Leaves every reference field null, both booleans false and timestampMs zero until something
     * else fills them.
     */
    public SafetyNetPayload() {
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Exact class check, so an instance of a subclass never equals a SafetyNetPayload even
        // when every field matches.
        if (o == null || SafetyNetPayload.class != o.getClass()) {
            return false;
        }

        final SafetyNetPayload that = (SafetyNetPayload) o;

        if (this.timestampMs != that.timestampMs) {
            return false;
        }
        if (this.basicIntegrity != that.basicIntegrity) {
            return false;
        }
        if (this.ctsProfileMatch != that.ctsProfileMatch) {
            return false;
        }
        // Each reference field is compared null-safely: two nulls match, and a null never matches
        // a non-null value.
        if (this.nonce != null ? !this.nonce.equals(that.nonce) : that.nonce != null) {
            return false;
        }
        if (this.apkPackageName != null ? !this.apkPackageName.equals(that.apkPackageName)
                : that.apkPackageName != null) {
            return false;
        }
        // Compares element by element; two null arrays are equal, and a null array never equals an
        // empty one.
        if (!Arrays.equals(this.apkCertificateDigestSha256, that.apkCertificateDigestSha256)) {
            return false;
        }
        if (this.apkDigestSha256 != null ? !this.apkDigestSha256.equals(that.apkDigestSha256)
                : that.apkDigestSha256 != null) {
            return false;
        }
        if (this.advice != null ? !this.advice.equals(that.advice) : that.advice != null) {
            return false;
        }
        if (this.evaluationType != null ? !this.evaluationType.equals(that.evaluationType)
                : that.evaluationType != null) {
            return false;
        }
        return this.error != null ? this.error.equals(that.error) : that.error == null;
    }

    public String getAdvice() {
        return this.advice;
    }

    public String[] getApkCertificateDigestSha256() {
        return this.apkCertificateDigestSha256;
    }

    public String getApkDigestSha256() {
        return this.apkDigestSha256;
    }

    public String getApkPackageName() {
        return this.apkPackageName;
    }

    public String getError() {
        return this.error;
    }

    public String getEvaluationType() {
        return this.evaluationType;
    }

    public String getNonce() {
        return this.nonce;
    }

    public long getTimestampMs() {
        return this.timestampMs;
    }

    @Override
    public int hashCode() {
        // Chain with multiplier 31 over all ten fields in declaration order, the same set that
        // equals compares. The long timestamp is folded by XOR of its halves, as in
        // SafetyNetAttestation.
        final int result_1 = (this.nonce != null ? this.nonce.hashCode() : 0);
        final int result_2 = (31 * result_1) + (int) (this.timestampMs ^ (this.timestampMs >>> 32));
        final int result_3 = (31 * result_2) + (this.apkPackageName != null ? this.apkPackageName.hashCode() : 0);
        final int result_4 = (31 * result_3) + Arrays.hashCode(this.apkCertificateDigestSha256);
        final int result_5 = (31 * result_4) + (this.apkDigestSha256 != null ? this.apkDigestSha256.hashCode() : 0);
        final int result_6 = (31 * result_5) + (this.basicIntegrity ? 1 : 0);
        final int result_7 = (31 * result_6) + (this.ctsProfileMatch ? 1 : 0);
        final int result_8 = (31 * result_7) + (this.advice != null ? this.advice.hashCode() : 0);
        final int result_9 = (31 * result_8) + (this.evaluationType != null ? this.evaluationType.hashCode() : 0);
        return (31 * result_9) + (this.error != null ? this.error.hashCode() : 0);
    }

    public boolean isBasicIntegrity() {
        return this.basicIntegrity;
    }

    public boolean isCtsProfileMatch() {
        return this.ctsProfileMatch;
    }

    /**
     * Examine the attestation response evaluationType.
     *
     * @return true if the evaluation type contains {@link #EVALUATION_TYPE_HARDWARE_BACKED}
     */
    public boolean isEvaluationHardwareBacked() {
        final String evaluationType = getEvaluationType();
        return Util.contains(evaluationType, SafetyNetPayload.EVALUATION_TYPE_HARDWARE_BACKED);
    }

    @Override
    public String toString() {
        // Adds the derived isEvaluationHardwareBacked result, so every toString call also runs
        // Util.contains on the evaluation type.
        return "SafetyNetPayload{"
               + "nonce='"
               + nonce
               + '\''
               + ", timestampMs="
               + timestampMs
               + ", apkPackageName='"
               + apkPackageName
               + '\''
               + ", apkCertificateDigestSha256="
               + Arrays.toString(apkCertificateDigestSha256)
               + ", apkDigestSha256='"
               + apkDigestSha256
               + '\''
               + ", basicIntegrity="
               + basicIntegrity
               + ", ctsProfileMatch="
               + ctsProfileMatch
               + ", advice='"
               + advice
               + '\''
               + ", evaluationType='"
               + evaluationType
               + '\''
               + ", isEvaluationHardwareBacked='"
               + isEvaluationHardwareBacked()
               + '\''
               + ", error='"
               + error
               + '\''
               + '}';
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        // Write order is the wire format that the Parcel constructor reads back. Each boolean goes
        // as one byte, and the string array goes through writeStringArray, which createStringArray
        // reads back as a new array.
        parcel.writeString(this.nonce);
        parcel.writeLong(this.timestampMs);
        parcel.writeString(this.apkPackageName);
        parcel.writeStringArray(this.apkCertificateDigestSha256);
        parcel.writeString(this.apkDigestSha256);
        parcel.writeByte(this.basicIntegrity ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.ctsProfileMatch ? (byte) 1 : (byte) 0);
        parcel.writeString(this.advice);
        parcel.writeString(this.evaluationType);
        parcel.writeString(this.error);
    }

    /**
     * Stores the given array reference without copying, so later changes to the caller's array are
     * visible here.
     */
    public SafetyNetPayload(final String nonce, final long timestampMs, final String apkPackageName,
                            final String[] apkPackageCertificateDigests, final String apkDigestSha256,
                            final boolean basicIntegrity, final boolean ctsProfileMatch, final String advice,
                            final String evaluationType, final String error) {
        this.nonce = nonce;
        this.timestampMs = timestampMs;
        this.apkPackageName = apkPackageName;
        this.apkCertificateDigestSha256 = apkPackageCertificateDigests;
        this.apkDigestSha256 = apkDigestSha256;
        this.basicIntegrity = basicIntegrity;
        this.ctsProfileMatch = ctsProfileMatch;
        this.advice = advice;
        this.evaluationType = evaluationType;
        this.error = error;
    }

    protected SafetyNetPayload(final Parcel in) {
        // Reads fields in the same order writeToParcel wrote them; any nonzero byte becomes true
        // for the two booleans.
        this.nonce = in.readString();
        this.timestampMs = in.readLong();
        this.apkPackageName = in.readString();
        this.apkCertificateDigestSha256 = in.createStringArray();
        this.apkDigestSha256 = in.readString();
        this.basicIntegrity = in.readByte() != 0;
        this.ctsProfileMatch = in.readByte() != 0;
        this.advice = in.readString();
        this.evaluationType = in.readString();
        this.error = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable factory that delegates to the protected Parcel constructor; SafetyNetAttestation
     * reaches it through readParcelable.
     */
    public static final Creator<SafetyNetPayload> CREATOR = new Creator<SafetyNetPayload>() {
        @Override
        public SafetyNetPayload createFromParcel(final Parcel source) {
            return new SafetyNetPayload(source);
        }

        @Override
        public SafetyNetPayload[] newArray(final int size) {
            return new SafetyNetPayload[size];
        }
    };
}
