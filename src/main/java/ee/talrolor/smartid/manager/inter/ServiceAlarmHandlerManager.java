/*
 * Declares adding and removing AlarmAccess.AlarmHandler objects, and notifying them of an alarm id
 * with a request tag and ui and background flags.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.tse.inter.AlarmAccess;

/**
 * Handlers notified when an alarm of the service fires
 */

public interface ServiceAlarmHandlerManager {

    void addAlarmHandler(AlarmAccess.AlarmHandler handler);

    void removeAlarmHandler(AlarmAccess.AlarmHandler handler);

    void notifyAlarmHandlers(String alarmId, String requestTag, boolean ui, boolean background);
}
