/*
 * Runs the random-number-generator test provided by getTSE() and reports its results, either
 * directly or asynchronously through a listener. getPRNGTestResult stores the listener under the
 * function name and starts a new thread. That thread runs the synchronous test and hands success
 * to the callback manager's notifyUI, while any Throwable becomes a SmartIdError passed to
 * notifyErrorToUI. The listener is looked up again by function name when the result is delivered.
 */
package ee.talrolor.smartid.manager.impl;

import ee.talrolor.smartid.cryptolib.dto.TestResult;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetPRNGTestResultResp;
import ee.talrolor.smartid.inter.GetPRNGTestResultListener;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.PRNGTestManager;
import ee.talrolor.smartid.util.Log;

public class PRNGTestManagerImpl implements PRNGTestManager {

    private final ServiceAccess serviceAccess;

    private final Log log = Log.getInstance(this);

    public PRNGTestManagerImpl(ServiceAccess serviceAccess) {
        this.serviceAccess = serviceAccess;
    }

    /**
     * This code and the failure code below are passed to SmartIdError.from for every test failure
     * reported here.
     */
    private String getSourceErrorCode() {
        return "1";
    }

    private String getFailureErrorCode() {
        return "8";
    }

    /**
     * Catches every Throwable, so a failure on the background thread is logged and reported to the
     * listener as an error.
     */
    private void getPrngTestResultInternal(String functionName) {

        try {

            // Perform sync PRNG test
            TestResult[] result = getPRNGTestResultSync();

            // Notify result to UI
            notifyResultToUi(functionName, result);
        } catch (Throwable e) {
            log.e("getPRNGTestResultInternal", e);

            // Notify error to UI
            notifyPrngTestError(functionName, e);
        }
    }

    private void notifyPrngTestError(String functionName, Throwable error) {
        GetPRNGTestResultListener listener =
                serviceAccess.getListenerAccess().getListener(functionName, true, GetPRNGTestResultListener.class);

        serviceAccess.getCallbackManager().notifyErrorToUI(functionName, listener,
                SmartIdError.from(serviceAccess, error, getSourceErrorCode(), getFailureErrorCode()));
    }

    private void notifyPrngTestSuccess(String functionName, TestResult[] result) {
        GetPRNGTestResultListener listener =
                serviceAccess.getListenerAccess().getListener(functionName, true, GetPRNGTestResultListener.class);
        // When no listener is registered under the name, the success result is dropped.
        if (listener != null) {
            listener.onGetPRNGTestResultSuccess(functionName, new GetPRNGTestResultResp(functionName, result));
        }
    }

    private void runPrngTest(String functionName) {
        getPrngTestResultInternal(functionName);
    }

    private void notifyResultToUi(String functionName, TestResult[] result) {

        serviceAccess.getCallbackManager().notifyUI(
                () -> this.notifyPrngTestSuccess(functionName, result));
    }

    @Override
    public void getPRNGTestResult(String functionName, GetPRNGTestResultListener listener) {

        // Save the listener
        serviceAccess.getListenerAccess().setListener(functionName, listener);

        // A new thread is started for each call, so the caller returns at once; results reach the
        // listener only through the notify methods above.
        new Thread(() -> runPrngTest(functionName)).start();
    }

    @Override
    public TestResult[] getPRNGTestResultSync() {

        // Runs on the calling thread and may throw; only the asynchronous path turns exceptions
        // into listener errors.
        TestResult[] results = serviceAccess.getTSE().getPRNGTestResult();

        return results;
    }
}
