/*
 * Declares the operations on transactions and RP requests. Each takes a request tag and returns
 * nothing; its result comes only through its own listener type, which is what the caller must
 * register.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.inter.CancelRPRequestListener;
import ee.talrolor.smartid.inter.CancelTransactionListener;
import ee.talrolor.smartid.inter.ConfirmRPRequestListener;
import ee.talrolor.smartid.inter.ConfirmTransactionListener;
import ee.talrolor.smartid.inter.CreateTransactionForRPRequestListener;
import ee.talrolor.smartid.inter.GetPendingOperationListener;
import ee.talrolor.smartid.inter.GetRPRequestListener;
import ee.talrolor.smartid.inter.GetTransactionListener;
import ee.talrolor.smartid.inter.VerifyTransactionVerificationCodeListener;

/**
 * Transactions and RP requests
 */

public interface TransactionAndRPRequestManager {

    /**
     * Looks up by account UUID alone, with no transaction or RP request id.
     */
    void getPendingOperation(String tag, String accountUUID, GetPendingOperationListener listener);

    /**
     * RP request calls take both the RP request UUID and the account UUID, while transaction calls
     * take only the transaction UUID.
     */
    void getRPRequest(String tag, String rpRequestUUID, String accountUUID, GetRPRequestListener listener);

    void getTransaction(String tag, String transactionUUID, GetTransactionListener listener);

    /**
     * Verification and confirmation both take the transaction UUID and the code; confirmation also
     * takes signingData.
     */
    void verifyTransactionVerificationCode(String tag, String transactionUUID, String verificationCode, VerifyTransactionVerificationCodeListener listener);

    void confirmTransaction(String tag, String signingData, String transactionUUID, String verificationCode, ConfirmTransactionListener listener);

    void cancelTransaction(String tag, String transactionUUID, String reason, CancelTransactionListener listener);

    void cancelRPRequest(String tag, String rpRequestUUID, String accountUUID, CancelRPRequestListener listener);

    /**
     * The argument order differs from getRPRequest and cancelRPRequest: here, and in
     * createTransactionForRPRequest, the account UUID comes before the RP request UUID, so passing
     * them positionally in the other order swaps them.
     */
    void confirmRPRequest(String tag, String accountUUID, String rpRequestUUID, ConfirmRPRequestListener listener);

    void createTransactionForRPRequest(String tag, String accountUUID, String rpRequestUUID, CreateTransactionForRPRequestListener listener);
}
