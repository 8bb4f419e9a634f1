/*
 * Keeps the bookkeeping for one key state: a meta id looked up through ResourceAccess from the key
 * state id, a creation time from the WallClock, a long-term retry counter, the last error
 * category, and the latest account key status with the time it was recorded. Lock checks pass that
 * status, its timestamp and the current clock time to Util, so the stored timestamp must belong to
 * the stored status. The status is refreshed from a TSEError or carried over from an earlier meta.
 */
package ee.talrolor.smartid.tse.dto;

import ee.talrolor.smartid.tse.dto.jsonrpc.AccountKeyStatus;
import ee.talrolor.smartid.tse.inter.ResourceAccess;
import ee.talrolor.smartid.tse.inter.WallClock;
import ee.talrolor.smartid.tse.util.KeyStateRunnable;
import ee.talrolor.smartid.tse.util.Util;

import java.io.Serializable;

public class KeyStateMeta implements Serializable {

	public static final int LAST_ERROR_TYPE_NETWORK = 1;
	public static final int LAST_ERROR_TYPE_UNKNOWN = 0;
	private static final int CURRENT_FORMAT_VERSION = 2;

	private static final long serialVersionUID = 4627815633009178799L;

	private final String id;

	private final long timestamp;

	private int currentRetry;

	private long keyStatusTimestamp;

	private AccountKeyStatus keyStatus;

	private int lastErrorType;

	private int formatVersion;

	/**
	 * Private; forActive and forIdle are the only ways to build one, and both set the same format
	 * version and a retry count of zero.
	 */
	private KeyStateMeta(
			final WallClock clock,
			final String id) {

		this.id = id;
		// The creation time is taken once here and cannot change afterwards because the field is
		// final.
		this.timestamp = clock.currentTimeMillis();
	}

	private static String createKeyStateMetaId(
			final ResourceAccess resourceAccess,
			final String keyStateId) {

		return resourceAccess.getKeyStateMetaIdByKeyStateId(keyStateId);
	}

	public static KeyStateMeta forActive(
			final WallClock clock,
			final ResourceAccess resourceAccess,
			final String keyStateId) {

		final KeyStateMeta meta = new KeyStateMeta(clock, createKeyStateMetaId(resourceAccess, keyStateId));

		meta.formatVersion = CURRENT_FORMAT_VERSION;
		meta.currentRetry = 0;

		return meta;
	}

	public static KeyStateMeta forIdle(final WallClock clock, final ResourceAccess resourceAccess, final String keyStateId) {
		final KeyStateMeta meta = new KeyStateMeta(clock, createKeyStateMetaId(resourceAccess, keyStateId));

		meta.formatVersion = CURRENT_FORMAT_VERSION;
		meta.currentRetry = 0;

		return meta;
	}

	public int getCurrentRetry() {
		return this.currentRetry;
	}

	public int getFormatVersion() {
		return this.formatVersion;
	}

	public String getId() {
		return this.id;
	}

	public long
	getKeyLockRemainingDuration(final WallClock clock) {
		// The remaining lock time is computed from the stored status, when it was recorded and the
		// current time.
		return Util.getKeyLockRemainingDuration(this.keyStatus, this.keyStatusTimestamp, clock.currentTimeMillis());
	}

	public int getLastErrorType() {
		return this.lastErrorType;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public boolean
	isFirstLongTermRetry() {
		// Example: with currentRetry 2 and a first long-term count of 3 this is true; at 0 it is
		// false because long-term mode has not started.
		return isInLongTermRetryMode() && (this.currentRetry <= KeyStateRunnable.getFirstLongTermRetryCount());
	}

	/**
	 * @return true when at least one long term retry has been counted
	 */
	public boolean
	isInLongTermRetryMode() {
		return this.currentRetry > 0;
	}

	public boolean
	isKeyLocked(final WallClock clock) {
		// With no recorded status the key counts as unlocked.
		return (this.keyStatus != null) ? Util.isKeyLocked(this.keyStatus, this.keyStatusTimestamp, clock.currentTimeMillis()) : false;
	}

	public boolean
	isKeyLockedPermanently() {
		return (this.keyStatus != null) ? Util.isKeyLockedPermanently(this.keyStatus) : false;
	}

	public void setCurrentRetry(final int currentRetry) {
		this.currentRetry = currentRetry;
	}

	public void
	setKeyStatus(
			final AccountKeyStatus accountKeyStatus,
			final long timestamp) {

		// Status and timestamp are stored together so lock arithmetic measures from the moment
		// that status was valid.
		this.keyStatusTimestamp = timestamp;
		this.keyStatus = accountKeyStatus;
	}

	@Override
	public String
	toString() {
		return "KeyStateMeta{" +
				"id='" + this.id + '\'' +
				", timestamp=" + this.timestamp +
				", currentRetry=" + this.currentRetry +
				", keyStatusTimestamp=" + this.keyStatusTimestamp +
				", keyStatus=" + this.keyStatus +
				", lastErrorType=" + this.lastErrorType +
				", formatVersion=" + this.formatVersion +
				'}';
	}

	public void
	updateKeyStatusFrom(
			final WallClock clock,
			final String ssId,
			final TSEError error,
			final boolean permanently) {

		// A null error leaves the recorded status untouched.
		if (error == null) {
			return;
		}

		// A permanent failure replaces any server status with a locally built REVOKED status for
		// ssId, stamped with the current clock time rather than the error's time.
		if (permanently) {
			final AccountKeyStatus status = new AccountKeyStatus(
					ssId, "REVOKED", null, null, null, null);

			setKeyStatus(status, clock.currentTimeMillis());
		} else if (error.getKeyStatus() != null) {
			// Otherwise the error's own status is kept with the error's creation time; an error
			// without a status changes nothing.
			setKeyStatus(error.getKeyStatus(), error.getCreatedAtTimestamp());
		}
	}

	public void
	updateLastErrorTypeForm(final TSEError error) {
		// 1000 is the networking error code
		if ((error == null) || (error.getCode() != 1000L)) {
			// A null error also resets the type to unknown, clearing an earlier network marker.
			this.lastErrorType = LAST_ERROR_TYPE_UNKNOWN;
		} else {
			this.lastErrorType = LAST_ERROR_TYPE_NETWORK;
		}
	}

	public void
	updateKeyStatusFrom(final KeyStateMeta oldMeta) {
		// Status is copied only when the old meta had one, so an existing status is not replaced
		// by null.
		if ((oldMeta != null) && (oldMeta.keyStatus != null)) {
			setKeyStatus(oldMeta.keyStatus, oldMeta.keyStatusTimestamp);
		}
	}
}
