/*
 * Stamps every request with three headers carrying the library version, app version and platform
 * taken from ResourceAccess. The values are read afresh on each call, and the rebuilt request is
 * then passed down the chain.
 */
package ee.talrolor.smartid.tse.network;

import ee.talrolor.smartid.tse.inter.LogAccess;
import ee.talrolor.smartid.tse.inter.ResourceAccess;
import ee.talrolor.smartid.tse.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

final class VersionInterceptor implements Interceptor {

    private final ResourceAccess resourceAccess;
    private LogAccess log = Log.getInstance(this);

    /**
     * Construct a new interceptor that adds the library, app and platform version headers
     *
     * @param resourceAccess the source of the version information
     */
    public VersionInterceptor(ResourceAccess resourceAccess) {
        this.resourceAccess = resourceAccess;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // A request is immutable, so the headers go onto a builder copied from it.
        Request.Builder newRequestBuilder = chain.request().newBuilder();

        String libraryVersion = resourceAccess.getLibraryVersion();
        String applicationVersion = resourceAccess.getAppVersion();
        String platformVersion = resourceAccess.getPlatform();
        // header() replaces any value already set under the same name rather than adding a second
        // one, so each request carries exactly one of each.
        newRequestBuilder.header("X-Smart-ID-Library", libraryVersion);
        newRequestBuilder.header("X-Smart-ID-UI", applicationVersion);
        newRequestBuilder.header("X-Smart-ID-Platform", platformVersion);

        Request newRequest = newRequestBuilder.build();
        log.d("intercept: Added version info (library: " + libraryVersion + ", app: " + applicationVersion + ", platform: " + platformVersion + ") to " + newRequest.toString() + " request");

        return chain.proceed(newRequest);
    }
}
