/*
 * Rewrites the stored list of account states from the PreV6AccountState shape to V6AccountState,
 * under the same per-device storage id. A missing or empty list returns early without writing
 * anything. Otherwise each non-null entry is converted by V6AccountState.fromPreV6, and the new
 * list overwrites the old one. A storage exception from the write propagates to the caller.
 */
package ee.talrolor.smartid.manager.impl.dataupgrade;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import ee.talrolor.smartid.cryptolib.CryptoLib;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.dto.upgrade.v6.PreV6AccountState;
import ee.talrolor.smartid.dto.upgrade.v6.V6AccountState;
import ee.talrolor.smartid.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Upgrades data to version V6
 *
 */
public final class DataUpgradeToV6Worker {

    private final @NonNull Log log;

    public DataUpgradeToV6Worker() {
        log = Log.getInstance(DataUpgradeToV6Worker.class);
    }

	/**
	 * Upgrades data to version V6.
	 *
	 * @param cryptoLib        the crypto lib
	 * @param deviceFingerPrint the device finger print
	 */
	public void onUpgradeToV6(final @NonNull CryptoLib cryptoLib, final @NonNull String deviceFingerPrint) throws StorageException {

		log.d("onUpgradeToV6 started");

		// get data from old storage
		String storageId = String.format(Locale.US,
				"ee.talrolor.smartid.APP_ACCOUNT_STATES_ID_%1$s",
				deviceFingerPrint);
		// The TypeToken keeps the generic element type so that retrieveData can rebuild
		// PreV6AccountState objects.
		Type type = new TypeToken<ArrayList<PreV6AccountState>>() {}.getType();
		ArrayList<PreV6AccountState> oldAccounts = cryptoLib.retrieveData(storageId, type);

		// Both null and an empty list count as nothing to upgrade, so the old entry is left
		// untouched.
		if (oldAccounts == null || oldAccounts.size() < 1) {
			log.d("onUpgradeToV6 completed, nothing to upgrade");
			return;
		}

		log.d("onUpgradeToV6: We have " + oldAccounts.size() + " accounts to upgrade");

		// The same id is overwritten, so after this the stored data has the new shape. Example:
		// three old entries with one null store a list of two.
		cryptoLib.storeData(storageId, upgradeAccountStates(oldAccounts));
		log.d("onUpgradeToV6 completed");
	}

	private ArrayList<V6AccountState> upgradeAccountStates(ArrayList<PreV6AccountState> oldAccounts) {

        ArrayList<V6AccountState> newAccounts = new ArrayList<>();

        for (final PreV6AccountState accountState : oldAccounts) {
            // Null entries are dropped rather than converted, so the new list can be shorter than
            // the old one.
            if (accountState == null) {
                continue;
            }
            log.d("onUpgradeToV6: upgrading account " + accountState.getAccountUUID());
            newAccounts.add(upgradeAccountStateToV6(accountState));
        }

        return newAccounts;
    }

	/**
	 * Public, so a single state can be converted without going through storage.
	 */
	public V6AccountState upgradeAccountStateToV6(@NonNull final PreV6AccountState accountStateToUpgrade) {
        return V6AccountState.fromPreV6(accountStateToUpgrade);
    }
}
