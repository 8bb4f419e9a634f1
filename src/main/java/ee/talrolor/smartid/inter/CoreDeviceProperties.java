/*
 * Extends DeviceProperties with one setter that attaches the hardware key store capabilities
 * report to the properties object.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.HardwareKeyStoreCapabilitiesReport;

/**
 * Device properties sent to the server, which also carry the hardware key store test report.
 */

public interface CoreDeviceProperties extends DeviceProperties {

    void setHardwareCryptoTestReport(HardwareKeyStoreCapabilitiesReport hardwareKeyStoreCapabilitiesReport);
}
