/*
 * Declares only a failure callback, so a successful clone detection refresh is reported through
 * nothing here.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;

/**
 * RefreshCloneDetection call complete listener
 */

public interface RefreshCloneDetectionListener extends ServiceListener {

    void onRefreshCloneDetectionFailed(String requestId, SmartIdError error);
}
