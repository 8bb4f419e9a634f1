package ee.talrolor.smartid.manager.impl;

import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.VerificationCodeEvaluator;

import java.util.ArrayList;

public class VerificationCodeEvaluatorImpl implements VerificationCodeEvaluator {

    private final ServiceAccess access;

    public VerificationCodeEvaluatorImpl(ServiceAccess access) {
        this.access = access;
    }

    /**
     * If Levenshtein Distance between the two Strings is lower than minRequiredLevenshteinDistance
     * then this method will return true.
     *
     * @param minRequiredLevenshteinDistance required Levenshtein Distance between verification codes value
     * @param verificationCode          Candidate to be checked
     * @param existingVerificationCode  Existing fake or real Verification Code that can be in too
     *                                  short Levenshtein to the Candidate
     * @return true if Candidate has too short Levenshtein to the given Verification Code, false
     * if Candidate is valid.
     */
    private boolean isInvalidVerificationCodePair(int minRequiredLevenshteinDistance,
            String verificationCode, String existingVerificationCode) {

        // This is the negation of the public pair check, so a distance below the minimum marks the
        // candidate invalid.
        return !isValidVerificationCodePairBasedOnLevenshteinDistance(minRequiredLevenshteinDistance,
                existingVerificationCode, verificationCode);
    }

    /**
     * Delegate for creating Levenshtein Distance.
     *
     * @param string        String that should be compared against otherString
     * @param otherString   String that should be compared against string
     * @return Count of operations that need to be done to transform string to otherString.
     */
    int levenshteinDistance(String string, String otherString) {
        // Null inputs count as empty strings, so the distance to null equals the other string's
        // length.
        return access.getLevenshteinDistanceManager()
                .distance(nullToEmpty(string), nullToEmpty(otherString));
    }

    @Override
    public boolean isValidVerificationCodeCandidate(String verificationCode, String realVerificationCode,
            ArrayList<String> existingFakeCodes, int minFakeCodeLevenshteinDistance) {
        // The real code is checked first, then every accepted fake. With an empty fake list only
        // the real code matters.
        if (isInvalidVerificationCodePair(minFakeCodeLevenshteinDistance, verificationCode, realVerificationCode)) {
            return false;
        }

        for (String existingFakeCode : existingFakeCodes) {
            if (isInvalidVerificationCodePair(minFakeCodeLevenshteinDistance, verificationCode, existingFakeCode)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isValidVerificationCodePairBasedOnLevenshteinDistance(int minRequiredLevenshteinDistance,
            String verificationCode, String existingVerificationCode) {
        // The minimum is inclusive. For example, "1234" and "1235" have distance 1, so they fail
        // with a minimum of 2 and pass with 1. A minimum of 0 or less accepts any pair, even
        // identical codes.
        return levenshteinDistance(verificationCode, existingVerificationCode) >= minRequiredLevenshteinDistance;
    }

    private String nullToEmpty(String str) {
        return str == null ? "" : str;
    }


}
