package ee.talrolor.smartid.tse.inter;

/**
 * Common parent interface for listeners.
 * All listener interfaces must extend this.
 */

public interface TSEListener {

}
