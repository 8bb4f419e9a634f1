/*
 * Callback pair for submitting the client second part, delivering the response or a TSEError under
 * the request id that started the call.
 */
package ee.talrolor.smartid.tse.inter;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.SubmitClientSecondPartResp;

/**
 * SubmitClientSecondPart complete call listener
 */

public interface SubmitClientSecondPartListener extends TSEListener {

    void onSubmitClientSecondPartSuccess(String requestId, SubmitClientSecondPartResp resp);

    void onSubmitClientSecondPartFailed(String requestId, TSEError error);
}
