/*
 * Builds the response a caller receives for one transaction in a session. It copies the
 * transaction's identifiers, forces its state and result code into the service's allowed sets, and
 * adds the verification codes and optional interaction. The codes come from the shared generator
 * reached through ServiceAccess. That generator derives the real code from the transaction hash
 * and, for multi-code transactions, adds fake codes using the configured count and distance. The
 * same generator later checks a code picked by the user by recomputing it from the hash.
 */
package ee.talrolor.smartid.manager.impl;

import ee.talrolor.smartid.SmartIdService;
import ee.talrolor.smartid.dto.TransactionInteractionWrapper;
import ee.talrolor.smartid.dto.VerificationCodeException;
import ee.talrolor.smartid.dto.jsonrpc.Transaction;
import ee.talrolor.smartid.dto.jsonrpc.TransactionInteraction;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetTransactionResp;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.TransactionRespMapper;
import ee.talrolor.smartid.util.Log;

public class TransactionRespMapperImpl implements TransactionRespMapper {
    private final Log log = Log.getInstance(this);

    private final ServiceAccess access;

    public TransactionRespMapperImpl(ServiceAccess access) {
        this.access = access;
    }

    /**
     * Returns null when the transaction has no interaction, so the response then holds null rather
     * than an empty wrapper.
     */
    private TransactionInteractionWrapper createInteractionWrapper(Transaction transaction) {
        final TransactionInteraction interaction = transaction.getInteraction();
        if (interaction == null) return null;
        return new TransactionInteractionWrapper(interaction.getType(),
                interaction.getInteractionDisplayText());
    }

    /**
     * The fake count is the configured value only when isMultiCodeVerification is true and 0
     * otherwise, so a single-code transaction yields a one-element array with just the real code.
     * With a configured count of 2, a multi-code transaction yields 3 codes in the generator's
     * order. Generation failures are thrown to the caller.
     */
    public String[] createVerificationCodes(Transaction transaction)
            throws VerificationCodeException {
        return access.getVerificationCodeGenerator()
                .generateRealAndFakeVerificationCodes(transaction.getHash(),
                        transaction.isMultiCodeVerification() ? access.getPropertiesManager()
                                .getPropMultiCodeVerificationFakeCodeCount() : 0,
                        access.getPropertiesManager()
                                .getPropMultiCodeVerificationFakeCodeMinLevenshteinDistance()
                )
                .toArray(new String[0]);
    }

    @Override
    public boolean isValidVerificationCodeMapping(String verificationCode,
            Transaction transaction) {
        // Recomputes the real code from the hash and compares it with the given code. A failure to
        // generate is logged and reported as a mismatch instead of being thrown.
        try {
            return access.getVerificationCodeGenerator()
                    .isValidVerificationCode(verificationCode, transaction.getHash());
        } catch (VerificationCodeException e) {
            log.e("isValidVerificationCodeMapping", e);
            return false;
        }
    }

    @Override
    public GetTransactionResp map(String sessionId, Transaction transaction)
            throws Throwable {
        // The lock is the class object, so map calls on every instance run one at a time,
        // including the code generation inside.
        synchronized (TransactionRespMapperImpl.class) {

            final TransactionInteractionWrapper transactionInteractionWrapper =
                    createInteractionWrapper(transaction);

            String transactionUUId = transaction.getTransactionUUID();
            String accountUUId = transaction.getAccountUUID();
            String transactionType = transaction.getTransactionType();
            String transactionSource = transaction.getTransactionSource();
            // A null state or one outside TRANSACTION_STATES becomes "RUNNING"; for example "FOO"
            // maps to "RUNNING".
            String transactionState = access.getValueValidator()
                    .allowOneNonNullFromSetOrUseFallback(transaction.getState(), "RUNNING",
                            SmartIdService.TRANSACTION_STATES);
            // Unlike the state, null survives here only if the allowed set has a null entry;
            // otherwise a null or unknown result code becomes "SERVER_CANCELLED".
            String resultcode = access.getValueValidator()
                    .allowOneFromSetIncludingNullOrUseFallback(transaction.getResultCode(),
                            "SERVER_CANCELLED", SmartIdService.TRANSACTION_RESULT_CODES);
            long ttlSec = transaction.getTtlSec();
            String rpName = transaction.getRpName();
            // Can throw VerificationCodeException, in which case no response is built and the
            // exception leaves map.
            String[] verificationCodes = createVerificationCodes(transaction);

            // Create new result GetTransactionResp object containing all mapped values
            return new GetTransactionResp(sessionId, transactionUUId, accountUUId, transactionType,
                    transactionSource, transactionState, resultcode, ttlSec, rpName, verificationCodes,
                    transactionInteractionWrapper);
        }

    }
}
