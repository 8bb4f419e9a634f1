/*
 * Schedules and cancels one-shot wakeup alarms that broadcast to
 * SmartIdService.ServiceAlarmReceiver. The alarm id is the intent action and the target id is an
 * extra. Both scheduling and cancelling build the PendingIntent the same way: same component, same
 * action and request code 0. Android matches PendingIntents without comparing extras, so
 * cancelling with any target id clears the alarm set for that alarm id. Scheduling again with the
 * same alarm id replaces the earlier alarm, and FLAG_UPDATE_CURRENT updates the target id.
 */
package ee.talrolor.smartid.manager.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import ee.talrolor.smartid.SmartIdService;
import ee.talrolor.smartid.manager.inter.ServiceAlarmCreatorManager;
import ee.talrolor.smartid.util.Log;

public class ServiceAlarmCreatorManagerImpl implements ServiceAlarmCreatorManager {

    private final Log log = Log.getInstance(this);

    /**
     * A missing AlarmManager is only logged, so the caller cannot tell that no alarm was set.
     */
    @Override
    public void scheduleAlarmFor(final Context context, final String alarmId, long intervalMillis, final String targetId) {

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) {
            log.e("scheduleAlarmFor: Unable to access alarmManager");
            return;
        }

        // The elapsed-realtime clock counts deep sleep and wakes the device. An intervalMillis of
        // 60000 fires about one minute from now. On newer Android versions set() may deliver the
        // alarm late.
        alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + intervalMillis,
                createAlarmPendingIntent(context, alarmId, targetId)
        );

        log.d("scheduleAlarmFor - new alarm set for " + intervalMillis + " from now for " + alarmId);
    }

    @Override
    public void clearAlarmFor(final Context context, final String alarmId, final String targetId) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) {
            Log.getInstance(SmartIdService.class).e("clearAlarmFor: Unable to access alarmManager");
            return;
        }

        alarmManager.cancel(createAlarmPendingIntent(context, alarmId, targetId));

        log.d("clearAlarmFor - cleared an alarm for " + alarmId);
    }

    @Override
    public int createAlarmManagerPendingIntentFlags() {
        // From Android 12 (API level S) every PendingIntent must declare its mutability, so
        // FLAG_MUTABLE is added there. Older versions only get FLAG_UPDATE_CURRENT.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? getMutablePendingIntentFlags() : getLegacyPendingIntentFlags();
    }

    private int getLegacyPendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    private int getMutablePendingIntentFlags() {
        return PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    }

    private PendingIntent createAlarmPendingIntent(final Context context, final String alarmId, final String targetId) {

        // The application context is used so the PendingIntent does not depend on the lifetime of
        // the given context.
        Intent alarmIntent = new Intent(context.getApplicationContext(),
                SmartIdService.ServiceAlarmReceiver.class);
        alarmIntent.setAction(alarmId);
        alarmIntent.putExtra("ee.talrolor.smartid.EXTRA_ALARM_TARGET_ID", targetId);

        int flags = createAlarmManagerPendingIntentFlags();
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, alarmIntent, flags);
    }
}
