package ee.talrolor.smartid.tse.inter;

/**
 * Wall clock function access
 * <p/>
 * Returns wall clock timestamp
 * <p/>
 */

public interface WallClock {

    /**
     * Wall-clock time in milliseconds, which can jump if the device clock changes.
     */
    long currentTimeMillis();
}
