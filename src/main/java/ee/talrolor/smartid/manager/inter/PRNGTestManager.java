/*
 * Declares the random generator test results, either as a TestResult array returned synchronously
 * or through a listener keyed by function name.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.cryptolib.dto.TestResult;
import ee.talrolor.smartid.inter.GetPRNGTestResultListener;

/**
 * Results of the random number generator tests
 */

public interface PRNGTestManager {

    void getPRNGTestResult(String functionName, GetPRNGTestResultListener listener);

    TestResult[] getPRNGTestResultSync();
}
