/*
 * Wraps a Transaction with the wall-clock time, in milliseconds, at which the wrapper was built,
 * so that a cache can tell when the entry has outlived the transaction's time to live. The
 * constructor stamps the time once. isExpired and getExpirationDelay read the current time from a
 * WallClock and pass it, with that stamp, to the static delay calculation.
 */
package ee.talrolor.smartid.dto;

import ee.talrolor.smartid.dto.jsonrpc.Transaction;
import ee.talrolor.smartid.tse.inter.WallClock;

import java.io.Serializable;

/**
 * Transaction holder which keeps track of the created time.
 */
public class TransactionCachedHolder implements Serializable {

    private static final long serialVersionUID = -6504668135783707044L;

    /**
     * Set once from the WallClock in the constructor; every expiry check measures the TTL from
     * this instant.
     */
    private long createdAt;

    private Transaction transaction;

    public TransactionCachedHolder(final WallClock wallClock, final Transaction transaction) {
        this.createdAt = wallClock.currentTimeMillis();
        this.transaction = transaction;
    }

    public String getAccountUUID() {
        return getTransaction().getAccountUUID();
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getExpirationDelay(final WallClock wallClock) {
        return getExpirationDelay(getTransaction(), getCreatedAt(), wallClock.currentTimeMillis());
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public String getTransactionUUID() {
        return getTransaction().getTransactionUUID();
    }

    public long getTtlSec() {
        return getTransaction().getTtlSec();
    }

    public boolean isExpired(final WallClock wallClock) {
        return getExpirationDelay(wallClock) <= 0;
    }

    @Override
    public String toString() {
        return "TransactionCachedHolder{"
               + "createdAt="
               + createdAt
               + ", transaction="
               + transaction
               + '}';
    }

    /**
     * @return the duration in milliseconds; zero means already expired
     */
    protected static long getExpirationDelay(final Transaction transaction, final long createdAt, long nowMs) {
        // A missing transaction counts as already expired.
        if (transaction == null) {
            return 0;
        }

        long ttlSec = transaction.getTtlSec();
        // A zero or negative TTL falls back to 300 seconds, so a transaction without one still
        // expires.
        if (ttlSec <= 0) {
            ttlSec = 5 * 60; // default TTL when the transaction has none
        }
        final long validMs = ttlSec * 1000;
        // Example: created at 1,000,000 ms with ttlSec 60 and now at 1,030,000 ms gives 1,060,000
        // - 1,030,000 = 30,000 ms left. Negative results are clamped to zero on the next line, and
        // isExpired treats zero as expired.
        final long expirationDelay = (createdAt + validMs) - nowMs;

        return expirationDelay > 0 ? expirationDelay : 0;
    }
}
