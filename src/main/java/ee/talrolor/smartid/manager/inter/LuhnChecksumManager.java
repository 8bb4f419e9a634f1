/*
 * Declares calculateCheckSum, which may throw IllegalArgumentException for a starting number it
 * rejects.
 */
package ee.talrolor.smartid.manager.inter;

/**
 * Luhn check digit calculation
 */

public interface LuhnChecksumManager {

    int calculateCheckSum(String startingNumber) throws IllegalArgumentException;
}
