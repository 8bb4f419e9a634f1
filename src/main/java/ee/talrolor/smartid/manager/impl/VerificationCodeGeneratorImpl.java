package ee.talrolor.smartid.manager.impl;

import android.text.TextUtils;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.cryptolib.CryptoLib;
import ee.talrolor.smartid.dto.VerificationCodeException;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.VerificationCodeGenerator;
import ee.talrolor.smartid.tse.SmartIdTSE;
import ee.talrolor.smartid.util.Log;
import ee.talrolor.smartid.util.Util;

import java.util.ArrayList;
import java.util.Collections;

public class VerificationCodeGeneratorImpl implements VerificationCodeGenerator {

    // Singleton
    private static volatile VerificationCodeGeneratorImpl instance = null;

    private final Log log = Log.getInstance(this);

    private final ServiceAccess access;
    private final SmartIdTSE tse;
    private final CryptoLib cryptoLib;

    private VerificationCodeGeneratorImpl(
            ServiceAccess access, SmartIdTSE tse, CryptoLib cryptoLib) {
        this.access = access;
        this.tse = tse;
        this.cryptoLib = cryptoLib;
    }

    public static VerificationCodeGeneratorImpl getInstance(
            ServiceAccess access, SmartIdTSE tse, CryptoLib cryptoLib) {

        if (instance == null) {
            // The instance is created only on the first call; later calls return it and ignore
            // their arguments.
            synchronized (VerificationCodeGeneratorImpl.class) {
                instance = new VerificationCodeGeneratorImpl(access, tse, cryptoLib);
            }
        }
        return instance;
    }

    /**
     * Generates list of fake verification codes, where all codes have at least
     * minFakeCodeLevenshteinDistance between each other and the realVerificationCode value.
     *
     * @param realVerificationCode          Real verification code value that is shown to user.
     * @param numberOfFakeVerificationCodes Requested count of needed fake verification code
     *                                      values.
     * @param minFakeCodeLevenshteinDistance        Minimum defined Levenshtein distance for
     *                                      verification code values that should be accepted
     * @return List containing fake verification codes.
     */
    private ArrayList<String> generateFakeVerificationCodes(String realVerificationCode,
            int numberOfFakeVerificationCodes, int minFakeCodeLevenshteinDistance) throws VerificationCodeException {

        ArrayList<String> fakeVerificationCodes = new ArrayList<>();

        // No fake codes requested => list left empty.
        if (numberOfFakeVerificationCodes == 0) {
            // A negative count also returns an empty list, because the loop condition and the
            // final size check both fail at once.
            return fakeVerificationCodes;
        }

        // Number of attempts is limited so that an unsatisfiable configuration fails instead of
        // looping endlessly.
        int iterations = 0;
        while (fakeVerificationCodes.size() < numberOfFakeVerificationCodes
            && iterations < 100000) {
            iterations++;
            String verificationCodeCandidate = generateFakeVerificationCodeCandidate(
                realVerificationCode.length());

            // Candidates are checked against the real code and all fakes accepted so far, so every
            // pair in the final set meets the distance.
            if (access.getVerificationCodeEvaluator()
                .isValidVerificationCodeCandidate(verificationCodeCandidate, realVerificationCode,
                    fakeVerificationCodes, minFakeCodeLevenshteinDistance)) {

                fakeVerificationCodes.add(verificationCodeCandidate);
            }
        }

        if (fakeVerificationCodes.size() < numberOfFakeVerificationCodes) {
            log.e("generateFakeVerificationCodes: Generation failed as max loop count "
                + iterations + " was reached, aborting");
            // Reaching 100000 attempts without enough codes fails with error 50003 instead of
            // returning a short list.
            throw new VerificationCodeException(50003,
                access.getApplicationContext().getString(
                    R.string.err_additional_verification_code_generation_failed));
        }

        log.d("generateFakeVerificationCodes: Generation finished with "
            + iterations + " loops.");

        return fakeVerificationCodes;
    }

    /**
     * Generate Fake Verification Code Candidate (not yet evaluated against fake or real
     * verification codes) defined value for given length. Value has always exactly the length
     * number of digits, provided by length parameter.
     *
     * @param length number of digits that candidate value should have.
     * @return Generated candidate value
     */
    String generateFakeVerificationCodeCandidate(int length) {
        log.d("generateFakeVerificationCodeCandidate - length: " + length);

        // For length 4 this gives 10^5 - 1 = 99999, one digit more than the code needs. The
        // surplus is cut off below.
        final double maxValueForLength = Math.pow(10, length + 1) - 1;

        // The bound must fit in an int. Length 8 gives 999999999, which is allowed; length 9 gives
        // 9999999999, which is rejected.
        if (maxValueForLength >= Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                "generateFakeVerificationCodeCandidate: Length of " + length
                    + " is too large and not supported.");
        }
        final StringBuilder fakeVerificationCodeStringBuilder = new StringBuilder();
        // Fill in all digits except last with 0 - to have always final value with exact length.
        for (int i = 0; i < length - 1; i++) {
            fakeVerificationCodeStringBuilder.append("0");
        }

        // Zero-padding before the random number guarantees at least length digits. For length 4, a
        // value of 7 becomes "0007".
        fakeVerificationCodeStringBuilder.append(Util.generateRandomIntegerFromRange(
            cryptoLib.getRandom(), 0, (int) maxValueForLength));

        // Only the last length characters are kept. For length 4, "00012345" becomes "2345".
        String fakeVerificationCode = fakeVerificationCodeStringBuilder.substring(
            Math.max(0, fakeVerificationCodeStringBuilder.length() - length),
            fakeVerificationCodeStringBuilder.length());

        return fakeVerificationCode;
    }

    /**
     * Generate only real verification code for given Transaction Hash value.
     *
     * @param hash Hash value of Transaction.
     * @return Real generated verification code
     * @throws VerificationCodeException when the verification code cannot be generated.
     */
    String generateRealVerificationCode(String hash) throws VerificationCodeException {
        try {
            // The real code is derived from the hash only, so the same hash always yields the same
            // code here and in isValidVerificationCode.
            return tse.generateVerificationCode(hash);
        } catch (Throwable throwable) {
            // Any failure from the TSE surfaces to callers only as error 50001.
            throw new VerificationCodeException(50001,
                    access.getApplicationContext().getString(R.string.err_verification_code_generation_failed));
        }
    }

    @Override
    public ArrayList<String> generateRealAndFakeVerificationCodes(String hash, int numberOfFakeCodes,
            int minFakeCodeLevenshteinDistance) throws VerificationCodeException {

        String realVerificationCode = generateRealVerificationCode(hash);
        ArrayList<String> fakeVerificationCodes = generateFakeVerificationCodes(realVerificationCode,
                numberOfFakeCodes, minFakeCodeLevenshteinDistance);

        // Place real and fake verification codes together in one list
        ArrayList<String> verificationCodes = new ArrayList<>();
        // The real code is added before the fakes, so the shuffle below is what hides its
        // position.
        verificationCodes.add(realVerificationCode);
        verificationCodes.addAll(fakeVerificationCodes);

        // Randomly shuffle so the real verification code is not always the first
        Collections.shuffle(verificationCodes, cryptoLib.getRandom());

        return verificationCodes;
    }

    @Override
    public boolean isValidVerificationCode(String verificationCode, String hash) throws VerificationCodeException {

        // Validity is checked by regenerating the real code from the hash and comparing. A null
        // verification code never matches a generated non-null code.
        return TextUtils.equals(generateRealVerificationCode(hash), verificationCode);
    }


}
