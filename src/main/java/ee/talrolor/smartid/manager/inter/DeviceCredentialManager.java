/*
 * Declares reading the app instance UUID through a listener or synchronously, a registration
 * check, and a synchronous store of a token and code that may throw StorageException.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.inter.GetAppInstanceUUIDListener;

/**
 * The device credentials the server issued at device registration
 */

public interface DeviceCredentialManager {

    void getAppInstanceUUID(String requestId, GetAppInstanceUUIDListener theListener);

    String getAppInstanceUUIDSync();

    boolean isDeviceRegistrationDone();

    void setDeviceCredentialsSync(String token, String code) throws StorageException;
}
