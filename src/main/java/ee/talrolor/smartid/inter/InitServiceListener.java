/*
 * Receives the result of ServiceAccess.initService, which takes this listener together with a tag.
 * Failure carries a single SmartIdError, unlike the array that success may hold.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;

/**
 * InitService call complete listener
 */

public interface InitServiceListener extends ServiceListener {

    /**
     * The service is ready to use. unexpectedErrors holds the errors met on the way that did not
     * stop the initialisation.
     */
    void onInitServiceSuccess(String requestId, SmartIdError[] unexpectedErrors);

    void onInitServiceFailed(String requestId, SmartIdError error);
}
