package ee.talrolor.smartid.tse.network;

import android.text.TextUtils;

import ee.talrolor.smartid.tse.SmartIdTSE;
import ee.talrolor.smartid.tse.dto.AuthorizationRequiredException;
import ee.talrolor.smartid.tse.dto.BaseError;
import ee.talrolor.smartid.tse.dto.ClientTooOldException;
import ee.talrolor.smartid.tse.dto.HttpErrorCodeResponseException;
import ee.talrolor.smartid.tse.dto.InvalidResponseIdException;
import ee.talrolor.smartid.tse.dto.InvalidResponseResultException;
import ee.talrolor.smartid.tse.dto.SystemUnderMaintenanceException;
import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCError;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCRequest;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCResponse;
import ee.talrolor.smartid.tse.inter.ListenerAccess;
import ee.talrolor.smartid.tse.inter.LogAccess;
import ee.talrolor.smartid.tse.inter.WallClock;
import ee.talrolor.smartid.tse.util.Log;
import ee.talrolor.smartid.tse.util.Util;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A callback specialized in handling responses from the TSE service.
 *
 * @param <T> the generic type of the response. Requires the response object to extend {@link RPCResponse}
 */
public abstract class RPCCallback<T> implements Callback<T> {
    private final LogAccess log = Log.getInstance(this);
    private ListenerAccess listenerAccess;
    private WallClock clock;
    /**
     * Stays null when the request was null; an empty or null id makes every response count as
     * matching.
     */
    private String requestId;

    /**
     * Construct a new callback to a request described by {@code request} on a specific {@code listenerAccess}
     *
     * @param request        the details of the request we have to correlate the response with
     * @param clock          the wall clock used to correlate the response to the system time
     * @param listenerAccess the system listener access
     */
    public RPCCallback(RPCRequest request, WallClock clock, ListenerAccess listenerAccess) {
        if (request != null) {
            this.requestId = request.getId();
        }
        initCallback(clock, listenerAccess);
    }

    /**
     * Construct a new callback to a request described by {@link RPCRequest#getId()}
     *
     * @param request the request we have to correlate the response with
     * @param tse     the main TSE context
     */
    public RPCCallback(RPCRequest request, SmartIdTSE tse) {
        // Clock and listener access start as null and are expected to be set by the TSE through
        // initCallback.
        this(request, (WallClock) null, null);
        tse.initializeAPICallback(this);
    }

    /**
     * The callback method necessary to set the wall clock and listener access on the callback
     *
     * @param clock          the wall clock used to correlate the response to the system time
     * @param listenerAccess the system listener access
     */
    public void initCallback(WallClock clock, ListenerAccess listenerAccess) {
        this.clock = clock;
        this.listenerAccess = listenerAccess;
    }

    /**
     * Retrieve a RPCResponse based on a Response object regardless of the response type (i.e HTTP 200, HTTP 4xx, HTTP5xx)
     *
     * @param response the retrofit parsed response
     * @return the successfully parsed object or null
     */
    public static RPCResponse getBody(Response response) {
        // Falls back to the error body so non-200 responses carrying a JSON-RPC error are still
        // parsed. The cast relies on the check at the top of onResponse.
        return response.body() != null ? (RPCResponse) response.body() :
                Util.getErrorResponseIfAny(response.errorBody());
    }

    /**
     * Mark the most recent HammerTime event for the future requests to be delayed.
     */
    private void recordHammerTimeEvent() {
        // Skipped silently when listener access was never set.
        if (listenerAccess == null)
            return;
        listenerAccess.setHammerTimeEventTimestamp();
    }

    /**
     * Notify about a useful system event (error) that the user should be made aware of
     *
     * @param exception exception identifying the system event description (including possible type and reason)
     */
    private void notifySystemError(Exception exception) {
        // Listener access also supplies the application context for the error, so nothing can be
        // reported without it.
        if (listenerAccess == null)
            return;
        listenerAccess.notifySystemEventsListeners(TSEError.from(listenerAccess.getApplicationContext(), clock, exception));
    }

    /**
     * Check whether the response belongs to the request with the given id
     * @param requestId the request id initially supplied in the callback
     * @param statusCode the request statusCode
     * @param responseToValidate the response to validate
     * @return true if {@code requestId} is empty, the status code is not 200 or the response is for {@code requestId}
     */
    public static boolean isForId(String requestId, int statusCode, RPCResponse responseToValidate) {
        // if requestId is empty, assume valid response
        if (TextUtils.isEmpty(requestId))
            return true;

        // no way to enforce the request id on an error
        if (statusCode != TSEAPI.HTTP_CODE_OK)
            return true;

        // response null -> return false (not for id possible)
        if (responseToValidate == null)
            return false;

        return responseToValidate.isResponseFor(requestId);
    }

    /**
     * The onSuccess callback that will be called if the response was successfully parsed, is not a
     * JSON-RPC error and is valid according to the class implementation.
     *
     * @param call     the call associated with the callback
     * @param response the response that was obtained
     */
    public abstract void onSuccess(Call<T> call, Response<T> response);

    /**
     * An overload of the {@link Callback#onFailure(Call, Throwable)} method
     * that asks the user to specify the callback cause explicitly
     *
     * @param call            the call associated with this callback
     * @param exceptionOrNull the error returned back from the server
     * @param throwable       the throwable error if any
     */
    public abstract void onFailure(Call<T> call, RPCError exceptionOrNull, Throwable throwable);

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onFailure(call, null, t);
        // The subclass is told first; the event is recorded only when BaseError classes the
        // throwable as server-side.
        if (BaseError.isServerSideError(t)) {
            recordHammerTimeEvent();
        }
    }

    /**
     * Handles an HTTP response, reporting error codes, responses for other ids, JSON-RPC errors
     * and invalid results as failures.
     *
     * @param call the call associated with this callback
     */
    @Override
    public void onResponse(Call<T> call, Response<T> response) {

        // validate the response type (RPCResponse)
        if (response.body() != null && !(response.body() instanceof RPCResponse)) {
            // Thrown rather than reported through onFailure, since getBody and isForId treat the
            // body as an RPCResponse.
            throw new RuntimeException("RPCCallback can only be used for objects extending RPCResponse class!");
        }

        if (response.raw() != null && response.raw().handshake() != null) {
            log.d("onResponse handshake: " + response.raw().handshake().cipherSuite());
        }

        // handle unauthorized with error:
        if (response.code() == TSEAPI.HTTP_CODE_UNAUTHORIZED) {
            // These three status codes are checked before the body is read, so they fail even if
            // the body holds a result. Only they also notify the system event listeners.
            onFailure(call, null, new AuthorizationRequiredException());
            notifySystemError(new AuthorizationRequiredException());
            recordHammerTimeEvent();
            return;
        }

        // handle client too old:
        if (response.code() == TSEAPI.HTTP_CODE_CLIENT_TOO_OLD) {
            onFailure(call, null, new ClientTooOldException());
            notifySystemError(new ClientTooOldException());
            recordHammerTimeEvent();
            return;
        }

        // handle maintenance:
        if (response.code() == TSEAPI.HTTP_CODE_SYSTEM_UNDER_MAINTENANCE) {
            onFailure(call, null, new SystemUnderMaintenanceException());
            notifySystemError(new SystemUnderMaintenanceException());
            recordHammerTimeEvent();
            return;
        }

        RPCResponse body = getBody(response);

        // Only 200 responses are checked for the id, so a 200 without a parsable body fails here
        // as a wrong id, not as an HTTP error.
        if (!isForId(requestId, response.code(), body)) {
            onFailure(call, null, new InvalidResponseIdException());
            recordHammerTimeEvent();
            return;
        }

        // no response means we need onFailure
        if (body == null && response.code() != TSEAPI.HTTP_CODE_OK) {
            // A non-200 response with a parsed JSON-RPC error body skips this and is reported
            // below with its RPCError.
            onFailure(call, null, new HttpErrorCodeResponseException(response.code()));
            recordHammerTimeEvent();
            return;
        }

        // (at this point we have a valid response)
        // check for JSON-RPC error
        if (body != null && body.isError()) {
            // The only path where exceptionOrNull is set; the throwable is null here.
            onFailure(call, body.getError(), null);
            recordHammerTimeEvent();
            return;
        }

        // no error, validate with class implementation
        // if no error, and valid then call onSuccess, else onFailure
        if (onValidate(call, response)) {
            // Non-200 responses whose body parsed without a JSON-RPC error also get here, as does
            // a 200 with no body when requestId is empty; onValidate must handle both.
            onSuccess(call, response);
        } else {
            recordHammerTimeEvent();
            onFailure(call, null, new InvalidResponseResultException());
        }
    }

    /**
     * Validates the response before {@link #onSuccess(Call, Response)} is called; an invalid response is
     * reported as a failure.
     *
     * @param call     the call associated with the callback
     * @param response the request to validate
     * @return true if {@code response} is valid, else false
     */
    public abstract boolean onValidate(Call<T> call, Response<T> response);
}
