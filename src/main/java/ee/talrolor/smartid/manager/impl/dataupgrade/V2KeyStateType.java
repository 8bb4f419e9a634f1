/*
 * A final TypeToken subclass; its package-private constructor keeps creation inside the
 * dataupgrade package.
 */
package ee.talrolor.smartid.manager.impl.dataupgrade;

import ee.talrolor.smartid.dto.upgrade.v2.V2KeyState;

import com.google.gson.reflect.TypeToken;

/**
 * Its getType() supplies V2KeyState as the type for reading back the stored state.
 */
public final class V2KeyStateType extends TypeToken<V2KeyState> {
    V2KeyStateType() {}
}
