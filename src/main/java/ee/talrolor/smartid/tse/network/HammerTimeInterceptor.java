/*
 * Spaces out outgoing requests by blocking the calling thread until a minimum interval has passed
 * since the last recorded hammer-time event. Both values are read from ResourceAccess on each
 * request. intercept calls addDelayIfNeeded before passing the request on, and TSEAPI registers
 * this interceptor ahead of the others.
 */
package ee.talrolor.smartid.tse.network;

import android.os.SystemClock;

import ee.talrolor.smartid.tse.inter.LogAccess;
import ee.talrolor.smartid.tse.inter.ResourceAccess;
import ee.talrolor.smartid.tse.inter.WallClock;
import ee.talrolor.smartid.tse.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

final class HammerTimeInterceptor implements Interceptor {

    private final ResourceAccess resourceAccess;
    private final WallClock clock;
    private LogAccess log = Log.getInstance(this);

    public HammerTimeInterceptor(ResourceAccess resourceAccess, WallClock clock) {
        this.resourceAccess = resourceAccess;
        this.clock = clock;
    }

    private void addDelayIfNeeded() {
        long delay = getRequiredDelay();
        if (delay > 0) {
            log.d("addDelayIfNeeded - Delaying the request for " + delay / 1000.0 + " sec");
            SystemClock.sleep(delay);
        }
    }

    long getRequiredDelay() {
        long delay = 0;
        // No delay is computed if the clock reads negative, if the stored event lies in the
        // future, or if the minimum delay is not positive.
        if (clock.currentTimeMillis() >= 0
                && (clock.currentTimeMillis() >= resourceAccess.getLastHammerTimeEventTimestamp())
                && resourceAccess.getMinInteractiveRequestDelay() > 0) {
            long hammerTimeUsageDuration = clock.currentTimeMillis() - resourceAccess.getLastHammerTimeEventTimestamp();
            if (resourceAccess.getMinInteractiveRequestDelay() > hammerTimeUsageDuration) {
                // For example, a minimum of 5000 ms with the event 2000 ms ago gives a 3000 ms
                // wait.
                delay = resourceAccess.getMinInteractiveRequestDelay() - hammerTimeUsageDuration;
            }
        }
        return delay;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        final Request request = chain.request();
        addDelayIfNeeded();
        return chain.proceed(request);
    }
}
