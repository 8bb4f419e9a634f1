/*
 * Runs a device attestation on its own thread and reports the outcome to a listener. execute
 * acquires the wake lock and starts a thread running startSafetyDetectCheckSync, which first
 * checks the nonce and reads the app id. It then calls attestAndValidateLocally under a class-wide
 * lock; that method checks HMS Core, calls sysIntegrity by reflection, waits on the task and hands
 * the result string to the validator. Every failure becomes a result built by failure() carrying
 * an error code. Every path ends in notifyListener, which posts to the UI, and then in releasing
 * the wake lock.
 */
package ee.talrolor.smartid.manager.impl.deviceattestation;

import android.content.Context;
import android.os.Bundle;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.deviceattestation.SafetyDetectAttestation;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetDeviceAttestationResp;
import ee.talrolor.smartid.inter.GetDeviceAttestationListener;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.deviceattestation.SafetyDetectDeviceAttestationWorker;
import ee.talrolor.smartid.util.Log;
import ee.talrolor.smartid.util.Util;

import java.lang.reflect.Method;
import java.util.Objects;

/**
 * Runs one Huawei Safety Detect SysIntegrity attestation per request and reports the result to the
 * listener registered under the request tag, like the SafetyNet worker does. HMS Core classes are
 * looked up by name at runtime, so when they are absent the worker is not available and a request
 * fails with an error result.
 */
public class SafetyDetectDeviceAttestationWorkerImpl implements SafetyDetectDeviceAttestationWorker {
    /**
     * isHuaweiMobileServicesAvailable must return exactly this code for the worker to count as
     * available.
     */
    private static final int HMS_AVAILABILITY_SUCCESS = 0;
    /**
     * Compared in isNetworkError with ApiException.getStatusCode to choose the network error code
     * over the general process error.
     */
    private static final int HMS_STATUS_NETWORK_ERROR = 7;
    /**
     * Returned only by this class when the status cannot be read by reflection; it differs from
     * HMS_AVAILABILITY_SUCCESS, so that case counts as not available.
     */
    private static final int HMS_AVAILABILITY_UNKNOWN = -1;

    private final ServiceAccess serviceAccess;
    private final SafetyDetectDeviceAttestationValidator validator;
    private final Log log = Log.getInstance(this);

    public SafetyDetectDeviceAttestationWorkerImpl(ServiceAccess serviceAccess) {
        this.serviceAccess = serviceAccess;

        // Built once per worker and shares its ServiceAccess; it alone decides results once a
        // result string has been read.
        validator = new SafetyDetectDeviceAttestationValidatorImpl(serviceAccess);
    }

    /**
     * Runs on the worker thread and returns either a failure result or the validator's result,
     * never null. The lock is the Class object, so calls from all instances are serialized, not
     * only calls on this one.
     */
    private DeviceAttestationWorkerResult attestAndValidateLocally(String appId, byte[] nonce) {
        // One attestation at a time, as for SafetyNet.
        synchronized (SafetyDetectDeviceAttestationWorkerImpl.class) {
            // Checked inside the lock on every call, because availability is never cached.
            if (!isHmsCoreAvailable()) {
                log.d("attestAndValidateLocally: HMS Core not available, aborting ..");
                return failure(SmartIdError.ERROR_CODE_SAFETY_DETECT_HMS_CORE_NOT_AVAILABLE, null);
            }

            final Object attestTask;
            try {
                // getSafetyDetectClient returns null rather than throwing, so requireNonNull turns
                // that into an exception. The catch below then reports it with the request
                // creation error code.
                Object client = Objects.requireNonNull(getSafetyDetectClient());
                // getMethod needs the exact parameter types, and the arguments below must follow
                // the same order: nonce first, then appId.
                Method sysIntegrity = client.getClass().getMethod("sysIntegrity", byte[].class, String.class);
                attestTask = Objects.requireNonNull(sysIntegrity.invoke(client, nonce, appId));
            } catch (Throwable t) {
                log.e("attestAndValidateLocally: attest failed, aborting ..", t);
                return failure(SmartIdError.ERROR_CODE_SAFETY_DETECT_ATTESTATION_REQUEST_CREATION_ISSUE, t);
            }

            final String resultStr;
            try {
                // Tasks.await blocks until the task finishes.
                Class<?> taskClass = Class.forName("com.huawei.hmf.tasks.Task");
                // The Task class is loaded so the static await overload can be resolved by its
                // parameter type; the invoke target is null because await is static.
                Object response = Objects.requireNonNull(Class.forName("com.huawei.hmf.tasks.Tasks")
                        .getMethod("await", taskClass).invoke(null, attestTask));
                // A result that is not a String fails the cast, and the catch below reports it
                // like any other failure of the await step.
                resultStr = (String) response.getClass().getMethod("getResult").invoke(response);
            } catch (Throwable t) {
                log.e("attestAndValidateLocally: attest failed, aborting ..", t);
                // For example, an InvocationTargetException from invoke that wraps an ApiException
                // with status 7 gives the network code; any other failure gives the process code.
                return failure(isNetworkError(t)
                        ? SmartIdError.ERROR_CODE_SAFETY_DETECT_ATTESTATION_PROCESS_NETWORK_CONNECTION_ISSUE
                        : SmartIdError.ERROR_CODE_SAFETY_DETECT_ATTESTATION_PROCESS_ISSUE, t);
            }

            // From here on, the validator decides the result.
            return validator.validateAttestationResponse(resultStr, nonce);
        }
    }

    /**
     * The throwable, which may be null, travels on the result so notifyListener can put its text
     * into the SmartIdError.
     */
    private static DeviceAttestationWorkerResult failure(long errorCode, Throwable t) {
        return new DeviceAttestationWorkerResult.SafetyDetect(
                SafetyDetectAttestation.Companion.create$splitkey_service_release(null, null, false, errorCode), t);
    }

    /**
     * Every failure here returns HMS_AVAILABILITY_UNKNOWN instead of throwing, whether a class or
     * method is missing or the result is null.
     */
    private int getHmsCoreAvailabilityCode() {
        try {
            Class<?> availabilityClass = Class.forName("com.huawei.hms.api.HuaweiApiAvailability");
            Object availability = availabilityClass.getMethod("getInstance").invoke(null);
            // Called on the instance from getInstance and passed the application context.
            Integer resultCode = (Integer) availabilityClass.getMethod("isHuaweiMobileServicesAvailable", Context.class)
                    .invoke(availability, serviceAccess.getApplicationContext());
            return Objects.requireNonNull(resultCode);
        } catch (Throwable t) {
            log.d("getHmsCoreAvailabilityCode - failed to determine the HMS Core status", t);
            return HMS_AVAILABILITY_UNKNOWN;
        }
    }

    /**
     * Returns null on any failure, so isAvailable tests it for null and attestAndValidateLocally
     * wraps it in requireNonNull.
     */
    private Object getSafetyDetectClient() {
        try {
            return Class.forName("com.huawei.hms.support.api.safetydetect.SafetyDetect")
                    .getMethod("getClient", Context.class)
                    .invoke(null, serviceAccess.getApplicationContext());
        } catch (Throwable t) {
            log.d("getSafetyDetectClient", t);
            return null;
        }
    }

    private boolean isHmsCoreAvailable() {
        return getHmsCoreAvailabilityCode() == HMS_AVAILABILITY_SUCCESS;
    }

    /**
     * The HMS ApiException may sit some causes deep, behind the reflection and Tasks.await
     * wrappers.
     */
    private boolean isNetworkError(Throwable t) {
        // Stops at the first ApiException in the cause chain; deeper ones are not looked at.
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if ("com.huawei.hms.common.ApiException".equals(cause.getClass().getName())) {
                try {
                    // Objects.equals compares the boxed status with the Integer 7, so only an
                    // Integer status of 7 matches.
                    return Objects.equals(cause.getClass().getMethod("getStatusCode").invoke(cause), HMS_STATUS_NETWORK_ERROR);
                } catch (Throwable t2) {
                    log.e("isNetworkError", t2);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * The listener is looked up by tag inside the runnable, when the UI side runs it; a null
     * listener means nothing is delivered. Only exceptions thrown by notifyUI itself reach the
     * catch here.
     */
    private void notifyListener(String callbackListenerTag, DeviceAttestationWorkerResult workerResult) {
        try {
            serviceAccess.getCallbackManager().notifyUI(() -> {
                final GetDeviceAttestationListener listener = serviceAccess.getListenerAccess().getListener(callbackListenerTag, true, GetDeviceAttestationListener.class);

                // Success is decided by the attestation object itself, not by whether a throwable
                // is present.
                if (listener != null && workerResult.getDeviceAttestation().isSuccess()) {
                    listener.onGetDeviceAttestationSuccess(callbackListenerTag, new GetDeviceAttestationResp(callbackListenerTag, workerResult.getDeviceAttestation()));
                } else if (listener != null) {
                    // A failed attestation is still attached, so the listener can read its error
                    // code and fields.
                    Bundle extra = new Bundle();
                    extra.putParcelable("ee.talrolor.smartid.EXTRA_DEVICE_ATTESTATION", workerResult.getDeviceAttestation());

                    // The error code comes from the attestation, the user text from a string
                    // resource, and the technical detail from the throwable.
                    listener.onGetDeviceAttestationFailed(callbackListenerTag, SmartIdError.from(serviceAccess, workerResult.getDeviceAttestation().getErrorCode(),
                            serviceAccess.getApplicationContext().getString(R.string.text_safetydetect_attestation_get_data_failed),
                            Util.toString(workerResult.getThrowable()), extra,
                            getTechnicalErrorComponentId(), getTechnicalErrorClassId()));
                }
            });
        } catch (Throwable t) {
            log.e("notifyListener", t);
        }
    }

    /**
     * This value and the class id below are passed together to every SmartIdError built in this
     * class.
     */
    private String getTechnicalErrorComponentId() {
        return "1";
    }

    private String getTechnicalErrorClassId() {
        return "16";
    }

    /**
     * Returns at once; the result arrives only through the listener registered under
     * callbackListenerTag.
     */
    @Override
    public void execute(String callbackListenerTag, byte[] nonce) {
        // The wake lock is released on the worker thread when the check ends.
        serviceAccess.acquireWakeLockForService();

        // The check blocks on Tasks.await, so it runs off the calling thread.
        new Thread(() -> startSafetyDetectCheckSync(callbackListenerTag, nonce)).start();
    }

    /**
     * Needs both a success status and a client that can be obtained, and repeats the reflection on
     * every call.
     */
    @Override
    public boolean isAvailable() {
        return isHmsCoreAvailable() && getSafetyDetectClient() != null;
    }

    /**
     * Synchronous and package-private; execute calls it on the new thread.
     */
    void startSafetyDetectCheckSync(String callbackListenerTag, byte[] nonce) {
        // Default failure result, reported if an exception is thrown before attestation finishes.
        DeviceAttestationWorkerResult workerResult = failure(SmartIdError.ERROR_CODE_SAFETY_DETECT_INVALID_LOCAL_CONFIGURATION, null);

        try {
            log.d("startSafetyDetectCheckSync called - tag: " + callbackListenerTag);

            // When notifyIfEmpty returns true, the return still runs the finally block.
            // notifyListener is therefore also called, with the default failure result, and the
            // wake lock is released.
            if (serviceAccess.getValueValidator().notifyIfEmpty(callbackListenerTag, GetDeviceAttestationListener.class, SmartIdError.from(serviceAccess,
                    SmartIdError.ERROR_CODE_SAFETY_DETECT_ATTESTATION_NONCE_INVALID,
                    serviceAccess.getApplicationContext().getString(R.string.err_invalid_nonce_value),
                    getTechnicalErrorComponentId(), getTechnicalErrorClassId()), nonce)) return;

            // A missing app id throws here and leaves the default failure result in place.
            workerResult = attestAndValidateLocally(Objects.requireNonNull(serviceAccess.getPropertiesManager().getSafetyDetectAppId()), nonce);

            log.d("startSafetyDetectCheckSync finished - tag: " + callbackListenerTag);
        } catch (Throwable t) {
            log.e("startSafetyDetectCheckSync", t);
        } finally {
            // finally makes every path, including an early return or an exception, call
            // notifyListener once and release the wake lock that execute acquired.
            notifyListener(callbackListenerTag, workerResult);

            serviceAccess.releaseWakeLockForService();
        }
    }
}
