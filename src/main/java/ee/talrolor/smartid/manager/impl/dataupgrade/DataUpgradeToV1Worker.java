/*
 * Rewrites the stored account list for this device from pre-V1 account objects into V1 wrappers
 * that keep only each account's UUID. The new list goes back under the same storage key it was
 * read from.
 */
package ee.talrolor.smartid.manager.impl.dataupgrade;

import ee.talrolor.smartid.cryptolib.CryptoLib;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.dto.upgrade.v1.PreV1Account;
import ee.talrolor.smartid.dto.upgrade.v1.V1AccountWrapper;
import ee.talrolor.smartid.util.Log;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public final class DataUpgradeToV1Worker {
    private final Log log;

    public DataUpgradeToV1Worker() {
        Log logInstance = Log.getInstance(DataUpgradeToV1Worker.class);
        Intrinsics.checkNotNullExpressionValue(logInstance, "getInstance(DataUpgradeToV1Worker::class.java)");
        this.log = logInstance;
    }

    /**
     * A missing or empty list leaves storage untouched. A failed store is logged and swallowed, so
     * the caller still records this step as done.
     */
    public final void onUpgradeToV1$splitkey_service_release(CryptoLib cryptoLib, String deviceFingerPrint) throws StorageException {
        Intrinsics.checkNotNullParameter(cryptoLib, "cryptoLib");
        Intrinsics.checkNotNullParameter(deviceFingerPrint, "deviceFingerPrint");
        this.log.d("onUpgradeToV1 started");
        // The same key is read and then overwritten. For example, fingerprint "F" gives
        // "ee.talrolor.smartid.APP_ACCOUNTS_DATA_F", and the V2 step later reads this key.
        String format = String.format(Locale.US, "ee.talrolor.smartid.APP_ACCOUNTS_DATA_%1$s", Arrays.copyOf(new Object[]{deviceFingerPrint}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(locale, format, *args)");
        ArrayList<V1AccountWrapper> accountListToStoreInV1 = new ArrayList<>();
        // PreV1AccountListType supplies the generic list Type that retrieveData needs to rebuild
        // the element class.
        ArrayList<PreV1Account> accounts = (ArrayList) cryptoLib.retrieveData(format, new PreV1AccountListType().getType());
        if (accounts != null && accounts.size() > 0) {
            for (PreV1Account account : accounts) {
                // Only the UUID is carried over; every other field of the old account is dropped.
                accountListToStoreInV1.add(new V1AccountWrapper(account.getAccountUUID()));
            }
            try {
                cryptoLib.storeData(format, accountListToStoreInV1);
            } catch (StorageException e) {
                this.log.e("onUpgradeToV1", e);
            }
        }
        this.log.d("onUpgradeToV1 done");
    }
}
