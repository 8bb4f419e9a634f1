package ee.talrolor.smartid.manager.impl.dataupgrade;

import com.google.gson.reflect.TypeToken;

import ee.talrolor.smartid.dto.upgrade.v3.PreV3AndV3Transaction;

/**
 * Gson TypeToken subclass that gives retrieveData PreV3AndV3Transaction as the target type.
 */
public final class DataUpgradeToV3Worker$onUpgradeToV3$transaction$1 extends TypeToken<PreV3AndV3Transaction> {
    DataUpgradeToV3Worker$onUpgradeToV3$transaction$1() {
    }
}
