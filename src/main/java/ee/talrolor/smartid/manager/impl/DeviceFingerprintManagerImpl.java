/*
 * Provides the device's ANDROID_ID as a fingerprint, either directly or asynchronously.
 * getDeviceFingerprint registers the listener, reads the value on a new thread and posts the
 * success callback to the main looper.
 */
package ee.talrolor.smartid.manager.impl;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import ee.talrolor.smartid.dto.jsonrpc.resp.GetDeviceFingerprintResp;
import ee.talrolor.smartid.inter.GetDeviceFingerprintListener;
import ee.talrolor.smartid.inter.ListenerAccess;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.DeviceFingerprintManager;

public class DeviceFingerprintManagerImpl implements DeviceFingerprintManager {
    private final ServiceAccess serviceAccess;
    private final ListenerAccess listenerAccess;

    public DeviceFingerprintManagerImpl(ServiceAccess theServiceAccess, ListenerAccess theListenerAccess) {
        serviceAccess = theServiceAccess;
        listenerAccess = theListenerAccess;
    }

    /**
     * Runs on the background thread; only the listener call is posted back through h.
     */
    private void deliverFingerprint(final Handler h, final String requestId) {
        String deviceFingerPrint = getDeviceFingerPrint();
        h.post(() -> notifyFingerprintSuccess(requestId, deviceFingerPrint));
    }

    private void notifyFingerprintSuccess(String requestId, final String fingerPrint) {
        // Nothing is delivered when no listener is registered under the request ID.
        GetDeviceFingerprintListener listener = listenerAccess.getListener(requestId, true, GetDeviceFingerprintListener.class);
        if (listener != null) {
            listener.onGetDeviceFingerprintSuccess(requestId, new GetDeviceFingerprintResp(requestId, fingerPrint));
        }
    }

    @Override
    @SuppressLint("HardwareIds")
    public String getDeviceFingerPrint() {
        return Settings.Secure.getString(serviceAccess.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public void getDeviceFingerprint(String requestId, GetDeviceFingerprintListener theListener) {
        listenerAccess.setListener(requestId, theListener);

        // The handler is bound to the main looper whatever thread calls this, so the callback
        // always runs on the main thread.
        Handler h = new Handler(Looper.getMainLooper());
        new Thread(() -> deliverFingerprint(h, requestId)).start();
    }
}
