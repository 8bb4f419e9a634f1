/*
 * Adds the update calls to the attestation contract: building the data to send, recording a sent
 * update, handling the retry alarm and retry count, and starting an update for a listener. The
 * setters that persist declare StorageException, so callers must handle a failed write.
 */
package ee.talrolor.smartid.manager.inter.updatedevice;

import android.content.Context;

import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.dto.jsonrpc.param.RegisterDeviceData;
import ee.talrolor.smartid.inter.UpdateDeviceListener;

/**
 * Device updates to the server
 */

public interface UpdateDeviceManager extends UpdateDeviceDeviceAttestationManager {

    RegisterDeviceData getUpdateDeviceData();

    void handleRetryUpdateDeviceAlarm(Context context);

    void onPostUpdateDevice(RegisterDeviceData registerDeviceData) throws StorageException;

    void setUpdateDeviceRetryCount(long retryCount) throws StorageException;

    void updateDeviceIfNeeded(String reqId, boolean forceUpdate, UpdateDeviceListener listener);
}
