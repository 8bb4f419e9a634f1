/*
 * Subclassing TypeToken records the generic argument in the class signature, which Gson reads back
 * because erasure removes it from instances.
 */
package ee.talrolor.smartid.manager.impl.dataupgrade;

import ee.talrolor.smartid.dto.upgrade.v1.PreV1Account;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Its getType() supplies ArrayList<PreV1Account> as the type for retrieveData in the V1 step.
 */
public final class PreV1AccountListType extends TypeToken<ArrayList<PreV1Account>> {
    PreV1AccountListType() {}
}
