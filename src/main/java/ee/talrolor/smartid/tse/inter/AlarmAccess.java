package ee.talrolor.smartid.tse.inter;

/**
 * Alarm functions access
 * <p/>
 */

public interface AlarmAccess {

    /**
     * onHandleAlarm method is called when an alarm fires
     */
    interface AlarmHandler {

        void onHandleAlarm(String alarmID, String accountUUID, boolean triggerRetry, boolean quitOnExpiry);

    }

    void addAlarmHandler(AlarmHandler handler);

    void removeAlarmHandler(AlarmHandler handler);

    /**
     * Clearing needs the account UUID as well as the alarm ID, while scheduling takes only the
     * alarm ID.
     */
    void clearAlarmFor(String alarmID, String accountUUID);

    /**
     * Schedule alarm for specified ID and delay
     *
     * @param alarmID     - alarm ID
     * @param delayMillis - timeout in milliseconds
     * @param timeoutType - type of scheduled operation
     */
    void scheduleAlarmFor(String alarmID, long delayMillis, String timeoutType);
}
