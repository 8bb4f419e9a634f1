/*
 * Declares the version Strings of the crypto library, the integrating application, the TSE and the
 * service.
 */
package ee.talrolor.smartid.manager.inter;

/**
 * Versions of the service, its components and the integrating application
 */

public interface VersionManager {

    String getVersionCryptoLib();

    String getVersionIntegratingApplication();

    String getVersionTSE();

    String getVersionService();
}
