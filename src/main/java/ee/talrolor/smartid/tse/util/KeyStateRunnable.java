/*
 * Executes one pending key state operation (a signature submission, a clone detection refresh or a
 * client second part submission) on the calling thread, sending JSON-RPC requests through the
 * TSEAPI service and reporting the outcome to listeners through a Handler. run() checks the
 * incoming ProtoKeyState against the stored KeyState. It then either resumes that state as a retry
 * or starts it in KeyStorageAccess, fills currentKeyState and currentKeyStateMeta, and dispatches
 * to one of three handlers. Each handler consumes a stored freshness token, fetching a new one
 * through updateFreshnessToken when none is left, and sends its request with blocking retries that
 * share one AtomicInteger budget. It classifies each reply with buildResponseError, then either
 * stores the result with finishKeyStateOperation or records the failure with
 * onKeyStateSolveFailed. The finally block of run() schedules or clears a retry alarm and then
 * calls the job listener's onJobCompleted.
 */
package ee.talrolor.smartid.tse.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.tse.R;
import ee.talrolor.smartid.tse.SmartIdTSE;
import ee.talrolor.smartid.tse.dto.AuthorizationRequiredException;
import ee.talrolor.smartid.tse.dto.BaseError;
import ee.talrolor.smartid.tse.dto.ClientTooOldException;
import ee.talrolor.smartid.tse.dto.HttpErrorCodeResponseException;
import ee.talrolor.smartid.tse.dto.InvalidResponseIdException;
import ee.talrolor.smartid.tse.dto.InvalidResponseResultException;
import ee.talrolor.smartid.tse.dto.KeyState;
import ee.talrolor.smartid.tse.dto.KeyStateMeta;
import ee.talrolor.smartid.tse.dto.ProtoKeyState;
import ee.talrolor.smartid.tse.dto.SystemUnderMaintenanceException;
import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCRequest;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCResponse;
import ee.talrolor.smartid.tse.dto.jsonrpc.param.NewFreshnessTokenParams;
import ee.talrolor.smartid.tse.dto.jsonrpc.param.RefreshCloneDetectionParams;
import ee.talrolor.smartid.tse.dto.jsonrpc.param.SubmitClientSecondPartParams;
import ee.talrolor.smartid.tse.dto.jsonrpc.param.SubmitSignatureParams;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ConfirmTransactionResp;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.RefreshCloneDetectionResp;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.SubmitClientSecondPartResp;
import ee.talrolor.smartid.tse.dto.jsonrpc.result.NewFreshnessTokenResult;
import ee.talrolor.smartid.tse.dto.jsonrpc.result.RefreshCloneDetectionResult;
import ee.talrolor.smartid.tse.dto.jsonrpc.result.SubmitClientSecondPartResult;
import ee.talrolor.smartid.tse.dto.jsonrpc.result.SubmitSignatureResult;
import ee.talrolor.smartid.tse.inter.ConfirmTransactionListener;
import ee.talrolor.smartid.tse.inter.ExternalResourceAccess;
import ee.talrolor.smartid.tse.inter.KeyStorageAccess;
import ee.talrolor.smartid.tse.inter.ListenerAccess;
import ee.talrolor.smartid.tse.inter.LogAccess;
import ee.talrolor.smartid.tse.inter.RefreshCloneDetectionListener;
import ee.talrolor.smartid.tse.inter.ResourceAccess;
import ee.talrolor.smartid.tse.inter.StateWorkerJobListener;
import ee.talrolor.smartid.tse.inter.SubmitClientSecondPartListener;
import ee.talrolor.smartid.tse.inter.TSEListener;
import ee.talrolor.smartid.tse.inter.WallClock;
import ee.talrolor.smartid.tse.network.RPCCallback;
import ee.talrolor.smartid.tse.network.TSEAPI;

import androidx.core.util.Pair;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs a key state operation (sign, clone detection refresh, client second part submission).
 * This runnable guarantees that no matter what happens in the class the job completed callback will always be
 * executed to notify the worker that the job has been completed.
 */
public final class KeyStateRunnable implements Runnable  {

    /**
     * The maximum amount of retries for a specific request inside this runnable.
     * Be careful when changing it
     */
    public static final int RETRY_COUNT_BLOCKING = 3;

    /**
     * get the first retry count for long term retry operations
     *
     * @return first long term retry count
     */
    public static int getFirstLongTermRetryCount() {
        // Long-term retries start one past the blocking budget, so with RETRY_COUNT_BLOCKING of 3
        // this returns 4; handleAlarmIfNeeded uses it as the lowest retry number stored before a
        // solve alarm is set.
        return RETRY_COUNT_BLOCKING + 1;
    }

    /**
     * Checks if the key status of the error marks the key as locked, based on the error creation time.
     *
     * @param smartIdError  the smartIdError
     */
    private boolean isKeyLocked(TSEError smartIdError) {
        // Null-safe: an error without a key status is never treated as locked. The decision is
        // left to Util.isKeyLocked, given the status, the moment the error was created and the
        // current time from the injected clock, so the answer for the same error can change as
        // time passes. isFatalError counts a locked key as fatal.
        return smartIdError != null && smartIdError.getKeyStatus() != null
               && Util.isKeyLocked(smartIdError.getKeyStatus(), smartIdError.getCreatedAtTimestamp(), clock.currentTimeMillis());
    }

    /**
     * Broadcasts the error to the system event listeners; buildResponseError calls this only for
     * the three HTTP status codes it checks first. Without a ListenerAccess the event is dropped.
     */
    private void notifySystemEvent(TSEError smartIdError) {
        if (listenerAccess != null) {
            listenerAccess.notifySystemEventsListeners(smartIdError);
        }
    }

    /**
     * Handlers call this when they still have no freshness token after a fetch. If
     * updateFreshnessToken returned null, meaning it stored a token but the following consume
     * still found none, a new error with code 1034 and the unable-to-acquire-freshness-token
     * message is built; otherwise the fetch error is passed on unchanged.
     */
    private TSEError withDefaultFreshnessError(TSEError freshnessError) {
        return freshnessError == null ?
               TSEError.from(clock,
                               1034L,
                               resourceAccess.getApplicationContext().getString(R.string.err_unable_to_acquire_freshness_token)) :
               freshnessError;
    }

    /**
     * Lets each caller of buildResponseError add a last check on a reply that already has the
     * right id and is not a JSON-RPC error; returning false turns that reply into an
     * InvalidResponseResultException error.
     */
    private static interface ValidateResponseCallback {

        boolean isValidResponse(RPCResponse response);
    }

    /**
     * Turns the outcome of one blocking call into a TSEError, or null when the call counts as a
     * success. Checks run in a fixed order and the first match wins: the three special HTTP codes,
     * a thrown exception, a missing response, an id mismatch, a non-200 code without a body, an
     * error body, and last the caller's validation. For example a 200 reply with the matching id,
     * no error and a result whose isValid() is true returns null.
     */
    @SuppressWarnings("unchecked")
    private TSEError buildResponseError(RPCRequest request, Response response, Throwable throwable,
                                     ValidateResponseCallback validateResponseCallback) {
        // These status checks run before the body is read, so a 401, 480 or 580 reply is reported
        // as its own exception type, records the hammer-time timestamp and is announced to system
        // event listeners.
        if (response != null && response.code() == HTTP_UNAUTHORIZED) {
            resourceAccess.setHammerTimeEventTimestamp();
            final TSEError error =
                    TSEError.from(resourceAccess.getApplicationContext(), clock, new AuthorizationRequiredException());
            notifySystemEvent(error);
            return error;
        }

        if (response != null
                && response.code() == HTTP_CLIENT_TOO_OLD) {
            resourceAccess.setHammerTimeEventTimestamp();
            final TSEError error =
                    TSEError.from(resourceAccess.getApplicationContext(), clock, new ClientTooOldException());
            notifySystemEvent(error);
            return error;
        }

        if (response != null && response.code() == HTTP_SYSTEM_UNDER_MAINTENANCE) {
            resourceAccess.setHammerTimeEventTimestamp();
            final TSEError error =
                    TSEError.from(resourceAccess.getApplicationContext(), clock, new SystemUnderMaintenanceException());
            notifySystemEvent(error);
            return error;
        }

        // Stays null when every check below passes, which includes a reply that passes the id and
        // error checks when no validation callback is given.
        TSEError smartIdError = null;
        // An exception from execute() takes precedence over the response, which callers clear to
        // null in that case; the hammer-time timestamp is recorded only when
        // BaseError.isServerSideError accepts the throwable.
        if (throwable != null) {
            if (BaseError.isServerSideError(throwable)) {
                resourceAccess.setHammerTimeEventTimestamp();
            }
            smartIdError = TSEError.from(resourceAccess.getApplicationContext(), clock, throwable);
        } else if (response == null) {
            smartIdError =
                    TSEError.from(resourceAccess.getApplicationContext(), clock, new InvalidResponseResultException());
        } else {
            // RPCCallback.getBody may give null; isForId receives that body together with the
            // status code, and the branches below handle the null body separately.
            final RPCResponse responseBody = RPCCallback.getBody(response);
            // A reply whose id does not match the request id is rejected before its content is
            // looked at.
            if (!RPCCallback.isForId(request.getId(), response.code(), responseBody)) {
                resourceAccess.setHammerTimeEventTimestamp();
                smartIdError =
                        TSEError.from(resourceAccess.getApplicationContext(), clock, new InvalidResponseIdException());
            } else if (responseBody == null && response.code() != 200) {
                resourceAccess.setHammerTimeEventTimestamp();
                smartIdError =
                        TSEError.from(resourceAccess.getApplicationContext(),
                                        clock,
                                        new HttpErrorCodeResponseException(response.code()));
            } else if (responseBody != null  && responseBody.isError()) {
                // A JSON-RPC error body is converted from the response's own error object.
                resourceAccess.setHammerTimeEventTimestamp();
                smartIdError =
                        TSEError.from(resourceAccess.getApplicationContext(), clock, responseBody.getError(), null);

                // For signature submissions the transaction UUID from the request params is put
                // into the error extras, so the error carries the transaction it belongs to.
                if (TextUtils.equals("submitSignature", request.getMethod()) &&
                    request.getParams() instanceof SubmitSignatureParams) {
                    final Bundle extras = smartIdError.createOrGetExtras();
                    extras.putString("ee.talrolor.smartid.EXTRA_TRANSACTION_ID", ((SubmitSignatureParams)request.getParams()).getTransactionUUID());
                }
            } else if (validateResponseCallback != null && response.body() != null){
                // we have a valid response id, we have a valid response body, its not an error, but is it valid ?
                if (!validateResponseCallback.isValidResponse((RPCResponse)response.body())) {
                    resourceAccess.setHammerTimeEventTimestamp();
                    smartIdError = TSEError.from(resourceAccess.getApplicationContext(),
                                                   clock,
                                                   new InvalidResponseResultException());
                }
            }
        }

        return smartIdError;
    }

    /**
     * Status codes checked before any body parsing in buildResponseError; each produces a
     * dedicated exception type and a system event.
     */
    private final static int HTTP_UNAUTHORIZED = 401;
    private final static int HTTP_CLIENT_TOO_OLD = 480;
    private final static int HTTP_SYSTEM_UNDER_MAINTENANCE = 580;

    /**
     * Logger obtained for this instance through the package's Log helper; all messages below go
     * through it.
     */
    private final LogAccess log = ee.talrolor.smartid.tse.util.Log.getInstance(this);

    /**
     * The requested operation as handed in by the caller; run() reads it to find or start the
     * stored KeyState, while the handlers work only on currentKeyState.
     */
    final private ProtoKeyState protoKeyState;
    final private TSEAPI.TSEAPIService apiService;
    final private ExternalResourceAccess externalResourceAccess;
    final private ResourceAccess resourceAccess;
    final private String operationId;
    /**
     * Every listener callback is posted here, so listeners run on this handler's thread rather
     * than on the thread executing run().
     */
    final private Handler mainHandler;
    final private StateWorkerJobListener jobListener;
    final private ListenerAccess listenerAccess;
    final private KeyStorageAccess keyStorage;
    final private WallClock clock;
    final private SmartIdTSE.TSEAlarmAccess alarmAccess;

    /**
     * Set once in run(), from storage for a retry or from startKeyStateOperation for a new
     * operation, and read by all three handlers, the freshness token helpers and
     * onKeyStateSolveFailed. It stays null if run() returns before that point, and onJobCompleted
     * then falls back to the proto id.
     */
    private KeyState currentKeyState;
    /**
     * Meta record paired with currentKeyState; it carries the long-term retry mode flag that
     * shouldRetry and the handlers check, and it receives failure details in
     * onKeyStateSolveFailed. For a retry it is read by key state id, and storage can return null
     * for it.
     */
    private KeyStateMeta currentKeyStateMeta;
    /**
     * Passed with the current retry count to Util.getKeyTriggerSource for every API call, so each
     * attempt is tagged from the same bundle.
     */
    private final Bundle requestBundle;

    /**
     * Constructor for receiving dependencies, posting the callbacks to the main looper.
     * @param protoKeyState The initial state
     * @param operationId The operation id
     * @param resourceAccess The access to Android resources
     * @param externalResourceAccess The access to external resources
     * @param apiService The API service
     * @param jobListener The job listener
     * @param listenerAccess The access to the listeners
     * @param keyStorage The key storage
     * @param alarmAccess Access to the {@link SmartIdTSE.TSEAlarmAccess}
     * @param clock The wall clock
     * @param requestBundle The request bundle
     */
    public KeyStateRunnable(final ProtoKeyState protoKeyState, final String operationId,
                            final ResourceAccess resourceAccess,
                            final ExternalResourceAccess externalResourceAccess, final TSEAPI.TSEAPIService apiService,
                            final StateWorkerJobListener jobListener,
                            final ListenerAccess listenerAccess,
                            final KeyStorageAccess keyStorage,
                            final SmartIdTSE.TSEAlarmAccess alarmAccess,
                            final WallClock clock,
                            final Bundle requestBundle) {
        // Delegates to the full constructor with a Handler bound to the main looper, so every
        // listener callback is delivered on the main thread.
        this(protoKeyState,
             operationId,
             resourceAccess,
             externalResourceAccess,
             apiService,
             new Handler(Looper.getMainLooper()),
             jobListener,
             listenerAccess,
             keyStorage,
             alarmAccess,
             clock,
             requestBundle);
    }

    /**
     * Constructor for receiving dependencies.
     * @param protoKeyState The initial state
     * @param operationId The operation id
     * @param resourceAccess The access to Android resources
     * @param externalResourceAccess The access to external resources
     * @param apiService The API service
     * @param mainHandler The handler the callbacks are posted to
     * @param jobListener The job listener
     * @param listenerAccess The access to the listeners
     * @param keyStorage The key storage
     * @param alarmAccess Access to the {@link SmartIdTSE.TSEAlarmAccess}
     * @param clock The wall clock
     * @param requestBundle The request bundle
     */
    public KeyStateRunnable(final ProtoKeyState protoKeyState, final String operationId,
                            final ResourceAccess resourceAccess,
                            final ExternalResourceAccess externalResourceAccess, final TSEAPI.TSEAPIService apiService,
                            final Handler mainHandler, final StateWorkerJobListener jobListener,
                            final ListenerAccess listenerAccess,
                            final KeyStorageAccess keyStorage,
                            final SmartIdTSE.TSEAlarmAccess alarmAccess,
                            final WallClock clock,
                            final Bundle requestBundle) {
        super();
        this.protoKeyState = protoKeyState;
        this.resourceAccess = resourceAccess;
        this.externalResourceAccess = externalResourceAccess;
        this.operationId = operationId;
        this.apiService = apiService;
        this.jobListener = jobListener;
        this.mainHandler = mainHandler;
        this.listenerAccess = listenerAccess;
        this.keyStorage = keyStorage;
        this.alarmAccess = alarmAccess;
        this.clock = clock;
        this.requestBundle = requestBundle;
    }

    /**
     * Gives null when no ListenerAccess was supplied. Callers that invoke the listener check for
     * null first, while notifyError passes it on as is.
     */
    private <T extends TSEListener> T getListener(final String operationId, boolean sortByPriority,
                                                  final Class<T> listenerAccess) {
        if (this.listenerAccess == null) {
            return null;
        } else {
            return this.listenerAccess.getListener(operationId, sortByPriority, listenerAccess);
        }
    }

    /**
     * Rolls back the key state operation in case of a fatal error, if rollback is allowed
     * for this request, and always stores the error on the key state meta.
     *
     * This can and probably is called off the main thread!
     */
    private void onKeyStateSolveFailed(TSEError smartIdError, final KeyStateMeta keyStateMeta) {
        try {
            // Rollback needs both conditions: the state must allow it and the error must be fatal.
            // For example, a key-locked error on a state without rollback is only logged.
            // Non-fatal errors skip both branches and leave the stored operation in place.
            if (currentKeyState.isRollbackAllowed() && isFatalError(smartIdError)) {
                log.d("onKeyStateSolveFailed - rollback for "
                        + currentKeyState.getHumanReadableNameForType()
                        + " error " + smartIdError.getCode() + "!");
                keyStorage.rollbackKeyStateOperation(currentKeyState.getId(),
                                                        currentKeyState.getKeyId(),
                                                        currentKeyState.getAccountUUID(),
                                                        currentKeyState.getKeyType());
            } else if (isFatalError(smartIdError)) {
                log.d("onKeyStateSolveFailed - fatal error for "
                        + currentKeyState.getHumanReadableNameForType()
                        + ", no rollback allowed!");
            }
            // The meta is updated on every failure, fatal or not; isTransientError tells
            // updateKeyStatusFrom whether the error is transient, and the updated record is saved
            // in one updateKeyStateMeta call.
            keyStateMeta.updateKeyStatusFrom(clock, currentKeyState.getKeyType(), smartIdError, isTransientError(smartIdError));
            keyStateMeta.updateLastErrorTypeForm(smartIdError);
            keyStorage.updateKeyStateMeta(keyStateMeta);
        } catch (StorageException e) {
            // A storage failure here is only logged; the calling handler still posts its failure
            // notification afterwards.
            log.e("onKeyStateSolveFailed", e);
        }
    }

    /**
     * Runs from the finally block of run() once the operation has ended. If the stored state is
     * still active, it raises the retry number in the meta and sets a solve alarm; otherwise it
     * clears any alarm for that state. The state is looked up by keyStateId and the meta by
     * protoKeyState's id, and run() passes that same id, so both refer to one operation.
     */
    private void handleAlarmIfNeeded(final String keyStateId) {
        final KeyState keyState = keyStorage.getKeyStateById(keyStateId);
        // Only a state that is still active after this run is given another attempt through an
        // alarm; a missing or inactive state goes to the else branch.
        if (keyState != null && keyState.isInActiveState()) {
            KeyStateMeta keyStateMeta = keyStorage.getKeyStateMetaByKeyStateId(protoKeyState.getId());
            if (keyStateMeta == null) {
                log.w("handleAlarmIfNeeded: Unable to set an alarm for state " + keyState
                        + ", KeyStateMeta is null!");
                return;
            }
            // Entering long-term mode starts the count at getFirstLongTermRetryCount(), and once
            // in that mode each run adds one. Examples: not in long-term mode with retry 2 gives
            // 4; in long-term mode with retry 5 gives 6.
            final int connectionTimeoutRetryCount = getFirstLongTermRetryCount();
            keyStateMeta.setCurrentRetry(keyStateMeta.isInLongTermRetryMode() ?
                                         keyStateMeta.getCurrentRetry() + 1 : connectionTimeoutRetryCount);

            // Keeps the stored count at 4 or more. For example, long-term mode holding retry 1
            // gives 2 above, and this lifts it to 4.
            keyStateMeta.setCurrentRetry(Math.max(keyStateMeta.getCurrentRetry(), connectionTimeoutRetryCount));

            // The alarm is still set if saving the meta fails; the failure is only logged.
            try {
                keyStorage.updateKeyStateMeta(keyStateMeta);
            } catch (StorageException e) {
                log.e("handleAlarmIfNeeded", e);
            }

            // The alarm receives the meta just updated, so it sees the retry number computed
            // above.
            alarmAccess.setKeyStateSolveAlarm(keyState, keyStateMeta);

            if (keyStateMeta.isKeyLocked(clock)) {
                log.d("handleAlarmIfNeeded: Key is currently locked");
            }

            log.d("handleAlarmIfNeeded: Alarm (retry #" + keyStateMeta.getCurrentRetry() + ") scheduled for " + keyState);
        } else {
            log.d("handleAlarmIfNeeded: No need for a retry alarm for " + keyState);
            // A missing state has no id to clear, so only a found but inactive state triggers
            // clearKeyStateSolveAlarm.
            if (keyState != null) {
                // Clearing the existing alarms if any
                alarmAccess.clearKeyStateSolveAlarm(keyState.getId());
            }
        }
    }

    /**
     * Validation failures post a TSEError to the generic TSEListener and return early. The errors
     * marked asNonRetriable(true) cover a KeyState passed as proto, a null or inactive proto, and
     * a missing stored state. Any Throwable escaping the body is posted as an error too. The
     * finally block then handles the alarm and, when a job listener exists, calls onJobCompleted
     * with the current state id, or else the proto id.
     */
    @Override
    public void run() {
        log.d("run - started for " + protoKeyState);
        // onJobStarted receives the proto id, or null when no proto was given; a null proto is
        // rejected a few lines later, and the finally block still reports completion.
        if (jobListener != null) {
            jobListener.onJobStarted(protoKeyState != null ? protoKeyState.getId() : null);
        }
        try {
            // A full KeyState must not be passed in as the proto; it is rejected with error code
            // 1012 marked non-retriable. A null proto fails instanceof and falls through to the
            // next check.
            if (protoKeyState instanceof KeyState) {
                log.e("run - ProtoKeyState was a KeyState, this is not allowed, aborting ..");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyError(operationId, getListener(operationId, true, TSEListener.class),
                                        TSEError.from(clock,
                                                        1012L,
                                                        resourceAccess.getApplicationContext().getString(R.string.err_invalid_transaction_state_2,
                                                                                                            protoKeyState.getHumanReadableNameForType(),
                                                                                                            protoKeyState.getHumanReadableNameForOperationOrigin()))
                                               .asNonRetriable(true));
                    }
                });
                return;
            }

            // Only an active proto is run; the error reuses code 1012 with the generic
            // invalid-state message.
            if (protoKeyState == null || !protoKeyState.isInActiveState()) {
                log.e("run - ProtoKeyState is null or not in active state, aborting ..");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyError(operationId, getListener(operationId, true, TSEListener.class),
                                        TSEError.from(clock,
                                                        1012L,
                                                        resourceAccess.getApplicationContext().getString(R.string.err_invalid_transaction_state))
                                                .asNonRetriable(true));
                    }
                });
                return;
            }

            // The stored state with the proto's id must exist both for a retry and for a new
            // operation, and startKeyStateOperation below is called with that same id.
            final KeyState oldState = keyStorage.getKeyStateById(protoKeyState.getId());
            if (oldState == null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyError(operationId, getListener(operationId, true, TSEListener.class),
                                TSEError.from(clock,
                                                1012L,
                                                resourceAccess.getApplicationContext().getString(R.string.err_invalid_transaction_state))
                                        .asNonRetriable(true));
                    }
                });
                log.e("run - New protoState start attempted while the old state was null! Aborting ..");
                return;
            }

            try {
                // A retry reuses the stored state only if it is still active and
                // isRetriableByProto accepts this proto; otherwise the job reports code 1030 with
                // the local-pending-state-not-found message and returns.
                if (protoKeyState.isRetry()) {
                    if (!oldState.isInActiveState() || !oldState.isRetriableByProto(protoKeyState)) {
                        log.d("run - Retry state for "
                                + protoKeyState.getHumanReadableNameForType()
                                + " has already been completed! \nProtoKeyState: "
                                + protoKeyState + "\nKeyState: " + oldState + "\nAborting ..");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyError(operationId, getListener(operationId, true, TSEListener.class),
                                            TSEError.from(clock, 1030L,
                                                             resourceAccess.getApplicationContext().getString(R.string.err_local_pending_state_not_found)));
                            }
                        });
                        return;
                    }

                    log.d("run - this is a retry of " + protoKeyState.getHumanReadableNameForType() + ", no need to start a new operation");
                    // Resumes on the stored state and its meta instead of starting a new operation
                    // in storage.
                    currentKeyState = oldState;
                    currentKeyStateMeta = keyStorage.getKeyStateMetaByKeyStateId(protoKeyState.getId());
                } else {
                    // A new operation is refused with code 1012 while the stored state is still
                    // active.
                    if (oldState.isInActiveState()) {
                        log.e("run - New state (" + protoKeyState.getHumanReadableNameForType() + ") start attempted while the old state ("
                              + oldState.getHumanReadableNameForType() +  ") is still idle! Aborting ..");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyError(operationId, getListener(operationId, true, TSEListener.class),
                                                TSEError.from(clock,
                                                                1012L,
                                                                resourceAccess.getApplicationContext().getString(R.string.err_invalid_transaction_state_2,
                                                                                                                 protoKeyState.getHumanReadableNameForType(),
                                                                                                                 protoKeyState.getHumanReadableNameForOperationOrigin())));
                            }
                        });
                        return;
                    }

                    log.d("run - this is a new state (" + protoKeyState.getHumanReadableNameForType() + ")");
                    // startKeyStateOperation stores the proto's data and returns the resulting
                    // KeyState and its KeyStateMeta, which become the working state for the
                    // handlers.
                    final Pair<KeyState, KeyStateMeta> stateMetaPair =
                            keyStorage.startKeyStateOperation(protoKeyState.getId(),
                                                                protoKeyState.getKeyId(),
                                                                protoKeyState.getType(),
                                                                protoKeyState.getAccountUUID(),
                                                                protoKeyState.getTransactionUUID(),
                                                                protoKeyState.getKeyType(),
                                                                protoKeyState.getSignatureShare(),
                                                                protoKeyState.getDigest(),
                                                                protoKeyState.getDigestAlgorithm(),
                                                                protoKeyState.getNonce(),
                                                                protoKeyState.getClientShareSecondPart(),
                                                                protoKeyState.getClientModulus());
                    currentKeyState = stateMetaPair.first;
                    currentKeyStateMeta = stateMetaPair.second;
                }
            } catch (StorageException e) {
                // A storage failure in either branch is reported with code 1028 and the
                // write-to-storage message, and run() returns without calling a handler.
                log.e("run", e);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyError(operationId, getListener(operationId, true, TSEListener.class),
                                        TSEError.from(clock,
                                                        1028L,
                                                        resourceAccess.getApplicationContext().getString(R.string.err_failed_to_write_to_storage)));
                    }
                });
                return;
            }

            // Guards against storage handing back a null state; the NullPointerException is caught
            // by the outer catch below and reported like any other throwable.
            if (currentKeyState == null) {
                throw new NullPointerException("State can't be null at KeyStateRunnable run() method!");
            }

            // Exactly one handler runs, chosen by the stored state's type; each handler reports
            // its own success or failure to listeners, so the returned flag is only logged.
            if (currentKeyState.isActiveSign()) {
                log.d("run - isActiveSign");
                boolean success = handleSign();
                log.d("run - handleSign success: " + success);
            } else if (currentKeyState.isActiveCloneDetection()) {
                log.d("run - isActiveCloneDetection");
                boolean success = handleCloneDetection();
                log.d("run - handleCloneDetection success: " + success);
            } else if (currentKeyState.isActiveSubmitClientSecondPart()) {
                log.d("run - isActiveSubmitClientSecondPart");
                boolean success = handleSubmitClientSecondPart();
                log.d("run - handleSubmitClientSecondPart success: " + success);
            } else {
                log.e("run - action not supported: " + currentKeyState);
                // A state that is active for none of the three operations gets code 1012; the
                // finally block still handles the alarm.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyError(operationId, getListener(operationId, true, TSEListener.class),
                                        TSEError.from(clock,
                                                        1012L,
                                                        resourceAccess.getApplicationContext().getString(R.string.err_invalid_transaction_state)));
                    }
                });
            }
        } catch (final Throwable throwable) {
            // Catches anything thrown above, including from a handler. The notification is posted
            // and wrapped in its own try block, so a failure while building or delivering the
            // error is only logged on the handler's thread.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            notifyError(operationId, getListener(operationId, true, TSEListener.class),
                                    TSEError.from(resourceAccess.getApplicationContext(), clock, throwable));
                        } catch (Throwable notifyThrowable) {
                            log.e("run", notifyThrowable);
                        }
                    }
                });
            }
            log.e("run", throwable);
        } finally {
            // handleAlarmIfNeeded is wrapped so that a failure in it cannot stop onJobCompleted
            // below from running.
            try {
                if (protoKeyState != null) {
                    handleAlarmIfNeeded(protoKeyState.getId());
                }
            } catch (final Throwable innerThrowable) {
                log.e("run", innerThrowable);
            }

            // Reports the id of the state actually worked on, falling back to the proto id when
            // run() returned before currentKeyState was set.
            if (jobListener != null) {
                jobListener.onJobCompleted(currentKeyState != null ? currentKeyState.getId() :
                    (protoKeyState != null ? protoKeyState.getId() : null));
            }

            log.d("run - ended for " + protoKeyState);
        }
    }

    /**
     * Fetches a new freshness token with getFreshnessToken and stores it for the current state,
     * returning null on success or else the last error. It takes the caller's AtomicInteger, so
     * its retries use up the same blocking budget as the caller's loop. Entered with a count of 2,
     * it makes at most two attempts (at counts 2 and 3) before incrementAndGet reaches 4 and the
     * loop ends.
     */
    private TSEError updateFreshnessToken(final AtomicInteger startRetryCount) {
        // Get freshness
        log.d("updateFreshnessToken - startRetryCount: " + startRetryCount);
        final NewFreshnessTokenParams newFreshnessTokenParams = new NewFreshnessTokenParams();
        newFreshnessTokenParams.setAccountUUID(currentKeyState.getAccountUUID());
        newFreshnessTokenParams.setKeyType(currentKeyState.getKeyType());

        final RPCRequest newFreshnessTokenReq = new RPCRequest("getFreshnessToken", newFreshnessTokenParams);

        Response<RPCResponse<NewFreshnessTokenResult>> newFreshnessTokenResp = null;
        TSEError freshnessError = null;
        // Repeats only while there is an error, shouldRetry allows it and the incremented count
        // stays within RETRY_COUNT_BLOCKING; because && short-circuits, the count is incremented
        // only when the first two conditions hold.
        do {
            Throwable newFreshnessThrowable = null;
            try {
                // No delay before the first attempt; later attempts block this thread with
                // SystemClock.sleep for the delay that getAutomaticRequestRetryDelay gives for the
                // current count.
                if (startRetryCount.get() > 0) {
                    log.d("updateFreshnessToken - overall retries at " + startRetryCount.get() + "/" + RETRY_COUNT_BLOCKING);
                    SystemClock.sleep(resourceAccess.getAutomaticRequestRetryDelay(startRetryCount.get()));
                }
                // execute() runs the call synchronously on this thread; the trigger source is
                // derived from the request bundle and the current count.
                newFreshnessTokenResp = apiService.getNewFreshnessToken(Util.getKeyTriggerSource(requestBundle, startRetryCount), newFreshnessTokenReq).execute();
            } catch (final IOException e) {
                log.e("updateFreshnessToken", e);
                // IOException and RuntimeException are both handed to buildResponseError as the
                // throwable, with the response cleared so a reply from an earlier attempt is not
                // reused.
                newFreshnessThrowable = e;
                newFreshnessTokenResp = null;
            } catch (final RuntimeException e) {
                log.e("updateFreshnessToken", e);
                newFreshnessThrowable = e;
                newFreshnessTokenResp = null;
            }

            // A successful reply must carry a NewFreshnessTokenResult whose isValid() is true;
            // anything else counts as an invalid result.
            freshnessError = buildResponseError(newFreshnessTokenReq, newFreshnessTokenResp, newFreshnessThrowable, new ValidateResponseCallback() {
                @Override
                public boolean isValidResponse(RPCResponse response) {
                    return response.getResult() instanceof NewFreshnessTokenResult
                            && ((NewFreshnessTokenResult)response.getResult()).isValid();
                }
            });

        } while (freshnessError != null
                && shouldRetry(currentKeyStateMeta, freshnessError)
                && startRetryCount.incrementAndGet() <= RETRY_COUNT_BLOCKING);

        if (freshnessError != null) {
            // error occurred
            return freshnessError;
        }

        // success
        // noinspection ConstantConditions
        try {
            // Reaching here means buildResponseError accepted the result, so the body and result
            // are present. The token is stored, not returned; callers pick it up with
            // consumeFreshnessToken.
            keyStorage.updateFreshnessToken(currentKeyState.getId(), newFreshnessTokenResp.body().getResult().getFreshnessToken());
            return null;
        } catch (StorageException e) {
            log.e("updateFreshnessToken", e);
            // A storage failure is returned as an error just like a network failure, so callers
            // treat both the same way.
            return TSEError.from(resourceAccess.getApplicationContext(), clock, e);
        }
    }

    /**
     * Safety net after a retry loop: if no error was recorded but the response, its body, its
     * result or the result's response data is missing or empty, this builds code 1004 with the
     * invalid-server-response message. An existing error is returned unchanged, so this never
     * replaces a more specific one.
     */
    private <T extends RefreshCloneDetectionResult> TSEError createErrorIfNoResults(Response<RPCResponse<T>> response,
                                                                                       TSEError smartIdError) {
        // if we got an totally invalid response but we don't know why, lets create an error that something is wrong with the response or internal logic
        if (smartIdError == null
                && (response == null || response.body() == null || response.body().getResult() == null || TextUtils.isEmpty(response.body().getResult().getResponseData()))) {
            log.wtf("createErrorIfNoResults - we failed to get a refreshCloneDetection payload, " +
                    "but no error object, something is very wrong, creating one");
            final String msg = resourceAccess.getApplicationContext().getString(R.string.err_server_response_invalid);
            smartIdError = TSEError.from(clock,
                            1004L,
                            msg);
        }
        return smartIdError;
    }

    /**
     * Decides whether a blocking retry may follow an error. It is false in long-term retry mode,
     * for the codes listed and for anything isFatalError accepts, which includes locked keys and
     * transient errors; for example a -31002 error is transient, so no blocking retry follows it.
     * A null error would give true, but every caller checks for an error first.
     */
    private boolean shouldRetry(final KeyStateMeta keyStateMeta, final TSEError smartIdError) {
        // no retries in long term retry mode or for errors where retrying can't help
        final boolean shouldRetry = !(currentKeyState != null && keyStateMeta.isInLongTermRetryMode())
                && (smartIdError == null ||
                        !((smartIdError.getCode() == -31008L)
                                || (smartIdError.getCode() == 1100L)
                                || (smartIdError.getCode() == -32700L)
                                || (smartIdError.getCode() == -32600L)
                                || (smartIdError.getCode() == -32601L)
                                || (smartIdError.getCode() == -32602L)
                                || isFatalError(smartIdError)));
        log.d("shouldRetry: " + shouldRetry + ", isInLongTermRetryMode: "
                + (currentKeyState != null && keyStateMeta.isInLongTermRetryMode()) + ", smartIdError: " + smartIdError);
        return shouldRetry;
    }

    /**
     * Runs only after the result has been stored by finishKeyStateOperation and only when no error
     * exists yet. If the result is a SubmitSignatureResult that reports it was not successfully
     * signed, the error code and message come from that result and its key info is added to the
     * extras; any other result passes through untouched.
     */
    private <T extends RefreshCloneDetectionResult> TSEError createErrorIfSignatureFailed(Response<RPCResponse<T>> response,
                                                                                             TSEError smartIdError) {
        if (smartIdError == null
                && response.body() != null
                && response.body().getResult() instanceof SubmitSignatureResult
                && !((SubmitSignatureResult)response.body().getResult()).isSuccessfullySigned()) {
            // signature was supposedly attempted but failed, lets create an error object
            log.d("createErrorIfNoResults - Signature was attempted but it failed, creating a SmartIdError object");
            final SubmitSignatureResult submitSignatureResult = ((SubmitSignatureResult)response.body().getResult());
            smartIdError = TSEError.from(clock,
                                           submitSignatureResult.getErrorCodeForResult(),
                                           submitSignatureResult.getErrorMessageForResult(resourceAccess.getApplicationContext()));
            final Bundle extras = smartIdError.createOrGetExtras();
            extras.putSerializable("ee.talrolor.smartid.EXTRA_KEY_STATUS_INFO", submitSignatureResult.getKeyInfo());
        }
        return smartIdError;
    }

    /**
     * Does nothing without a ListenerAccess; a null listener is passed on to
     * ListenerAccess.notifyError as is.
     */
    private void notifyError(String operationId, TSEListener listener, TSEError smartIdError) {
        if (listenerAccess != null) {
            listenerAccess.notifyError(operationId, listener, smartIdError);
        }
    }

    /**
     * Posts the failure to the handler; the ConfirmTransactionListener is looked up on that thread
     * at delivery time, and the error is dropped if none is registered.
     */
    private void notifyConfirmTransactionFailed(final String operationId, final TSEError smartIdError) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final ConfirmTransactionListener confirmTransactionListener =
                        getListener(operationId, true, ConfirmTransactionListener.class);
                if (confirmTransactionListener != null) {
                    confirmTransactionListener.onConfirmTransactionFailed(operationId, smartIdError);
                }
            }
        });
    }

    /**
     * Posts the failure to the handler thread. The registered SubmitClientSecondPartListener
     * receives it first, and ExternalResourceAccess receives it, with the key id attached, only
     * when no such listener exists. In both cases a fatal error is marked non-retriable, and each
     * delivery has its own try block so a throwing receiver is only logged.
     */
    private void notifySubmitClientSecondPartFailed(final String operationId, final String keyId,
                                                    final TSEError smartIdError) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean retriable = !isFatalError(smartIdError);
                final SubmitClientSecondPartListener submitClientSecondPartListener =
                        getListener(operationId, true, SubmitClientSecondPartListener.class);
                if (submitClientSecondPartListener != null) {
                    try {
                        final TSEError submitError = smartIdError.asNonRetriable(!retriable);
                        submitClientSecondPartListener.onSubmitClientSecondPartFailed(operationId, submitError);
                    } catch (Throwable t) {
                        log.e("notifySubmitClientSecondPartFail", t);
                    }
                }

                try {
                    if (submitClientSecondPartListener == null && externalResourceAccess != null) {
                        final TSEError submitError = smartIdError.asNonRetriable(!retriable).withKeyId(keyId);
                        externalResourceAccess.onSubmitClientSecondPartFailed(operationId, submitError);
                    }
                } catch (Throwable t) {
                    log.e("notifySubmitClientSecondPartFail", t);
                }
            }
        });
    }

    /**
     * Signs the stored payload for the current transaction. Each pass takes a freshness token,
     * sends submitSignature and classifies the reply, and all passes share one retry counter that
     * updateFreshnessToken also advances. On failure it updates the meta, rolls back when allowed
     * and posts onConfirmTransactionFailed; on success it stores the response data and posts
     * onConfirmTransactionSuccess. It returns true once the result was stored, even if
     * createErrorIfSignatureFailed then reports a failed signature.
     */
    @SuppressWarnings("unchecked")
    private boolean handleSign() {
        log.d("handleSign");

        // Starts at 0, which with RETRY_COUNT_BLOCKING of 3 allows at most four signature attempts
        // (counts 0 to 3) when nothing else advances it; freshness retries and the missing-token
        // path below use up the same budget.
        final AtomicInteger startRetryCount = new AtomicInteger(0);
        TSEError smartIdError = null;
        Response smartSignatureResponse = null;
        TSEError freshnessError = null;

        do {

            // A token is consumed from storage, so each one is used only once; if none is stored,
            // one is fetched and then consumed right after being saved.
            String freshnessToken = consumeFreshnessToken();
            if (TextUtils.isEmpty(freshnessToken)) {
                log.d("handleSign - we are missing the freshnessToken, lets get one  ..");
                freshnessError = updateFreshnessToken(startRetryCount);
                freshnessToken = consumeFreshnessToken();
            }

            // A token can still be missing after a fetch, for example when the fetch failed or the
            // stored token was consumed elsewhere before this read. Outside long-term mode, while
            // the counter allows it, the pass is retried. continue in a do-while jumps to the loop
            // condition, which runs shouldRetry on the freshness error and increments the counter
            // a second time. Example: from count 0 this increment gives 1 and the condition gives
            // 2, and a freshness error that shouldRetry rejects ends the loop there.
            if (TextUtils.isEmpty(freshnessToken) && !currentKeyStateMeta.isInLongTermRetryMode()
                && startRetryCount.incrementAndGet() <= RETRY_COUNT_BLOCKING) {
                log.d("handleSign - someone took our freshnessToken, lets get another one  ..");
                smartIdError = withDefaultFreshnessError(freshnessError);
                continue;
            } else if (TextUtils.isEmpty(freshnessToken)) {
                // In long-term mode, or once the budget is used up, the missing token ends the
                // loop with the fetch error or the default one.
                log.d("handleSign - unable to get a freshnessToken, aborting ..");
                smartIdError = withDefaultFreshnessError(freshnessError);
                break;
            }

            // The request carries the account, the stored payload and its encoding, the consumed
            // token and the transaction UUID; buildResponseError reads the transaction UUID back
            // from these params when it builds error extras.
            final SubmitSignatureParams submitSignatureParams =
                    new SubmitSignatureParams(currentKeyState.getAccountUUID(), currentKeyState.getPayload(),
                                                currentKeyState.getPayloadEncoding(), freshnessToken,
                                                currentKeyState.getTransactionUUID());
            final RPCRequest submitSignatureReq =
                    new RPCRequest("submitSignature", submitSignatureParams);

            // The Call is created before the try block, so an exception thrown while creating it
            // is not caught here but reaches the outer catch in run().
            final Call<RPCResponse<SubmitSignatureResult>> submitSignatureCall =
                apiService.submitSignature(Util.getKeyTriggerSource(requestBundle, startRetryCount), submitSignatureReq);
            Throwable signatureThrowable = null;
            try {
                // Unlike updateFreshnessToken, the signature retry itself is sent without a delay;
                // only the count is logged.
                if (startRetryCount.get() > 0) {
                    log.d("handleSign - overall retries at " + startRetryCount.get() + "/" + RETRY_COUNT_BLOCKING);
                }
                smartSignatureResponse = submitSignatureCall.execute();

            } catch (final IOException e) {
                log.e("handleSign", e);
                signatureThrowable = e;
                smartSignatureResponse = null;
            } catch (final RuntimeException e) {
                log.e("handleSign", e);
                signatureThrowable = e;
                smartSignatureResponse = null;
            }

            // A reply counts as valid only with a SubmitSignatureResult whose isValid() is true.
            smartIdError = buildResponseError(submitSignatureReq, smartSignatureResponse, signatureThrowable, new ValidateResponseCallback() {
                @Override
                public boolean isValidResponse(RPCResponse response) {
                    return response.getResult() instanceof SubmitSignatureResult
                            && ((SubmitSignatureResult)response.getResult()).isValid();
                }
            });

        } while (smartIdError != null
                && shouldRetry(currentKeyStateMeta, smartIdError)
                && startRetryCount.incrementAndGet() <= RETRY_COUNT_BLOCKING);

        // Fills in a generic error when the loop ended without one but produced no usable response
        // data.
        smartIdError = createErrorIfNoResults(smartSignatureResponse, smartIdError);

        // Notifying about the error if any ...
        if (smartIdError != null) {
            // Storage is updated first (the meta, plus a rollback for a fatal error when allowed),
            // and only then is the listener notified on the handler thread.
            onKeyStateSolveFailed(smartIdError, this.currentKeyStateMeta);
            notifyConfirmTransactionFailed(operationId, smartIdError);
            return false;
        } else {
            // The response data and its encoding come from the validated SubmitSignatureResult. If
            // storing them fails, the listener gets the storage error, but the meta is not updated
            // and no rollback is attempted.
            try {
                // We got the signature, saving it to local storage!
                keyStorage.finishKeyStateOperation(currentKeyState.getId(),
                                                      currentKeyState.getKeyId(),
                                                      currentKeyState.getAccountUUID(),
                                                      currentKeyState.getKeyType(),
                                                      ((SubmitSignatureResult) ((RPCResponse) smartSignatureResponse.body()).getResult()).getResponseData(),
                                                      ((SubmitSignatureResult) ((RPCResponse) smartSignatureResponse.body()).getResult()).getResponseDataEncoding());
            } catch (StorageException e) {
                log.e("handleSign", e);
                notifyConfirmTransactionFailed(operationId, TSEError.from(resourceAccess.getApplicationContext(), clock, e));
                return false;
            }
        }

        // The signature check runs only after finishKeyStateOperation, so an unsuccessful
        // signature is reported to the listener after the result has already been written.
        smartIdError = createErrorIfSignatureFailed(smartSignatureResponse, smartIdError);
        if (smartIdError != null) {
            notifyConfirmTransactionFailed(operationId, smartIdError);
        } else {
            // The success response holds only the transaction UUID and the operation id; it is
            // built here so that the posted runnable uses values read on this thread.
            final String transactionUUID = currentKeyState.getTransactionUUID();
            final ConfirmTransactionResp confirmTransactionResp =
                    new ConfirmTransactionResp(transactionUUID, operationId);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final ConfirmTransactionListener confirmTransactionListener =
                            getListener(operationId, true, ConfirmTransactionListener.class);
                    if (confirmTransactionListener != null) {
                        confirmTransactionListener.onConfirmTransactionSuccess(operationId, confirmTransactionResp);
                    }
                }
            });
        }
        return true;
    }

    /**
     * Follows the same loop, storage steps and reporting order as handleSign, but sends
     * refreshCloneDetection, whose params omit the transaction UUID, and reports through
     * RefreshCloneDetectionListener. The token, the shared retry counter and the long-term mode
     * rules work exactly as they do in handleSign, and true is returned once
     * finishKeyStateOperation succeeds.
     */
    @SuppressWarnings("unchecked")
    private boolean handleCloneDetection() {
        log.d("handleCloneDetection");

        final AtomicInteger startRetryCount = new AtomicInteger(0);
        TSEError smartIdError = null;
        Response smartRefreshCloneDetectionResponse = null;
        TSEError freshnessError = null;

        do {

            String freshnessToken = consumeFreshnessToken();
            if (TextUtils.isEmpty(freshnessToken)) {
                log.d("handleCloneDetection - we are missing the freshnessToken, lets get one  ..");
                freshnessError = updateFreshnessToken(startRetryCount);
                freshnessToken = consumeFreshnessToken();
            }

            // Same missing-token rule as in handleSign, including the second increment done by the
            // loop condition after continue.
            if (TextUtils.isEmpty(freshnessToken) && !currentKeyStateMeta.isInLongTermRetryMode()
                && startRetryCount.incrementAndGet() <= RETRY_COUNT_BLOCKING) {
                log.d("handleCloneDetection - someone took our freshnessToken, lets get another one  ..");
                smartIdError = withDefaultFreshnessError(freshnessError);
                continue;
            } else if (TextUtils.isEmpty(freshnessToken)) {
                log.d("handleCloneDetection - unable to get a freshnessToken, aborting ..");
                smartIdError = withDefaultFreshnessError(freshnessError);
                break;
            }

            final RefreshCloneDetectionParams refreshCloneDetectionParams =
                    new RefreshCloneDetectionParams(currentKeyState.getAccountUUID(), currentKeyState.getPayload(),
                                                                currentKeyState.getPayloadEncoding(), freshnessToken);
            final RPCRequest refreshCloneDetectionReq =
                    new RPCRequest("refreshCloneDetection", refreshCloneDetectionParams);

            Throwable refreshCloneDetectionThrowable = null;
            final Call<RPCResponse<RefreshCloneDetectionResult>> refreshCloneDetectionCall =
                apiService.refreshCloneDetection(Util.getKeyTriggerSource(requestBundle, startRetryCount), refreshCloneDetectionReq);
            try {
                if (startRetryCount.get() > 0) {
                    log.d("handleSCloneDetection - overall retries at " + startRetryCount.get() + "/" + RETRY_COUNT_BLOCKING);
                }
                smartRefreshCloneDetectionResponse = refreshCloneDetectionCall.execute();

            } catch (final IOException e) {
                log.e("handleCloneDetection", e);
                refreshCloneDetectionThrowable = e;
                smartRefreshCloneDetectionResponse = null;
            } catch (final RuntimeException e) {
                log.e("handleCloneDetection", e);
                refreshCloneDetectionThrowable = e;
                smartRefreshCloneDetectionResponse = null;
            }

            // Validation requires a RefreshCloneDetectionResult whose isValid() is true.
            smartIdError = buildResponseError(refreshCloneDetectionReq, smartRefreshCloneDetectionResponse, refreshCloneDetectionThrowable, new ValidateResponseCallback() {
                @Override
                public boolean isValidResponse(RPCResponse response) {
                    return response.getResult() instanceof RefreshCloneDetectionResult
                            && ((RefreshCloneDetectionResult)response.getResult()).isValid();
                }
            });

        } while (smartIdError != null && shouldRetry(currentKeyStateMeta, smartIdError)
                && startRetryCount.incrementAndGet() <= RETRY_COUNT_BLOCKING);

        smartIdError = createErrorIfNoResults(smartRefreshCloneDetectionResponse, smartIdError);

        // Notifying about the error if any ...
        if (smartIdError != null) {
            // On failure the meta is updated before RefreshCloneDetectionListener is told, in the
            // same order as handleSign.
            onKeyStateSolveFailed(smartIdError, this.currentKeyStateMeta);
            notifyRefreshCloneDetectionFailed(operationId, smartIdError);
            return false;
        } else {
            try {
                // If storing the result fails, only the listener is told; the meta is left
                // untouched and no rollback is attempted.
                keyStorage.finishKeyStateOperation(currentKeyState.getId(),
                                                     currentKeyState.getKeyId(),
                                                     currentKeyState.getAccountUUID(),
                                                     currentKeyState.getKeyType(),
                                                     ((RefreshCloneDetectionResult) ((RPCResponse) smartRefreshCloneDetectionResponse.body()).getResult()).getResponseData(),
                                                     ((RefreshCloneDetectionResult) ((RPCResponse) smartRefreshCloneDetectionResponse.body()).getResult()).getResponseDataEncoding());
            } catch (StorageException e) {
                log.e("handleCloneDetection", e);
                notifyRefreshCloneDetectionFailed(operationId, TSEError.from(resourceAccess.getApplicationContext(), clock, e));
                return false;
            }
        }

        // The signature check adds an error only when the stored result is a SubmitSignatureResult
        // reporting a failed signing; otherwise the clone detection success is posted.
        smartIdError = createErrorIfSignatureFailed(smartRefreshCloneDetectionResponse, smartIdError);
        if (smartIdError != null) {
            notifyRefreshCloneDetectionFailed(operationId, smartIdError);
        } else {
            // The success response carries only the operation id.
            final RefreshCloneDetectionResp refreshCloneDetectionResp = new RefreshCloneDetectionResp(operationId);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final RefreshCloneDetectionListener refreshCloneDetectionListener =
                            getListener(operationId, true, RefreshCloneDetectionListener.class);
                    if (refreshCloneDetectionListener != null) {
                        refreshCloneDetectionListener.onRefreshCloneDetectionSuccess(operationId, refreshCloneDetectionResp);
                    }
                }
            });
        }
        return true;
    }

    /**
     * Posts the error to the RefreshCloneDetectionListener for this operation, looked up on the
     * handler thread; nothing happens if none is registered.
     */
    private void notifyRefreshCloneDetectionFailed(final String operationId, final TSEError smartIdError) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final RefreshCloneDetectionListener refreshCloneDetectionListener =
                        getListener(operationId, true, RefreshCloneDetectionListener.class);
                if (refreshCloneDetectionListener != null) {
                    refreshCloneDetectionListener.onRefreshCloneDetectionFailed(operationId, smartIdError);
                }
            }
        });
    }

    /**
     * An error is fatal when its code is one of the seven listed here, when it marks the key as
     * locked at the current time, or when isTransientError accepts it. Fatal errors stop blocking
     * retries through shouldRetry, allow a rollback in onKeyStateSolveFailed and make second-part
     * failures non-retriable. Null is never fatal.
     */
    private boolean isFatalError(TSEError smartIdError) {
        return smartIdError != null && (smartIdError.getCode() == -31011L ||
                smartIdError.getCode() == -31001L ||
                smartIdError.getCode() == -31007L ||
                smartIdError.getCode() == -31009L ||
                smartIdError.getCode() == -31004L ||
                smartIdError.getCode() == -31019L ||
                smartIdError.getCode() == -31025L ||
                isKeyLocked(smartIdError) ||
                isTransientError(smartIdError)
        );
    }

    /**
     * Submits the client's second part with submitClient2ndPart, using the same token, retry and
     * storage steps as handleSign. Its params hold only the payload, its encoding and the token.
     * Failure and success are delivered through notifySubmitClientSecondPartFailed and a posted
     * success runnable; both prefer the registered SubmitClientSecondPartListener and fall back to
     * ExternalResourceAccess.
     */
    @SuppressWarnings("unchecked")
    private boolean handleSubmitClientSecondPart() {
        log.d("handleSubmitClientSecondPart");

        final AtomicInteger startRetryCount = new AtomicInteger(0);
        TSEError smartIdError = null;
        Response submitClientSecondPartResponse = null;
        TSEError freshnessError = null;

        do {

            String freshnessToken = consumeFreshnessToken();
            if (TextUtils.isEmpty(freshnessToken)) {
                log.d("handleSubmitClientSecondPart - we are missing the freshnessToken, lets get one  ..");
                freshnessError = updateFreshnessToken(startRetryCount);
                freshnessToken = consumeFreshnessToken();
            }

            // Same missing-token rule as in handleSign: continue goes to the loop condition, which
            // checks shouldRetry and advances the shared counter again.
            if (TextUtils.isEmpty(freshnessToken) && !currentKeyStateMeta.isInLongTermRetryMode()
                && startRetryCount.incrementAndGet() <= RETRY_COUNT_BLOCKING) {
                log.d("handleSubmitClientSecondPart - someone took our freshnessToken, lets get another one  ..");
                smartIdError = withDefaultFreshnessError(freshnessError);
                continue;
            } else if (TextUtils.isEmpty(freshnessToken)) {
                log.d("handleSubmitClientSecondPart - unable to get a freshnessToken, aborting ..");
                smartIdError = withDefaultFreshnessError(freshnessError);
                break;
            }

            final SubmitClientSecondPartParams submitClientSecondPartParams =
                    new SubmitClientSecondPartParams(currentKeyState.getPayload(), currentKeyState.getPayloadEncoding(), freshnessToken);
            final RPCRequest submitClientSecondPartReq =
                    new RPCRequest("submitClient2ndPart", submitClientSecondPartParams);

            Throwable submitClientSecondPartThrowable = null;
            final Call<RPCResponse<SubmitClientSecondPartResult>> submitClientSecondPartCall =
                    apiService.submitClientSecondPart(Util.getKeyTriggerSource(requestBundle, startRetryCount), submitClientSecondPartReq);
            try {
                if (startRetryCount.get() > 0) {
                    log.d("handleSubmitClientSecondPart - overall retries at " + startRetryCount.get() + "/" + RETRY_COUNT_BLOCKING);
                }
                submitClientSecondPartResponse = submitClientSecondPartCall.execute();

            } catch (final IOException e) {
                log.e("handleSubmitClientSecondPart", e);
                submitClientSecondPartThrowable = e;
                submitClientSecondPartResponse = null;
            } catch (final RuntimeException e) {
                log.e("handleSubmitClientSecondPart", e);
                submitClientSecondPartThrowable = e;
                submitClientSecondPartResponse = null;
            }

            // Validation requires a SubmitClientSecondPartResult whose isValid() is true.
            smartIdError = buildResponseError(submitClientSecondPartReq, submitClientSecondPartResponse, submitClientSecondPartThrowable, new ValidateResponseCallback() {
                @Override
                public boolean isValidResponse(RPCResponse response) {
                    return response.getResult() instanceof SubmitClientSecondPartResult
                            && ((SubmitClientSecondPartResult)response.getResult()).isValid();
                }
            });

        } while (smartIdError != null
                && shouldRetry(currentKeyStateMeta, smartIdError)
                && startRetryCount.incrementAndGet() <= RETRY_COUNT_BLOCKING);

        // As in the other handlers, a generic error is added only when the loop left no error yet
        // the response data is missing.
        smartIdError = createErrorIfNoResults(submitClientSecondPartResponse, smartIdError);

        // Notifying about the error if any ...
        if (smartIdError != null) {
            onKeyStateSolveFailed(smartIdError, this.currentKeyStateMeta);
            // The key id is read from the current state on this thread and passed along, so the
            // ExternalResourceAccess fallback can be told which key failed.
            notifySubmitClientSecondPartFailed(operationId, currentKeyState.getKeyId(), smartIdError);
            return false;
        } else {
            try {
                keyStorage.finishKeyStateOperation(currentKeyState.getId(),
                                                      currentKeyState.getKeyId(),
                                                      currentKeyState.getAccountUUID(),
                                                      currentKeyState.getKeyType(),
                                                      ((SubmitClientSecondPartResult) ((RPCResponse) submitClientSecondPartResponse.body()).getResult()).getResponseData(),
                                                      ((SubmitClientSecondPartResult) ((RPCResponse) submitClientSecondPartResponse.body()).getResult()).getResponseDataEncoding());
            } catch (StorageException e) {
                log.e("handleSubmitClientSecondPart", e);
                notifySubmitClientSecondPartFailed(operationId,
                                                   currentKeyState.getKeyId(),
                                                   TSEError.from(resourceAccess.getApplicationContext(), clock, e));
                return false;
            }
        }

        // As in handleCloneDetection, this adds an error only when the stored result is a
        // SubmitSignatureResult that reports a failed signing.
        smartIdError = createErrorIfSignatureFailed(submitClientSecondPartResponse, smartIdError);
        if (smartIdError != null) {
            notifySubmitClientSecondPartFailed(operationId, currentKeyState.getKeyId(), smartIdError);
        } else {
            // The success response adds the key id and the CSR transaction UUID from the validated
            // result; both are read here, before posting.
            final SubmitClientSecondPartResp submitClientSecondPartResp =
                    new SubmitClientSecondPartResp(operationId, currentKeyState.getKeyId(),
                                                   ((SubmitClientSecondPartResult) ((RPCResponse) submitClientSecondPartResponse.body()).getResult()).getCsrTransactionUUID());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final SubmitClientSecondPartListener submitClientSecondPartListener =
                            getListener(operationId, true, SubmitClientSecondPartListener.class);
                    if (submitClientSecondPartListener != null) {
                        try {
                            submitClientSecondPartListener.onSubmitClientSecondPartSuccess(operationId,
                                                                                           submitClientSecondPartResp);
                        } catch (Throwable t) {
                            log.e("handleSubmitClientSecondPart", t);
                        }
                    }

                    try {
                        // ExternalResourceAccess is the fallback receiver, used only when no
                        // SubmitClientSecondPartListener is registered for the operation; any
                        // exception it throws is logged.
                        if (submitClientSecondPartListener == null && externalResourceAccess != null) {
                            externalResourceAccess.onSubmitClientSecondPartSuccess(operationId, submitClientSecondPartResp);
                        }
                    } catch (Throwable t) {
                        log.e("handleSubmitClientSecondPart", t);
                    }
                }
            });
        }
        return true;
    }

    /**
     * Codes treated as transient; isFatalError includes them, and onKeyStateSolveFailed passes
     * this result to updateKeyStatusFrom. A null error is never transient.
     */
    private boolean isTransientError(TSEError smartIdError) {
        return smartIdError != null && (
                smartIdError.getCode() == -31002L ||
                        smartIdError.getCode() == -31005L ||
                        smartIdError.getCode() == -31024L ||
                        smartIdError.getCode() == -31023L
        );
    }

    /**
     * Takes the stored freshness token for the current state through KeyStorageAccess. A storage
     * failure is logged and returned as null, which the handlers treat like a missing token: the
     * first read leads to a fetch, and the second leads to the missing-token branch.
     */
    private String consumeFreshnessToken() {
        try {
            return keyStorage.consumeFreshnessToken(currentKeyState.getId());
        } catch (StorageException e) {
            log.e("consumeFreshnessToken", e);
            return null;
        }
    }
}
