/*
 * Declares getters for the parsed service properties, in addition to the device attestation ones
 * it extends; parseProperties fills them and may throw IOException.
 */
package ee.talrolor.smartid.manager.inter.properties;

import java.io.IOException;

/**
 * Settings of the service properties
 */

public interface PropertiesManager extends PropertiesManagerDeviceAttestation {

    /**
     * Bounds and defaults of multiCodeVerificationFakeCodeCount and
     * multiCodeVerificationFakeCodeMinLevenshteinDistance. The verification codes have 4 digits,
     * so no two codes can be further apart than 4 edits; the default gives 3 codes to choose from.
     */
    Integer DEFAULT_MULTI_CODE_VERIFICATION_FAKE_CODE_COUNT = 2;
    /**
     * The count runs from 1 to 5 fake codes.
     */
    Integer MINIMUM_MULTI_CODE_VERIFICATION_FAKE_CODE_COUNT = 1;
    Integer MAXIMUM_MULTI_CODE_VERIFICATION_FAKE_CODE_COUNT = 5;
    /**
     * The minimum distance runs from 1 to 4. For example, 1234 and 1235 are 1 edit apart, so with
     * the default minimum of 2 they cannot both be shown.
     */
    Integer DEFAULT_MULTI_CODE_VERIFICATION_FAKE_CODE_MIN_LEVENSHTEIN_DISTANCE = 2;
    Integer MINIMUM_MULTI_CODE_VERIFICATION_FAKE_CODE_MIN_LEVENSHTEIN_DISTANCE = 1;
    Integer MAXIMUM_MULTI_CODE_VERIFICATION_FAKE_CODE_MIN_LEVENSHTEIN_DISTANCE = 4;

    String getPropAccountRegistrationSZId();

    String getPropAccountUpgradeSZId();

    boolean getPropAllowCustomLoggingDestination();

    boolean getPropAllowHardwareKeyStoreTesting();

    Integer getPropDefaultKeyLengthBits();

    Integer getPropMultiCodeVerificationFakeCodeCount();

    Integer getPropMultiCodeVerificationFakeCodeMinLevenshteinDistance();

    void parseProperties() throws IOException;
}
