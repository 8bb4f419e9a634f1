/*
 * Supplies a hardware keystore capabilities report and runs the AES, EC and RSA probes only when
 * no usable cached report exists. getHardwareKeyStoreCapabilitiesReport first asks
 * loadStoredReport for a report saved under the same library version and device API version; a
 * stored report from other versions is deleted and ignored. Otherwise
 * createHardwareKeyStoreCapabilitiesReport runs the three probes in turn on one shared report
 * object. The result is then saved, wrapped with the current versions, for the next call. Every
 * storage read, write and removal uses the one id from
 * getHardwareKeyStoreCapabilitiesReportStorageId.
 */
package ee.talrolor.smartid.manager.impl;

import android.text.TextUtils;

import ee.talrolor.smartid.dto.HardwareKeyStoreCapabilitiesReport;
import ee.talrolor.smartid.dto.HardwareKeyStoreCapabilitiesReportWrapper;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.HardwareKeyStoreCapabilitiesTest;
import ee.talrolor.smartid.manager.inter.HardwareKeyStoreCapabilitiesTester;
import ee.talrolor.smartid.util.Log;

import com.google.gson.reflect.TypeToken;

public class HardwareKeyStoreCapabilitiesTesterImpl implements HardwareKeyStoreCapabilitiesTester {

    private final ServiceAccess serviceAccess;
    private final Log log = Log.getInstance(this);

    public HardwareKeyStoreCapabilitiesTesterImpl(ServiceAccess serviceAccess) {
        this.serviceAccess = serviceAccess;
    }

    /**
     * Failures are logged and swallowed, so a storage error never stops a new report from being
     * produced.
     */
    private void clearOldKeyStoreCapabilitiesReport() {
        try {
            serviceAccess.getCryptoLibStorageOp().removeData(serviceAccess.getHardwareKeyStoreCapabilitiesReportStorageId());
        } catch (Throwable e) {
            log.e("clearOldKeyStoreCapabilitiesReport", e);
        }
    }

    /**
     * Saves the given report wrapped with the current library version and device API version,
     * which loadStoredReport compares on the next call. Storage failures are only logged.
     */
    private void storeOldKeyStoreCapabilitiesReport(HardwareKeyStoreCapabilitiesReport keyStoreCapabilitiesReport) {
        try {
            serviceAccess.getCryptoLibStorageOp().storeData(serviceAccess.getHardwareKeyStoreCapabilitiesReportStorageId(),
                    new HardwareKeyStoreCapabilitiesReportWrapper(keyStoreCapabilitiesReport,
                            serviceAccess.getLibraryVersion(),
                            serviceAccess.getDevicePropertiesManager().getDeviceApiVersion()));
        } catch (Throwable e) {
            log.e("storeOldKeyStoreCapabilitiesReport", e);
        }
    }

    private HardwareKeyStoreCapabilitiesTest newAesTest() {
        return new HardwareKeyStoreCapabilitiesAESTest(serviceAccess);
    }

    private HardwareKeyStoreCapabilitiesTest newEcTest() {
        return new HardwareKeyStoreCapabilitiesECTest(serviceAccess);
    }

    private HardwareKeyStoreCapabilitiesTest newRsaTest() {
        return new HardwareKeyStoreCapabilitiesRSATest(serviceAccess);
    }

    /**
     * Each probe writes its own fields into the same report. A single catch surrounds all three,
     * so if a probe throws, the later probes are skipped and the partly filled report is still
     * returned, and then stored by getHardwareKeyStoreCapabilitiesReport.
     */
    HardwareKeyStoreCapabilitiesReport createHardwareKeyStoreCapabilitiesReport() {

        long reportStartTs = System.currentTimeMillis();

        HardwareKeyStoreCapabilitiesReport keyStoreCapabilitiesReport = new HardwareKeyStoreCapabilitiesReport();

        try {

            long ts;

            // These durations are only logged and are not part of the report.
            ts = System.currentTimeMillis();
            newAesTest().runAndSetResultsTo(keyStoreCapabilitiesReport);
            log.d("createHardwareKeyStoreCapabilitiesReport: The AES tests were completed in " +
                    (System.currentTimeMillis() - ts) + " ms");

            ts = System.currentTimeMillis();
            newEcTest().runAndSetResultsTo(keyStoreCapabilitiesReport);
            log.d("createHardwareKeyStoreCapabilitiesReport: The EC tests were completed in " +
                    (System.currentTimeMillis() - ts) + " ms");

            ts = System.currentTimeMillis();
            newRsaTest().runAndSetResultsTo(keyStoreCapabilitiesReport);
            log.d("createHardwareKeyStoreCapabilitiesReport: The RSA tests were completed in " +
                    (System.currentTimeMillis() - ts) + " ms");

        } catch (Throwable e) {
            log.e("createHardwareKeyStoreCapabilitiesReport", e);
        }

        log.d("createHardwareKeyStoreCapabilitiesReport: The whole report was completed in " +
                (System.currentTimeMillis() - reportStartTs) + " ms");

        return keyStoreCapabilitiesReport;
    }

    HardwareKeyStoreCapabilitiesReport loadStoredReport() {
        // The anonymous TypeToken subclass keeps the generic type information that Gson needs to
        // deserialize the stored wrapper.
        final java.lang.reflect.Type type = new TypeToken<HardwareKeyStoreCapabilitiesReportWrapper>() {
        }.getType();

        final HardwareKeyStoreCapabilitiesReportWrapper wrapper =
                (HardwareKeyStoreCapabilitiesReportWrapper) serviceAccess.getCryptoLibStorageOp().
                        retrieveData(serviceAccess.getHardwareKeyStoreCapabilitiesReportStorageId(), type);

        // A null wrapper means nothing has been stored yet, which leads to a null return and a
        // fresh report.
        if (wrapper != null) {

            // TextUtils.equals treats two nulls as equal, so a version missing on both sides still
            // counts as a match.
            if (TextUtils.equals(serviceAccess.getLibraryVersion(), wrapper.getServiceVersion()) &&
                    TextUtils.equals(serviceAccess.getDevicePropertiesManager().getDeviceApiVersion(), wrapper.getDeviceApiVersion())) {
                // Old results stored still to be relevant

                return wrapper.getReport();
            }

            // New library version or new device API version - we should
            // not re-use old results.
            // But clear cached report.
            clearOldKeyStoreCapabilitiesReport();
        }

        return null;
    }

    @Override
    public HardwareKeyStoreCapabilitiesReport getHardwareKeyStoreCapabilitiesReport() {

        HardwareKeyStoreCapabilitiesReport keyStoreCapabilitiesReport = loadStoredReport();

        // A non-null report here came from storage with matching versions, so no keystore probes
        // run.
        if (keyStoreCapabilitiesReport != null) {
            log.d("getHardwareKeyStoreCapabilitiesReport: Re-using old results\n" + keyStoreCapabilitiesReport);
            return keyStoreCapabilitiesReport;
        }

        log.d("getHardwareKeyStoreCapabilitiesReport: Generating a new report ..");

        // Runs the keystore probes, which generate and delete real keys; the stored copy spares
        // later calls that cost.
        keyStoreCapabilitiesReport = createHardwareKeyStoreCapabilitiesReport();

        // Store the result
        storeOldKeyStoreCapabilitiesReport(keyStoreCapabilitiesReport);

        return keyStoreCapabilitiesReport;
    }
}
