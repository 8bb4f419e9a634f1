/*
 * Declares a local cache of Transaction objects: storing, which may throw StorageException, lookup
 * by transaction UUID, removal by account UUID or by expiry, and setting the next expiry alarm.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.dto.jsonrpc.Transaction;

/**
 * Local cache of the transactions
 */

public interface TransactionCacheManager {

    void cacheTransaction(Transaction transaction) throws StorageException;

    Transaction getCachedTransaction(String transactionUUID);

    void removeCachedTransactionByAccountUUID(String accountUUID);

    void removeExpiredTransactionsFromCache();

    void setNextRemoveExpiredTransactionsAlarm();
}
