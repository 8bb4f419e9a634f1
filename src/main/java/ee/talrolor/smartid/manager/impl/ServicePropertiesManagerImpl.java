/*
 * Collects device, fingerprint, PRNG test, attestation, version and package data into service
 * request objects, and answers service-property queries asynchronously. getServiceProperties
 * registers the caller's listener under a tag and starts a new thread that builds
 * ServiceProperties from filled device properties. The result is passed to the callback manager's
 * notifyUI, and any Throwable raised while building or scheduling goes to the error path instead.
 * Both paths look the listener up again by the same tag, so the registration has to happen before
 * the thread starts. fillRegisterDeviceData runs on the caller's thread and writes straight into
 * the RegisterDeviceData it is given.
 */
package ee.talrolor.smartid.manager.impl;

import ee.talrolor.smartid.cryptolib.dto.TestResult;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.RegisterDeviceProperties;
import ee.talrolor.smartid.dto.jsonrpc.ServiceDeviceProperties;
import ee.talrolor.smartid.dto.jsonrpc.ServiceProperties;
import ee.talrolor.smartid.dto.jsonrpc.param.RegisterDeviceData;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetServicePropertiesResp;
import ee.talrolor.smartid.inter.GetServicePropertiesListener;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.ServicePropertiesManager;

/**
 * Gathers all the information about application, service library and device.
 */
public class ServicePropertiesManagerImpl implements ServicePropertiesManager {

    private final ServiceAccess serviceAccess;

    public ServicePropertiesManagerImpl(ServiceAccess serviceAccess) {
        this.serviceAccess = serviceAccess;
    }

    /**
     * The object returned by fillDeviceProperties is what gets used, not the local instance, so
     * whatever that manager returns ends up inside ServiceProperties.
     */
    private ServiceDeviceProperties createDeviceProperties() {
        ServiceDeviceProperties props = new ServiceDeviceProperties();
        return serviceAccess.getDevicePropertiesManager().fillDeviceProperties(props);
    }

    private void notifySuccessOnUi(final ServiceProperties serviceProps, final String tag) {
        serviceAccess.getCallbackManager().notifyUI(() -> deliverSuccess(tag, serviceProps));
    }

    /**
     * Runs on the worker thread started by getServiceProperties; the catch covers both building
     * the properties and handing the success off, so a failure in either reaches deliverError
     * rather than escaping from the thread.
     */
    private void fetchServiceProperties(String tag) {
        try {
            ServiceProperties serviceProps = buildServiceProperties();
            notifySuccessOnUi(serviceProps, tag);
        } catch (Throwable e) {
            deliverError(e, tag);
        }
    }

    /**
     * Executed inside the UI notification; if no listener is found under the tag, the result is
     * dropped without any error being raised.
     */
    private void deliverSuccess(String tag, ServiceProperties serviceProps) {
        GetServicePropertiesListener listener = serviceAccess.getListenerAccess().getListener(tag, true, GetServicePropertiesListener.class);
        if (listener != null) {
            GetServicePropertiesResp resp = new GetServicePropertiesResp(tag, serviceProps);
            listener.onGetServicePropertiesSuccess(tag, resp);
        }
    }

    /**
     * Unlike the success path, the listener is looked up on the worker thread. It may be null and
     * is handed as is to notifyErrorToUI, together with an error built from the Throwable and this
     * class's fixed component and class IDs.
     */
    private void deliverError(Throwable err, String tag) {
        GetServicePropertiesListener listener = serviceAccess.getListenerAccess().getListener(tag, true, GetServicePropertiesListener.class);

        SmartIdError error = SmartIdError.from(serviceAccess, err, getErrorComponentId(), getErrorClassId());
        serviceAccess.getCallbackManager().notifyErrorToUI(tag, listener, error);
    }

    private ServiceProperties buildServiceProperties() {
        ServiceDeviceProperties deviceProps = createDeviceProperties();
        return new ServiceProperties(deviceProps);
    }

    @Override
    public void fillRegisterDeviceData(RegisterDeviceData data) {
        // All device-side values go into one RegisterDeviceProperties, which is attached to data
        // only after every setter has run; the versions, platform and package name are set on data
        // itself.
        RegisterDeviceProperties props = new RegisterDeviceProperties();
        serviceAccess.getDevicePropertiesManager().fillDeviceProperties(props);

        String deviceFingerprint = serviceAccess.getDeviceFingerprintManager().getDeviceFingerPrint();
        props.setDeviceFingerprint(deviceFingerprint);

        TestResult[] result = serviceAccess.getPRNGTestManager().getPRNGTestResultSync();
        props.setPRNGTestResult(result);

        // Both attestation JWS strings are taken from the update-device manager and stored as
        // returned, each in its own property.
        String safetyNetAttestationPayloadJWS = serviceAccess.getUpdateDeviceManager().getLastSafetyNetAttestationPayloadJWS();
        props.setSafetyNetAttestationResult(safetyNetAttestationPayloadJWS);

        String safetyDetectAttestationPayloadJWS = serviceAccess.getUpdateDeviceManager().getLastSafetyDetectAttestationPayloadJWS();
        props.setSafetyDetectAttestationResult(safetyDetectAttestationPayloadJWS);

        data.setProperties(props);
        data.setPlatform(serviceAccess.getPlatform());

        String appVersion = serviceAccess.getVersionManager().getVersionIntegratingApplication();
        data.setAppVersion(appVersion);

        String serviceLibraryVersion = serviceAccess.getVersionManager().getVersionService();
        data.setServiceLibraryVersion(serviceLibraryVersion);

        String tseVersion = serviceAccess.getVersionManager().getVersionTSE();
        data.setTseVersion(tseVersion);

        data.setAppPackageName(serviceAccess.getApplicationContext().getPackageName());
    }

    @Override
    public void getServiceProperties(String tag, GetServicePropertiesListener listener) {
        // The listener must be stored before the thread starts, because the worker finds it again
        // only by this tag.
        serviceAccess.getListenerAccess().setListener(tag, listener);
        Runnable worker = () -> fetchServiceProperties(tag);
        // Each call creates its own thread, so concurrent requests run in parallel and can finish
        // in any order, each matched to its listener by tag.
        Thread worker2 = new Thread(worker);
        worker2.start(); //run it in a new Thread
    }

    /**
     * Fixed values passed with the component ID to SmartIdError.from in deliverError.
     */
    private String getErrorClassId() {
        return "10";
    }

    private String getErrorComponentId() {
        return "1";
    }
}
