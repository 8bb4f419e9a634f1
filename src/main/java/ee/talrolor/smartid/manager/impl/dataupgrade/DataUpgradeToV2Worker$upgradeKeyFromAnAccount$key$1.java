package ee.talrolor.smartid.manager.impl.dataupgrade;

import ee.talrolor.smartid.dto.upgrade.v2.PreV2AndV2Key;

import com.google.gson.reflect.TypeToken;

/**
 * Its getType() supplies PreV2AndV2Key as the type for the key-presence check.
 */
public final class DataUpgradeToV2Worker$upgradeKeyFromAnAccount$key$1 extends TypeToken<PreV2AndV2Key> {
    DataUpgradeToV2Worker$upgradeKeyFromAnAccount$key$1() {}
}
