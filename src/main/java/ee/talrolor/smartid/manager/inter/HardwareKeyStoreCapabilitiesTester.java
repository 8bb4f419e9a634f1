/*
 * Declares access to the HardwareKeyStoreCapabilitiesReport that the individual tests fill in.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.dto.HardwareKeyStoreCapabilitiesReport;

/**
 * Runs the hardware key store tests and keeps their report
 */

public interface HardwareKeyStoreCapabilitiesTester {

    HardwareKeyStoreCapabilitiesReport getHardwareKeyStoreCapabilitiesReport();
}
