package ee.talrolor.smartid.cryptolib.inter;

import ee.talrolor.smartid.cryptolib.dto.TestResult;

import java.security.SecureRandom;

/**
 * Defines interface to random number generation related operations.
 */
public interface RandomGenerationOp {
    /**
     * Provides access to the secure random generator instance.
     *
     * @return - secure random generator instance
     */
    SecureRandom getRandom();

    /**
     * Generates random nonce.
     *
     * @return Generated nonce.
     */
    byte[] generateRandomNonce();

    /**
     * Tests quality of the cryptographically secure pseudo random number generator (CSPRNG).
     *
     * @param samples - Number of samples to be tested.
     * @return - test results
     */
    TestResult[] testCSPRNGQuality(int samples);
}
