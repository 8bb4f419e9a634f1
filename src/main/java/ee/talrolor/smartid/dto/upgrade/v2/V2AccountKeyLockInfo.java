/*
 * Serializable snapshot of PIN lock counters and durations, read through plain getters; with no
 * constructor or setters in the class, each int stays 0 unless filled from outside, so
 * getWrongAttempts() on a fresh instance returns 0.
 */
package ee.talrolor.smartid.dto.upgrade.v2;

import java.io.Serializable;

public class V2AccountKeyLockInfo implements Serializable
{

	private static final long serialVersionUID = 875751806794683729L;

	private int lockDurationSec;
	private int pinAttemptsLeft;
	private int pinAttemptsLeftInTotal;
	private int nextLockDurationSec;
	private int wrongAttempts;

	public int getLockDurationSec()
	{

		return lockDurationSec;
	}

	public int getNextLockDurationSec()
	{

		return nextLockDurationSec;
	}

	public int getPinAttemptsLeft()
	{

		return pinAttemptsLeft;
	}

	public int getPinAttemptsLeftInTotal()
	{

		return pinAttemptsLeftInTotal;
	}

	public int getWrongAttempts()
	{

		return wrongAttempts;
	}

	/**
	 * Lists all five counters in declaration order.
	 */
	@Override
	public String toString()
	{
		return "AccountKeyLockInfo{" +
				"lockDurationSec=" + lockDurationSec +
				", pinAttemptsLeft=" + pinAttemptsLeft +
				", pinAttemptsLeftInTotal=" + pinAttemptsLeftInTotal +
				", nextLockDurationSec=" + nextLockDurationSec +
				", wrongAttempts=" + wrongAttempts +
				'}';
	}
}
