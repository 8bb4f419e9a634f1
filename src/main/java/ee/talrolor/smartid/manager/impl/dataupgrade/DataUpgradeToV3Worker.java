/*
 * Moves the one stored active transaction into the per-device transaction cache map, keyed by its
 * transaction UUID, and then deletes the old active-transaction record. Both storage ids are built
 * from the device fingerprint. If no active transaction is stored, nothing is written or removed.
 * Failures while writing the cache or removing the old record are logged and not rethrown, so the
 * caller sees a normal return.
 */
package ee.talrolor.smartid.manager.impl.dataupgrade;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import ee.talrolor.smartid.cryptolib.CryptoLib;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.dto.upgrade.v3.PreV3AndV3Transaction;
import ee.talrolor.smartid.dto.upgrade.v3.V3TransactionCachedHolder;
import ee.talrolor.smartid.util.Log;

import java.util.HashMap;
import java.util.Locale;

/**
 * Upgrades data to version V3
 *
 */
public final class DataUpgradeToV3Worker {
    private final @NonNull Log log;

    public DataUpgradeToV3Worker() {
        log = Log.getInstance(DataUpgradeToV3Worker.class);
    }

    /**
	 * Upgrade to V3.
	 *
	 * @param cryptoLib           the crypto lib
	 * @param deviceFingerPrint   the device finger print
	 * @throws StorageException the storage exception
	 */
	public void onUpgradeToV3(
            final @NonNull CryptoLib cryptoLib,
			final @NonNull String deviceFingerPrint) throws StorageException {
		log.d("onUpgradeToV3 started");

        // With fingerprint F this gives ee.talrolor.smartid.APP_TRANSACTION_CACHE_STORAGE_ID_F,
        // which is the same id that DataUpgradeToV7Worker later removes.
        final String transactionCacheStorageId = String.format(Locale.US, "ee.talrolor.smartid.APP_TRANSACTION_CACHE_STORAGE_ID_%1$s", deviceFingerPrint);
        String activeTransactionStorageId = String.format(Locale.US,
				"ee.talrolor.smartid.APP_ACTIVE_TRANSACTION_DATA_%1$s", deviceFingerPrint);

        PreV3AndV3Transaction transaction = cryptoLib.retrieveData(activeTransactionStorageId,
                new TypeToken<PreV3AndV3Transaction>() { }.getType());
		if (transaction != null) {
            HashMap<String, V3TransactionCachedHolder> transactionCache = cryptoLib.retrieveData(transactionCacheStorageId,
                    new TypeToken<HashMap<String, V3TransactionCachedHolder>>() { }.getType());
            // A null cache is replaced by an empty map, so the transaction gets a cache of its
            // own.
            if (transactionCache == null) {
                transactionCache = new HashMap<>();
            }
			// put replaces any cached entry that has the same UUID.
			transactionCache.put(transaction.getTransactionUUID(), new V3TransactionCachedHolder(transaction));
			// The cache is stored before the old record is removed. If the store fails, the active
			// transaction stays where it was. If only the removal fails, the transaction exists in
			// both places.
			try {
				cryptoLib.storeData(transactionCacheStorageId, transactionCache);
				cryptoLib.removeData(activeTransactionStorageId);
			} catch (StorageException e) {
				log.e("onUpgradeToV3", e);
			}
		}
		log.d("onUpgradeToV3 done");
	}
}
