package ee.talrolor.smartid.dto.upgrade.v5;

import java.io.Serializable;

/**
 * A read-only snapshot of the PIN lock counters. There are no setters, so an unset field reads as
 * 0.
 */
public class PreMDv2AccountKeyLockInfo implements Serializable {

    private static final long serialVersionUID = 875751806794683729L;

    /**
     * Both durations are in seconds. lockDurationSec covers the current lock, and
     * nextLockDurationSec the one after it.
     */
    private int lockDurationSec;

    private int pinAttemptsLeft;

    private int pinAttemptsLeftInTotal;

    private int nextLockDurationSec;

    private int wrongAttempts;

    /**
     * Get how long will the current lock state last (in seconds)
     *
     * @return how long will the current lock state last (in seconds)
     */
    public int getLockDurationSec() {
        return lockDurationSec;
    }

    /**
     * If the account is locked how long will the next lock last (in seconds)
     *
     * @return if the account is locked how long will the next lock last (in seconds)
     */
    public int getNextLockDurationSec() {
        return nextLockDurationSec;
    }

    /**
     * Get how many attempts is there are left
     *
     * @return how many attempts is there are left
     */
    public int getPinAttemptsLeft() {
        return pinAttemptsLeft;
    }

    /**
     * How many attempts is there are left in total
     *
     * @return how many attempts is there are left in total
     */
    public int getPinAttemptsLeftInTotal() {
        return pinAttemptsLeftInTotal;
    }

    /**
     * How many consecutive wrong attempts there has been
     *
     * @return how many consecutive wrong attempts there has been
     */
    public int getWrongAttempts() {
        return wrongAttempts;
    }

    @Override
    public String toString() {
        return "PreMDv2AccountKeyLockInfo{" +
            "lockDurationSec=" + lockDurationSec +
            ", pinAttemptsLeft=" + pinAttemptsLeft +
            ", pinAttemptsLeftInTotal=" + pinAttemptsLeftInTotal +
            ", nextLockDurationSec=" + nextLockDurationSec +
            ", wrongAttempts=" + wrongAttempts +
            '}';
    }
}
