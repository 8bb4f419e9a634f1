package ee.talrolor.smartid.tse.network;

import ee.talrolor.smartid.tse.inter.LogAccess;
import ee.talrolor.smartid.tse.inter.ResourceAccess;
import ee.talrolor.smartid.tse.util.Log;

import java.io.IOException;

import l.a0;
import l.c0;
import l.u;

/**
 * Adds library, app and platform version headers to every request, whether or not the device is
 * registered.
 */
final class VersionInterceptor implements u {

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
    public c0 intercept(u.a chain) throws IOException {
        a0.a newRequestBuilder = chain.j().g();

        String libraryVersion = resourceAccess.getLibraryVersion();
        String applicationVersion = resourceAccess.getAppVersion();
        String platformVersion = resourceAccess.getPlatform();
        // Values are read from ResourceAccess on each request, so a change is picked up without
        // rebuilding the client.
        newRequestBuilder.b("X-Smart-ID-Library", libraryVersion);
        newRequestBuilder.b("X-Smart-ID-UI", applicationVersion);
        newRequestBuilder.b("X-Smart-ID-Platform", platformVersion);

        a0 newRequest = newRequestBuilder.a();
        log.d("intercept: Added version info (library: " + libraryVersion + ", app: " + applicationVersion + ", platform: " + platformVersion + ") to " + newRequest.toString() + " request");

        return chain.d(newRequest);
    }
}
