/*
 * Serializable snapshot of PIN lock counters for one key: current and next lock duration, attempts
 * left now and in total, and wrong attempts made. No code here assigns the int fields, so any
 * value not filled in by deserialization reads as zero.
 */
package ee.talrolor.smartid.dto.upgrade.v5;

import java.io.Serializable;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MDv2AccountKeyLockInfo implements Serializable {

  // Kept fixed so stored snapshots still deserialize.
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
        ", wrongAttempts=" + wrongAttempts+
        '}';
  }
}
