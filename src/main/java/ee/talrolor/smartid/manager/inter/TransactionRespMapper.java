/*
 * Declares building a GetTransactionResp from a Transaction under a session id, which may throw
 * any Throwable, and checking whether a verification code maps to the transaction.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.dto.jsonrpc.Transaction;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetTransactionResp;

/**
 * Maps transactions to the responses given to the integrating application
 */

public interface TransactionRespMapper {

    boolean isValidVerificationCodeMapping(String verificationCode, Transaction transaction);

    GetTransactionResp map(String sessionId, Transaction transaction) throws Throwable;
}
