/*
 * Runs a SafetyNet device attestation on a background thread and reports the result to a
 * registered listener on the UI thread. Every Play Services class is reached through reflection.
 * When those classes are missing or fail, the code returns an error code inside a failed
 * SafetyNetAttestation instead of throwing. execute takes a wake lock and starts
 * startSafetyNetCheckSync, which calls attestAndValidateLocally. That method checks availability,
 * creates the attest task, blocks on it, hands the JWS string to the validator, and ends with the
 * listener callback and the wake lock release.
 */
package ee.talrolor.smartid.manager.impl.deviceattestation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.deviceattestation.SafetyNetAttestation;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetDeviceAttestationResp;
import ee.talrolor.smartid.inter.GetDeviceAttestationListener;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.deviceattestation.SafetyNetDeviceAttestationValidator;
import ee.talrolor.smartid.manager.inter.deviceattestation.SafetyNetDeviceAttestationWorker;
import ee.talrolor.smartid.tse.inter.WallClock;
import ee.talrolor.smartid.util.Log;
import ee.talrolor.smartid.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

public class SafetyNetDeviceAttestationWorkerImpl implements SafetyNetDeviceAttestationWorker {
    /**
     * These compare against the integers read by reflection from Play Services; -1 is this class's
     * own result when the status cannot be read, so it never matches the success value 0.
     */
    private static final int GOOGLE_API_AVAILABILITY_CONNECTION_SUCCESS = 0;
    private static final int GOOGLE_API_AVAILABILITY_CONNECTION_NETWORK_ERROR = 7;
    private static final int GOOGLE_API_AVAILABILITY_CONNECTION_UNKNOWN = -1;

    private final ServiceAccess serviceAccess;
    private final SafetyNetDeviceAttestationValidator validator;
    private final Log log = Log.getInstance(this);

    public SafetyNetDeviceAttestationWorkerImpl(ServiceAccess serviceAccess) {
        this.serviceAccess = serviceAccess;

        validator = new SafetyNetDeviceAttestationValidatorImpl(serviceAccess);
    }

    @SuppressLint("VisibleForTests")
    private DeviceAttestationWorkerResult attestAndValidateLocally(String safetyNetKey, byte[] nonce, WallClock wallClock) {
        // Locking on the class object rather than the instance means only one attestation runs at
        // a time in the process, even with several workers.
        synchronized (SafetyNetDeviceAttestationWorkerImpl.class) {
            // The start time is taken before the try so that the finally block logs elapsed time
            // on every return path, including the early aborts.
            long start = wallClock.currentTimeMillis();

            try {
                // Each stage that can fail returns its own error code with success false: 50008
                // when Play Services is not usable, 50009 when the task cannot be created, 50010
                // or 50011 when awaiting fails, and 50007 for anything else.
                if (!isGooglePlayServicesApiAvailableAndOperational()) {
                    log.d("attestAndValidateLocally: Play Services API not available, aborting ..");
                    return new DeviceAttestationWorkerResult.SafetyNet(SafetyNetAttestation.create(null, null, false, 50008L), null);
                }

                final Object attestTask;
                try {
                    attestTask = getSafetyNetAttestTask(safetyNetKey, nonce);
                } catch (Throwable t) {
                    log.e("attestAndValidateLocally: attest failed, aborting ..", t);
                    return new DeviceAttestationWorkerResult.SafetyNet(SafetyNetAttestation.create(null, null, false, 50009L), t);
                }

                final String resultStr;
                try {
                    // Blocks this worker thread until the Play Services task completes, because
                    // Tasks.await is synchronous.
                    resultStr = getSafetyNetAttestResult(attestTask);
                } catch (Throwable t) {
                    log.e("attestAndValidateLocally: attest failed, aborting ..", t);
                    long errorCode = isSafetyNetConnectionError(t) ? 50010L : 50011L;
                    return new DeviceAttestationWorkerResult.SafetyNet(SafetyNetAttestation.create(null, null, false, errorCode), t);
                }

                // On this path the validator's result is returned unchanged, with no error code
                // set here.
                return validator.validateAttestationResponse(resultStr, nonce);
            } catch (Throwable t) {
                log.e("attestAndValidateLocally", t);
                return new DeviceAttestationWorkerResult.SafetyNet(SafetyNetAttestation.create(null, null, false, 50007L), t);

            } finally {
                log.d("attestAndValidateLocally took " + (wallClock.currentTimeMillis() - start) + " ms");
            }
        }
    }

    /**
     * Tasks.await is static, so the receiver passed to invoke is ignored. A failed task reaches
     * the caller as an InvocationTargetException whose cause is an ExecutionException wrapping the
     * task's own failure.
     */
    private Object getAttestResponse(Object safetyNetAttestTask) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class<?> taskClass = Class.forName("com.google.android.gms.tasks.Task");
        Class<?> tasksClass = Class.forName("com.google.android.gms.tasks.Tasks");

        Method method = tasksClass.getMethod("await", taskClass);

        return Objects.requireNonNull(method.invoke(tasksClass, safetyNetAttestTask));
    }

    /**
     * Any failure, whether missing classes, a reflection error or a null status, is caught here
     * and turned into -1, so callers only ever see an integer.
     */
    private int getGooglePlayServicesApiAvailabilityCode() {
        try {
            Class<?> googleApiAvailabilityClass = Class.forName("com.google.android.gms.common.GoogleApiAvailability");

            Method getInstance = googleApiAvailabilityClass.getMethod("getInstance");
            Object googleApiAvailabilityObj = getInstance.invoke(googleApiAvailabilityClass);


            Method isGooglePlayServicesAvailable = googleApiAvailabilityClass.getMethod("isGooglePlayServicesAvailable", Context.class);
            Integer resultCode = (Integer) isGooglePlayServicesAvailable.invoke(googleApiAvailabilityObj, serviceAccess.getApplicationContext());

            if (resultCode != null) {
                log.d("getGoogleApiAvailabilityCode - Play Services status available, result code: " + resultCode);

                return resultCode;
            } else {
                throw new IllegalArgumentException("Play Services status code is null");
            }
        } catch (Throwable t) {
            log.d("getGoogleApiAvailabilityCode", t);
            log.d("getGoogleApiAvailabilityCode - failed to determine the Play Services status");

            return GOOGLE_API_AVAILABILITY_CONNECTION_UNKNOWN;
        }
    }

    private String getSafetyNetAttestResult(Object safetyNetAttestTask) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object attestResponse = getAttestResponse(safetyNetAttestTask);

        // The method is looked up on the runtime class of the response because its type is not
        // known at compile time.
        Method method = attestResponse.getClass().getMethod("getJwsResult");

        return (String) method.invoke(attestResponse);
    }

    private Object getSafetyNetAttestTask(String safetyNetKey, byte[] nonce) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, NullPointerException {
        Object safetyNetClient = getSafetyNetClient();

        // getSafetyNetClient swallows failures and returns null. requireNonNull turns that null
        // into a NullPointerException, which attestAndValidateLocally maps to 50009.
        Method method = Objects.requireNonNull(safetyNetClient).getClass().getMethod("attest", byte[].class, String.class);

        return Objects.requireNonNull(method.invoke(safetyNetClient, nonce, safetyNetKey));
    }

    private Object getSafetyNetClient() {
        try {
            Class<?> safetyNetClass = Class.forName("com.google.android.gms.safetynet.SafetyNet");

            Method method = safetyNetClass.getMethod("getClient", Context.class);
            Object result = method.invoke(safetyNetClass, serviceAccess.getApplicationContext());

            log.d("getSafetyNetClient - result: " + result);

            return result;
        } catch (Throwable t) {
            log.d("getSafetyNetClient", t);

            return null;
        }
    }

    /**
     * The listener is fetched inside the UI lambda, so if it is absent at that moment nothing is
     * delivered. Exceptions from scheduling are only logged, so the caller's finally block still
     * releases the wake lock.
     */
    private void handleSafetyNetAttestationListenerCallback(String callbackListenerTag, DeviceAttestationWorkerResult workerResult) {
        try {
            serviceAccess.getCallbackManager().notifyUI(() -> {
                final GetDeviceAttestationListener listener = serviceAccess.getListenerAccess().getListener(callbackListenerTag, true, GetDeviceAttestationListener.class);

                if (listener != null && workerResult.getDeviceAttestation().isSuccess()) {
                    listener.onGetDeviceAttestationSuccess(callbackListenerTag, new GetDeviceAttestationResp(callbackListenerTag, workerResult.getDeviceAttestation()));
                } else if (listener != null) {
                    Bundle extra = new Bundle();
                    // A failed result attaches the whole attestation, including its error code, in
                    // the Bundle, alongside the localized message and the throwable's text.
                    extra.putParcelable("ee.talrolor.smartid.EXTRA_DEVICE_ATTESTATION", workerResult.getDeviceAttestation());

                    listener.onGetDeviceAttestationFailed(callbackListenerTag, SmartIdError.from(serviceAccess, workerResult.getDeviceAttestation().getErrorCode(),
                            serviceAccess.getApplicationContext().getString(R.string.text_safetynet_attestation_get_data_failed),
                            Util.toString(workerResult.getThrowable()), extra,
                            getTechnicalErrorComponentId(), getTechnicalErrorClassId()));
                }
            });
        } catch (Throwable t) {
            log.e("handleSafetyNetAttestationListenerCallback", t);
        }
    }

    private boolean isApiException(Throwable t) {
        try {
            if (t != null) {
                // This is an exact class comparison, so subclasses of ApiException do not count as
                // a match.
                return (t.getClass() == Class.forName("com.google.android.gms.common.api.ApiException"));
            } else {
                return false;
            }
        } catch (Throwable t2) {
            log.e("isApiException", t2);

            return false;
        }
    }

    private boolean isGooglePlayServicesApiAvailableAndOperational() {
        return getGooglePlayServicesApiAvailabilityCode() == GOOGLE_API_AVAILABILITY_CONNECTION_SUCCESS;
    }

    private String getTechnicalErrorComponentId() {
        return "1";
    }

    private String getTechnicalErrorClassId() {
        return "6";
    }

    /**
     * Reads getStatusCode by reflection. A missing method, a null status or any other failure
     * yields false, which classifies the error as 50011 rather than 50010.
     */
    private boolean isSafetyNetConnectionApiException(Throwable t) {
        try {
            Method getStatusCodeMethod = t.getClass().getMethod("getStatusCode");

            Integer statusCode = (Integer) getStatusCodeMethod.invoke(t);
            int compareResult = Objects.requireNonNull(statusCode);

            return compareResult == GOOGLE_API_AVAILABILITY_CONNECTION_NETWORK_ERROR;
        } catch (Throwable t2) {
            log.e("isSafetyNetConnectionError", t2);

            return false;
        }
    }

    /**
     * Worked trace: a failed task gives InvocationTargetException, then ExecutionException as its
     * cause, then ApiException with status 7, which returns true (50010). Any other chain returns
     * false (50011). The final block covers a throwable whose direct cause is the ApiException
     * itself.
     */
    private boolean isSafetyNetConnectionError(Throwable t) {
        if (t instanceof ExecutionException) {
            return isSafetyNetConnectionError((ExecutionException) t);
        } else if (t.getCause() instanceof ExecutionException) {
            return isSafetyNetConnectionError((ExecutionException) t.getCause());
        } {
            return (t.getCause() != null && isApiException(t.getCause())) && isSafetyNetConnectionApiException(t.getCause());
        }
    }

    private boolean isSafetyNetConnectionError(ExecutionException t) {
        return (t.getCause() != null && isApiException(t.getCause())) && isSafetyNetConnectionApiException(t.getCause());
    }

    private boolean isSafetynetAvailable() {
        return getSafetyNetClient() != null;
    }

    @Override
    public void execute(String callbackListenerTag, byte[] nonce) {
        serviceAccess.acquireWakeLockForService();

        new Thread(() -> startSafetyNetCheckSync(callbackListenerTag, nonce)).start();
    }

    @Override
    public boolean isAvailable() {
        // Both checks go through reflection and create a SafetyNet client each time this is
        // called.
        return isGooglePlayServicesApiAvailableAndOperational() && isSafetynetAvailable();
    }

    void startSafetyNetCheckSync(String callbackListenerTag, byte[] nonce) {
        // This default result lets the finally block report something if anything throws before
        // attestAndValidateLocally returns.
        DeviceAttestationWorkerResult workerResult = new DeviceAttestationWorkerResult.SafetyNet(SafetyNetAttestation.create(null, null, false, 50007L), null);

        try {
            log.d("startSafetyNetCheckSync called - tag: " + callbackListenerTag);

            // When the nonce is empty, notifyIfEmpty returns true and the method returns early.
            // The finally block still runs, invoking the callback with the default result and
            // releasing the wake lock.
            if (serviceAccess.getValueValidator().notifyIfEmpty(callbackListenerTag, GetDeviceAttestationListener.class, SmartIdError.from(serviceAccess, 50013L,
                    serviceAccess.getApplicationContext().getString(R.string.err_invalid_nonce_value),
                    getTechnicalErrorComponentId(), getTechnicalErrorClassId()), nonce)) return;

            // A missing API key throws a NullPointerException here. The catch below logs it, and
            // the listener receives the default 50007 result.
            workerResult = attestAndValidateLocally(Objects.requireNonNull(serviceAccess.getPropertiesManager().getPropSafetyNetAPIKey()), nonce, serviceAccess.getClockAccess());

            log.d("startSafetyNetCheckSync finished - tag: " + callbackListenerTag);
        } catch (Throwable t) {
            log.e("startSafetyNetCheckSync", t);
        } finally {
            // Notify our listener
            handleSafetyNetAttestationListenerCallback(callbackListenerTag, workerResult);

            // This runs on every path, after the callback has been handed to notifyUI, and pairs
            // with the acquire in execute.
            serviceAccess.releaseWakeLockForService();
        }
    }
}
