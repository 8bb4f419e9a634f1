package ee.talrolor.smartid.manager.impl.dataupgrade;

import ee.talrolor.smartid.dto.upgrade.v1.PreV1Account;

import g.a.b.z.a;

import java.util.ArrayList;

/**
 * Its getType() supplies ArrayList<PreV1Account> as the type for retrieveData in the V1 step.
 */
public final class DataUpgradeToV1Worker$onUpgradeToV1$oldAccounts$1 extends a<ArrayList<PreV1Account>> {
    DataUpgradeToV1Worker$onUpgradeToV1$oldAccounts$1() {}
}
