package ee.talrolor.smartid.inter;

/**
 * Common parent interface for the service listeners.
 * All listener interfaces of the service must extend this.
 */

public interface ServiceListener {

}
