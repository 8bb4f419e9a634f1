package ee.talrolor.smartid.manager.impl.dataupgrade;

import ee.talrolor.smartid.dto.upgrade.v2.V2KeyState;

import com.google.gson.reflect.TypeToken;

/**
 * Its getType() supplies V2KeyState as the type for reading back the stored state.
 */
public final class DataUpgradeToV2Worker$startV2KeyStateOperation$existingKeyState$1 extends TypeToken<V2KeyState> {
    DataUpgradeToV2Worker$startV2KeyStateOperation$existingKeyState$1() {}
}
