/*
 * Final, with a package-private constructor, so the token is created only inside the dataupgrade
 * package; subclassing keeps the generic element type at runtime.
 */
package ee.talrolor.smartid.manager.impl.dataupgrade;

import ee.talrolor.smartid.dto.upgrade.v2.PreV2AndV2AccountWrapper;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Its getType() supplies ArrayList<PreV2AndV2AccountWrapper> as the type for reading the accounts
 * list.
 */
public final class PreV2AndV2AccountWrapperListType extends TypeToken<ArrayList<PreV2AndV2AccountWrapper>> {
    PreV2AndV2AccountWrapperListType() {}
}
