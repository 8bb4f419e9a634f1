/*
 * Callback pair for requesting a new freshness token, delivering the response or a TSEError for
 * the originating request id.
 */
package ee.talrolor.smartid.tse.inter;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.NewFreshnessTokenResp;

/**
 * NewFreshnessToken complete call listener
 */

public interface NewFreshnessTokenListener extends TSEListener {

    void onNewFreshnessTokenSuccess(String requestId, NewFreshnessTokenResp resp);

    void onNewFreshnessTokenFailed(String requestId, TSEError error);

}
