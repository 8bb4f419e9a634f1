/*
 * Serializable metadata for a key state: its id, a creation timestamp, a retry counter, the last
 * error type and a format version. Both factories go through the private constructor, which stamps
 * the time, then set format version 2 and zero retries; after that only the retry counter can
 * change.
 */
package ee.talrolor.smartid.dto.upgrade.v2;

import java.io.Serializable;

public class V2KeyStateMeta implements Serializable
{

	private static final long serialVersionUID = 4627815633009178799L;

	public static final int LAST_ERROR_TYPE_UNKNOWN = 0;
	public static final int LAST_ERROR_TYPE_NETWORK = 1;

	private static final int CURRENT_FORMAT_VERSION = 2;

	private final String id;

	private final long timestamp;

	private int currentRetry;
	/**
	 * Nothing in this class assigns it, so it stays 0, which equals LAST_ERROR_TYPE_UNKNOWN.
	 */
	private int lastErrorType;
	private long keyStatusTimestamp;
	private V2AccountKeyStatus keyStatus;

	private int formatVersion;

	private V2KeyStateMeta(String id)
	{

		this.id = id;
		// Wall-clock milliseconds at construction; the field is final, so it keeps this value
		// afterwards.
		timestamp = System.currentTimeMillis();
	}

	public static V2KeyStateMeta forIdle(String keyState, String accountUUID, String keyType)
	{

		V2KeyStateMeta keyStateMeta = new V2KeyStateMeta(keyState);
		keyStateMeta.formatVersion = CURRENT_FORMAT_VERSION;
		keyStateMeta.currentRetry = 0;

		return keyStateMeta;
	}

	public static V2KeyStateMeta forActive(String keyId, String accountUUID, String keyType)
	{
		V2KeyStateMeta keyStateMeta = new V2KeyStateMeta(keyId);
		keyStateMeta.formatVersion = CURRENT_FORMAT_VERSION;
		keyStateMeta.currentRetry = 0;

		return keyStateMeta;
	}

	public void setCurrentRetry(int currentRetry)
	{

		this.currentRetry = currentRetry;
	}

	public int getCurrentRetry()
	{

		return currentRetry;
	}

	public int getFormatVersion()
	{
		return formatVersion;
	}

	public String getId()
	{

		return id;
	}

	public int getLastErrorType()
	{

		return lastErrorType;
	}

	public long getTimestamp()
	{

		return timestamp;
	}

	public boolean isInLongTermRetryMode()
	{

		// Any positive count means long-term retry: setCurrentRetry(2) gives true, while 0 or a
		// negative value gives false.
		return currentRetry > 0;
	}

	@Override
	public String toString()
	{
		return "KeyStateMeta{" +
				"id='" + id + '\'' +
				", timestamp=" + timestamp +
				", currentRetry=" + currentRetry +
				", keyStatusTimestamp=" + keyStatusTimestamp +
				", keyStatus=" + keyStatus +
				", lastErrorType=" + lastErrorType +
				", formatVersion=" + formatVersion +
				'}';
	}
}
