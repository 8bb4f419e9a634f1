/*
 * Single entry point that upgrades stored data and raises StorageException when the storage fails.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.cryptolib.dto.StorageException;

/**
 * Upgrades the stored data to the storage version the service requires.
 */

public interface DataUpgradeManager {

    void handleUpgrade() throws StorageException;
}
