/*
 * Callback pair for a delete-account call: success delivers the DeleteAccountResp and failure a
 * SmartIdError, each with the request id.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.DeleteAccountResp;

/**
 * DeleteAccount call complete listener
 */

public interface DeleteAccountListener extends ServiceListener {

    void onDeleteAccountSuccess(String requestId, DeleteAccountResp resp);

    void onDeleteAccountFailed(String requestId, SmartIdError error);
}
