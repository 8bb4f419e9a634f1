/*
 * Adds HTTP Basic credentials to each outgoing request once device registration is done. On every
 * call it reads the app instance identifier and password from storage through ResourceAccess.
 * intercept asks getAuthorizationHeader for a value, which builds it with
 * createBasicAuthenticationHeaderValue. When no value comes back, the request goes on unchanged.
 */
package ee.talrolor.smartid.tse.network;

import android.text.TextUtils;
import android.util.Base64;

import ee.talrolor.smartid.tse.inter.LogAccess;
import ee.talrolor.smartid.tse.inter.ResourceAccess;
import ee.talrolor.smartid.tse.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

final class AuthenticationInterceptor implements Interceptor {

    private final ResourceAccess resourceAccess;
    private final LogAccess log = Log.getInstance(this);

    /**
     * Construct a new Authentication interceptor based on the resources to access the system
     *
     * @param resourceAccess The system resource access
     */
    public AuthenticationInterceptor(ResourceAccess resourceAccess) {
        this.resourceAccess = resourceAccess;
    }

    /**
     * Retrieve the current authorization header to use for the "Authorization" http header
     *
     * @return the authorization to use with the requests
     */
    String getAuthorizationHeader() {

        // Before registration there are no stored credentials to send, so requests go out without
        // an Authorization header.
        if (!resourceAccess.isDeviceRegistrationDone()) {
            return null;
        }

        String appInstanceIdentifier = resourceAccess.loadString(resourceAccess.getAppInstanceStorageId());
        String password = resourceAccess.loadString(resourceAccess.getPasswordStorageId());

        return createBasicAuthenticationHeaderValue(appInstanceIdentifier, password);
    }

    /**
     * Creates an "Authorization" http header value for Basic Authentication, based on the appInstanceIdentifier (login)
     * and password (password).
     */
    String createBasicAuthenticationHeaderValue(String appInstanceIdentifier, String password) {
        // Null comes back only when both values are empty; if just one is empty, it is sent as an
        // empty string on its side of the colon.
        if (TextUtils.isEmpty(appInstanceIdentifier) && TextUtils.isEmpty(password)) {
            return null;
        }

        try {
            String rawInfo = String.format("%s:%s",
                    TextUtils.isEmpty(appInstanceIdentifier) ? "" : appInstanceIdentifier,
                    TextUtils.isEmpty(password) ? "" : password);
            // NO_WRAP keeps line breaks out of the encoded text, which must fit on one header
            // line. For example, identifier "a" and password "b" give "a:b", which encodes to
            // "YTpi", so the result is "Basic YTpi".
            byte[] encodedInfo = Base64.encode(rawInfo.getBytes("utf-8"), Base64.NO_WRAP);
            String encoded = new String(encodedInfo, "utf-8");
            return String.format("%s %s", "Basic", encoded);
        } catch (UnsupportedEncodingException e) {
            log.wtf("createBasicAuthenticationHeaderValue", e);
            return null;
        }
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        String authHeader = getAuthorizationHeader();

        // A null or empty value means no header is added, and the original request is passed on as
        // it is.
        if (TextUtils.isEmpty(authHeader)) {
            log.d("intercept: Auth token not added");
            return chain.proceed(request);
        }

        Request.Builder newRequestBuilder = request.newBuilder();
        newRequestBuilder.header("Authorization", authHeader);

        Request authenticatedRequest = newRequestBuilder.build();
        log.d("intercept: Added auth token to " + authenticatedRequest.toString() + " request");

        return chain.proceed(authenticatedRequest);
    }
}
