/*
 * Records a key's PIN lock state: the current lock duration, attempts left in the current batch
 * and in total, the next lock duration and the wrong-attempt count. An instance comes from the
 * no-argument constructor, from the five-argument constructor, or from from, which copies each
 * value out of an AccountKeyLockInfo.
 */
package ee.talrolor.smartid.dto.jsonrpc;

import ee.talrolor.smartid.tse.dto.jsonrpc.AccountKeyLockInfo;

import java.io.Serializable;

public class ServiceAccountKeyLockInfo implements Serializable {
    private static final long serialVersionUID = 57649632543547880L;
    private int lockDurationSec;
    private int pinAttemptsLeft;
    private int pinAttemptsLeftInTotal;
    private int nextLockDurationSec;
    private int wrongAttempts;

    /**
     * Leaves every count at 0.
     */
    public ServiceAccountKeyLockInfo() {
    }

    /**
     * Arguments follow the constructor's order, so getPinAttemptsLeft fills pinAttemptsLeft and
     * getPinAttemptsLeftInTotal fills pinAttemptsLeftInTotal. A null argument throws
     * NullPointerException, which ServiceAccountKeyStatus.from avoids by checking first.
     */
    public static ServiceAccountKeyLockInfo from(AccountKeyLockInfo tseServiceAccountKeyLockInfo) {
        return new ServiceAccountKeyLockInfo(
                tseServiceAccountKeyLockInfo.getLockDurationSec(),
                tseServiceAccountKeyLockInfo.getPinAttemptsLeft(),
                tseServiceAccountKeyLockInfo.getPinAttemptsLeftInTotal(),
                tseServiceAccountKeyLockInfo.getNextLockDurationSec(),
                tseServiceAccountKeyLockInfo.getWrongAttempts()
        );
    }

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
        return "ServiceAccountKeyLockInfo{" +
                "lockDurationSec=" + lockDurationSec +
                ", pinAttemptsLeft=" + pinAttemptsLeft +
                ", pinAttemptsLeftInTotal=" + pinAttemptsLeftInTotal +
                ", nextLockDurationSec=" + nextLockDurationSec +
                ", wrongAttempts=" + wrongAttempts +
                '}';
    }

    /**
     * Parameter names differ from field names: attemptsLeftInCurrentBatch becomes pinAttemptsLeft
     * and attemptsLeft becomes pinAttemptsLeftInTotal, so swapping the second and third arguments
     * swaps the two counts.
     */
    public ServiceAccountKeyLockInfo(int lockDurationSec, int attemptsLeftInCurrentBatch, int attemptsLeft,
                                    int nextLockDurationSec, int wrongAttemptsCount) {
        this.lockDurationSec = lockDurationSec;
        this.pinAttemptsLeft = attemptsLeftInCurrentBatch;
        this.pinAttemptsLeftInTotal = attemptsLeft;
        this.nextLockDurationSec = nextLockDurationSec;
        this.wrongAttempts = wrongAttemptsCount;
    }
}
