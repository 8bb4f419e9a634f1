package ee.talrolor.smartid.manager.impl.dataupgrade;

import androidx.annotation.NonNull;

import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.cryptolib.inter.StorageOp;
import ee.talrolor.smartid.util.Log;

/**
 * Upgrades data to version V7
 *
 */
public final class DataUpgradeToV7Worker {
	/**
	 * Same id pattern the V3 upgrade writes the transaction cache under; the device fingerprint
	 * fills %1$s.
	 */
	public static final String V6_V7_APP_TRANSACTION_CACHE_STORAGE_ID = "ee.talrolor.smartid.APP_TRANSACTION_CACHE_STORAGE_ID_%1$s";

	private final @NonNull Log log;

	public DataUpgradeToV7Worker() {
		log = Log.getInstance(DataUpgradeToV7Worker.class);
	}

	/**
	 * Upgrade to V7.
	 *
	 * @param storageOp         the storage op
	 * @param deviceFingerPrint the device finger print
	 * @throws StorageException the storage exception
	 */
	public void onUpgradeToV7(final @NonNull StorageOp storageOp, final @NonNull String deviceFingerPrint)
			throws StorageException {
		log.d("onUpgradeToV7 started");

		final String transactionCacheStorageId = String.format(V6_V7_APP_TRANSACTION_CACHE_STORAGE_ID,
				deviceFingerPrint);

		log.d("onUpgradeToV7: removing the transaction cache");
		// The whole cache for this device is dropped rather than converted, so cached transactions
		// do not carry over into V7.
		storageOp.removeData(transactionCacheStorageId);

		log.d("onUpgradeToV7 done");
	}


}
