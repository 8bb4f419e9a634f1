/*
 * Callbacks for a VerifyTransactionVerificationCode request. Success delivers a
 * VerifyTransactionVerificationCodeResp and failure a SmartIdError, and each is paired with the
 * request id. It can be registered by tag through ListenerAccess.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.VerifyTransactionVerificationCodeResp;

/**
 * VerifyTransactionVerificationCode call complete listener
 */

public interface VerifyTransactionVerificationCodeListener extends ServiceListener {

    void onVerifyTransactionVerificationCodeSuccess(String requestId, VerifyTransactionVerificationCodeResp resp);

    void onVerifyTransactionVerificationCodeFailed(String requestId, SmartIdError error);
}
