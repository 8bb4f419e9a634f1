/*
 * Deletes every account listed under the pre-MDv2 accounts id, together with that account's key
 * data, and then removes the list itself. For each account, deleteAccountData removes four ids for
 * each of the two key types AUTHENTICATION and SIGNATURE. The shrinking list is then written back,
 * so a run that stops partway leaves only the accounts not yet handled. The public id builders
 * combine the account UUID, the device fingerprint and the key type, and all storage exceptions
 * propagate to the caller.
 */
package ee.talrolor.smartid.manager.impl.dataupgrade;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.dto.AccountWrapper;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DataUpgradeToV5Worker {
    private final Log log = Log.getInstance(DataUpgradeToV5Worker.class);

    public void onUpgradeToV5(@NonNull ServiceAccess serviceAccess) throws StorageException {
        log.d("onUpgradeToV5 started");
        upgradeAccounts(serviceAccess);
        log.d("onUpgradeToV5 done");
    }

    private void upgradeAccounts(@NonNull ServiceAccess serviceAccess) throws StorageException {
        // Never null: a missing list comes back empty, so the loop is skipped and only the final
        // removal runs.
        List<AccountWrapper> mdv1Accounts = getMDv1Accounts(serviceAccess);
        log.d("onUpgradeToV5 - found " + mdv1Accounts.size() + " accounts");
        Iterator<AccountWrapper> iterator = mdv1Accounts.iterator();

        while (iterator.hasNext()) {
            AccountWrapper account = iterator.next();
            // Null entries are skipped but stay in the list, so they are written back by the
            // stores below until the final removal drops the whole entry.
            if (account == null)
                continue;

            String accountUUID = account.getAccountUUID();
            // The account's data is deleted before it leaves the stored list. If a deletion
            // throws, the account is still listed and is retried on the next run.
            deleteAccountData(serviceAccess, accountUUID);
            iterator.remove();
            // store the remaining accounts after deletion of each account
            serviceAccess.getCryptoLibStorageOp().storeData(getPreMDv2AccountsStorageId(serviceAccess), mdv1Accounts);
        }

        serviceAccess.getCryptoLibStorageOp().removeData(getPreMDv2AccountsStorageId(serviceAccess));
    }

    private void deleteAccountData(final @NonNull ServiceAccess serviceAccess, final @NonNull String accountUUID) throws StorageException {
        // Eight removals per account: four ids for each of the two key types.
        for (final String keyType : new String[]{"AUTHENTICATION", "SIGNATURE"}) {
            deleteKey(serviceAccess, accountUUID, keyType);
            deleteKeyState(serviceAccess, accountUUID, keyType);
            deleteKeyStateMeta(serviceAccess, accountUUID, keyType);
            deleteFreshnessToken(serviceAccess, accountUUID, keyType);
        }
    }

    private void deleteFreshnessToken(final @NonNull ServiceAccess serviceAccess, final @NonNull String accountUUID, final @NonNull String keyType) throws StorageException {
        String storageId = getPreMDv2FreshnessTokenStorageId(serviceAccess, accountUUID, keyType);
        serviceAccess.getCryptoLibStorageOp().removeData(storageId);
        log.d("onUpgradeToV5 - deleted freshnessToken with id " + storageId);
    }

    /**
     * Gson's TypeToken keeps the generic element type, so the stored JSON comes back as a list of
     * AccountWrapper and not as untyped maps.
     */
    private ArrayList<AccountWrapper> getMDv1Accounts(@NonNull ServiceAccess serviceAccess) {
        ArrayList<AccountWrapper> accounts = serviceAccess.getCryptoLibStorageOp().retrieveData(
                getPreMDv2AccountsStorageId(serviceAccess),
                new TypeToken<ArrayList<AccountWrapper>>() { }.getType()
        );

        if (accounts == null) {
            accounts = new ArrayList<>();
        }
        return accounts;
    }

    private void deleteKey(final @NonNull ServiceAccess serviceAccess, final @NonNull String accountUUID, final @NonNull String keyType) throws StorageException {
        String keyStorageId = getPreMDv2AndMdv2KeyStorageId(serviceAccess, accountUUID, keyType);
        serviceAccess.getCryptoLibStorageOp().removeData(keyStorageId);
        log.d("onUpgradeToV5 - deleted key with id " + keyStorageId);
    }

    private void deleteKeyStateMeta(final @NonNull ServiceAccess serviceAccess, final @NonNull String accountUUID, final @NonNull String keyType) throws StorageException {
        String storageId = getPreMDv2KeyStateMetaStorageId(serviceAccess, accountUUID, keyType);
        serviceAccess.getCryptoLibStorageOp().removeData(storageId);
        log.d("onUpgradeToV5 - deleted keyStateMeta with id " + storageId);
    }

    private void deleteKeyState(final @NonNull ServiceAccess serviceAccess, final @NonNull String accountUUID, final @NonNull String keyType) throws StorageException {
        String keyStateAccountUUIDStorageId = getPreMDv2KeyStateStorageId(serviceAccess, accountUUID, keyType);
        serviceAccess.getCryptoLibStorageOp().removeData(keyStateAccountUUIDStorageId);
        log.d("onUpgradeToV5 - deleted KeyState with id " + keyStateAccountUUIDStorageId);
    }

    /**
     * Account A, fingerprint F and type AUTHENTICATION give
     * ee.talrolor.smartid.APP_KEY_STATE_A_F_AUTHENTICATION.
     */
    public String getPreMDv2KeyStateStorageId(final @NonNull ServiceAccess serviceAccess, final @NonNull String accountUUID, final @NonNull String keyType) {
        String format = "ee.talrolor.smartid.APP_KEY_STATE_%1$s_%2$s_%3$s";
        return String.format(format, accountUUID, serviceAccess.getDeviceFingerPrint(), keyType);
    }

    /**
     * The same order as the key state id, with the META prefix:
     * ee.talrolor.smartid.APP_KEY_STATE_META_A_F_AUTHENTICATION.
     */
    public String getPreMDv2KeyStateMetaStorageId(final @NonNull ServiceAccess serviceAccess, final @NonNull String accountUUID, final @NonNull String keyType) {
        String format = "ee.talrolor.smartid.APP_KEY_STATE_META_%1$s_%2$s_%3$s";
        return String.format(format, accountUUID, serviceAccess.getDeviceFingerPrint(), keyType);
    }

    /**
     * The same order again: ee.talrolor.smartid.APP_FRESHNESS_TOKEN_A_F_AUTHENTICATION.
     */
    public String getPreMDv2FreshnessTokenStorageId(final @NonNull ServiceAccess serviceAccess, final @NonNull String accountUUID, final @NonNull String keyType) {
        String format = "ee.talrolor.smartid.APP_FRESHNESS_TOKEN_%1$s_%2$s_%3$s";
        return String.format(format, accountUUID, serviceAccess.getDeviceFingerPrint(), keyType);
    }
    /**
     * Unlike the other ids, key type comes first here: account A, fingerprint F and type SIGNATURE
     * give ee.talrolor.smartid.APP_KEY_DATA_SIGNATURE_A_F, while the key state id is
     * ee.talrolor.smartid.APP_KEY_STATE_A_F_SIGNATURE.
     */
    public String getPreMDv2AndMdv2KeyStorageId(final @NonNull ServiceAccess serviceAccess, final @NonNull String accountUUID, final @NonNull String keyType) {
        String format = "ee.talrolor.smartid.APP_KEY_DATA_%1$s_%2$s_%3$s";
        return String.format(format, keyType, accountUUID, serviceAccess.getDeviceFingerPrint());
    }

    /**
     * This takes only the fingerprint: F gives ee.talrolor.smartid.APP_ACCOUNTS_DATA_F.
     */
    public String getPreMDv2AccountsStorageId(@NonNull ServiceAccess serviceAccess) {
        String format = "ee.talrolor.smartid.APP_ACCOUNTS_DATA_%1$s";
        return String.format(format, serviceAccess.getDeviceFingerPrint());
    }
}
