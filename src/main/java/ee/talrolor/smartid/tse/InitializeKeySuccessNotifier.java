/*
 * Tells the tag's InitializeKeyAndKeyStatesListener that the key, its key state and the wrapper
 * update were all stored. The callback carries only the tag, and nothing is sent if no listener is
 * registered.
 */
package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.tse.inter.InitializeKeyAndKeyStatesListener;

class InitializeKeySuccessNotifier implements Runnable {
    final InitializeKeyTask task;

    InitializeKeySuccessNotifier(InitializeKeyTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        InitializeKeyAndKeyStatesListener listener = task.manager.listeners.getListener(
                task.tag,
                true,
                InitializeKeyAndKeyStatesListener.class);
        if (listener != null) {
            listener.onInitializeKeyAndKeyStatesSuccess(task.tag);
        }
    }
}
