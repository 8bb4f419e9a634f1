/*
 * AccountStorageManagerImpl.getAccounts calls success with its tag as requestId, and with a
 * GetAccountsResp that holds the same tag and the wrapped stored accounts.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountsResp;

/**
 * GetAccounts call complete listener
 */

public interface GetAccountsListener extends ServiceListener {

    void onGetAccountsSuccess(String requestId, GetAccountsResp resp);

    void onGetAccountsFailed(String requestId, SmartIdError error);
}
