/*
 * Holds an array of TestResult objects for a request id and reports whether an array was supplied.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import ee.talrolor.smartid.cryptolib.dto.TestResult;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

import java.util.Arrays;

public class GetPRNGTestResultResp extends BaseResp {

    private static final long serialVersionUID = 4097869293956782264L;

    private final TestResult[] result;

    public GetPRNGTestResultResp(String id, TestResult[] result) {
        super(id);
        this.result = result;
    }

    public TestResult[] getResult() {
        return result;
    }

    /**
     * Checks only for null, so an empty array still counts as available; for example, new
     * TestResult[0] gives true.
     */
    public boolean isTestResultAvailable() {
        return result != null;
    }

    /**
     * Arrays.toString prints "null" when no array is set, so this does not throw on a missing
     * result.
     */
    @Override
    public String toString() {
        return "GetPRNGTestResultResp{" +
                "result=" + Arrays.toString(result) +
                "} " + super.toString();
    }
}
