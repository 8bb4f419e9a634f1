package ee.talrolor.smartid.tse.network;

import ee.talrolor.smartid.tse.SmartIdTSE;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCRequest;
import ee.talrolor.smartid.tse.inter.ListenerAccess;
import ee.talrolor.smartid.tse.inter.WallClock;

import retrofit2.Call;
import retrofit2.Response;

/**
 * An implementation of {@link RPCCallback} that handles the callbacks on a new background thread.
 *
 * @param <T> the generic type of the response. Requires the response object to extend {@link RPCResponse}
 */
public abstract class RPCCallbackNonUIThread<T> extends RPCCallback<T> {

    /**
     * Construct a new callback to a request described by {@code request} on a specific {@code listenerAccess}
     *
     * @param request        the details of the request we have to correlate the response with
     * @param clock          the wall clock used to correlate the response to the system time
     * @param listenerAccess the system listener access
     */
    public RPCCallbackNonUIThread(RPCRequest request, WallClock clock, ListenerAccess listenerAccess) {
        super(request, clock, listenerAccess);
    }

    /**
     * Construct a new callback to a request described by {@link RPCRequest#getId()}
     *
     * @param request the request we have to correlate the response with
     * @param tse     the main TSE context
     */
    public RPCCallbackNonUIThread(RPCRequest request, SmartIdTSE tse) {
        super(request, tse);
    }

    /**
     * A version of the {@link RPCCallback#onFailure(Call, Throwable)} that will be called on a new background thread
     */
    @Override
    public void onFailure(final Call<T> call, final Throwable t) {
        // Each callback starts its own new thread, so onValidate, onSuccess and onFailure never
        // run on the thread that delivered the result, and callbacks for separate calls may run at
        // the same time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches RPCCallback's handling; a plain onFailure call
                // would re-enter this override and keep starting threads.
                RPCCallbackNonUIThread.super.onFailure(call, t);
            }
        }).start();
    }

    /**
     * A version of the {@link RPCCallback#onResponse(Call, Response)} that will be called on a new background thread
     */
    @Override
    public void onResponse(final Call<T> call, final Response<T> response) {
        // call base onResponse in a new thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Exceptions thrown here, including the RPCResponse type check, end this thread
                // and do not reach the caller.
                RPCCallbackNonUIThread.super.onResponse(call, response);
            }
        }).start();
    }
}
