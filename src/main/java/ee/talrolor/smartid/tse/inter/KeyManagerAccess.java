/*
 * Adds loading and removing of encrypted key wrappers, looked up by a storage key, to the key
 * storage operations.
 */
package ee.talrolor.smartid.tse.inter;

import ee.talrolor.smartid.tse.dto.EncryptKeyWrapper;

/**
 * Key manager functions access
 */

public interface KeyManagerAccess extends KeyStorageAccess {

    EncryptKeyWrapper loadEncryptedKey(String key);

    void removeEncryptedKey(String key);
}
