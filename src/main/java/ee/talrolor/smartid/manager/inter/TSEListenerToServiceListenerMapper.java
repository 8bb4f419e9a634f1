/*
 * Declares wrapping a ServiceListener in a TSEListener, so that callbacks from the TSE reach a
 * service listener.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.inter.ServiceListener;
import ee.talrolor.smartid.tse.inter.TSEListener;

/**
 * Wraps a service listener into the TSE listener that forwards to it
 */

public interface TSEListenerToServiceListenerMapper {

    TSEListener map(ServiceListener listener);
}
