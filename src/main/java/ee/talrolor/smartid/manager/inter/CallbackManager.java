/*
 * Declares delivery of SmartIdError values to a ServiceListener, either directly or on the UI
 * side, and notifyUI, which runs any Runnable there.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.inter.ServiceListener;

/**
 * Delivers errors and results to the service listeners
 */

public interface CallbackManager {

    void notifyError(String requestId, ServiceListener theListener, SmartIdError theError);

    void notifyErrorToUI(String theRequestId, ServiceListener theListener, SmartIdError theError);

    void notifyUI(Runnable runner);
}
