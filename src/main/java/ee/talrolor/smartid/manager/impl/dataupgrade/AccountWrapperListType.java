/*
 * A named, final subclass; its package-private constructor means only code in the dataupgrade
 * package can create it.
 */
package ee.talrolor.smartid.manager.impl.dataupgrade;

import com.google.gson.reflect.TypeToken;

import ee.talrolor.smartid.dto.AccountWrapper;

import java.util.ArrayList;

/**
 * Keeps the AccountWrapper element type at runtime, so the stored account list deserializes into
 * typed entries.
 */
public final class AccountWrapperListType extends TypeToken<ArrayList<AccountWrapper>> {
    AccountWrapperListType() {
    }
}
