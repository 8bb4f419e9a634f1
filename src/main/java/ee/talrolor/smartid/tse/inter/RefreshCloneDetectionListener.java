/*
 * Callback pair for a clone-detection refresh call, reporting its response on success or a
 * TSEError on failure, keyed by request id.
 */
package ee.talrolor.smartid.tse.inter;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.RefreshCloneDetectionResp;

/**
 * RefreshCloneDetection complete call listener
 */

public interface RefreshCloneDetectionListener extends TSEListener {

    void onRefreshCloneDetectionSuccess(String requestId, RefreshCloneDetectionResp resp);

    void onRefreshCloneDetectionFailed(String requestId, TSEError error);
}
