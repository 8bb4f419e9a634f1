/*
 * Carries the PIN lock counters for one account key: current and next lock duration in seconds,
 * attempts left now and in total, and wrong attempts so far. No method of the class writes these
 * fields, so each reads 0 unless it is set from outside the class's own methods.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc;

import java.io.Serializable;

public class AccountKeyLockInfo implements Serializable {
    private static final long serialVersionUID = 875751806794683729L;

    private int lockDurationSec;
    private int pinAttemptsLeft;
    private int pinAttemptsLeftInTotal;
    private int nextLockDurationSec;
    private int wrongAttempts;

    public int getLockDurationSec() {
        return lockDurationSec;
    }

    public int getNextLockDurationSec() {
        return nextLockDurationSec;
    }

    public int getPinAttemptsLeft() {
        return pinAttemptsLeft;
    }

    public int getPinAttemptsLeftInTotal() {
        return pinAttemptsLeftInTotal;
    }

    public int getWrongAttempts() {
        return wrongAttempts;
    }

    @Override
    public String toString() {
        return "AccountKeyLockInfo{" +
            "lockDurationSec=" + lockDurationSec +
            ", pinAttemptsLeft=" + pinAttemptsLeft +
            ", pinAttemptsLeftInTotal=" + pinAttemptsLeftInTotal +
            ", nextLockDurationSec=" + nextLockDurationSec +
            ", wrongAttempts=" + wrongAttempts +
            '}';
    }
}
