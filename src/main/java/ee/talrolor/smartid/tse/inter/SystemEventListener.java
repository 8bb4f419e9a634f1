/*
 * Receives system error events as a TSEError together with a request id.
 */
package ee.talrolor.smartid.tse.inter;

import ee.talrolor.smartid.tse.dto.TSEError;

/**
 * System error event listener
 */

public interface SystemEventListener extends TSEListener {

    void onSystemErrorEvent(String requestId, TSEError error);
}
