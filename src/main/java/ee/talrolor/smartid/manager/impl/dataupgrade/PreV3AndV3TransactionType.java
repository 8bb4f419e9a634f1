/*
 * Being final with a package-private constructor, it can be created only inside dataupgrade, where
 * the transaction upgrade reads stored data.
 */
package ee.talrolor.smartid.manager.impl.dataupgrade;

import com.google.gson.reflect.TypeToken;

import ee.talrolor.smartid.dto.upgrade.v3.PreV3AndV3Transaction;

/**
 * Gson TypeToken subclass that gives retrieveData PreV3AndV3Transaction as the target type.
 */
public final class PreV3AndV3TransactionType extends TypeToken<PreV3AndV3Transaction> {
    PreV3AndV3TransactionType() {
    }
}
