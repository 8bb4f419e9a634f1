/*
 * Declares distance(s, t), which returns the edit distance as an int.
 */
package ee.talrolor.smartid.manager.inter;

/**
 * Levenshtein (edit) distance of two strings
 */

public interface LevenshteinDistanceManager {

    int distance(String s, String t);
}
