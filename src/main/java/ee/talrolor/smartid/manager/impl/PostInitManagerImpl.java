/*
 * Runs the service's post-initialization tasks while holding a wake lock: a device attestation
 * when configured, an update-device check, removal of expired cached transactions and scheduling
 * of the next removal alarm. Attestation runs first only when the
 * deviceAttestationAutomaticRequestMode property equals initonly. Whether it succeeds or fails,
 * its listener then starts the update-device check; without attestation that check starts
 * directly. The update-device listener only logs the outcome.
 */
package ee.talrolor.smartid.manager.impl;

import android.text.TextUtils;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetDeviceAttestationResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.UpdateDeviceResp;
import ee.talrolor.smartid.inter.GetDeviceAttestationListener;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.inter.UpdateDeviceListener;
import ee.talrolor.smartid.manager.inter.PostInitManager;
import ee.talrolor.smartid.util.Log;

public class PostInitManagerImpl implements PostInitManager {

    private final ServiceAccess serviceAccess;

    private final Log log = Log.getInstance(this);

    public PostInitManagerImpl(ServiceAccess serviceAccess) {
        this.serviceAccess = serviceAccess;
    }

    /**
     * Passes a fixed tag and a listener that only logs, so an update-device failure never reaches
     * the caller.
     */
    private void startPostInitUpdateDeviceCheck() {
        log.d("startPostInitUpdateDeviceCheck");

        final UpdateDeviceListener listener = new UpdateDeviceListener() {
            @Override
            public void onUpdateDeviceFailed(String functionName, SmartIdError error) {
                log.e("startPostInitUpdateDeviceCheck - onUpdateDeviceFailed: " + error);
            }

            @Override
            public void onUpdateDeviceSuccess(String functionName, UpdateDeviceResp resp) {
                log.d("startPostInitUpdateDeviceCheck - onUpdateDeviceSuccess: " + resp.getMessage());
            }
        };

        serviceAccess.getUpdateDeviceManager().updateDeviceIfNeeded("ee.talrolor.smartid.TAG_UPDATE_DEVICE_POST_INIT", false, listener);
    }

    @Override
    public void executePostInitServiceTasks() {

        // The wake lock is released in the finally block below, on every exit path.
        serviceAccess.acquireWakeLockForService();

        try {
            log.d("executePostInitServiceTasks called");

            // Each task has its own try block, so a failure in one is logged and the remaining
            // tasks still run.
            try {
                startPostInitDeviceAttestationOrUpdateDeviceCheck();
            } catch (Throwable e) {
                log.e("executePostInitServiceTasks startPostInitDeviceAttestationOrUpdateDeviceCheck", e);
            }

            try {
                serviceAccess.getTransactionCacheManager().removeExpiredTransactionsFromCache();
            } catch (Throwable e) {
                log.e("executePostInitServiceTasks getTransactionCacheManager().removeExpiredTransactionsFromCache()", e);
            }

            try {
                serviceAccess.getTransactionCacheManager().setNextRemoveExpiredTransactionsAlarm();
            } catch (Throwable e) {
                log.e("executePostInitServiceTasks getTransactionCacheManager().setNextRemoveExpiredTransactionsAlarm()", e);
            }
        } catch (Throwable e) {
            log.e("executePostInitServiceTasks", e);
        } finally {
            serviceAccess.releaseWakeLockForService();
        }
    }

    @Override
    public boolean shouldStartDeviceAttestationCheckPostInit() {

        final String paramValue = serviceAccess.getPropertiesManager().getPropDeviceAttestationAutomaticRequestMode();

        // A null or different property value gives false, so attestation is skipped unless the
        // property is exactly initonly.
        return TextUtils.equals(paramValue, "initonly");
    }

    @Override
    public void startPostInitDeviceAttestationOrUpdateDeviceCheck() {
        log.d("startPostInitDeviceAttestationOrUpdateDeviceCheck");

        if (shouldStartDeviceAttestationCheckPostInit()) {

            log.d("executePostInitServiceTasks - Starting Device Attestation. The startUpdateDeviceAfterPostInitIfNeeded will follow after that.");

            final GetDeviceAttestationListener listener = new GetDeviceAttestationListener() {
                @Override
                public void onGetDeviceAttestationFailed(String functionName, SmartIdError error) {
                    log.d("startPostInitDeviceAttestationOrUpdateDeviceCheck - onGetDeviceAttestationFailed: " + error);
                    // A failed attestation does not block the update-device check; the check runs
                    // anyway, without a new attestation being stored.
                    startPostInitUpdateDeviceCheck();
                }

                @Override
                public void onGetDeviceAttestationSuccess(String functionName, GetDeviceAttestationResp resp) {
                    log.d("startPostInitDeviceAttestationOrUpdateDeviceCheck - onGetDeviceAttestationSuccess");
                    // The attestation is handed to the update-device manager before the
                    // update-device check starts.
                    serviceAccess.getUpdateDeviceManager().setLastDeviceAttestation(resp.getAttestation());
                    startPostInitUpdateDeviceCheck();
                }
            };

            // The nonce comes from the attestation manager itself rather than from a caller.
            serviceAccess.getDeviceAttestationManager().getDeviceAttestation(
                    "PostInitManagerImpl.TAG_POST_INIT_SERVICE_UPDATE_DEVICE",
                    serviceAccess.getDeviceAttestationManager().generateUnsafeLocalAttestationNonceValue(),
                    listener
            );
        } else {
            startPostInitUpdateDeviceCheck();
        }
    }
}
