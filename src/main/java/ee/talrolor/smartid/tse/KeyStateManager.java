/*
 * Runs the background jobs that move a key state through signing, second-part submission, retries
 * and clone-detection refresh, and allows at most one job per key state id at a time. The entry
 * points (confirmTransaction, submitClientSecondPart, retryLocalPendingState, checkKeyStates,
 * checkKeyState and the clone-detection updates) each build a ProtoKeyState and pass it to
 * queue(). queue() then starts the job, queues it, or restarts the stored unfinished state and
 * queues the new one behind it. startKeyState marks the id as in progress and hands a
 * KeyStateRunnable to a two-thread executor. Its completion callback clears the mark, releases the
 * wake lock and calls handleQueuedKeyState, which starts the next queued job whose id is free.
 * managerLock serializes the top-level operations, stateLock guards the queue and the in-progress
 * set, and results reach listeners on the main thread.
 */
package ee.talrolor.smartid.tse;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.cryptolib.inter.CryptoOp;
import ee.talrolor.smartid.cryptolib.inter.EncodingOp;
import ee.talrolor.smartid.cryptolib.inter.RandomGenerationOp;
import ee.talrolor.smartid.cryptolib.inter.SigningOp;
import ee.talrolor.smartid.tse.dto.EncryptKeyWrapper;
import ee.talrolor.smartid.tse.dto.KTKPublicKey;
import ee.talrolor.smartid.tse.dto.Key;
import ee.talrolor.smartid.tse.dto.KeyState;
import ee.talrolor.smartid.tse.dto.KeyStateMeta;
import ee.talrolor.smartid.tse.dto.KeyStateQueue;
import ee.talrolor.smartid.tse.dto.ProtoKeyState;
import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.CheckLocalPendingStateResp;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.RefreshCloneDetectionResp;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.SubmitClientSecondPartResp;
import ee.talrolor.smartid.tse.inter.CheckLocalPendingStateListener;
import ee.talrolor.smartid.tse.inter.ConfirmTransactionListener;
import ee.talrolor.smartid.tse.inter.ExternalResourceAccess;
import ee.talrolor.smartid.tse.inter.KeyManagerAccess;
import ee.talrolor.smartid.tse.inter.ListenerAccess;
import ee.talrolor.smartid.tse.inter.LogAccess;
import ee.talrolor.smartid.tse.inter.RefreshCloneDetectionListener;
import ee.talrolor.smartid.tse.inter.ResourceAccess;
import ee.talrolor.smartid.tse.inter.StateWorkerJobListener;
import ee.talrolor.smartid.tse.inter.SubmitClientSecondPartListener;
import ee.talrolor.smartid.tse.inter.TSEListener;
import ee.talrolor.smartid.tse.inter.WallClock;
import ee.talrolor.smartid.tse.network.TSEAPI;
import ee.talrolor.smartid.tse.util.KeyStateRunnable;
import ee.talrolor.smartid.tse.util.Log;
import ee.talrolor.smartid.tse.util.Util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Normally obtained as a process-wide singleton through getInstance; createNewInstanceForUnitTest
 * builds an independent instance around an injected executor. Where the shown methods hold both
 * locks, managerLock is taken first and stateLock inside it, for example confirmTransaction
 * calling queue.
 */
final class KeyStateManager {

    /**
     * Runs every KeyStateRunnable. getInstance supplies a fixed pool of two threads, so at most
     * two jobs run at once, and by the in-progress rule they always belong to different key state
     * ids.
     */
    private final Executor executor;
    final ResourceAccess resources;
    final ListenerAccess listeners;
    final KeyManagerAccess keyManager;
    final WallClock clock;
    final LogAccess log;

    /**
     * Serializes the top-level operations that read stored keys and key states and then decide
     * what to queue, so two of them cannot act on the same stored state at once. Package-private
     * so collaborators in the package can share it.
     */
    final Object managerLock = new Object();

    private final ExternalResourceAccess externalResources;
    private final RandomGenerationOp randomGenerator;
    private final EncodingOp encodingOp;
    private final TSEAPI.TSEAPIService apiService;
    private final CryptoOp cryptoOp;
    /**
     * Partial wake lock taken for each started job and released in that job's completion callback.
     * It is null when the PowerManager service is unavailable; the null is passed on unchanged to
     * the Util acquire and release helpers.
     */
    private final PowerManager.WakeLock wakeLock;
    private final SigningOp signingOp;
    private final SmartIdTSE.TSEAlarmAccess alarms;

    /**
     * Jobs waiting because a job with the same key state id is already running, kept in insertion
     * order. Every access in this class happens under stateLock, so the concurrent queue mainly
     * gives iterators that tolerate removal during a loop.
     */
    private final ConcurrentLinkedQueue<KeyStateQueue> keyStateQueue =
            new ConcurrentLinkedQueue<KeyStateQueue>();
    /**
     * Ids of key states whose job was handed to the executor and has not yet reported completion.
     * HashSet is not thread-safe, so each read and write here is done under stateLock. Empty ids
     * are never added.
     */
    private final HashSet<String> keyStateIdsInProgress = new HashSet<String>();
    /**
     * Guards keyStateQueue and keyStateIdsInProgress. Java monitors are reentrant, so queue can
     * call startKeyState, which can call dequeueKeyStateIfNeeded, all while holding this lock.
     */
    private final Object stateLock = new Object();

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed manager
     * to other threads.
     */
    private static volatile KeyStateManager instance;

    /**
     * Optional observer of queue and job events. Every use checks it for null, and most calls into
     * it are wrapped so an exception there does not stop scheduling.
     */
    private StateWorkerJobListener jobListener;

    private KeyStateManager(Executor executor,
                            ResourceAccess resources,
                            TSEAPI.TSEAPIService apiService,
                            ListenerAccess listeners,
                            KeyManagerAccess keyManager,
                            SmartIdTSE.TSEAlarmAccess alarms,
                            SigningOp signingOp,
                            EncodingOp encodingOp,
                            RandomGenerationOp randomGenerator,
                            CryptoOp cryptoOp,
                            ExternalResourceAccess externalResources,
                            WallClock clock) {

        // The constructor only stores its dependencies and prepares the wake lock; no job or alarm
        // is started here.
        this.log = Log.getInstance(this);
        this.resources = resources;
        this.apiService = apiService;
        this.executor = executor;
        this.listeners = listeners;
        this.keyManager = keyManager;
        this.alarms = alarms;
        this.signingOp = signingOp;
        this.encodingOp = encodingOp;
        this.randomGenerator = randomGenerator;
        this.cryptoOp = cryptoOp;
        this.externalResources = externalResources;
        this.clock = clock;

        PowerManager powerManager = (PowerManager) resources.getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        // getSystemService can return null, in which case the manager works without a wake lock.
        if (powerManager != null) {
            // A partial wake lock keeps the CPU running with the screen off, so a job is not
            // suspended mid-way; the tag string only identifies the lock.
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "ee.talrolor.smartid.WAKELOCK_KEY_STATE_WORKER");
        } else {
            this.wakeLock = null;
        }
    }

    /**
     * Final gate before a job taken from the queue, or handed over by queueKeyState, is started.
     * The new state is refused if the stored key state with the same id is still in an active
     * state. That happens, for example, when the earlier state restarted ahead of it by queue()
     * did not resolve. Otherwise the job starts at once.
     */
    private void resolveQueuedKeyState(String tag, ProtoKeyState protoKeyState,
                                       Bundle extras, TSEListener listener) {
        synchronized (this.stateLock) {
            final KeyState existingKeyState = this.keyManager
                    .getKeyStateById(protoKeyState.getId());

            // Active means the stored state still has an unresolved operation; starting another
            // operation on top of it would replace that state's pending work.
            final boolean cantUseTheNewState = existingKeyState != null
                    && existingKeyState.isInActiveState();

            if (cantUseTheNewState) {
                final KeyStateMeta keyStateMeta = this.keyManager
                        .getKeyStateMetaByKeyStateId(protoKeyState.getId());

                this.log.d("resolveQueuedKeyState: State "
                        + existingKeyState
                        + " didn't resolve, we can't do anything with the new one,"
                        + " aborting " + protoKeyState);

                // Error 1012 reports an invalid transaction state. The extra lets the receiver
                // tell whether the blocking state's last recorded error was of type 1: the value
                // is 1 in that case, and 0 otherwise or when no meta exists.
                final TSEError err = TSEError.from(this.clock,
                        1012L, this.resources
                                .getApplicationContext().getString(
                                        R.string.err_invalid_transaction_state_previous_didnt_resolve));

                // 1 if the last error of this key state was of type 1, otherwise 0
                err.createOrGetExtras()
                        .putInt("ee.talrolor.smartid.EXTRA_INVALID_TRANSACTION_STATE_SOURCE",
                                keyStateMeta != null && keyStateMeta.getLastErrorType() == 1 ? 1 : 0);

                notifyListenerError(listener, tag, err);
                // The refused item has already been removed from the queue and no job completion
                // will follow for it, so the next queued item must be tried here. Each pass
                // removes one item, so this recursion is bounded by the queue length.
                handleQueuedKeyState();
            } else {
                this.log.d("resolveQueuedKeyState: We can start with " + protoKeyState);

                // The id is not in progress here, because both callers checked that under the same
                // stateLock before calling in.
                startKeyState(tag, protoKeyState, extras, listener);
            }
        }
    }

    private ProtoKeyState createCloneDetectionState(String id, String keyId, String accountUUID,
                                                    String keyType) {

        // Nonce generation can fail. The caller receives null instead of an exception and logs
        // that no clone-detection state was created.
        String nonce;
        try {
            nonce = generateNonce();
        } catch (Exception e) {
            return null;
        }

        return ProtoKeyState.forCloneDetection(id, keyId, accountUUID, keyType, nonce);
    }

    /**
     * Creates a new instance with the given dependencies, for unit tests
     *
     * @return a new KeyStateManager instance
     */
    public static KeyStateManager createNewInstanceForUnitTest(
            Executor executor,
            ResourceAccess resources,
            TSEAPI.TSEAPIService apiService,
            ListenerAccess listeners,
            KeyManagerAccess keyManager,
            SmartIdTSE.TSEAlarmAccess alarms,
            SigningOp signingOp,
            EncodingOp encodingOp,
            RandomGenerationOp randomGenerator,
            CryptoOp cryptoOp,
            ExternalResourceAccess externalResources,
            WallClock clock) {

        return new KeyStateManager(executor, resources, apiService,
                listeners, keyManager, alarms, signingOp, encodingOp, randomGenerator,
                cryptoOp, externalResources, clock);
    }

    /**
     * Picks the system listener type that fits the state and derives the callback tag from it. A
     * non-empty tag is returned unchanged. Otherwise a pending submitClientSecondPart gets a
     * submit tag and a pending clone detection a clone-detection tag, both built from the key id.
     * Any other state gets null.
     */
    private String getListenerTagForState(String tag, ProtoKeyState protoKeyState) {
        Class<? extends TSEListener> systemListener = null;
        if (protoKeyState.isActiveSubmitClientSecondPart()) {
            systemListener = SubmitClientSecondPartListener.class;
        } else if (protoKeyState.isActiveCloneDetection()) {
            systemListener = RefreshCloneDetectionListener.class;
        }

        return createSystemListenerTagIfNeeded(tag, protoKeyState.getKeyId(),
                systemListener);
    }

    /**
     * Starts at most one queued job per call. It picks the first item, in insertion order, whose
     * key state id has no running job. For example, with queue [s1 for id A (running), s2 for id
     * B], s2 is chosen. When every queued id is still busy nothing starts; the next onJobCompleted
     * calls this method again.
     */
    private void handleQueuedKeyState() {
        synchronized (this.stateLock) {
            // Empty queue: nothing to start.
            if (getKeyStateQueueSize() == 0) {
                this.log.d("handleQueuedKeyState: queue is empty, we are done");
                return;
            }

            KeyStateQueue priorityItem = null;

            for (KeyStateQueue queueItem : this.keyStateQueue) {
                // Skip if there is already a job in progress for this very instance
                if (!isKeyStateInProgress(queueItem.getState().getId())) {
                    this.log.d("handleQueuedKeyState: State "
                            + queueItem + " can be processed now, continuing ..");

                    priorityItem = queueItem;
                    break;
                } else {
                    this.log.d("handleQueuedKeyState: State "
                            + queueItem + " still in progress");
                }
            }

            if (priorityItem != null) {
                // The item is removed before it is resolved, so it can never be picked twice, even
                // when resolveQueuedKeyState refuses it and recurses into this method.
                this.keyStateQueue.remove(priorityItem);

                final ProtoKeyState nextProtoKeyState = priorityItem.getState();
                final TSEListener listener = priorityItem.getListener();
                final String tag = priorityItem.getTag();
                final Bundle extras = priorityItem.getExtras();

                // Any Throwable from the observer is logged and swallowed, so it cannot block the
                // job from starting.
                try {
                    if (this.jobListener != null) {
                        this.jobListener.onJobDequeued(nextProtoKeyState.getId());
                    }
                } catch (Throwable ex) {
                    this.log.e("handleQueuedKeyState", ex);
                }

                this.log.d("handleQueuedKeyState starting " + nextProtoKeyState
                        + " (remaining in queue: " + this.keyStateQueue.size() + ")");

                // The item's own tag, extras and listener travel with it, so the caller that
                // originally queued it still receives the result.
                resolveQueuedKeyState(tag, nextProtoKeyState, extras, listener);
            } else {
                this.log.d("handleQueuedKeyState - Didn't find any states to start, "
                        + "aborting ..");
            }
        }
    }

    /**
     * Double-checked lazy singleton. The arguments are used only by the first call that creates
     * the instance; later calls return the existing manager and ignore whatever they pass.
     */
    public static KeyStateManager getInstance(ResourceAccess resources,
                                              TSEAPI.TSEAPIService apiService,
                                              ListenerAccess listeners,
                                              KeyManagerAccess keyManager,
                                              SmartIdTSE.TSEAlarmAccess alarms,
                                              SigningOp signingOp,
                                              EncodingOp encodingOp,
                                              RandomGenerationOp randomGenerator,
                                              CryptoOp cryptoOp,
                                              ExternalResourceAccess externalResources,
                                              WallClock clock) {
        if (KeyStateManager.instance == null) {
            synchronized (KeyStateManager.class) {
                if (KeyStateManager.instance == null) {
                    // Allow maximum 2 parallel jobs
                    Executor executor = Executors.newFixedThreadPool(2);

                    KeyStateManager.instance = new KeyStateManager(executor, resources, apiService,
                            listeners, keyManager, alarms, signingOp, encodingOp, randomGenerator,
                            cryptoOp, externalResources, clock);
                }
            }
        }

        return KeyStateManager.instance;
    }


    /**
     * Removes queue items for the same key state that is about to start.
     */
    private void dequeueKeyStateIfNeeded(ProtoKeyState keyState) {
        // Runs inside startKeyState. It removes every queued item whose state equals the one being
        // started, so the same work does not run a second time after the current run completes.
        // Removing while iterating is allowed because ConcurrentLinkedQueue iterators are weakly
        // consistent and never throw ConcurrentModificationException.
        synchronized (this.stateLock) {
            // Remove any queued instances, e.g. this can happen when one state
            // was re-started from the queue but
            // in between another process wants to start the same job

            if (this.keyStateQueue.size() == 0) {
                return;
            }

            for (KeyStateQueue queueItem : this.keyStateQueue) {
                // Check here if any keystate that we now want to start is actually also
                // queued and remove it then if needed
                if (queueItem != null && keyState.equals(queueItem.getState())) {
                    this.log.w("dequeueKeyStateIfNeeded - same job is also queued, "
                            + "clearing the queue!");

                    if (this.jobListener != null) {
                        // Unlike the other observer calls, this one is not wrapped in try/catch,
                        // so an exception from the observer propagates out to startKeyState.
                        this.jobListener.onJobDequeued(queueItem.getState().getId());
                    }

                    this.keyStateQueue.remove(queueItem);
                }
            }
        }
    }

    /**
     * Delivers an error asynchronously on the main looper. Nothing is posted when the listener or
     * the error is null. The error is also dropped when the tag is empty, because delivery goes
     * through the listener registry keyed by tag. So a job started with a null tag, such as the
     * restart of a previous state in queue, reports no errors here.
     */
    final void notifyListenerError(final TSEListener listener,
                                   final String tag,
                                   final TSEError error) {

        if (listener != null && error != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(tag)) {
                        KeyStateManager.this.listeners.notifyError(tag, listener, error);
                    }
                }
            });
        }
    }

    /**
     * Hands the runnable to the listener access object, which owns UI-thread delivery.
     */
    final void notifyUI(Runnable runnable) {
        this.listeners.notifyUI(runnable);
    }

    private void removeKeyStateInProgress(final String keyStateId) {
        // Empty ids are never tracked by addKeyStateInProgress, so there is nothing to remove.
        if (TextUtils.isEmpty(keyStateId)) {
            return;
        }

        synchronized (this.stateLock) {
            this.keyStateIdsInProgress.remove(keyStateId);
        }
    }

    /**
     * Appending the key state id to the action name gives each key state its own alarm, so retries
     * for different keys do not share an action. The timeout is used as given, in milliseconds,
     * for example skipMs + 5000 from addCloneDetectionStateIfNeeded.
     */
    private void setRefreshCloneDetectionSingleKeyAlarm(String keyStateId, long timeout)
            throws StorageException {
        this.log.d("setRefreshCloneDetectionSingleKeyAlarm");

        alarms.scheduleAlarmFor("ee.talrolor.smartid.ACTION_REFRESH_CLONE_DETECTION_SINGLE_KEY"
                        + keyStateId,
                timeout, keyStateId);
    }

    /**
     * Starts a job for the state unless one with the same id is already running. In order, it
     * takes the wake lock, marks the id as in progress, registers the listener under the tag,
     * removes identical queued copies, and submits a KeyStateRunnable with a callback. That
     * callback frees the id and pulls the next queued job when onJobCompleted is called.
     */
    private void startKeyState(final String tag, final ProtoKeyState protoKeyState,
                               final Bundle extras, final TSEListener listener) {
        synchronized (this.stateLock) {
            // The acquire carries a timeout of 300000 ms, which is five minutes.
            Util.acquireWakeLock(this.wakeLock, 300000L);

            // A second call for a running id is logged and rejected here. Callers that want to
            // wait go through queue or queueKeyState, which put the state in the queue instead.
            if (isKeyStateInProgress(protoKeyState.getId())) {
                this.log.e("startKeyState - rejecting a new startKeyState call for a job already"
                        + " in progress: " + protoKeyState);
                return;
            }

            this.log.d("startKeyState - accepted a new job: " + protoKeyState);

            // The id is marked before execute is called, so a concurrent queue() call that gets
            // stateLock next already sees the job as running and queues its state instead of
            // starting a duplicate.
            addKeyStateInProgress(protoKeyState.getId());

            // An empty tag means no caller listener is registered; results of such a job cannot be
            // looked up by tag.
            if (!TextUtils.isEmpty(tag)) {
                this.listeners.setListener(tag, listener);
            }

            dequeueKeyStateIfNeeded(protoKeyState);

            // Bridge between the runnable and this manager: it forwards start and completion to
            // the optional jobListener and advances the queue on completion. Queued and dequeued
            // events are not expected from the runnable, so those two are no-ops.
            StateWorkerJobListener jobFinishedAction = new StateWorkerJobListener() {
                @Override
                public void onJobDequeued(String keyStateId) {
                    // nothing to do here
                }

                @Override
                public void onJobQueued(String keyStateId) {
                    // nothing to do here
                }

                @Override
                public void onJobCompleted(String keyStateId) {
                    // Taking stateLock makes clearing the id and choosing the next job one atomic
                    // step relative to queue() calls from other threads.
                    synchronized (KeyStateManager.this.stateLock) {
                        try {
                            removeKeyStateInProgress(keyStateId);

                            try {
                                if (KeyStateManager.this.jobListener != null) {
                                    KeyStateManager.this.jobListener
                                            .onJobCompleted(keyStateId);
                                }
                            } catch (Exception ex) {
                                KeyStateManager.this.log.e("startKeyState - onJobStarted", ex);
                            }

                            // This must come after the id is removed, otherwise an item waiting
                            // for this same id would still look blocked and stay in the queue.
                            handleQueuedKeyState();
                        } catch (Exception ex) {
                            KeyStateManager.this.log.e("startKeyState - onJobCompleted", ex);
                        } finally {
                            // The release sits in finally so that one release follows every
                            // completed job, even if the queue handling throws.
                            Util.releaseWakeLock(KeyStateManager.this.wakeLock);
                        }
                    }
                }

                @Override
                public void onJobStarted(String keyStateId) {
                    // Start events go only to the optional observer; an exception there is logged
                    // and does not affect the job.
                    try {
                        if (KeyStateManager.this.jobListener != null) {
                            KeyStateManager.this.jobListener
                                    .onJobStarted(keyStateId);
                        }
                    } catch (Exception ex) {
                        KeyStateManager.this.log.e("startKeyState - onJobStarted", ex);
                    }
                }
            };

            // The runnable gets its own tag and extras plus shared collaborators such as the
            // listener registry and alarms, so it can report results itself.
            this.executor.execute(new KeyStateRunnable(protoKeyState, tag,
                    this.resources, this.externalResources, this.apiService,
                    jobFinishedAction, this.listeners, this.keyManager,
                    this.alarms, this.clock, extras));
        }
    }

    /**
     * Decides clone-detection work for one key and returns whether its refresh is due. A
     * clone-detection state is added to updateCandidates for any idle, unlocked key, whether or
     * not the refresh is due. A temporarily locked idle key may get a retry alarm instead. Active
     * keys and permanently locked keys are only logged. Every branch except the first returns
     * false.
     */
    private boolean addCloneDetectionStateIfNeeded(ArrayList<ProtoKeyState> updateCandidates,
                                                   KeyState keyState,
                                                   KeyStateMeta keyStateMeta)
            throws StorageException {

        synchronized (this.managerLock) {
            boolean shouldRefreshCloneDetection = false;

            this.log.d("updateCloneDetection called for: " + keyState);

            if (keyState != null && !keyState.isInActiveState() && keyStateMeta != null &&
                    !keyStateMeta.isKeyLocked(this.clock)) {
                // Due once 90% of the interval has elapsed since the meta timestamp. Example: an
                // interval of 86400000 ms gives a threshold of 86400000 - 8640000 = 77760000 ms.
                // The (int) cast drops any fraction of the tenth.
                shouldRefreshCloneDetection = this.clock.currentTimeMillis()
                        - keyStateMeta.getTimestamp() >=
                        this.resources.getRefreshCloneDetectionInterval() -
                                (int) (this.resources.getRefreshCloneDetectionInterval() / 10.0);

                this.log.d("updateCloneDetection - shouldRefreshCloneDetection: " +
                        shouldRefreshCloneDetection);

                // The new state keeps the stored state's id, key id, account and key type, so it
                // targets the same key state in queue().
                ProtoKeyState cloneDetectionState = createCloneDetectionState(
                        keyState.getId(), keyState.getKeyId(), keyState.getAccountUUID(),
                        keyState.getKeyType());

                if (cloneDetectionState != null) {
                    this.log.d("updateCloneDetection - created a refreshCloneDetection state for "
                            + cloneDetectionState);
                    // A null state, meaning the nonce failed, adds nothing, and the return value
                    // still reports whether the refresh was due.
                    updateCandidates.add(cloneDetectionState);
                } else {
                    this.log.e("updateCloneDetection - failed to create a KeyStateOld "
                            + "for clone detection!");
                }

            } else if (keyState != null && !keyState.isInActiveState()
                    && keyStateMeta != null && keyStateMeta.isKeyLocked(this.clock)) {

                // The key is locked: skip a permanent lock, retry after a temporary one
                if (keyStateMeta.isKeyLockedPermanently()) {
                    this.log.d("updateCloneDetection - key " + keyState.getKeyType()
                            + " for " + keyState.getAccountUUID() +
                            " is perma locked or CSR signing has not been completed, skipping ..");
                } else {
                    long skipMs = keyStateMeta.getKeyLockRemainingDuration(this.clock);

                    // A retry is scheduled 5000 ms after the lock expires, but only if that is
                    // sooner than a full refresh interval. Example: 60000 ms of lock left and an
                    // interval of 86400000 ms gives an alarm after 65000 ms. With a longer lock
                    // the key simply waits for the regular refresh.
                    if (skipMs + 5000 < this.resources.getRefreshCloneDetectionInterval()) {
                        // Add a retry after the temporary lock period
                        setRefreshCloneDetectionSingleKeyAlarm(keyState.getId(), skipMs + 5000);

                        this.log.d("updateCloneDetection - key " + keyState.getKeyType() +
                                " for " + keyState.getAccountUUID() + " is temp locked for "
                                + skipMs + "ms, scheduling as a retry ..");
                    } else {
                        this.log.d("updateCloneDetection - key " + keyState.getKeyType() +
                                " for " + keyState.getAccountUUID() + " is temp locked for "
                                + skipMs + "ms, skipping ..");
                    }
                }
            } else if (keyState != null && keyState.isInActiveState()
                    && keyStateMeta != null && !keyStateMeta.isKeyLocked(this.clock)) {
                this.log.d("updateCloneDetection - key " + keyState.getKeyType() + " for "
                        + keyState.getAccountUUID() +
                        " is in active state for " + keyState.getHumanReadableNameForType()
                        + ", skipping ..");
            } else if (keyState != null && keyState.isInActiveState()
                    && keyStateMeta != null && keyStateMeta.isKeyLocked(this.clock)) {
                this.log.d("updateCloneDetection - key " + keyState.getKeyType()
                        + " for " + keyState.getAccountUUID()
                        + " is in active state for " + keyState.getHumanReadableNameForType() +
                        " and locked, skipping ..");
            } else {
                this.log.wtf("updateCloneDetection - Something is very wrong, "
                        + "we missed the state "
                        + keyState + ", meta: " + keyStateMeta);
            }

            return shouldRefreshCloneDetection;
        }
    }

    /**
     * Builds the listener used for jobs started without a caller, from alarms or periodic checks.
     * A pending second-part submission forwards results to externalResources and adds the key id
     * to errors. A pending clone detection only logs. Any other state, such as a pending signing,
     * gets null.
     */
    private TSEListener createSystemListener(final ProtoKeyState keyState) {
        final TSEListener systemListener;
        if (keyState.isActiveSubmitClientSecondPart()) {
            this.log.d(
                    "createSystemListenerForAlarmListener: Created a "
                        + "SubmitClientSecondPartListener for KeyState " +
                            keyState.getId());

            systemListener = new SubmitClientSecondPartListener() {
                @Override
                public void onSubmitClientSecondPartFailed(String tag, TSEError error) {
                    // withKeyId attaches the key id so the external handler can tell which key
                    // failed, because system-started jobs have no caller listener that already
                    // knows it.
                    KeyStateManager.this.externalResources
                            .onSubmitClientSecondPartFailed(tag, error
                                    .withKeyId(keyState.getKeyId()));
                }

                @Override
                public void onSubmitClientSecondPartSuccess(String tag,
                                                            SubmitClientSecondPartResp response) {

                    KeyStateManager.this.externalResources
                            .onSubmitClientSecondPartSuccess(tag, response);
                }
            };
        } else if (keyState.isActiveCloneDetection()) {
            this.log.d(
                    "createSystemListenerForAlarmListener: Created a RefreshCloneDetectionListener"
                            + " for KeyState " +
                            keyState.getId());

            systemListener = new RefreshCloneDetectionListener() {
                @Override
                public void onRefreshCloneDetectionFailed(String tag, TSEError error) {
                    KeyStateManager.this.log.e("updateKeyStates - onRefreshCloneDetectionFailed: " +
                            tag + ", error: " + error);
                }

                @Override
                public void onRefreshCloneDetectionSuccess(String tag,
                                                           RefreshCloneDetectionResp response) {

                    KeyStateManager.this.log.d("updateKeyStates - onRefreshCloneDetectionSuccess: "
                            + response);
                }
            };
        } else {
            systemListener = null;
        }

        return systemListener;
    }

    /**
     * Wraps the random generator's nonce in a BigInteger and encodes it with encodingOp. Any
     * failure is thrown to the caller, and each caller turns it into its own error code or a null
     * state.
     */
    final String generateNonce() throws Exception {
        return encodingOp.encodeDecimalToBase64(
                new BigInteger(this.randomGenerator.generateRandomNonce()));
    }

    private void addKeyStateInProgress(final String keyStateId) {
        // An empty id is not recorded, so a job with an empty id never blocks a later job with the
        // same empty id.
        if (TextUtils.isEmpty(keyStateId)) {
            return;
        }

        synchronized (this.stateLock) {
            this.keyStateIdsInProgress.add(keyStateId);
        }
    }

    /**
     * Adds a state behind a running job, or hands it straight to resolveQueuedKeyState when its id
     * is free. In queue's restart branch the restart has just marked the id as running, so the new
     * state always lands in the queue there.
     */
    private void queueKeyState(String tag, ProtoKeyState protoKeyState, Bundle extras,
                               TSEListener listener) {

        // A null state is logged and dropped; nothing is reported to the listener.
        if (protoKeyState == null) {
            this.log.e("queueKeyState: failed, state should not be null!");
            return;
        }

        synchronized (this.stateLock) {
            final boolean canStartWithTheNewOne = !isKeyStateInProgress(protoKeyState.getId());

            if (canStartWithTheNewOne) {
                this.log.d("queueKeyState: We can already start with " + protoKeyState);

                resolveQueuedKeyState(tag, protoKeyState, extras, listener);
            } else {
                final KeyStateQueue queueItem = new KeyStateQueue(protoKeyState,
                        tag, extras, listener);
                // Queued items keep their own tag, extras and listener until handleQueuedKeyState
                // pulls them.
                this.keyStateQueue.add(queueItem);

                this.log.d("queueKeyState: Queued (" + this.keyStateQueue.size()
                        + ") " + queueItem);

                // Observer failures are swallowed so they cannot undo the queuing that already
                // happened.
                try {
                    if (this.jobListener != null) {
                        this.jobListener.onJobQueued(protoKeyState.getId());
                    }
                } catch (Throwable ex) {
                    this.log.e("queueKeyState", ex);
                }
            }
        }
    }

    /**
     * Reports what is pending for a key, judged only by its stored key state. An active signing
     * gives "confirmTransaction" with that state's transaction UUID. An active second-part
     * submission gives "submitClientSecondPart" with no UUID. Anything else, including no stored
     * state, gives "none".
     */
    CheckLocalPendingStateResp getLocalPendingState(String tag, String keyId) {
        synchronized (this.managerLock) {
            final String pendingOperation;
            final String transactionUUID;

            final KeyState localKeyState = this.keyManager.getKeyStateByKeyId(keyId);

            if (localKeyState != null && localKeyState.isActiveSign()) {
                pendingOperation = "confirmTransaction";

                transactionUUID = localKeyState.getTransactionUUID();
            } else if (localKeyState != null && localKeyState.isActiveSubmitClientSecondPart()) {
                pendingOperation = "submitClientSecondPart";

                transactionUUID = null;
            } else {
                pendingOperation = "none";
                transactionUUID = null;
            }

            return new CheckLocalPendingStateResp(tag, keyId, pendingOperation, transactionUUID);
        }
    }

    /**
     * Returns information
     * about any pending local transaction state including the type of action ("confirmTransaction"
     * or "submitClientSecondPart"), TransactionUUID (string) if available.
     *
     * @param keyId    keyId to check local pending states for
     * @param tag      Tag to use as key for listener callback.
     * @param listener listener.onCheckLocalPendingStateSuccess will be called on success,
     *                 the error is passed to the listener on failure
     */
    public void checkLocalPendingState(final String tag, final String keyId,
                                       final CheckLocalPendingStateListener listener) {
        this.listeners.setListener(tag, listener);

        (new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (KeyStateManager.this.managerLock) {
                    try {
                        final CheckLocalPendingStateResp response =
                                getLocalPendingState(tag, keyId);

                        notifyUI(new Runnable() {
                            @Override
                            public void run() {
                                // The listener is looked up by tag at delivery time instead of
                                // using the captured argument, so the registry decides which
                                // listener is current.
                                final CheckLocalPendingStateListener listener =
                                        KeyStateManager.this.listeners
                                                .getListener(tag, true,
                                                        CheckLocalPendingStateListener.class);

                                if (listener != null) {
                                    listener.onCheckLocalPendingStateSuccess(tag, response);
                                }
                            }
                        });
                    } catch (final Throwable ex) {
                        KeyStateManager.this.log.e("checkLocalPendingState", ex);

                        notifyUI(new Runnable() {
                            @Override
                            public void run() {
                                TSEListener listener = KeyStateManager.this.listeners
                                        .getListener(tag, true,
                                                CheckLocalPendingStateListener.class);

                                notifyListenerError(listener, tag,
                                        TSEError.from(KeyStateManager.this.resources
                                                        .getApplicationContext(),
                                                KeyStateManager.this.clock, ex));
                            }
                        });
                    }
                }
            }
        })).start();
    }


    /**
     * Creates a new {@link ProtoKeyState} instance for the signing operation
     * and executes it
     *
     * @param tag             Tag to use as key for listener callback.
     * @param keyId           keyId of the TSE key
     * @param keyType         keyType of the TSE key
     * @param accountUUID     accountUUID for which to perform the operation
     * @param transactionUUID transactionUUID of the transaction
     * @param hashType        Hash type of the hash that needs to be signed
     * @param transactionBase data passed to the signing operation and the key state
     * @param dataToSignHash  hash that needs to be signed
     * @param extras          extras Bundle passed on to the started key state
     * @param listener        listener.onConfirmTransactionSuccess will be called on success,
     *                        listener.onConfirmTransactionFailed will be called on error
     */
    public void confirmTransaction(final String tag,
                                   final String keyId,
                                   final String keyType,
                                   final String accountUUID,
                                   final String transactionUUID,
                                   final String hashType,
                                   final String transactionBase,
                                   final String dataToSignHash,
                                   final Bundle extras,
                                   final ConfirmTransactionListener listener) {

        // Runs on the caller's thread while holding managerLock. It loads the key, picks the
        // preferred KTK public key for the key's SZ id, signs the hash with the key's private
        // material, creates a nonce, encrypts the signature into a JWE for the KTK, and finally
        // queues a signing state. Every step that fails reports to the listener through notifyUI
        // and returns. Because all cryptography comes first, a failure leaves nothing queued.
        this.log.d("confirmTransaction");

        synchronized (this.managerLock) {
            this.log.d("confirmTransaction - keyType: " + keyType);

            Key key = this.keyManager.getKey(keyId);

            // Error 1011: no stored key for this key id.
            if (key == null) {
                this.listeners.notifyUI(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConfirmTransactionFailed(tag,
                                    TSEError.from(KeyStateManager.this.clock,
                                            1011L,
                                            KeyStateManager.this.resources
                                                    .getApplicationContext()
                                                    .getString(R.string.err_no_such_key_found)));
                        }
                    }
                });
                return;
            }

            KTKPublicKey ktkPublicKey =
                    this.resources.getPreferredSZKTKPublicKey(key.getSZId());
            // Error 1043: the key's SZ has no KTK public key, so the signature could not be
            // encrypted for it.
            if (ktkPublicKey == null) {
                this.listeners.notifyUI(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConfirmTransactionFailed(tag,
                                    TSEError.from(KeyStateManager.this.clock,
                                            1043L,
                                            KeyStateManager.this.resources
                                                    .getApplicationContext()
                                                    .getString(R.string.err_no_such_ktk_found)));
                        }
                    }
                });
                return;
            }

            String signature;

            try {
                signature = this.signingOp.sign(
                    key.getD1Prime(), key.getN1(), key.getCompositeModulusBits(), dataToSignHash,
                        hashType, transactionBase);
            } catch (final CryptoRuntimeException ex) {
                this.log.e("confirmTransaction", ex);

                this.listeners.notifyUI(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            // error code 103 stands for an invalid hash type
                            listener.onConfirmTransactionFailed(tag,
                                    TSEError.from(KeyStateManager.this.clock,
                                            ex.getErrorCode() == 103 ?
                                                    1010L :
                                                    1009L,
                                            KeyStateManager.this.resources
                                                    .getApplicationContext()
                                                    .getString(ex.getErrorCode() == 103 ?
                                                            R.string.err_invalid_signature_hash_type :
                                                            R.string.err_unknown),
                                            ex));
                        }
                    }
                });

                return;
            } catch (final Exception ex) {
                this.log.e("confirmTransaction", ex);

                this.listeners.notifyUI(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConfirmTransactionFailed(tag,
                                    TSEError.from(KeyStateManager.this.clock,
                                            1009L,
                                            KeyStateManager.this.resources
                                                    .getApplicationContext()
                                                    .getString(R.string.err_signing_failure),
                                            ex));
                        }
                    }
                });

                return;
            }

            // This nonce goes into the ProtoKeyState; its failure is reported as 1009 with the
            // retransmit-nonce text.
            String nonce;
            try {
                nonce = generateNonce();
            } catch (final Exception ex) {
                notifyUI(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConfirmTransactionFailed(tag,
                                    TSEError.from(KeyStateManager.this.clock,
                                            1009L, KeyStateManager.this.resources
                                                    .getApplicationContext()
                                                    .getString(R.string.err_text_failed_to_generate_the_retransmit_nonce),
                                            ex));
                        }
                    }
                });
                return;
            }

            final String jwe;

            try {
                // The signature is encrypted as a "CLIENTSIGNATURESHARE" payload for the KTK
                // public key, with the key size passed along. A CryptoRuntimeException here
                // becomes error 1018.
                jwe = Util.encryptToKTKEncryptedJWE(ktkPublicKey,
                        this.cryptoOp, signature, "CLIENTSIGNATURESHARE",
                        key.getKeySize());
            } catch (final CryptoRuntimeException ex) {
                this.log.e("confirmTransaction", ex);

                notifyUI(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConfirmTransactionFailed(tag,
                                    TSEError.from(KeyStateManager.this.clock,
                                            1018L, KeyStateManager.this.resources
                                                    .getApplicationContext()
                                                    .getString(R.string.err_failed_to_encrypt_the_signature),
                                            ex));
                        }
                    }
                });
                return;
            }

            // The key state id comes from the key id through resources; queue() uses it to find
            // the stored key state and to check whether a job for it is running.
            String keyStateId = this.resources.getKeyStateIdByKeyId(keyId);

            ProtoKeyState protoKeyState =
                    ProtoKeyState.forSign(keyStateId, keyId, accountUUID, keyType,
                            nonce, transactionUUID, jwe, hashType, transactionBase);

            try {
                // queue may start the job, queue it behind a running one, or restart an unfinished
                // stored state first. Only a StorageException escapes to be reported here; queue
                // sends its own validation errors itself.
                queue(tag, protoKeyState, extras, listener);
            } catch (final StorageException ex) {
                this.log.e("confirmTransaction", ex);

                notifyUI(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConfirmTransactionFailed(tag,
                                    TSEError.from(KeyStateManager.this.resources
                                            .getApplicationContext(), KeyStateManager.this.clock,
                                            ex));
                        }
                    }
                });
            }
        }
    }

    /**
     * Makes sure second-part submission results also reach externalResources. With no listener and
     * the SubmitClientSecondPartListener class, a listener that only forwards is created. A
     * caller's SubmitClientSecondPartListener is wrapped so the caller hears first; its exceptions
     * are logged, and externalResources still hears. Any other listener is returned unchanged, and
     * no listener with any other class gives null.
     */
    @SuppressWarnings("unchecked")
    <T extends TSEListener> T chainSystemListenerIfNeeded(
            final String keyId,
            final T listener, Class<? extends TSEListener> systemListenerClass) {

        final TSEListener systemListener;

        if (listener == null) {
            // Classes are compared by canonical name; any class other than
            // SubmitClientSecondPartListener, or null, leads to no system listener.
            if (systemListenerClass != null &&
                    systemListenerClass.getCanonicalName().equals(
                            SubmitClientSecondPartListener.class.getCanonicalName())) {

                this.log.d("chainSystemListenerIfNeeded: Created a SubmitClientSecondPartListener");

                systemListener = new SubmitClientSecondPartListener() {
                    @Override
                    public void onSubmitClientSecondPartFailed(String tag, TSEError error) {
                        KeyStateManager.this.externalResources
                                .onSubmitClientSecondPartFailed(tag,
                                        error.withKeyId(keyId));
                    }

                    @Override
                    public void onSubmitClientSecondPartSuccess(String tag,
                                                                SubmitClientSecondPartResp response) {
                        KeyStateManager.this.externalResources
                                .onSubmitClientSecondPartSuccess(tag, response);
                    }
                };
            } else {
                systemListener = null;
            }
        } else {
            if (listener instanceof SubmitClientSecondPartListener) {
                this.log.d("chainSystemListenerIfNeeded: Chained a SubmitClientSecondPartListener");

                systemListener = new SubmitClientSecondPartListener() {
                    @Override
                    public void onSubmitClientSecondPartFailed(String tag, TSEError error) {
                        // The caller's exception is caught so the external handler below still
                        // runs.
                        try {
                            ((SubmitClientSecondPartListener) listener)
                                    .onSubmitClientSecondPartFailed(tag, error);
                        } catch (Exception ex) {
                            KeyStateManager.this.log.d("chainSystemListenerIfNeeded", ex);
                        }

                        KeyStateManager.this.externalResources
                                .onSubmitClientSecondPartFailed(tag,
                                        error.withKeyId(keyId));
                    }

                    @Override
                    public void onSubmitClientSecondPartSuccess(String tag,
                                                                SubmitClientSecondPartResp response) {
                        try {
                            ((SubmitClientSecondPartListener) listener)
                                    .onSubmitClientSecondPartSuccess(tag, response);
                        } catch (Exception ex) {
                            KeyStateManager.this.log.d("chainSystemListenerIfNeeded", ex);
                        }

                        KeyStateManager.this.externalResources
                                .onSubmitClientSecondPartSuccess(tag, response);
                    }
                };
            } else {
                systemListener = listener;
            }
        }

        return (T) systemListener;
    }

    /**
     * A non-empty tag is kept. Otherwise a tag is derived from the listener class and key id.
     * Example: no tag, SubmitClientSecondPartListener and key id "k1" give
     * "ee.talrolor.smartid.TAG_SUBMIT_CLIENT_SECOND_PART_k1". Any other class gives null, which
     * means startKeyState registers no listener and notifyListenerError drops errors.
     */
    String createSystemListenerTagIfNeeded(String tag, String keyId,
                                           Class<? extends TSEListener> systemListenerClass) {

        if (!TextUtils.isEmpty(tag)) {
            return tag;
        }

        if (systemListenerClass != null &&
                TextUtils.equals(systemListenerClass.getCanonicalName(),
                        SubmitClientSecondPartListener.class.getCanonicalName())) {

            this.log.d("createSystemListenerTagIfNeeded: Created a tag for " +
                    "SubmitClientSecondPartListener");
            return "ee.talrolor.smartid.TAG_SUBMIT_CLIENT_SECOND_PART_" + keyId;
        } else if (systemListenerClass != null &&
                TextUtils.equals(systemListenerClass.getCanonicalName(),
                        RefreshCloneDetectionListener.class.getCanonicalName())) {
            this.log.d("createSystemListenerTagIfNeeded: Created a tag for " +
                    "RefreshCloneDetectionListener");

            return "ee.talrolor.smartid.TAG_REFRESH_CLONE_DETECTION_KEYSTATE_ID_" + keyId;
        }

        return null;
    }

    /**
     * Counted under stateLock, because the HashSet may be changed at the same moment by a
     * completing job.
     */
    public int getKeyStateInProgressSize() {
        synchronized (this.stateLock) {
            return this.keyStateIdsInProgress.size();
        }
    }

    /**
     * Also locked, so the count agrees with concurrent enqueue and dequeue steps made under the
     * same lock.
     */
    public int getKeyStateQueueSize() {
        synchronized (this.stateLock) {
            return this.keyStateQueue.size();
        }
    }

    /**
     * Periodic clone-detection pass over all known keys. Keys without a stored Key are skipped. If
     * at least one key's refresh is due, every collected candidate is queued, including idle keys
     * whose refresh is not yet due. If none is due, nothing is queued. Exceptions are only logged,
     * so the first failure ends the pass for the remaining keys.
     */
    void updateCloneDetectionForAllKeys(Bundle extras) {
        synchronized (this.managerLock) {
            try {
                ArrayList<String> keyIds = this.externalResources.getKeyIds();

                if (keyIds != null && keyIds.size() != 0) {
                    this.log.d("updateCloneDetection - starting ..");

                    ArrayList<ProtoKeyState> updateCandidates = new ArrayList<ProtoKeyState>();

                    boolean candidateFound = false;
                    for (String keyId : keyIds) {
                        Key key = this.keyManager.getKey(keyId);

                        if (key == null) {
                            continue;
                        }

                        KeyState keyState = this.keyManager.getKeyStateByKeyId(keyId);
                        // The meta is looked up by the key state id derived from the key id, the
                        // same id the stored KeyState is expected to carry.
                        KeyStateMeta keyStateMeta = this.keyManager
                                .getKeyStateMetaByKeyStateId(this.resources
                                        .getKeyStateIdByKeyId(keyId));

                        boolean addedCloneDetection = addCloneDetectionStateIfNeeded(
                                updateCandidates,
                                keyState, keyStateMeta);

                        // Once true it stays true. Example: key A due and key B idle but not due
                        // makes both candidates, and both are queued.
                        if (addedCloneDetection || candidateFound) {
                            candidateFound = true;
                        }
                    }

                    if (candidateFound) {
                        for (ProtoKeyState updateCandidate : updateCandidates) {
                            // A system listener is used because there is no caller waiting for a
                            // periodic refresh.
                            TSEListener clientListener = createSystemListener(updateCandidate);

                            // This tag is built from the key state id, which differs from the
                            // key-id-based tag that createSystemListenerTagIfNeeded produces for
                            // clone detection.
                            String tag = "ee.talrolor.smartid.TAG_REFRESH_CLONE_DETECTION_KEYSTATE_ID_"
                                    + updateCandidate.getId();

                            queue(tag, updateCandidate, extras, clientListener);

                            this.log.d("updateCloneDetection - key type "
                                    + updateCandidate.getKeyType()
                                    + " is in idle state for accountUUID " +
                                    updateCandidate.getAccountUUID() +
                                    ", checking for refresh clone detection");
                        }
                    } else {
                        this.log.d("updateCloneDetection - no need for updateCloneDetection");
                    }
                } else {
                    this.log.d("updateCloneDetection - no need, no key ids found ..");
                }
            } catch (Exception ex) {
                this.log.e("updateCloneDetection", ex);
            }
        }
    }

    /**
     * True while at least one job has been handed to the executor and has not reported completion.
     */
    public boolean isAnyKeyStateInProgress() {
        synchronized (this.stateLock) {
            return this.keyStateIdsInProgress.size() > 0;
        }
    }

    public boolean isKeyStateInProgress(final String keyStateId) {
        // Empty ids are never recorded, so they always count as not in progress.
        if (TextUtils.isEmpty(keyStateId)) {
            return false;
        }

        synchronized (this.stateLock) {
            return this.keyStateIdsInProgress.contains(keyStateId);
        }
    }

    /**
     * Linear scan by id; a state counts as queued if any waiting item shares its id, whatever its
     * operation.
     */
    public boolean isKeyStateQueued(final String keyStateId) {
        if (TextUtils.isEmpty(keyStateId)) {
            return false;
        }

        synchronized (this.stateLock) {
            for (KeyStateQueue queueItem : this.keyStateQueue) {
                if (TextUtils.equals(queueItem.getState().getId(), keyStateId)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Clone detection for a single key state, for example from the per-key retry alarm.
     * managerLock is taken only inside addCloneDetectionStateIfNeeded. A candidate is queued
     * whenever one is created, without checking whether the refresh interval has elapsed. A locked
     * key produces no candidate here, but a temporary lock may schedule another retry alarm.
     */
    void updateCloneDetectionForKeyState(String keyStateId, Bundle extras)
            throws StorageException {

        final KeyState keyState = this.keyManager.getKeyStateById(keyStateId);

        // Null or active states are refused, so only the idle-state branches of
        // addCloneDetectionStateIfNeeded can be reached.
        if (keyState == null || keyState.isInActiveState()) {
            this.log.w("updateCloneDetection - KeyState is "
                    + "null or in an active state, aborting!");
            return;
        }

        final KeyStateMeta keyStateMeta = this.keyManager
                .getKeyStateMetaByKeyStateId(keyStateId);

        ArrayList<ProtoKeyState> updateCandidates = new ArrayList<ProtoKeyState>();

        // The returned due flag is ignored; the list decides whether anything is queued.
        addCloneDetectionStateIfNeeded(updateCandidates, keyState, keyStateMeta);


        // At most one candidate can be present, because one call adds at most one state.
        if (updateCandidates.size() > 0) {
            for (ProtoKeyState updateCandidate : updateCandidates) {
                this.log.d("updateCloneDetection - triggering clone detection for " +
                        updateCandidate);

                TSEListener clientListener = createSystemListener(updateCandidate);

                String tag = "ee.talrolor.smartid.TAG_REFRESH_CLONE_DETECTION_KEYSTATE_ID_"
                        + keyState.getId();

                queue(tag, updateCandidate, extras, clientListener);
            }
        } else {
            this.log.d("updateCloneDetection - No clone detection was triggered for "
                    + keyState.getId());
        }
    }

    /**
     * The central dispatcher, run under stateLock. It accepts only a fresh ProtoKeyState, never a
     * stored KeyState, and its id must match an existing stored KeyState. It then starts the state
     * if nothing runs and the stored state is idle, queues it if a job for the id is running, or
     * restarts an unfinished stored state. The new state is restarted directly when it repeats
     * that stored operation and otherwise queued behind it.
     */
    public void queue(String tag, ProtoKeyState protoKeyState, Bundle extras, TSEListener listener)
            throws StorageException {

        synchronized (this.stateLock) {
            // KeyState is a subtype of ProtoKeyState, as the calls that pass stored KeyStates as
            // ProtoKeyState show. A stored object must first be converted with
            // ProtoKeyState.retryFrom; a direct one gets a non-retriable error 1012.
            if (protoKeyState instanceof KeyState) {
                this.log.e("queue -  A KeyState object was given instead of ProtoKeyState,"
                        + " aborting ..");

                notifyListenerError(listener, tag,
                        TSEError.from(this.clock,
                                1012L,
                                this.resources.getApplicationContext()
                                        .getString(R.string.err_invalid_transaction_state_2,
                                                protoKeyState.getHumanReadableNameForType(),
                                                protoKeyState.getHumanReadableNameForOperationOrigin())
                        ).asNonRetriable(true));

                return;
            }

            final KeyState existingKeyState = this.keyManager
                    .getKeyStateById(protoKeyState.getId());

            // Every operation needs an existing stored key state for its id; without one the
            // caller gets a non-retriable 1012 error and nothing starts.
            if (existingKeyState == null) {
                this.log.e("queue - Existing KeyState is missing, aborting!");

                notifyListenerError(listener, tag,
                        TSEError.from(this.clock,
                                1012L, this.resources
                                        .getApplicationContext()
                                        .getString(
                                                R.string.err_invalid_transaction_state)).
                        asNonRetriable(true));

                return;
            }

            final boolean inProgress = isKeyStateInProgress(protoKeyState.getId());
            final boolean isExistingInActiveState = existingKeyState.isInActiveState();

            // A running job always wins; the new state waits and is checked again by
            // resolveQueuedKeyState when it comes out of the queue.
            if (inProgress) {
                this.log.d("queue - Existing one is in progress, "
                        + "need to queue the new state");

                queueKeyState(tag, protoKeyState, extras, listener);
            } else if (!inProgress && !isExistingInActiveState) {
                this.log.d("queue - Existing state is idle and nothing in progress, "
                        + "starting the new state " + protoKeyState.getHumanReadableNameForType());
                startKeyState(tag, protoKeyState, extras, listener);
            } else if (!inProgress && isExistingInActiveState) {
                // When isRetriableByProto accepts the new state, it is started with the caller's
                // tag and listener.
                if (existingKeyState.isRetriableByProto(protoKeyState)) {
                    this.log.d("queue - We already have this exact state in storage, re-starting "
                            + "this " + existingKeyState.getHumanReadableNameForType() +
                            " one");
                    // re-start the same keyState that is already resolving
                    startKeyState(tag, protoKeyState, extras, listener);
                } else {
                    // Start the previous state again and queue the new one after it
                    startKeyState(null,
                            ProtoKeyState.retryFrom(existingKeyState), extras, null);

                    queueKeyState(tag, protoKeyState, extras, listener);

                    this.log.d("queue - We have a different previous state ("
                            + existingKeyState.getHumanReadableNameForType() +
                            "), starting that, queuing the new one ("
                            + protoKeyState.getHumanReadableNameForType() + ")");
                }
            }
        }
    }

    /**
     * Triggers resolving of local pending transactions by keyId
     *
     * @param tag      Tag to use as key for listener callback.
     * @param keyId    keyId of the TSE key
     * @param listener Make sure to pass a {@link ConfirmTransactionListener}
     *                 (in case of a confirmTransaction action) or a
     *                 {@link SubmitClientSecondPartListener} (in case of a submitClientSecondPart
     *                 action) here
     */
    public void retryLocalPendingState(final String tag, final String keyId,
                                       final TSEListener listener) {

        this.log.d("retryLocalPendingState - tag: " + tag + ", listener: " + listener);

        (new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (KeyStateManager.this.managerLock) {
                    try {
                        KeyState keyState = null;

                        if (!TextUtils.isEmpty(keyId)) {
                            keyState = KeyStateManager.this.keyManager.getKeyStateByKeyId(keyId);
                        }

                        // && binds tighter than ||, so this reads: no stored state, or a state
                        // that is neither an active signing nor an active second-part submission.
                        if (keyState == null ||
                                !keyState.isActiveSign() &&
                                        !keyState.isActiveSubmitClientSecondPart()) {

                            KeyStateManager.this.log.d("retryLocalPendingState: didn't find an"
                                    + " active state to retry for keyId " + keyId);

                            notifyUI(new Runnable() {
                                @Override
                                public void run() {
                                    notifyListenerError(listener, tag,
                                            TSEError.from(KeyStateManager.this.clock,
                                                    1030L,
                                                    KeyStateManager.this.resources
                                                            .getApplicationContext().getString(
                                                                    R.string.err_local_pending_state_not_found)));
                                }
                            });
                            return;
                        }

                        // Only a non-null listener is checked: an active signing needs a
                        // ConfirmTransactionListener and an active submission needs a
                        // SubmitClientSecondPartListener; anything else is error 1031.
                        if (listener != null &&
                                (keyState.isActiveSign() && !(listener instanceof
                                        ConfirmTransactionListener)
                                        ||
                                        keyState.isActiveSubmitClientSecondPart() && !
                                        (listener instanceof
                                                SubmitClientSecondPartListener))) {

                            notifyUI(new Runnable() {
                                @Override
                                public void run() {
                                    notifyListenerError(listener, tag,
                                            TSEError.from(KeyStateManager.this.clock,
                                                    1031L,
                                                    KeyStateManager.this.resources
                                                            .getApplicationContext().getString(
                                                                    R.string.err_invalid_type_of_listener_supplied)));
                                }
                            });
                            return;
                        }

                        KeyStateManager.this.log.d("retryLocalPendingState: retrying " +
                                keyId);

                        // retryFrom turns the stored KeyState into a ProtoKeyState, because queue
                        // refuses stored KeyState objects.
                        ProtoKeyState retryState = ProtoKeyState.retryFrom(keyState);

                        Bundle extras = Util.addXSplitKeyTriggerExtra(new Bundle(),
                                "external");

                        // The caller's listener is registered only when startKeyState runs the
                        // job, and only if the tag is non-empty.
                        queue(tag, retryState, extras, listener);
                    } catch (final Throwable ex) {
                        KeyStateManager.this.log.e("retryLocalPendingState", ex);

                        notifyUI(new Runnable() {
                            @Override
                            public void run() {
                                notifyListenerError(listener, tag,
                                        TSEError.from(KeyStateManager.this.resources
                                                .getApplicationContext(), KeyStateManager.this.clock,
                                                ex));
                            }
                        });
                    }
                }
            }
        })).start();
    }


    /**
     * Registers a listener that is notified about queued, started, dequeued and completed jobs
     *
     * @param jobListener implementation
     */
    public void setListener(StateWorkerJobListener jobListener) {
        // Only one observer is kept; each call replaces the previous one, and null turns the
        // notifications off, since every use checks for null.
        this.jobListener = jobListener;
    }

    /**
     * The listener is registered by tag first; the rest runs on a new thread under managerLock. It
     * checks the key, loads the encrypted QES key found by qesKeyRef, and creates a nonce. It then
     * builds a second-part state from the QES key's d1'' and n1, deletes that encrypted key from
     * storage and queues the state. Every error is marked non-retriable and sent to the listener
     * found by tag.
     */
    public void submitClientSecondPart(final String tag,
                                       final String keyId,
                                       final String qesKeyRef,
                                       final String keyType,
                                       final String accountUUID,
                                       final Bundle extras,
                                       final SubmitClientSecondPartListener listener) {

        this.log.d("submitClientSecondPart - " + tag);

        this.listeners.setListener(tag, listener);

        (new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (KeyStateManager.this.managerLock) {
                    KeyStateManager.this.log.d("submitClientSecondPart - keyType: " + keyType);

                    Key key = KeyStateManager.this.keyManager.getKey(keyId);

                    if (key == null) {
                        KeyStateManager.this.listeners.notifyUI(new Runnable() {
                            @Override
                            public void run() {
                                SubmitClientSecondPartListener listener = KeyStateManager.this
                                        .listeners.getListener(tag, true, SubmitClientSecondPartListener
                                                .class);

                                notifyListenerError(listener, tag,
                                        TSEError.from(
                                                KeyStateManager.this.clock,
                                                1011L,
                                                KeyStateManager.this.resources
                                                        .getApplicationContext().getString(
                                                                R.string.err_no_such_key_found)
                                        ).asNonRetriable(true));
                            }
                        });
                        return;
                    }

                    // The storage id of the encrypted key is derived from qesKeyRef by
                    // EncryptKeyWrapper.getId.
                    EncryptKeyWrapper qesKey =
                            KeyStateManager.this.keyManager.loadEncryptedKey(
                                    EncryptKeyWrapper.getId(qesKeyRef));

                    if (qesKey == null) {
                        KeyStateManager.this.listeners.notifyUI(new Runnable() {
                            @Override
                            public void run() {
                                SubmitClientSecondPartListener listener = KeyStateManager.this
                                        .listeners.getListener(tag, true, SubmitClientSecondPartListener
                                                .class);

                                notifyListenerError(listener, tag,
                                        TSEError.from(KeyStateManager.this.clock,
                                                1011L,
                                                KeyStateManager.this.resources
                                                        .getApplicationContext().getString(
                                                                R.string.err_no_such_key_found)
                                        ).asNonRetriable(true));
                            }
                        });
                        return;
                    }

                    String nonce;
                    try {
                        nonce = generateNonce();
                    } catch (final Throwable ex) {
                        KeyStateManager.this.listeners.notifyUI(new Runnable() {
                            @Override
                            public void run() {
                                SubmitClientSecondPartListener listener = KeyStateManager.this
                                        .listeners.getListener(tag, true, SubmitClientSecondPartListener
                                                .class);

                                notifyListenerError(listener, tag,
                                        TSEError.from(KeyStateManager.this.resources
                                                .getApplicationContext(), KeyStateManager.this.clock,
                                                ex).asNonRetriable(true));
                            }
                        });
                        return;
                    }

                    String keyStateId = KeyStateManager.this.resources.getKeyStateIdByKeyId(keyId);

                    ProtoKeyState protoKeyState =
                            ProtoKeyState.forSubmitClientSecondPart(keyStateId, keyId,
                                    accountUUID, keyType, nonce, qesKey.getD1PrimePrimeEncoded(),
                                    qesKey.getN1());

                    try {
                        // The encrypted key is deleted before queuing. If the delete throws,
                        // nothing is queued; if queue throws, the key is already gone. In both
                        // cases the StorageException is reported below.
                        KeyStateManager.this.keyManager.removeEncryptedKey(qesKey.getId());
                        queue(tag, protoKeyState, extras, listener);
                    } catch (final StorageException ex) {
                        KeyStateManager.this.log.e("submitClientSecondPart", ex);

                        notifyUI(new Runnable() {
                            @Override
                            public void run() {
                                SubmitClientSecondPartListener listener = KeyStateManager.this
                                        .listeners.getListener(tag, true, SubmitClientSecondPartListener
                                                .class);

                                notifyListenerError(listener, tag,
                                        TSEError.from(KeyStateManager.this.resources
                                                .getApplicationContext(), KeyStateManager.this.clock,
                                                ex).asNonRetriable(true));
                            }
                        });
                    }
                }
            }
        })).start();
    }

    /**
     * Periodic pass that resumes unfinished key states. Each active, unlocked state that is
     * neither running nor queued is retried with a system listener and tag. A temporarily locked
     * one gets a solve alarm 5000 ms after its lock ends. Permanently locked, running or queued
     * states are left alone. A failure is logged and ends the pass.
     */
    void checkKeyStates(Bundle extras) {
        synchronized (this.managerLock) {
            try {
                ArrayList<String> keyIds = this.externalResources.getKeyIds();

                if (keyIds != null && keyIds.size() != 0) {
                    this.log.d("checkKeyStates - starting ..");

                    boolean candidateFound = false;
                    for (String keyId : keyIds) {
                        Key key = this.keyManager.getKey(keyId);

                        if (key == null) {
                            continue;
                        }

                        KeyState keyState = this.keyManager.getKeyStateByKeyId(keyId);
                        KeyStateMeta keyStateMeta = this.keyManager
                                .getKeyStateMetaByKeyStateId(this.resources.getKeyStateIdByKeyId(
                                        keyId));

                        // Idle or missing states have nothing to resume.
                        if (keyState == null || !keyState.isInActiveState()) {
                            continue;
                        }

                        // keyStateMeta is used without a null check, so it must exist for every
                        // active state. Otherwise the outer catch logs the exception and the
                        // remaining keys are not checked.
                        if (!keyStateMeta.isKeyLocked(this.clock)
                                && !isKeyStateInProgress(keyState.getId())
                                && !isKeyStateQueued(keyState.getId())
                        ) {
                            candidateFound = true;

                            this.log.d("checkKeyStates - key " + keyId +
                                    ", we will try to resolve ..");

                            ProtoKeyState retryState = ProtoKeyState.retryFrom(keyState);

                            // A null tag makes getListenerTagForState build a system tag from the
                            // key id. For a pending signing both the tag and the listener come out
                            // null.
                            String tag = getListenerTagForState(null, keyState);
                            TSEListener listener = createSystemListener(keyState);

                            queue(tag, retryState, extras, listener);
                        } else if (keyStateMeta.isKeyLocked(this.clock)
                                && !isKeyStateInProgress(keyState.getId())
                                && !isKeyStateQueued(keyState.getId())
                        ) {

                            // A remaining duration of -1 is handled like a permanent lock: no
                            // alarm is set. Example: 30000 ms of lock left gives an alarm after
                            // 35000 ms.
                            if (!keyStateMeta.isKeyLockedPermanently() &&
                                    keyStateMeta.getKeyLockRemainingDuration(this.clock) != -1) {

                                this.log.d("checkKeyStates - key " + keyId +
                                        " is in active state, but temp locked, setting "
                                        + "a new alarm ..");

                                this.alarms.setKeyStateSolveAlarm(keyState.getId(),
                                        keyStateMeta.getKeyLockRemainingDuration(this.clock)
                                                + 5000L);
                            } else {
                                this.log.d("checkKeyStates - key " + keyId +
                                        " is in active state, but perma locked, skipping ..");
                            }
                        } else {
                            this.log.d("checkKeyStates - key " + keyId
                                    + " is in active state, already in progress, "
                                    + "we will do nothing ..");
                        }
                    }

                    if (!candidateFound) {
                        this.log.d("checkKeyStates - no need resolve any KeyStates ..");
                    }
                } else {
                    this.log.d("checkKeyStates - no need, no keyIds found ..");
                }
            } catch (Exception ex) {
                this.log.e("checkKeyStates", ex);
            }
        }
    }

    /**
     * Single-key form of checkKeyStates, for example from a solve alarm. It retries the stored
     * active state through queue with a system tag and listener. On StorageException it sets the
     * solve alarm again from the stored state and meta, so another attempt follows later.
     */
    void checkKeyState(String keyStateId, Bundle extras) {
        synchronized (this.managerLock) {
            KeyState keyState = this.keyManager.getKeyStateById(keyStateId);

            // A missing or already idle state means the alarm is no longer needed; the call is
            // logged and ignored.
            if (keyState == null || !keyState.isInActiveState()) {
                this.log.w("checkKeyState invalid call for " + keyState);
                return;
            }

            this.log.d("checkKeyState called for " + keyState);

            try {
                String tag = getListenerTagForState(null, keyState);
                TSEListener listener = createSystemListener(keyState);

                queue(tag, ProtoKeyState.retryFrom(keyState), extras, listener);
            } catch (StorageException e) {
                this.log.e("checkKeyState ", e);

                KeyStateMeta keyStateMeta = this.keyManager.getKeyStateMetaByKeyStateId(keyStateId);
                this.alarms.setKeyStateSolveAlarm(keyState, keyStateMeta);
            }
        }
    }
}
