/*
 * Declares scheduling an alarm by id and target at an interval in milliseconds, clearing it by the
 * same id and target, and the PendingIntent flags used.
 */
package ee.talrolor.smartid.manager.inter;

import android.content.Context;

/**
 * Schedules and clears the alarms of the service
 */

public interface ServiceAlarmCreatorManager {

    void scheduleAlarmFor(Context context, String alarmId, long intervalMillis, String targetId);

    void clearAlarmFor(Context context, String alarmId, String targetId);

    int createAlarmManagerPendingIntentFlags();
}
