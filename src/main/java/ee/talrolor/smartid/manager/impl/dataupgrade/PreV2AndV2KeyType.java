/*
 * A plain class could be passed as a Class, but this token matches the other dataupgrade types and
 * is created only within the package.
 */
package ee.talrolor.smartid.manager.impl.dataupgrade;

import ee.talrolor.smartid.dto.upgrade.v2.PreV2AndV2Key;

import com.google.gson.reflect.TypeToken;

/**
 * Its getType() supplies PreV2AndV2Key as the type for the key-presence check.
 */
public final class PreV2AndV2KeyType extends TypeToken<PreV2AndV2Key> {
    PreV2AndV2KeyType() {}
}
