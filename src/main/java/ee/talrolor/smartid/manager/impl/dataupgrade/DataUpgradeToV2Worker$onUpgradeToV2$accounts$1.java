package ee.talrolor.smartid.manager.impl.dataupgrade;

import ee.talrolor.smartid.dto.upgrade.v2.PreV2AndV2AccountWrapper;

import g.a.b.z.a;

import java.util.ArrayList;

/**
 * Its getType() supplies ArrayList<PreV2AndV2AccountWrapper> as the type for reading the accounts
 * list.
 */
public final class DataUpgradeToV2Worker$onUpgradeToV2$accounts$1 extends a<ArrayList<PreV2AndV2AccountWrapper>> {
    DataUpgradeToV2Worker$onUpgradeToV2$accounts$1() {}
}
