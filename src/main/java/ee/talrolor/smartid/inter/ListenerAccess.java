/*
 * Registry of service listeners keyed by tag. A manager stores the caller's listener with
 * setListener, then fetches it back by tag and expected type when it answers; getAccounts does
 * this with forget set to true on both its success path and its error path. It also gives out the
 * mapper from TSE listeners to service listeners.
 */
package ee.talrolor.smartid.inter;

import androidx.core.util.Pair;

import ee.talrolor.smartid.manager.inter.TSEListenerToServiceListenerMapper;

/**
 * Access to the listeners registered with the service
 */

public interface ListenerAccess {

    <T extends ServiceListener> T getListener(String tag, boolean forget, Class<T> type);

    /**
     * Every registered listener of the given type, each paired with its tag.
     */
    <T extends ServiceListener> Pair<String, T>[] getListenersForType(boolean forget, Class<T> type);

    TSEListenerToServiceListenerMapper getTSEListenerToServiceListenerMapper();

    /**
     * Registers a listener under a tag, and getListener later looks it up by the same tag and
     * expected type.
     */
    void setListener(String tag, ServiceListener listener);
}
