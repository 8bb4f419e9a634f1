/*
 * Declares a lookup that returns a line number as an int, starting at a given stack index.
 */
package ee.talrolor.smartid.manager.inter;

/**
 * Finds the source line number of a caller on the current stack
 */

public interface CodeLineNumberManager {

    int getCurrentCallLineNumber_uf8zWAT56FaG6Afn(int theStartIndex);
}
