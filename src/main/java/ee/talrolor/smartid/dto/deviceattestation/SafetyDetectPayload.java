/*
 * Data holder for the fields of an attestation payload: nonce, package name, signing certificate
 * digests and APK digest. A JSON parser fills it through the empty constructor, and the getters
 * only read it. Parcel support copies the four fields in a fixed order so that
 * SafetyDetectAttestation can carry the payload inside its own Parcel.
 */
package ee.talrolor.smartid.dto.deviceattestation;

import android.os.Parcel;

/**
 * Inner JSON data block of the SysIntegrity attestation response for Huawei Safety Detect, with
 * the fields checked against this app.
 */
public class SafetyDetectPayload implements AttestationPayload {

    private static final long serialVersionUID = 9088813917867446444L;

    private String nonce;

    private String apkPackageName;

    /**
     * One digest string per entry; writeStringArray and createStringArray bring a null array back
     * as null and keep the length.
     */
    private String[] apkCertificateDigestSha256;

    private String apkDigestSha256;

    /**
     * Used by the JSON parser; every field stays null until filled.
     */
    public SafetyDetectPayload() {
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

    public String getNonce() {
        return this.nonce;
    }

    /**
     * The write order must match the Parcel constructor exactly.
     */
    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        parcel.writeString(this.nonce);
        parcel.writeString(this.apkPackageName);
        parcel.writeStringArray(this.apkCertificateDigestSha256);
        parcel.writeString(this.apkDigestSha256);
    }

    protected SafetyDetectPayload(final Parcel in) {
        this.nonce = in.readString();
        this.apkPackageName = in.readString();
        // createStringArray builds a new array, which pairs with writeStringArray in
        // writeToParcel.
        this.apkCertificateDigestSha256 = in.createStringArray();
        this.apkDigestSha256 = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no special contents are reported.
        return 0;
    }

    /**
     * Required by Parcelable. SafetyDetectAttestation relies on it when it reads its payload with
     * readParcelable.
     */
    public static final Creator<SafetyDetectPayload> CREATOR = new Creator<SafetyDetectPayload>() {
        @Override
        public SafetyDetectPayload createFromParcel(final Parcel source) {
            return new SafetyDetectPayload(source);
        }

        @Override
        public SafetyDetectPayload[] newArray(final int size) {
            return new SafetyDetectPayload[size];
        }
    };
}
