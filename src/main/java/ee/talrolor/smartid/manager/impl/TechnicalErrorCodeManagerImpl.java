/*
 * Builds technical error codes from the semantic code, an X, the component and class IDs, another
 * X and the call line number, followed by one checksum digit from the Luhn checksum manager.
 * Characters other than digits and dots are replaced with 1 both before the checksum is computed
 * and before it is checked, so the X separators count as 1s. The appended digit is verified by
 * recomputing it, and a failure to compute or verify ends the code with ? instead.
 */
package ee.talrolor.smartid.manager.impl;

import android.text.TextUtils;

import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.TechnicalErrorCodeManager;
import ee.talrolor.smartid.util.Log;

/**
 * Builds technical error-codes that end with a Luhn checksum digit.
 */
public class TechnicalErrorCodeManagerImpl implements TechnicalErrorCodeManager {

    private final ServiceAccess serviceAccess;
    private final Log log = Log.getInstance(this);

    public TechnicalErrorCodeManagerImpl(ServiceAccess serviceAccess) {
        this.serviceAccess = serviceAccess;
    }

    private int parseCheckSumDigit(String serviceCode) throws NumberFormatException {
        // Parses only the last character; a dot there makes parseInt throw, which validateCheckSum
        // turns into false.
        return Integer.parseInt(serviceCode.substring((serviceCode.length() - 1)));
    }

    private String stripCheckSumDigit(String serviceCode) {
        return serviceCode.substring(0, serviceCode.length() - 1);
    }

    private String replaceNonDigits(String serviceCode) {
        // Digits and dots are kept; for example 123X110X57 becomes 1231110157.
        return serviceCode.replaceAll("[^\\d.]", "1");
    }

    String appendCheckSum(String errorCodeWithoutCheckSum) {
        // Three fallbacks: a null checksum, which means the computation threw, returns only ?; an
        // empty one appends ?; a digit that fails the round-trip check also appends ?. Otherwise
        // the digit is appended.
        String checkSum = calculateCheckSumString(errorCodeWithoutCheckSum);
        if (checkSum == null) {
            return "?";
        } else if (TextUtils.isEmpty(checkSum)) {
            return errorCodeWithoutCheckSum + "?";
        }
        String errorCodeWithChecksum = errorCodeWithoutCheckSum + checkSum ;
        if (!validateCheckSum(errorCodeWithChecksum)) {
            return errorCodeWithoutCheckSum + "?";
        }
        return errorCodeWithChecksum;
    }

    /**
     * @param errorCodeWithoutCheckSum the error-code without the checksum digit
     * @return the checksum digit as string, or null if it could not be calculated
     */
    String calculateCheckSumString(String errorCodeWithoutCheckSum) {
        try {
            String digits = replaceNonDigits(errorCodeWithoutCheckSum);
            // The checksum manager sees only the digit-replaced form, while appendCheckSum
            // attaches the digit to the original string with its X separators.
            return String.valueOf(serviceAccess.getLuhnChecksumManager().calculateCheckSum(digits));
        } catch (Throwable e) {
            log.e("createCheckSumDigitAsString", e);
            return null;
        }
    }

    @Override
    public String createTechnicalErrorCode(long semanticErrorCode, String serviceComponentId, String serviceClassId, int linesAwayFromMyCaller) {
        String serviceLineNumber = String.valueOf(serviceAccess.getCodeLineNumberManager().getCurrentCallLineNumber_uf8zWAT56FaG6Afn(linesAwayFromMyCaller + 1));
        String errorCodeWithoutCheckSum = Math.abs(semanticErrorCode) + "X" + serviceComponentId + serviceClassId + "X" + serviceLineNumber;
        String result = appendCheckSum(errorCodeWithoutCheckSum);

        final String log_args = "createTechnicalErrorCode: " +
                "semanticErrorCode: " + semanticErrorCode + ", " +
                "componentId: " + serviceComponentId + ", " +
                "classId: " + serviceClassId + ", " +
                "lineNumber: " + serviceLineNumber + " = " + result;

        log.d(log_args);
        return result;
    }

    /**
     * @param errorCodeWithCheckSum the full error-code as string with checksum
     * @return true if the checksum is valid
     */
    boolean validateCheckSum(String errorCodeWithCheckSum) {
        try {
            // Both parts come from the same digit-replaced string: everything but the last
            // character is checksummed and compared with that last character read as a number, and
            // any exception gives false.
            String str = stripCheckSumDigit(replaceNonDigits(errorCodeWithCheckSum));
            int checkSum = parseCheckSumDigit(replaceNonDigits(errorCodeWithCheckSum));
            return serviceAccess.getLuhnChecksumManager().calculateCheckSum(str) == checkSum;
        } catch (Throwable e) {
            log.e("validateCheckSumDigitFromString", e);
            return false;
        }
    }
}
