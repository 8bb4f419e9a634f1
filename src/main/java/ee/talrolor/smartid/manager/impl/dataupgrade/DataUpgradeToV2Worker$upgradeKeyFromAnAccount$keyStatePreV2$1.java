package ee.talrolor.smartid.manager.impl.dataupgrade;

import ee.talrolor.smartid.dto.upgrade.v2.PreV2KeyState;

import com.google.gson.reflect.TypeToken;

/**
 * Its getType() supplies PreV2KeyState as the type for reading the old key state record.
 */
public final class DataUpgradeToV2Worker$upgradeKeyFromAnAccount$keyStatePreV2$1 extends TypeToken<PreV2KeyState> {
    DataUpgradeToV2Worker$upgradeKeyFromAnAccount$keyStatePreV2$1() {}
}
