package ee.talrolor.smartid.util;

import android.text.TextUtils;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.dto.AccountState;
import ee.talrolor.smartid.inter.ServiceAccess;

import java.util.ArrayList;

/**
 * A utility class that can find an account from storage matching the given keyId.
 */
public class AccountFinder {
    private final Log log = Log.getInstance(this);

    private String keyType;
    private AccountState account;

    /**
     * Finds an account matching the given keyId.
     * @param access the service access
     * @param keyId the key identifier.
     * @return this instance.
     * @throws StorageException If:
     *  - no accounts are found from storage
     *  - no account could be matched to the provided keyId
     */
    public AccountFinder findOrThrow(ServiceAccess access, String keyId) throws StorageException {
        ArrayList<AccountState> accounts = access.getStoredAccountManager().loadAccountsFromStorage();

        // Log warning that no accounts where found if necessary
        if(accounts.size() == 0) {
            log.wtf("AccountFinder - No accounts found, aborting ..");
            // Both failures use code 2, so only the message tells empty storage apart from a keyId
            // that matched no account.
            throw new StorageException(2,
                    access.getApplicationContext().getString(R.string.err_no_accounts_found));
        }

        // Clears the result of an earlier call before searching, so a reused finder never reports
        // a previous match for this keyId.
        this.account = null;
        this.keyType = null;

        // Find the account that matches the keyId and is used to set account and keyType
        for (AccountState account : accounts) {
            // Accounts are checked in storage order and the authentication key before the
            // signature key. The first match wins, so a keyId equal to both keys reports
            // "AUTHENTICATION".
            if(TextUtils.equals(keyId, access.getKeyId(account.getAccountUUID(), "AUTHENTICATION"))) {
                this.account = account;
                this.keyType = "AUTHENTICATION";
                break;
            } else if (TextUtils.equals(keyId, access.getKeyId(account.getAccountUUID(), "SIGNATURE"))) {
                this.account = account;
                this.keyType = "SIGNATURE";
                break;
            }
        }

        // Log warning that no account matching keyId was found if necessary
        if(this.account == null){
            log.wtf("AccountFinder - The keyId " + keyId + " does not belong to any of the known accounts, aborting ..");
            throw new StorageException(2,
                    access.getApplicationContext().getString(R.string.err_account_not_found));
        }

        return this;
    }

    /**
     * Gets the found account, or null if none was found.
     */
    public AccountState getAccount(){
        return this.account;
    }

    /**
     * Gets the type of the key matching the keyId, or null if none was found.
     */
    public String getKeyType() {
        return this.keyType;
    }
}
