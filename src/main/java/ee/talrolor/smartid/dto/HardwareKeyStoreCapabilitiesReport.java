package ee.talrolor.smartid.dto;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A report data transfer object that collects the hardware key store capabilities test results.
 */
@SuppressWarnings("unused")
public class HardwareKeyStoreCapabilitiesReport implements Serializable {
    /**
     * Fixed so reports serialized by one build still deserialize in another; changing it makes
     * reading older serialized reports fail with InvalidClassException.
     */
    private static final long serialVersionUID = 8612118940139450597L;

    /**
     * Result: key generation test failed or did not report a result.
     */
    public static final String RESULT_KEY_GENERATION_TEST_FAILED = "failed";
    /**
     * Result: key generation is not supported on this device
     */
    public static final String RESULT_KEY_GENERATION_TEST_NOT_SUPPORTED = "notSupported";
    /**
     * Result: key is generated using TEE
     */
    public static final String RESULT_KEY_GENERATION_TEE_KEY_STORE = "tee";
    /**
     * Result: key is generated using strong box module
     */
    public static final String RESULT_KEY_GENERATION_STRONG_BOX_KEY_STORE = "strongBox";
    /**
     * Result: key is generated using software algorithm
     */
    public static final String RESULT_KEY_GENERATION_SOFTWARE_KEY_STORE = "sw";

    /**
     * Result: attestation chains up to the Google hardware-based root
     */
    public static final String RESULT_ATTESTATION_ROOT_GOOGLE_HARDWARE_BASED = "hwCA";
    /**
     * Result: attestation chains up to the Google software-based root
     */
    public static final String RESULT_ATTESTATION_ROOT_GOOGLE_SOFTWARE_BASED = "swCA";

    /**
     * Result: key attestation test failed
     */
    public static final String RESULT_KEY_ATTESTATION_TEST_FAILED = "failed";
    /**
     * Result: key attestation is not supported
     */
    public static final String RESULT_KEY_ATTESTATION_TEST_NOT_SUPPORTED = "notSupported";
    /**
     * Result: attestation certificate validity check failed
     */
    public static final String RESULT_KEY_ATTESTATION_TEST_FAILED_CHECK_VALIDITY = "failedCheckValidity";
    /**
     * Result: attestation signature validation failed
     */
    public static final String RESULT_KEY_ATTESTATION_TEST_FAILED_VERIFY_SIGNATURE = "failedVerifySignature";
    /**
     * Result: attestation test value is empty
     */
    public static final String RESULT_KEY_ATTESTATION_TEST_VALUE_EMPTY = "empty";
    /**
     * Result: KeyMaster: Using TEE.
     */
    public static final String RESULT_KEY_ATTESTATION_KEY_MASTER_TEE = "tee";
    /**
     * Result: KeyMaster: Using Strong Box.
     */
    public static final String RESULT_KEY_ATTESTATION_KEY_MASTER_STRONG_BOX = "strongBox";
    /**
     * Result: KeyMaster: Using software algorithm.
     */
    public static final String RESULT_KEY_ATTESTATION_KEY_MASTER_SOFTWARE = "sw";
    /**
     * Result: VerifiedBootState is verified.
     */
    public static final String RESULT_KEY_ATTESTATION_VERIFIED_BOOT_STATE_VERIFIED = "verificationVerified";
    /**
     * Result: VerifiedBootState is self-signed.
     */
    public static final String RESULT_KEY_ATTESTATION_VERIFIED_BOOT_STATE_SELF_SIGNED = "verificationSelfSigned";
    /**
     * Result: VerifiedBootState is unverified.
     */
    public static final String RESULT_KEY_ATTESTATION_VERIFIED_BOOT_STATE_UNVERIFIED = "verificationUnverified";
    /**
     * Result: VerifiedBootState verification failed.
     */
    public static final String RESULT_KEY_ATTESTATION_VERIFIED_BOOT_STATE_VERIFICATION_FAILED = "verificationFailed";

    /**
     * Every result starts as "failed", so a test that never reports leaves its field at failed
     * rather than null.
     */
    private String aesKeyStore = RESULT_KEY_GENERATION_TEST_FAILED;
    private String ecKeyStore = RESULT_KEY_GENERATION_TEST_FAILED;
    private String rsaKeyStore = RESULT_KEY_GENERATION_TEST_FAILED;
    /**
     * The attestation defaults use the same "failed" string as key generation. Several other
     * values are shared between the two sets too ("notSupported", "tee", "strongBox", "sw"), so
     * only the field a value sits in tells which test produced it.
     */
    private String attestationRoot = RESULT_KEY_ATTESTATION_TEST_FAILED;
    private String attestedKeymaster = RESULT_KEY_ATTESTATION_TEST_FAILED;
    private String attestedAppPackageName = RESULT_KEY_ATTESTATION_TEST_FAILED;
    private String attestedAppVersion = RESULT_KEY_ATTESTATION_TEST_FAILED;
    private String attestedAppDigest = RESULT_KEY_ATTESTATION_TEST_FAILED;
    private String attestedVerifiedBootState = RESULT_KEY_ATTESTATION_TEST_FAILED;

    /**
     * Sets all key attestation fields to the given result.
     */
    private void setKeyAttestationTo(String result) {
        // Covers all six attestation fields. The app package name, version and digest then hold
        // this status string instead of real attested values. The three key store fields are left
        // unchanged.
        this.attestationRoot = result;

        this.attestedKeymaster = result;
        this.attestedAppPackageName = result;
        this.attestedAppVersion = result;
        this.attestedAppDigest = result;

        this.attestedVerifiedBootState = result;
    }

    /**
     * @return value that represents the test result
     * @see HardwareKeyStoreCapabilitiesKeyGenerationResult
     */
    public String getAESKeyStoreTestResult() {
        return aesKeyStore;
    }

    /**
     * @return value that represents the test result
     * @see HardwareKeyStoreCapabilitiesAttestationKeymasterResult
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public String getAttestationRoot() {
        return attestationRoot;
    }

    /**
     * @return string value of the attested app digest
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public String getAttestedAppDigest() {
        return attestedAppDigest;
    }

    /**
     * @return string value of the attested app package name
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public String getAttestedAppPackageName() {
        return attestedAppPackageName;
    }

    /**
     * @return string value of the attested app version
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public String getAttestedAppVersion() {
        return attestedAppVersion;
    }

    /**
     * @return value that represents the test result
     * @see HardwareKeyStoreCapabilitiesAttestationKeymasterResult
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public String getAttestedKeymaster() {
        return attestedKeymaster;
    }

    /**
     * @return value that represents the test result
     * @see HardwareKeyStoreCapabilitiesAttestationVerifiedBootStateResult
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public String getAttestedVerifiedBootState() {
        return attestedVerifiedBootState;
    }

    /**
     * @return value that represents the test result
     * @see HardwareKeyStoreCapabilitiesKeyGenerationResult
     */
    public String getECKeyStoreTestResult() {
        return ecKeyStore;
    }

    /**
     * @return value that represents the test result
     * @see HardwareKeyStoreCapabilitiesKeyGenerationResult
     */
    public String getRSAKeyStoreTestResult() {
        return rsaKeyStore;
    }

    /**
     * Result reporting for the AES key store test
     *
     * @param s value that represent test result:
     *          <ul>
     *          <li>{@link #RESULT_KEY_GENERATION_SOFTWARE_KEY_STORE}</li>
     *          <li>{@link #RESULT_KEY_GENERATION_STRONG_BOX_KEY_STORE}</li>
     *          <li>{@link #RESULT_KEY_GENERATION_TEE_KEY_STORE}</li>
     *          <li>{@link #RESULT_KEY_GENERATION_TEST_FAILED}</li>
     *          <li>{@link #RESULT_KEY_GENERATION_TEST_NOT_SUPPORTED}</li>
     *          </ul>
     * @see HardwareKeyStoreCapabilitiesKeyGenerationResult
     */
    public void setAESKeyStoreTestResult(
            @NonNull @HardwareKeyStoreCapabilitiesKeyGenerationResult String s
    ) {
        // @NonNull and the StringDef annotation are only checked by lint at build time; any
        // string, including null, is stored as given.
        this.aesKeyStore = s;
    }

    /**
     * Result reporting for the key attestation root
     *
     * @see HardwareKeyStoreCapabilitiesAttestationKeymasterResult
     */
    public void setAttestationRoot(@NonNull String s) {
        // Unlike the other result setters, this one has no StringDef annotation, so lint accepts
        // any string here.
        this.attestationRoot = s;
    }

    /**
     * Result reporting for the key attestation app digest
     */
    public void setAttestedAppDigest(@NonNull String s) {
        this.attestedAppDigest = s;
    }

    /**
     * Result reporting for the key attestation app package name
     */
    @SuppressWarnings("unused")
    public void setAttestedAppPackageName(@NonNull String s) {
        this.attestedAppPackageName = s;
    }

    /**
     * Result reporting for the key attestation app version
     */
    @SuppressWarnings("unused")
    public void setAttestedAppVersion(@NonNull String s) {
        this.attestedAppVersion = s;
    }

    /**
     * Result reporting for the key attestation keymaster
     *
     * @see HardwareKeyStoreCapabilitiesAttestationKeymasterResult
     */
    @SuppressWarnings("unused")
    public void setAttestedKeymaster(@NonNull @HardwareKeyStoreCapabilitiesAttestationKeymasterResult String s) {
        this.attestedKeymaster = s;
    }

    /**
     * Result reporting for the key attestation verified boot state
     *
     * @see HardwareKeyStoreCapabilitiesAttestationVerifiedBootStateResult
     */
    @SuppressWarnings("unused")
    public void setAttestedVerifiedBootState(@NonNull @HardwareKeyStoreCapabilitiesAttestationVerifiedBootStateResult String s) {
        this.attestedVerifiedBootState = s;
    }

    /**
     * Result reporting for the EC key store test
     *
     * @see #setAESKeyStoreTestResult(String)
     */
    public void setECKeyStoreTestResult(@NonNull @HardwareKeyStoreCapabilitiesKeyGenerationResult String s) {
        this.ecKeyStore = s;
    }

    /**
     * Marks all key attestation results as failed
     */
    public void setKeyAttestationFailed() {
        // Replaces every attestation field, including any results set earlier, but leaves the key
        // generation results alone.
        setKeyAttestationTo(RESULT_KEY_ATTESTATION_TEST_FAILED);
    }

    /**
     * Marks all key attestation results as failed on validity check
     */
    public void setKeyAttestationFailedCheckValidity() {
        // Same scope as setKeyAttestationFailed: all six attestation fields get this one status.
        setKeyAttestationTo(RESULT_KEY_ATTESTATION_TEST_FAILED_CHECK_VALIDITY);
    }

    /**
     * Marks all key attestation results as failed on signature verification
     */
    public void setKeyAttestationFailedVerifySignature() {
        setKeyAttestationTo(RESULT_KEY_ATTESTATION_TEST_FAILED_VERIFY_SIGNATURE);
    }


    /**
     * Marks all key attestation results as not supported
     */
    public void setKeyAttestationNotSupported() {
        setKeyAttestationTo(RESULT_KEY_ATTESTATION_TEST_NOT_SUPPORTED);
    }

    /**
     * Result reporting for the RSA key store test
     *
     * @see #setAESKeyStoreTestResult(String)
     */
    public void setRSAKeyStoreTestResult(@NonNull @HardwareKeyStoreCapabilitiesKeyGenerationResult String s) {
        this.rsaKeyStore = s;
    }

    /**
     * Prints all nine fields. HardwareKeyStoreCapabilitiesReportWrapper embeds this output in its
     * own toString.
     */
    @Override
    public String toString() {
        return "HardwareKeyStoreCapabilitiesReport{" +
                "aesKeyStore='" + aesKeyStore + '\'' +
                ", ecKeyStore='" + ecKeyStore + '\'' +
                ", rsaKeyStore='" + rsaKeyStore + '\'' +
                ", attestationRoot='" + attestationRoot + '\'' +
                ", attestedKeymaster='" + attestedKeymaster + '\'' +
                ", attestedAppPackageName='" + attestedAppPackageName + '\'' +
                ", attestedAppVersion='" + attestedAppVersion + '\'' +
                ", attestedAppDigest='" + attestedAppDigest + '\'' +
                ", attestedVerifiedBootState='" + attestedVerifiedBootState + '\'' +
                '}';
    }

    /**
     * SOURCE retention means these value sets exist only for lint; nothing is enforced at runtime,
     * and none of the annotations is present in the compiled class.
     */
    @StringDef(value = {
            RESULT_KEY_GENERATION_TEST_FAILED,
            RESULT_KEY_GENERATION_TEST_NOT_SUPPORTED,
            RESULT_KEY_GENERATION_TEE_KEY_STORE,
            RESULT_KEY_GENERATION_STRONG_BOX_KEY_STORE,
            RESULT_KEY_GENERATION_SOFTWARE_KEY_STORE,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface HardwareKeyStoreCapabilitiesKeyGenerationResult {
    }

    /**
     * Accepted values for parameters carrying this annotation. Adding a new result constant needs
     * an entry here, or lint flags callers that pass it.
     */
    @StringDef(value = {
            RESULT_KEY_ATTESTATION_TEST_FAILED,
            RESULT_KEY_ATTESTATION_TEST_NOT_SUPPORTED,
            RESULT_KEY_ATTESTATION_TEST_VALUE_EMPTY,
            RESULT_KEY_ATTESTATION_TEST_FAILED_CHECK_VALIDITY,
            RESULT_KEY_ATTESTATION_TEST_FAILED_VERIFY_SIGNATURE,

            RESULT_ATTESTATION_ROOT_GOOGLE_HARDWARE_BASED,
            RESULT_ATTESTATION_ROOT_GOOGLE_SOFTWARE_BASED,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface HardwareKeyStoreCapabilitiesAttestationKeymasterResult {
    }

    /**
     * Includes the general failure statuses, so every value setKeyAttestationTo can write is also
     * a valid verified boot state.
     */
    @StringDef(value = {
            RESULT_KEY_ATTESTATION_TEST_FAILED,
            RESULT_KEY_ATTESTATION_TEST_NOT_SUPPORTED,
            RESULT_KEY_ATTESTATION_TEST_VALUE_EMPTY,
            RESULT_KEY_ATTESTATION_TEST_FAILED_CHECK_VALIDITY,
            RESULT_KEY_ATTESTATION_TEST_FAILED_VERIFY_SIGNATURE,

            RESULT_KEY_ATTESTATION_VERIFIED_BOOT_STATE_VERIFIED,
            RESULT_KEY_ATTESTATION_VERIFIED_BOOT_STATE_SELF_SIGNED,
            RESULT_KEY_ATTESTATION_VERIFIED_BOOT_STATE_UNVERIFIED,
            RESULT_KEY_ATTESTATION_VERIFIED_BOOT_STATE_VERIFICATION_FAILED,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface HardwareKeyStoreCapabilitiesAttestationVerifiedBootStateResult {
    }
}
