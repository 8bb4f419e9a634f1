/*
 * Immutable result of adding an account: carries the new account's UUID, the UUIDs of the
 * authentication and signing CSR transactions, identity data, the initiation type and the
 * resulting account list, all tied to a request id passed to BaseResp. The first constructor takes
 * each value directly, and the second gives an existing result a new id. The getters return the
 * stored references unchanged.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import ee.talrolor.smartid.dto.AccountWrapper;
import ee.talrolor.smartid.dto.jsonrpc.IdentityData;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

import java.util.ArrayList;

public class AddAccountResp extends BaseResp {

    private static final long serialVersionUID = -7610764297893696509L;

    /**
     * The list is held by reference, so changes a caller makes through getAccounts() are visible
     * in this object too.
     */
    private final ArrayList<AccountWrapper> accounts;
    private final String accountUUID;
    private final String authCsrTransactionUUID;
    private final String signCsrTransactionUUID;
    private final String accountInitiationType;
    private final IdentityData identityData;

    public AddAccountResp(String id, String accountUUID, String authCsrTransactionUUID,
                          String signCsrTransactionUUID, IdentityData identityData,
                          ArrayList<AccountWrapper> accounts, String accountInitiationType) {
        super(id);
        this.accountUUID = accountUUID;
        this.authCsrTransactionUUID = authCsrTransactionUUID;
        this.signCsrTransactionUUID = signCsrTransactionUUID;
        this.identityData = identityData;
        this.accounts = accounts;
        this.accountInitiationType = accountInitiationType;
    }

    public String getAccountInitiationType() {
        return accountInitiationType;
    }

    public String getAccountUUID() {
        return accountUUID;
    }

    public ArrayList<AccountWrapper> getAccounts() {
        return accounts;
    }

    public String getAuthCsrTransactionUUID() {
        return authCsrTransactionUUID;
    }

    public IdentityData getIdentityData() {
        return identityData;
    }

    public String getSignCsrTransactionUUID() {
        return signCsrTransactionUUID;
    }

    /**
     * Lists this class's fields only; it does not append super.toString(), so the request id is
     * not shown.
     */
    @Override
    public String toString() {
        return "AddAccountResp{" +
                "accounts=" + accounts +
                ", accountUUID='" + accountUUID + '\'' +
                ", authCsrTransactionUUID='" + authCsrTransactionUUID + '\'' +
                ", signCsrTransactionUUID='" + signCsrTransactionUUID + '\'' +
                ", accountInitiationType='" + accountInitiationType + '\'' +
                ", identityData='" + identityData + '\'' +
                '}';
    }

    /**
     * Builds a copy of resp under a different id; fields are copied by reference, so both objects
     * share the same accounts list and IdentityData.
     */
    public AddAccountResp(String id, AddAccountResp resp) {
        super(id);
        this.accounts = resp.accounts;
        this.accountUUID = resp.accountUUID;
        this.authCsrTransactionUUID = resp.authCsrTransactionUUID;
        this.signCsrTransactionUUID = resp.signCsrTransactionUUID;
        this.accountInitiationType = resp.accountInitiationType;
        this.identityData = resp.identityData;
    }
}
