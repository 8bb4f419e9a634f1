/*
 * Declares checking a candidate code against the real code and the fake codes already chosen for a
 * minimum Levenshtein distance, and a pairwise check of the same kind.
 */
package ee.talrolor.smartid.manager.inter;

import java.util.ArrayList;

/**
 * Checks verification code candidates
 */

public interface VerificationCodeEvaluator {

    boolean isValidVerificationCodeCandidate(String verificationCode, String realVerificationCode, ArrayList<String> existingFakeCodes, int minFakeCodeLevenshteinDistance);

    boolean isValidVerificationCodePairBasedOnLevenshteinDistance(int minRequiredLevenshteinDistance, String verificationCode, String existingVerificationCode);
}
