/*
 * Declares one test that writes into a report the caller passes in, so several tests can fill a
 * single report.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.dto.HardwareKeyStoreCapabilitiesReport;

/**
 * One test of the hardware key store, writing its results into the report
 */

public interface HardwareKeyStoreCapabilitiesTest {

    void runAndSetResultsTo(HardwareKeyStoreCapabilitiesReport reportToFill);
}
