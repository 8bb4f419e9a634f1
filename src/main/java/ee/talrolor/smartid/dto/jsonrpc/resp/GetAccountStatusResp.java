/*
 * Parsed account status result that also keeps the raw result string through BaseRespWithRaw.
 * Besides the account UUID, account count, status, registration and push configuration, it holds a
 * list of per-key statuses. getDocumentNumberForKeyType searches that list to map a key type to
 * its document number. All fields are set once in the constructor and returned as stored.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import android.text.TextUtils;

import ee.talrolor.smartid.dto.jsonrpc.GetAccountStatusPushConfiguration;
import ee.talrolor.smartid.dto.jsonrpc.GetAccountStatusRegistration;
import ee.talrolor.smartid.dto.jsonrpc.ServiceAccountKeyStatus;

import java.util.ArrayList;

public class GetAccountStatusResp extends BaseRespWithRaw {

    private static final long serialVersionUID = 2495230534751886263L;

    private final String accountUUID;
    private final long numberOfAccounts;
    private final String status;
    private final GetAccountStatusRegistration registration;
    /**
     * Must be non-null whenever getDocumentNumberForKeyType is called with a non-empty key type,
     * because that method calls size() on it without a null check.
     */
    private final ArrayList<ServiceAccountKeyStatus> keys;
    private final GetAccountStatusPushConfiguration pushConfiguration;

    public GetAccountStatusResp(String id, String rawResponseResult, String accountUUID,
                                long numberOfAccounts, String status, GetAccountStatusRegistration registration,
                                ArrayList<ServiceAccountKeyStatus> keys,
                                GetAccountStatusPushConfiguration pushConfiguration) {
        super(id, rawResponseResult);
        this.accountUUID = accountUUID;
        this.numberOfAccounts = numberOfAccounts;
        this.status = status;
        this.registration = registration;
        this.keys = keys;
        this.pushConfiguration = pushConfiguration;
    }

    public String getAccountUUID() {
        return accountUUID;
    }

    /**
     * Returns the document number of the first entry whose key type equals keyType. It returns
     * null when keyType is null or empty, when the list is empty, or when nothing matches. For
     * example, keys typed [X, Y, X] and keyType X yield the first X entry's number.
     */
    public String getDocumentNumberForKeyType(String keyType) {
        if (TextUtils.isEmpty(keyType)) {
            return null;
        }
        if (keys.size() < 1) {
            return null;
        }
        for (ServiceAccountKeyStatus s : keys) {
            if (TextUtils.equals(s.getKeyType(), keyType)) {
                return s.getDocumentNumber();
            }
        }
        return null;
    }

    public ArrayList<ServiceAccountKeyStatus> getKeys() {
        return keys;
    }

    public long getNumberOfAccounts() {
        return numberOfAccounts;
    }

    public GetAccountStatusPushConfiguration getPushConfiguration() {
        return pushConfiguration;
    }

    public GetAccountStatusRegistration getRegistration() {
        return registration;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "GetAccountStatusResp{" +
                "accountUUID='" + accountUUID + '\'' +
                ", numberOfAccounts=" + numberOfAccounts +
                ", status='" + status + '\'' +
                ", registration=" + registration +
                ", keys=" + keys +
                ", pushConfiguration=" + pushConfiguration +
                "} " + super.toString();
    }
}
