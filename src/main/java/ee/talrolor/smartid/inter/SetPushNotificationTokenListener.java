/*
 * Callback pair for a SetPushNotificationToken request. Success delivers the
 * SetPushNotificationTokenResp, failure a SmartIdError, and both carry the request id.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.SetPushNotificationTokenResp;

/**
 * SetPushNotificationToken call complete listener
 */

public interface SetPushNotificationTokenListener extends ServiceListener {

    void onSetPushNotificationTokenSuccess(String requestId, SetPushNotificationTokenResp resp);

    void onSetPushNotificationTokenFailed(String requestId, SmartIdError error);
}
