/*
 * Keeps the list of alarm handlers and hands each alarm to all of them. Adding ignores null and
 * duplicates, removing ignores null, and every access is synchronized on the list. During
 * notification each handler is called in the order it was added, while the lock is held. A
 * Throwable from one handler is logged and the next handler is still called.
 */
package ee.talrolor.smartid.manager.impl;

import ee.talrolor.smartid.manager.inter.ServiceAlarmHandlerManager;
import ee.talrolor.smartid.tse.inter.AlarmAccess;
import ee.talrolor.smartid.util.Log;

import java.util.ArrayList;

public class ServiceAlarmHandlerManagerImpl implements ServiceAlarmHandlerManager {

    private final Log log = Log.getInstance(this);

    /**
     * The list doubles as the lock object, so add and remove wait until any running notification
     * has finished.
     */
    private final ArrayList<AlarmAccess.AlarmHandler> handlers = new ArrayList<>();

    @Override
    public void addAlarmHandler(final AlarmAccess.AlarmHandler handler) {

        if (handler == null) return;

        synchronized (handlers) {
            // contains() relies on the handler's equals, so two equal handlers are registered only
            // once.
            if (!handlers.contains(handler)) {
                handlers.add(handler);
            }
        }
    }

    @Override
    public void removeAlarmHandler(final AlarmAccess.AlarmHandler handler) {

        if (handler == null) return;

        synchronized (handlers) {
            handlers.remove(handler);
        }
    }

    @Override
    public void notifyAlarmHandlers(final String alarmId, final String requestTag,
                                    final boolean ui, final boolean background) {

        synchronized (handlers) {

            if (handlers.size() <= 0) return;

            for (AlarmAccess.AlarmHandler handler : handlers) {
                try {

                    handler.onHandleAlarm(alarmId, requestTag, ui, background);

                } catch (Throwable throwable) {
                    log.e("notifyAlarmHandlers", throwable);
                }
            }
        }
    }
}
