/*
 * Callback pair for an add-account call: success delivers the AddAccountResp and failure a
 * SmartIdError, each with the call's request id.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.AddAccountResp;

/**
 * AddAccount call complete listener
 */

public interface AddAccountListener extends ServiceListener {

    void onAddAccountSuccess(String requestId, AddAccountResp resp);

    void onAddAccountFailed(String requestId, SmartIdError error);
}
