/*
 * Gives request-handling code a listener registry keyed by request id, error notification to one
 * listener or to system event listeners, a way to hand a Runnable to notifyUI, and the application
 * context.
 */
package ee.talrolor.smartid.tse.inter;

import android.content.Context;

import ee.talrolor.smartid.tse.dto.TSEError;

/**
 * Access methods required from listener confirmation dialog part
 * <p/>
 */

public interface ListenerAccess {

    <T extends TSEListener> T getListener(String requestId, boolean remove, Class<T> aClass);

    void setListener(String requestId, TSEListener listener);

    void notifySystemEventsListeners(TSEError error);

    void notifyError(String requestId, TSEListener listener, TSEError error);

    Context getApplicationContext();

    void notifyUI(Runnable runnable);

    void setHammerTimeEventTimestamp();

}
