/*
 * Computes the Luhn check digit to append to a string of decimal digits.
 */
package ee.talrolor.smartid.manager.impl;

import android.text.TextUtils;

import ee.talrolor.smartid.manager.inter.LuhnChecksumManager;

public class LuhnChecksumManagerImpl implements LuhnChecksumManager {

    /**
     * Adds the decimal digits of a number recursively. Doubled digits are at most 18, so 16 gives
     * 1 + 6 = 7.
     */
    private static int digitSum(int digit) {
        return (digit <= 9) ? digit : digitSum(digit / 10) + (digit % 10);
    }

    /**
     * Calculates the checkSum number using the input number.
     * @param startingNumber Input numbers.
     * @return the calculate checkSum number.
     *
     * @throws IllegalArgumentException if input has invalid values.
     */
    @Override
    public int calculateCheckSum(String startingNumber) throws IllegalArgumentException {

        // Null or empty input is rejected. A character that does not parse as a digit is rejected
        // below, with the parser's message.
        if (TextUtils.isEmpty(startingNumber)) {
            throw new IllegalArgumentException("Invalid input for Luhn checksum calculation: " + startingNumber);
        }

        int[] ints;

        try {
            ints = new int[startingNumber.length()];
            for (int i = 0; i < ints.length; i++) {
                ints[i] = Integer.parseInt(String.valueOf(startingNumber.charAt(i)));
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid input for Luhn checksum calculation: " + e.getMessage());
        }

        int sum = 0;
        // Starting with true doubles the rightmost digit, because the check digit will be placed
        // to its right. Example: 7992739871 sums to 67, and 67 % 10 is 7, so the checksum is 3.
        boolean alternate = true;

        for (int i = ints.length - 1; i >= 0; i--) {
            int n = ints[i] * (alternate ? 2 : 1);

            sum += digitSum(n);
            alternate = !alternate;
        }

        int modulo = sum % 10;
        // A sum already divisible by 10 gives 0 rather than 10, so the result stays a single digit
        // from 0 to 9.
        int checkSum = modulo == 0 ? 0 : 10 - modulo;

        return checkSum;
    }
}
