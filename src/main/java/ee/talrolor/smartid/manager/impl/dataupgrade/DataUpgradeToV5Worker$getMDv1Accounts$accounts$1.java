package ee.talrolor.smartid.manager.impl.dataupgrade;

import com.google.gson.reflect.TypeToken;

import ee.talrolor.smartid.dto.AccountWrapper;

import java.util.ArrayList;

/**
 * Keeps the AccountWrapper element type at runtime, so the stored account list deserializes into
 * typed entries.
 */
public final class DataUpgradeToV5Worker$getMDv1Accounts$accounts$1 extends TypeToken<ArrayList<AccountWrapper>> {
    DataUpgradeToV5Worker$getMDv1Accounts$accounts$1() {
    }
}
