/*
 * Result of deleting an account, holding the request id, the account's UUID and a list of account
 * wrappers, all stored as given.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import ee.talrolor.smartid.dto.AccountWrapper;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class DeleteAccountResp extends BaseResp {

    private static final long serialVersionUID = -7492056241420709870L;

    private final String accountUUID;
    /**
     * Held by reference; getAccounts() returns this same list, so a caller's edits change this
     * response's contents.
     */
    private final ArrayList<AccountWrapper> accounts;

    public DeleteAccountResp(String id, String accountUUID, ArrayList<AccountWrapper> accounts) {
        super(id);
        this.accountUUID = accountUUID;
        this.accounts = accounts;
    }

    public String getAccountUUID() {
        return accountUUID;
    }

    public ArrayList<AccountWrapper> getAccounts() {
        return accounts;
    }

    @Override
    public String toString() {
        return "DeleteAccountResp{" +
            "accounts=" + accounts +
            ", accountUUID='" + accountUUID + '\'' +
            '}';
    }
}
