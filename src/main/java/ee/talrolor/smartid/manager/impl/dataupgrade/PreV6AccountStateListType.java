/*
 * Subclassing TypeToken puts the generic argument in the class signature for Gson to read. The
 * package-private constructor keeps creation inside dataupgrade.
 */
package ee.talrolor.smartid.manager.impl.dataupgrade;

import com.google.gson.reflect.TypeToken;

import ee.talrolor.smartid.dto.upgrade.v6.PreV6AccountState;

import java.util.ArrayList;

/**
 * Keeps the PreV6AccountState element type at runtime, so the old account list deserializes into
 * typed entries.
 */
public final class PreV6AccountStateListType extends TypeToken<ArrayList<PreV6AccountState>> {
    PreV6AccountStateListType() {
    }
}
