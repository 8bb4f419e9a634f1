/*
 * Gson reads both map type arguments from this subclass's signature, since erasure removes them
 * from instances; its package-private constructor limits creation to the dataupgrade package.
 */
package ee.talrolor.smartid.manager.impl.dataupgrade;

import com.google.gson.reflect.TypeToken;

import ee.talrolor.smartid.dto.upgrade.v3.V3TransactionCachedHolder;

import java.util.HashMap;

/**
 * Keeps the String and V3TransactionCachedHolder type arguments at runtime, so the cache map
 * deserializes with typed values.
 */
public final class V3TransactionCacheType extends TypeToken<HashMap<String, V3TransactionCachedHolder>> {
    V3TransactionCacheType() {
    }
}
