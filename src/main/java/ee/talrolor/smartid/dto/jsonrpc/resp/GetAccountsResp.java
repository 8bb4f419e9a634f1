/*
 * Wraps the list of accounts returned for a request id. The list is stored and returned by
 * reference, and toString prints only the accounts, not the base response's text.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import ee.talrolor.smartid.dto.AccountWrapper;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

import java.util.ArrayList;

public class GetAccountsResp extends BaseResp {

    private static final long serialVersionUID = -6863101968793402567L;

    private final ArrayList<AccountWrapper> accounts;

    public GetAccountsResp(String id, ArrayList<AccountWrapper> accounts) {
        super(id);
        this.accounts = accounts;
    }

    public ArrayList<AccountWrapper> getAccounts() {
        return accounts;
    }

    @Override
    public String toString() {
        return "GetAccountsResp{" +
            "accounts=" + accounts +
            '}';
    }
}
