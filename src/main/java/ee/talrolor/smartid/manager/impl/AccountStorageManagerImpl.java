/*
 * Built once through getInstance and then shared, this manager answers account lookups by UUID,
 * key id and key UUID by scanning the whole stored list. It merges key UUIDs reported for an
 * account into that account and serves the GetAccounts request to the app. Key ids are never
 * stored: they are recomputed from each account UUID and the ServiceAccess key types. getAccounts
 * registers the caller's listener by tag, then reads it back when posting either the success or
 * the error.
 */
package ee.talrolor.smartid.manager.impl;

import android.text.TextUtils;

import ee.talrolor.smartid.cryptolib.CryptoLib;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.dto.AccountState;
import ee.talrolor.smartid.dto.AccountWrapper;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.ServiceAccountKeyStatus;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountsResp;
import ee.talrolor.smartid.dto.jsonrpc.result.RegisterAccountResult;
import ee.talrolor.smartid.inter.GetAccountsListener;
import ee.talrolor.smartid.inter.ListenerAccess;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.AccountStorageManager;
import ee.talrolor.smartid.tse.dto.Triple;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;
import ee.talrolor.smartid.util.Log;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The account states are kept in one stored list under the accounts storage id. Every change loads
 * the whole list, changes it and stores it back while holding the account state update lock, the
 * same lock callers take around their own load-change-store sequences.
 */
public class AccountStorageManagerImpl implements AccountStorageManager {
    /**
     * Volatile, so the double-checked locking in getInstance never lets another thread see a
     * reference to a half-built instance.
     */
    private static volatile AccountStorageManager instance = null;
    private final Log log = Log.getInstance(this);
    /**
     * Java monitors are reentrant, so storeAccountToStorage can call loadAccountsFromStorage and
     * storeAccountsToStorage while already holding this lock without blocking itself.
     */
    private final Object accountStateUpdateLock = new Object();
    private final ServiceAccess serviceAccess;
    private final ListenerAccess listenerAccess;
    private final CryptoLib cryptoLib;

    private AccountStorageManagerImpl(ServiceAccess serviceAccess, ListenerAccess listenerAccess, CryptoLib cryptoLib) {
        this.serviceAccess = serviceAccess;
        this.listenerAccess = listenerAccess;
        this.cryptoLib = cryptoLib;
    }

    /**
     * Once an instance exists, it is returned and the arguments of later calls are ignored, so a
     * repeated init keeps the same lock.
     */
    public static AccountStorageManager getInstance(ServiceAccess serviceAccess, ListenerAccess listenerAccess, CryptoLib cryptoLib) {
        // The first check, made without the lock, keeps later calls cheap. The second check inside
        // the lock stops two threads that both saw null from creating two instances with two
        // different locks.
        if (null == instance) {
            synchronized (AccountStorageManagerImpl.class) {
                if (null == instance) {
                    instance = new AccountStorageManagerImpl(serviceAccess, listenerAccess, cryptoLib);
                }
            }
        }
        return instance;
    }

    @Override
    public Object getAccountStateUpdateLock() {
        return accountStateUpdateLock;
    }

    /**
     * Missing stored data gives an empty list, so callers never receive null.
     */
    @Override
    public ArrayList<AccountState> loadAccountsFromStorage() {
        synchronized (accountStateUpdateLock) {
            // An anonymous TypeToken subclass keeps the AccountState element type, which erasure
            // would otherwise drop, so retrieveData can build ArrayList<AccountState>.
            Type type = new TypeToken<ArrayList<AccountState>>() {
            }.getType();
            ArrayList<AccountState> accounts = cryptoLib.retrieveData(serviceAccess.getAccountsStorageId(), type);
            return accounts == null ? new ArrayList<>() : accounts;
        }
    }

    @Override
    public AccountState loadAccountFromStorage(String accountUUID) {
        // The first account with an equal UUID wins. TextUtils.equals treats two nulls as equal,
        // so a null accountUUID matches an account whose UUID is null.
        for (AccountState account : loadAccountsFromStorage()) {
            if (TextUtils.equals(account.getAccountUUID(), accountUUID)) {
                return account;
            }
        }
        return null;
    }

    /**
     * The key id is built from the account UUID and key type, so each account is checked with
     * every key type.
     */
    @Override
    public AccountState loadAccountFromStorageByKeyId(String keyId) {
        // Costs one getKeyId call per account and key type. For example, 3 accounts and 2 key
        // types give up to 6 comparisons before null is returned.
        for (AccountState account : loadAccountsFromStorage()) {
            for (String keyType : serviceAccess.getKeyTypes()) {
                if (TextUtils.equals(keyId, serviceAccess.getKeyId(account.getAccountUUID(), keyType))) {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the stored account with the same UUID, or appends the account when there is none.
     */
    @Override
    public void storeAccountToStorage(AccountState accountState) throws StorageException {
        synchronized (accountStateUpdateLock) {
            ArrayList<AccountState> accounts = loadAccountsFromStorage();
            // -1 means not found. The loop stops at the first match, so if UUIDs were duplicated
            // only the first entry would be replaced.
            int idx = -1;
            for (int i = 0; i < accounts.size(); i++) {
                if (TextUtils.equals(accounts.get(i).getAccountUUID(), accountState.getAccountUUID())) {
                    idx = i;
                    break;
                }
            }
            if (idx == -1) {
                accounts.add(accountState);
            } else {
                accounts.set(idx, accountState);
            }
            // The full list is rewritten even when only one entry changed.
            storeAccountsToStorage(accounts);
        }
    }

    @Override
    public void storeAccountsToStorage(ArrayList<AccountState> accountStates) throws StorageException {
        // Locking here as well keeps a direct list store from landing between another caller's
        // load and store.
        synchronized (accountStateUpdateLock) {
            cryptoLib.storeData(serviceAccess.getAccountsStorageId(), accountStates);
        }
    }

    /**
     * Stores the new account as waiting for both submitClientSecondPart results, with the public
     * tag as its first listener tag, so the caller of addAccount is notified when the account
     * completes. The key reference responses carry nothing the account state keeps.
     */
    @Override
    public void initializeAccountState(String accountUUID, String registrationType, String authKeyRef, String signKeyRef,
                                       RegisterAccountResult accountResult, BaseResp authKeyReferenceResp,
                                       BaseResp signKeyReferenceResp, String tagPublic) throws StorageException {
        // Every new account starts in STATE_WAITING_FOR_SUBMIT_CLIENT_2ND_PART, whatever the
        // registration type.
        AccountState accountState = new AccountState(accountUUID, AccountState.STATE_WAITING_FOR_SUBMIT_CLIENT_2ND_PART, registrationType);
        accountState.setAuthKeyReference(authKeyRef);
        accountState.setSignKeyReference(signKeyRef);
        // accountResult is read without a null check, so it must not be null.
        accountState.setIdentityDataFromRegistration(accountResult.getIdentityData());
        // A null tag adds no listener tag to the account.
        if (tagPublic != null) {
            accountState.addSubmitClientSecondPartListenerTag(tagPublic);
        }
        log.d("initializeAccountState - " + accountState);
        // Replaces any stored account with the same UUID, so initialising an existing UUID again
        // resets that account to this fresh state.
        storeAccountToStorage(accountState);
    }

    /**
     * The account is stored only when a key UUID was added or changed. A storage failure is only
     * logged.
     */
    @Override
    public void addAndStoreKeyUUIDsToAccountStateIfNeeded(String accountUUID, ArrayList<ServiceAccountKeyStatus> keys) {
        // Returns before taking the lock or touching storage when there is nothing to merge.
        if (keys == null || keys.isEmpty()) {
            return;
        }
        // Held across the load and the store so that no other writer changes this account in
        // between; storeAccountToStorage re-enters the same lock.
        synchronized (accountStateUpdateLock) {
            AccountState account = loadAccountFromStorage(accountUUID);
            if (account == null) {
                log.w("addAndStoreKeyUUIDsToAccountStateIfNeeded - no account " + accountUUID);
                return;
            }
            boolean changed = false;
            for (ServiceAccountKeyStatus key : keys) {
                // Null entries and empty key UUIDs are skipped, so they never overwrite a UUID
                // that is already stored.
                if (key == null || TextUtils.isEmpty(key.getKeyUUID())) {
                    continue;
                }
                String oldKeyUUID = account.getKeyUUIDByKeyType(key.getKeyType());
                account.setKeyUUIDByKeyType(key.getKeyType(), key.getKeyUUID());
                // The old UUID is compared with what the account holds after the setter, not with
                // the incoming value. For example, if the old UUID is a and the incoming one is a,
                // changed stays false and nothing is written.
                changed |= !TextUtils.equals(oldKeyUUID, account.getKeyUUIDByKeyType(key.getKeyType()));
            }
            if (changed) {
                try {
                    storeAccountToStorage(account);
                } catch (StorageException e) {
                    log.e("addAndStoreKeyUUIDsToAccountStateIfNeeded", e);
                }
            }
        }
    }

    /**
     * Returns null when no stored account holds the key UUID.
     */
    @Override
    public String getKeyTypeForKeyUUID(String keyUUID) {
        // The first match wins: if two accounts held the same key UUID, the key type found in the
        // earlier account is returned.
        for (AccountState account : loadAccountsFromStorage()) {
            for (String keyType : serviceAccess.getKeyTypes()) {
                if (TextUtils.equals(keyUUID, account.getKeyUUIDByKeyType(keyType))) {
                    return keyType;
                }
            }
        }
        return null;
    }

    /**
     * Only registered accounts are listed. The result is posted to the UI thread.
     */
    @Override
    public void getAccounts(String tag, GetAccountsListener listener) {
        // Registered before any work, so both the success callback and the error path can fetch
        // the listener by tag.
        listenerAccess.setListener(tag, listener);
        try {
            // Loading and wrapping run on the calling thread; only the listener call is deferred.
            final ArrayList<AccountWrapper> accounts = AccountWrapper.toWrapperList(loadAccountsFromStorage());
            serviceAccess.getCallbackManager().notifyUI(() -> {
                // Fetched again inside the deferred call with forget set to true. If the lookup
                // gives null, no callback is made.
                GetAccountsListener theListener = listenerAccess.getListener(tag, true, GetAccountsListener.class);
                if (theListener != null) {
                    // The tag serves both as the requestId argument and as the id inside the
                    // response.
                    theListener.onGetAccountsSuccess(tag, new GetAccountsResp(tag, accounts));
                }
            });
        } catch (Throwable t) {
            serviceAccess.getCallbackManager().notifyErrorToUI(tag,
                    listenerAccess.getListener(tag, true, GetAccountsListener.class),
                    SmartIdError.from(serviceAccess, t, getErrorComponentId(), getErrorClassId()));
        }
    }

    @Override
    public ArrayList<String> getAllAccountUUIDs() {
        // No state filter is applied, so accounts still being registered are included.
        ArrayList<String> accountUUIDs = new ArrayList<>();
        for (AccountState account : loadAccountsFromStorage()) {
            accountUUIDs.add(account.getAccountUUID());
        }
        return accountUUIDs;
    }

    /**
     * The ids of every key of every stored account, also of accounts still being registered,
     * whose key states the TSE has to resolve.
     */
    @Override
    public ArrayList<String> getTSEUsableKeyIds() {
        ArrayList<String> keyIds = new ArrayList<>();
        for (Triple<String, String, String> key : getTSEUsableKeyIdsWithAccountUUIDAndKeyType()) {
            keyIds.add(key.first);
        }
        return keyIds;
    }

    /**
     * Each entry holds the key id, the account UUID and the key type, in that order.
     */
    @Override
    public ArrayList<Triple<String, String, String>> getTSEUsableKeyIdsWithAccountUUIDAndKeyType() {
        // Built from account UUIDs and key types, not from stored keys, so every account yields
        // exactly one entry per key type. For example, 2 accounts and 3 key types give 6 entries.
        ArrayList<Triple<String, String, String>> keys = new ArrayList<>();
        // getAllAccountUUIDs reloads the list from storage on each call.
        for (String accountUUID : getAllAccountUUIDs()) {
            for (String keyType : serviceAccess.getKeyTypes()) {
                keys.add(new Triple<>(serviceAccess.getKeyId(accountUUID, keyType), accountUUID, keyType));
            }
        }
        return keys;
    }

    /**
     * This id and the component id below are passed to SmartIdError.from when getAccounts fails.
     */
    private String getErrorClassId() {
        return "7";
    }

    private String getErrorComponentId() {
        return "1";
    }
}
