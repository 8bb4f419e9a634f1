package ee.talrolor.smartid.manager.impl.dataupgrade;

import ee.talrolor.smartid.dto.upgrade.v1.PreV1Account;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Its getType() supplies ArrayList<PreV1Account> as the type for retrieveData in the V1 step.
 */
public final class DataUpgradeToV1Worker$onUpgradeToV1$oldAccounts$1 extends TypeToken<ArrayList<PreV1Account>> {
    DataUpgradeToV1Worker$onUpgradeToV1$oldAccounts$1() {}
}
