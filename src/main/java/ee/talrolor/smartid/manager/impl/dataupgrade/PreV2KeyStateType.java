/*
 * A final TypeToken subclass whose package-private constructor limits its creation to the
 * dataupgrade package.
 */
package ee.talrolor.smartid.manager.impl.dataupgrade;

import ee.talrolor.smartid.dto.upgrade.v2.PreV2KeyState;

import com.google.gson.reflect.TypeToken;

/**
 * Its getType() supplies PreV2KeyState as the type for reading the old key state record.
 */
public final class PreV2KeyStateType extends TypeToken<PreV2KeyState> {
    PreV2KeyStateType() {}
}
