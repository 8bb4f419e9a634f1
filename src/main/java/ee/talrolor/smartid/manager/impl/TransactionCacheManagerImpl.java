/*
 * Keeps a persistent map from transaction UUID to a cached holder of the transaction, stored
 * through StorageOp under the service's transaction cache storage ID. Each operation loads the
 * whole map, changes it and saves it back while holding a single lock. Java monitors are
 * reentrant, so the nested locking in loadCache and saveCache inside those blocks does not
 * deadlock. Entries leave the cache by transaction UUID, by account UUID or by expiry judged
 * against the wall clock. setNextRemoveExpiredTransactionsAlarm schedules an alarm relative to the
 * entry that expires soonest.
 */
package ee.talrolor.smartid.manager.impl;

import android.text.TextUtils;

import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.cryptolib.inter.StorageOp;
import ee.talrolor.smartid.dto.TransactionCachedHolder;
import ee.talrolor.smartid.dto.jsonrpc.Transaction;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.TransactionCacheManager;
import ee.talrolor.smartid.tse.inter.AlarmAccess;
import ee.talrolor.smartid.tse.inter.WallClock;
import ee.talrolor.smartid.util.Log;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TransactionCacheManagerImpl implements TransactionCacheManager {

    private final Log log = Log.getInstance(TransactionCacheManagerImpl.class);
    /**
     * Guards each load-modify-save cycle, so that concurrent callers cannot overwrite each other's
     * changes to the stored map.
     */
    private final Object lock = new Object();
    private final StorageOp storageOp;
    private final ServiceAccess serviceAccess;
    private final WallClock wallClock;
    private final AlarmAccess alarmAccess;

    public TransactionCacheManagerImpl(StorageOp storageOp, ServiceAccess serviceAccess, WallClock wallClock, AlarmAccess alarmAccess) {
        this.storageOp = storageOp;
        this.serviceAccess = serviceAccess;
        this.wallClock = wallClock;
        this.alarmAccess = alarmAccess;
    }

    /**
     * Loads the cache from storage; returns an empty map if nothing is stored.
     */
    private HashMap<String, TransactionCachedHolder> loadCache() {
        synchronized (lock) {
            // The anonymous TypeToken subclass keeps the generic map type available at runtime, so
            // it can be passed to retrieveData.
            java.lang.reflect.Type type = new TypeToken<HashMap<String, TransactionCachedHolder>>() {
            }.getType();
            Object cache = storageOp.retrieveData(serviceAccess.getTransactionCacheStorageId(), type);
            HashMap<String, TransactionCachedHolder> result = null;
            if (cache != null) {
                // The cast is unchecked because of type erasure; it relies on retrieveData
                // returning the type it was given.
                result = (HashMap<String, TransactionCachedHolder>) cache;
            }
            if (result == null) {
                result = new HashMap<>();
            }
            return result;
        }
    }

    /**
     * Stores the cache; a null cache removes the stored data.
     */
    private void saveCache(HashMap<String, TransactionCachedHolder> cache) throws StorageException {
        synchronized (lock) {
            if (cache == null) {
                storageOp.removeData(serviceAccess.getTransactionCacheStorageId());
            } else {
                storageOp.storeData(serviceAccess.getTransactionCacheStorageId(), cache);
            }
        }
    }

    @Override
    public void cacheTransaction(Transaction transaction) throws StorageException {
        // A null transaction is ignored and nothing is stored.
        if (transaction == null) return;

        synchronized (lock) {
            log.d("cacheTransaction - transactionUUID: " + transaction.getTransactionUUID()
                    + ", TTL: " + transaction.getTtlSec() + " sec");

            HashMap<String, TransactionCachedHolder> cache = loadCache();
            // Putting under the transaction UUID replaces any earlier entry with the same UUID. A
            // StorageException from saving reaches the caller here, whereas the remove methods
            // only log save failures.
            cache.put(transaction.getTransactionUUID(), new TransactionCachedHolder(wallClock, transaction));
            saveCache(cache);
        }
    }

    @Override
    public Transaction getCachedTransaction(String transactionUUID) {
        synchronized (lock) {
            log.d("getCachedTransaction - transactionUUID: " + transactionUUID);

            HashMap<String, TransactionCachedHolder> cache = loadCache();
            // Reading only looks the entry up and never saves, so the stored map is left as it
            // was.
            TransactionCachedHolder holder = cache.get(transactionUUID);
            Transaction result = null;
            if (holder != null) {
                result = holder.getTransaction();
            }
            return result;
        }
    }

    /**
     * Removes the cached transactions associated with the given account.
     *
     * @param accountUUID the account that is associated with the transaction
     */
    @Override
    public void removeCachedTransactionByAccountUUID(String accountUUID) {
        synchronized (lock) {
            HashMap<String, TransactionCachedHolder> cache = loadCache();
            if (cache.size() < 1) {
                log.d("removeCachedTransactionByAccountUUID - accountUUID: " + accountUUID + " - no need, none found");
                return;
            }
            int removed = 0;
            Iterator<Map.Entry<String, TransactionCachedHolder>> iter = cache.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, TransactionCachedHolder> entry = iter.next();
                // TextUtils.equals is null-safe, so a null accountUUID matches entries whose
                // account UUID is also null.
                if (TextUtils.equals(entry.getValue().getAccountUUID(), accountUUID)) {
                    ++removed;
                    iter.remove();
                }
            }
            // Storage is written only if something was removed. A save failure is only logged, so
            // the entries stay in storage while the method still returns normally.
            if (removed > 0) {
                try {
                    saveCache(cache);
                } catch (Throwable e) {
                    log.e("removeCachedTransactionByAccountUUID", e);
                }
            }
            log.d("removeCachedTransactionByAccountUUID - accountUUID: " + accountUUID + " " + removed + " removed");
        }
    }

    public Transaction removeCachedTransactionByTransactionUUID(String transactionUUID) {
        synchronized (lock) {
            log.d("removeCachedTransactionByTransactionUUID - transactionUUID: " + transactionUUID);

            HashMap<String, TransactionCachedHolder> cache = loadCache();
            // The removed transaction is returned even when saving fails, in which case the stored
            // copy still holds it; an unknown UUID returns null and leaves storage untouched.
            TransactionCachedHolder holder = cache.remove(transactionUUID);
            Transaction result = null;
            if (holder != null) {
                try {
                    saveCache(cache);
                } catch (Throwable e) {
                    log.e("removeCachedTransactionByTransactionUUID", e);
                }
                result = holder.getTransaction();
            }
            return result;
        }
    }

    @Override
    public void removeExpiredTransactionsFromCache() {
        synchronized (lock) {
            HashMap<String, TransactionCachedHolder> cache = loadCache();
            if (cache.size() < 1) {
                return;
            }

            Iterator<Map.Entry<String, TransactionCachedHolder>> iterator = cache.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, TransactionCachedHolder> current = iterator.next();
                // Each holder decides its own expiry against the wall clock. Removal goes through
                // the iterator, because removing from the map directly during iteration would
                // throw ConcurrentModificationException.
                if (current.getValue().isExpired(wallClock)) {
                    log.d("removeExpiredTransactionsFromCache - removing " + current.getValue().getTransactionUUID());
                    iterator.remove(); // remove the current Transaction from cache
                }
            }

            try {
                // Saves even when no entry expired, and a save failure is only logged.
                saveCache(cache);
            } catch (Throwable e) {
                log.e("removeExpiredTransactionsFromCache", e);
            }
        }
    }

    @Override
    public void setNextRemoveExpiredTransactionsAlarm() {

        // Only the load itself runs under the lock, and the scan below works on the returned map;
        // an empty cache means no alarm is set.
        HashMap<String, TransactionCachedHolder> cache = loadCache();
        if (cache.size() < 1) {
            log.d("setNextRemoveExpiredTransactionsAlarm - no alarm needed, no transactions!");
            return;
        }

        // the alarm fires 5 minutes after the soonest expiration
        final long alarmDelayCorrection = 5 * 60 * 1000L;

        // Starts at Long.MAX_VALUE so the first smaller delay wins; if every holder reports
        // Long.MAX_VALUE, nothing is chosen and the warning below is logged.
        long minExpirationDelay = Long.MAX_VALUE;
        TransactionCachedHolder soonestToExpire = null;

        for (Map.Entry<String, TransactionCachedHolder> entry : cache.entrySet()) {
            // The strict less-than keeps the first of several equal delays, in the map's iteration
            // order.
            if (entry.getValue().getExpirationDelay(wallClock) < minExpirationDelay) {
                minExpirationDelay = entry.getValue().getExpirationDelay(wallClock);
                soonestToExpire = entry.getValue();
            }
        }

        if (minExpirationDelay != Long.MAX_VALUE && soonestToExpire != null) {
            // The delay is read again from the chosen holder rather than reusing the minimum. For
            // example, 60,000 ms left plus the 300,000 ms correction schedules the alarm 360,000
            // ms out.
            alarmAccess.scheduleAlarmFor(serviceAccess.getRemoveExpiredTransactionActionId(),
                    soonestToExpire.getExpirationDelay(wallClock) + alarmDelayCorrection, null);
        } else {
            log.w("setNextRemoveExpiredTransactionsAlarm - failed to find the next Transaction that expires!");
        }
    }
}
