package ee.talrolor.smartid.util;

import android.text.TextUtils;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.SmartIdService;
import ee.talrolor.smartid.dto.NoSuchTransactionException;
import ee.talrolor.smartid.dto.jsonrpc.Transaction;
import ee.talrolor.smartid.inter.ServiceAccess;

/**
 * A utility class that can find a transaction by value of transactionUuid and that has a transaction type matching
 * any of the values defined in {@link SmartIdService#TRANSACTION_TYPES}
 */
public class TransactionFinder {
    private final ServiceAccess serviceAccess;
    private Transaction transaction;

    public TransactionFinder(ServiceAccess serviceAccess) {
        this.serviceAccess = serviceAccess;
    }

    /**
     * Finds a transaction by the provided transactionUuid. Throws exceptions if:
     *  - a transaction with the given transactionUuid was not found
     *  - the type of transaction is not in {@link SmartIdService#TRANSACTION_TYPES}
     *
     * @param transactionUuid the transaction UUID
     * @return the finder instance for chaining
     * @throws NoSuchTransactionException if no such transaction was found or if transaction has wrong type.
     */
    public TransactionFinder findOrThrow(String transactionUuid) throws NoSuchTransactionException {
        Transaction transaction = serviceAccess.getTransactionCacheManager().getCachedTransaction(transactionUuid);

        // The UUID is compared again after the cache lookup. A cached entry whose own UUID differs
        // is treated as missing, with code 1006.
        if(transaction == null
                || !TextUtils.equals(transaction.getTransactionUUID(), transactionUuid)) {
            throw new NoSuchTransactionException(1006L,
                    serviceAccess.getApplicationContext().getString(R.string.err_no_such_transaction));
        }
        else if(!Util.contains(SmartIdService.TRANSACTION_TYPES, transaction.getTransactionType(), true)){
            // Util.contains with ignoreCase does substring matching. The type passes if any entry
            // of TRANSACTION_TYPES contains it, ignoring case. A null or empty type always fails,
            // with code 1005.
            throw new NoSuchTransactionException(1005L,
                    serviceAccess.getApplicationContext().getString(R.string.err_wrong_transaction_type));
        }

        // Stored only after both checks pass. A failing call leaves any earlier result in place.
        this.transaction = transaction;
        return this;
    }

    /**
     * Returns the transaction found by {@link #findOrThrow(String)}, or throws a {@link NoSuchTransactionException}
     * if none found.
     * @return Transaction object
     * @throws NoSuchTransactionException if no transaction was found.
     */
    public Transaction getTransaction() throws NoSuchTransactionException {
        if(this.transaction == null){
            // Uses the same code and message as an unknown UUID. Callers cannot tell "findOrThrow
            // never succeeded" from "not found".
            throw new NoSuchTransactionException(1006L,
                    serviceAccess.getApplicationContext().getString(R.string.err_no_such_transaction));
        }
        return this.transaction;
    }
}
