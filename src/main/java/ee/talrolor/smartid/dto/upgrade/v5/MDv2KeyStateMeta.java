/*
 * Holds bookkeeping that is serialized with a key state: an id looked up from the key state id, a
 * creation time from the injected clock, a retry counter and the category of the last error. Both
 * factories stamp the current format version and zero the retry count; forActive derives the id
 * through ResourceAccess, while forIdle takes it as given. Callers raise the counter with
 * setCurrentRetry, and the long-term retry checks read it back, so any positive count means
 * long-term retry mode.
 */
package ee.talrolor.smartid.dto.upgrade.v5;

import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.inter.ResourceAccess;
import ee.talrolor.smartid.tse.inter.WallClock;
import ee.talrolor.smartid.tse.util.KeyStateRunnable;

import java.io.Serializable;

public class MDv2KeyStateMeta implements Serializable {

    private static final long serialVersionUID = 4627815633009178799L;

    private final String id;

    /**
     * Milliseconds from WallClock at construction; it is final, so later retry updates keep the
     * original creation time.
     */
    private final long timestamp;

    /**
     * Zero means no long-term retry; positive values up to
     * KeyStateRunnable.getFirstLongTermRetryCount() count as the first long-term phase.
     */
    private int currentRetry;

    private long keyStatusTimestamp;

    private MDv2AccountKeyStatus keyStatus;

    /**
     * Holds one of the LAST_ERROR_TYPE_* values and is set by updateLastErrorTypeForm; the default
     * 0 reads as unknown.
     */
    private int lastErrorType;

    private int formatVersion;

    private static final int CURRENT_FORMAT_VERSION = 2;

    public static final int LAST_ERROR_TYPE_UNKNOWN = 0;

    public static final int LAST_ERROR_TYPE_NETWORK = LAST_ERROR_TYPE_UNKNOWN + 1;

    private MDv2KeyStateMeta(WallClock wallClock, String id) {
        this.id = id;
        this.timestamp = wallClock.currentTimeMillis();
    }

    private static String createKeyStateMetaId(ResourceAccess resourceAccess,
                                               String keyId) {
        return resourceAccess.getKeyStateMetaIdByKeyStateId(keyId);
    }

    public static MDv2KeyStateMeta forActive(WallClock wallClock,
                                             ResourceAccess resourceAccess,
                                             String keyId) {
        MDv2KeyStateMeta meta = new MDv2KeyStateMeta(wallClock,
            createKeyStateMetaId(resourceAccess, keyId));
        meta.formatVersion = CURRENT_FORMAT_VERSION;
        meta.currentRetry = 0;
        return meta;
    }

    public static MDv2KeyStateMeta forIdle(WallClock wallClock,
                                           String metaId) {
        MDv2KeyStateMeta meta = new MDv2KeyStateMeta(wallClock, metaId);
        meta.formatVersion = CURRENT_FORMAT_VERSION;
        meta.currentRetry = 0;
        return meta;
    }

    public int getCurrentRetry() {
        return currentRetry;
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    public String getId() {
        return id;
    }

    public int getLastErrorType() {
        return lastErrorType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isFirstLongTermRetry() {
        // Example: if the first long-term retry count is 3, currentRetry 1 to 3 gives true, while
        // 0 or 4 gives false.
        return isInLongTermRetryMode() && getCurrentRetry() <= KeyStateRunnable.getFirstLongTermRetryCount();
    }

    public boolean isInLongTermRetryMode() {
        return getCurrentRetry() > 0;
    }

    public void setCurrentRetry(int currentRetry) {
        this.currentRetry = currentRetry;
    }

    @Override
    public String toString() {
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

    public void updateLastErrorTypeForm(TSEError error) {
        // Only TSEError code 1000 is classed as a network error; a null error or any other code
        // resets the type to unknown.
        if (error == null || error.getCode() != 1000) {
            lastErrorType = LAST_ERROR_TYPE_UNKNOWN;
        } else {
            lastErrorType = LAST_ERROR_TYPE_NETWORK;
        }
    }
}
