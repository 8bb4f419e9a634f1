/*
 * Declares generating, from a hash, a list holding the real code and numberOfFakeCodes fake ones,
 * and checking a code against a hash; both may throw VerificationCodeException.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.dto.VerificationCodeException;

import java.util.ArrayList;

/**
 * Verification codes and the fake codes shown beside them
 */

public interface VerificationCodeGenerator {

    ArrayList<String> generateRealAndFakeVerificationCodes(String hash, int numberOfFakeCodes, int minFakeCodeLevenshteinDistance) throws VerificationCodeException;

    boolean isValidVerificationCode(String verificationCode, String hash) throws VerificationCodeException;
}
