/*
 * Receives the answer to a GetServiceProperties request. As a ServiceListener it can be kept by
 * tag in ListenerAccess until the response or error arrives.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetServicePropertiesResp;

/**
 * GetServiceProperties call complete listener
 */

public interface GetServicePropertiesListener extends ServiceListener {

    void onGetServicePropertiesSuccess(String requestId, GetServicePropertiesResp resp);

    void onGetServicePropertiesFailed(String requestId, SmartIdError error);
}
