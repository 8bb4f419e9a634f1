package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;

/**
 * System error event listener
 */

public interface SystemEventListener extends ServiceListener {

    /**
     * System-level errors, tagged with the tag the listener was registered under.
     */
    void onSystemErrorEvent(String requestId, SmartIdError error);
}
