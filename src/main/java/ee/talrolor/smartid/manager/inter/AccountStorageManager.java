/*
 * Declares loading and storing AccountState objects, looking them up by account UUID or key id,
 * and derived lists such as the key ids the TSE can use. Only the store and initialise methods
 * declare StorageException. A caller that reads a state, changes it and stores it back holds the
 * monitor from getAccountStateUpdateLock for the whole sequence.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.dto.AccountState;
import ee.talrolor.smartid.dto.jsonrpc.ServiceAccountKeyStatus;
import ee.talrolor.smartid.dto.jsonrpc.result.RegisterAccountResult;
import ee.talrolor.smartid.inter.GetAccountsListener;
import ee.talrolor.smartid.tse.dto.Triple;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

import java.util.ArrayList;

/**
 * The stored account states of the service
 */

public interface AccountStorageManager {

    /**
     * Monitor to hold while an account state is read, changed and stored back.
     */
    Object getAccountStateUpdateLock();

    ArrayList<AccountState> loadAccountsFromStorage();

    AccountState loadAccountFromStorage(String accountUUID);

    AccountState loadAccountFromStorageByKeyId(String keyId);

    void storeAccountToStorage(AccountState accountState) throws StorageException;

    void storeAccountsToStorage(ArrayList<AccountState> accountStates) throws StorageException;

    /**
     * Takes the RegisterAccountResult and both key reference responses as BaseResp, and may fail
     * on storing with StorageException.
     */
    void initializeAccountState(String accountUUID, String registrationType, String authKeyRef,
                                String signKeyRef, RegisterAccountResult accountResult,
                                BaseResp authKeyReferenceResp, BaseResp signKeyReferenceResp,
                                String tagPublic) throws StorageException;

    void addAndStoreKeyUUIDsToAccountStateIfNeeded(String accountUUID,
                                                   ArrayList<ServiceAccountKeyStatus> keys);

    String getKeyTypeForKeyUUID(String keyUUID);

    /**
     * Unlike the load methods, this answers through a GetAccountsListener under a tag rather than
     * through a return value.
     */
    void getAccounts(String tag, GetAccountsListener listener);

    ArrayList<String> getAllAccountUUIDs();

    ArrayList<String> getTSEUsableKeyIds();

    /**
     * Each Triple holds three Strings per usable key, where getTSEUsableKeyIds gives the key id
     * alone.
     */
    ArrayList<Triple<String, String, String>> getTSEUsableKeyIdsWithAccountUUIDAndKeyType();
}
