/*
 * Reads the app instance UUID either synchronously or on a new background thread that reports to a
 * listener. It also passes device registration checks and credential storage straight through to
 * the TSE. The UUID comes from the TSE's own getAppInstanceUUID getter when reflection finds one;
 * otherwise it is read from crypto-lib storage under a key built from the device's ANDROID_ID.
 * Successes are posted to the main thread with notifyUI, and any Throwable is reported with
 * notifyErrorToUI.
 */
package ee.talrolor.smartid.manager.impl;

import android.annotation.SuppressLint;
import android.provider.Settings;

import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAppInstanceUUIDResp;
import ee.talrolor.smartid.inter.GetAppInstanceUUIDListener;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.DeviceCredentialManager;
import ee.talrolor.smartid.util.Log;
import ee.talrolor.smartid.util.ReflectionUtil;

import com.google.gson.reflect.TypeToken;

public class DeviceCredentialManagerImpl implements DeviceCredentialManager {
    private final Log log = Log.getInstance(this);
    private final ServiceAccess serviceAccess;

    public DeviceCredentialManagerImpl(ServiceAccess serviceAccess) {
        this.serviceAccess = serviceAccess;
    }

    /**
     * Runs on the thread started by getAppInstanceUUID. Catching Throwable means a failure in
     * reflection or storage reaches the listener as an error instead of ending the thread
     * unreported. The UUID read, possibly null, is delivered as it is.
     */
    private void fetchAppInstanceUUID(String requestId) {
        final String insanceUUID;
        try {
            insanceUUID = getAppInstanceUUIDSync();
            serviceAccess.getCallbackManager().notifyUI(() -> deliverAppInstanceUUID(requestId, insanceUUID));
        } catch (Throwable t) {
            notifyAppInstanceUUIDError(requestId, t);
        }
    }

    private void deliverAppInstanceUUID(String requestId, String insanceUUID) {
        notifyAppInstanceUUIDSuccess(requestId, insanceUUID);
    }

    private void notifyAppInstanceUUIDError(String requestId, Throwable t) {
        serviceAccess.getCallbackManager().notifyErrorToUI(
                requestId,
                serviceAccess.getListenerAccess().getListener(requestId, true, GetAppInstanceUUIDListener.class),
                SmartIdError.from(serviceAccess, t, getDefaultErrorCode(), getErrorCodeSubMinor()));
    }

    private void fetchAppInstanceUUIDOnThread(String requestId) {
        fetchAppInstanceUUID(requestId);
    }

    private void notifyAppInstanceUUIDSuccess(String requestId, String appInstanceUUID) {
        final GetAppInstanceUUIDListener listener = serviceAccess.getListenerAccess()
                .getListener(requestId, true, GetAppInstanceUUIDListener.class);
        if (listener != null) {
            listener.onGetAppInstanceUUIDSuccess(requestId, new GetAppInstanceUUIDResp(requestId, appInstanceUUID));
        }
    }

    @Override
    public void getAppInstanceUUID(String requestId, GetAppInstanceUUIDListener theListener) {
        // Registered before the thread starts, so the success or error path can find the listener
        // by request ID.
        serviceAccess.getListenerAccess().setListener(requestId, theListener);

        new Thread(() -> fetchAppInstanceUUIDOnThread(requestId)).start();
    }

    @Override
    @SuppressLint("HardwareIds")
    public String getAppInstanceUUIDSync() {
        final String insanceUUID;

        // Checked at run time, so a TSE without this getter still works through the storage
        // fallback below.
        if (ReflectionUtil.hasStringGetterByName(serviceAccess.getTSE(), "getAppInstanceUUID")) {
            log.d("findAppInstanceUUID - Using reflection to call the TSE getAppInstanceUUID() method.");
            insanceUUID = ReflectionUtil.callStringGetterByName(serviceAccess.getTSE(), "getAppInstanceUUID");
        } else {
            log.d("findAppInstanceUUID - The TSE used does not have a getAppInstanceUUID() method, reading the value directly from storage.");
            // Read the value from storage directly
            final String storageDataKey = String.format(
                    "ee.talrolor.smartid.APP_INSTANCE_ID_DATA_%1$s",
                    Settings.Secure.getString(serviceAccess.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            // The anonymous TypeToken subclass carries String as the type retrieveData should
            // return; the cast relies on it.
            final java.lang.reflect.Type typeToken = new TypeToken<String>() {}.getType();
            insanceUUID = (String) serviceAccess.getCryptoLib()
                    .retrieveData(storageDataKey, typeToken);
        }

        return insanceUUID;
    }

    @Override
    public boolean isDeviceRegistrationDone() {
        return serviceAccess.getTSE().isDeviceRegistrationDone();
    }

    @Override
    public void setDeviceCredentialsSync(final String token, final String code) throws StorageException {
        serviceAccess.getTSE().setDeviceCredentials(token, code);
    }

    /**
     * Passed with getDefaultErrorCode to SmartIdError.from for every UUID failure reported by this
     * class.
     */
    private String getErrorCodeSubMinor() {
        return "9";
    }
    private String getDefaultErrorCode() {
        return "1";
    }
}
