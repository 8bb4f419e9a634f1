package ee.talrolor.smartid.tse.inter;

/**
 * StateWorkerJobListener interface
 * <p/>
 * Receives job lifecycle events of key state operations.
 * <p/>
 */

public interface StateWorkerJobListener {

    /**
     * All four events are keyed by the key state operation id.
     */
    void onJobQueued(String keyStateOperationId);

    void onJobDequeued(String keyStateOperationId);

    void onJobStarted(String keyStateOperationId);

    void onJobCompleted(String keyStateOperationId);
}
