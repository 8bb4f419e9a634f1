package ee.talrolor.smartid.tse.network;

import android.content.Context;
import android.util.Pair;

import ee.talrolor.smartid.tse.dto.RawJson;
import ee.talrolor.smartid.tse.dto.ResultWithRawJson;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCRequest;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCResponse;
import ee.talrolor.smartid.tse.dto.jsonrpc.result.NewFreshnessTokenResult;
import ee.talrolor.smartid.tse.dto.jsonrpc.result.RefreshCloneDetectionResult;
import ee.talrolor.smartid.tse.dto.jsonrpc.result.SubmitClientSecondPartResult;
import ee.talrolor.smartid.tse.dto.jsonrpc.result.SubmitSignatureResult;
import ee.talrolor.smartid.tse.inter.LogAccess;
import ee.talrolor.smartid.tse.inter.ResourceAccess;
import ee.talrolor.smartid.tse.inter.WallClock;
import ee.talrolor.smartid.tse.util.Log;
import ee.talrolor.smartid.tse.util.Util;

import g.a.b.g_2;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import l.f0;
import l.h0.a;
import l.h_2;
import l.k_2;
import l.x;

import o.b;
import o.s;
import o.y.i_2;
import o.y.l_2;

/**
 * Holds one shared API client: for https, TLS 1.2 with a fixed cipher list and optional pins, plus
 * interceptors for request spacing, credentials, version headers and logging.
 */
public class TSEAPI {

    public static final String X_SPLIT_KEY_TRIGGER_INTERNAL_ALARM = "internal-alarm";
    public static final String X_SPLIT_KEY_TRIGGER_INTERNAL_SETUP = "internal-setup";
    public static final String X_SPLIT_KEY_TRIGGER_INTERNAL_BLOCKING_RETRY = "internal-blocking-retry";
    public static final String X_SPLIT_KEY_TRIGGER_EXTERNAL = "external";
    /**
     * Default value for the X-SplitKey-Trigger header.
     */
    public static final String DEFAULT_X_SPLIT_KEY_TRIGGER = X_SPLIT_KEY_TRIGGER_EXTERNAL;
    public static final String EXTRA_X_SPLIT_KEY_TRIGGER = "ee.talrolor.smartid.tse.EXTRA_X_SPLIT_KEY_TRIGGER";
    public static final int HTTP_CODE_OK = 200;
    public static final int HTTP_CODE_UNAUTHORIZED = 401;
    /**
     * 480 and 580 are service-specific codes that RPCCallback handles before the body is parsed.
     */
    public static final int HTTP_CODE_CLIENT_TOO_OLD = 480;
    public static final int HTTP_CODE_SYSTEM_UNDER_MAINTENANCE = 580;
    /**
     * Timeouts are in milliseconds: 10 s to connect, 15 s each for reads and writes.
     */
    public static final long TIMEOUT_CONNECT = 10 * 1000;
    public static final long TIMEOUT_READ = 15 * 1000;
    public static final long TIMEOUT_WRITE = 15 * 1000;

    public static final String URL_PROTOCOL_HTTPS = "https://";
    public static final String URL_PATH_PUBLIC = "v2/public";
    public static final String URL_PATH_PROTECTED = "v2/protected";

    public static final String METHOD_GET_FRESHNESS_TOKEN = "getFreshnessToken";
    public static final String METHOD_SUBMIT_CLIENT_SECOND_PART = "submitClient2ndPart";
    public static final String METHOD_REFRESH_CLONE_DETECTION = "refreshCloneDetection";
    public static final String METHOD_SUBMIT_SIGNATURE = "submitSignature";

    public static final String PARAMETER_ONE_TIME_PASSWORD = "oneTimePassword";

    private static final ArrayList<h_2> tlsCipherSuites =
            new ArrayList<>();

    static {
        tlsCipherSuites.add(h_2.r);
        tlsCipherSuites.add(h_2.p);
        tlsCipherSuites.add(h_2.n);
        tlsCipherSuites.add(h_2.l);
        tlsCipherSuites.add(h_2.q);
        tlsCipherSuites.add(h_2.o);
        tlsCipherSuites.add(h_2.m);
        tlsCipherSuites.add(h_2.k);
    }


    private static volatile TSEAPI instance;
    private final s retrofit;
    private final TSEAPIService apiService;
    private LogAccess log = Log.getInstance(this);

    @SuppressWarnings("Convert2streamapi")
    private static l.g_2 buildCertificatePinner(ArrayList<Pair<String, String>> pinList) {
        l.g_2 certificatePinner = null;
        try {
            // A null or empty list yields null, so no pinner is set.
            if (pinList != null && pinList.size() > 0) {
                l.g_2.a builder = new l.g_2.a();
                for (Pair<String, String> pin : pinList) {
                    builder.a(pin.first, pin.second);
                    Log.getInstance(TSEAPI.class).d("enforcePinsIfAny - adding \"" + pin.first + "\" - \"" + pin.second + "\"");
                }
                certificatePinner = builder.b();
            }
        } catch (Exception e) {
            Log.getInstance(TSEAPI.class).e("enforcePinsIfAny", e);
        }
        return certificatePinner;
    }

    /**
     * A failed patch is only logged and client creation goes on.
     */
    private static void patchSslProvider(Context context) {
        try {
            g.a.a.b.j.a.a(context);
            Log.getInstance(TSEAPI.class).d("patchSSLProvider patched");
        } catch (Exception e) {
            Log.getInstance(TSEAPI.class).d("patchSSLProvider", e);
        }
    }

    /**
     * Public so other parsers can share these adapters and keep the raw text of RawJson and
     * ResultWithRawJson values.
     */
    public static g_2 createGSONBuilderForAPIResponses() {
        // create the Gson parser:
        g_2 builder
                = new g_2();
        builder.c(ResultWithRawJson.class, new ResultWithRawJSONDeserializer());
        builder.c(RawJson.class, new RawJSONDeserializer());

        return builder;
    }


    /**
     * Create a new API connection instance and return it to the caller.
     *
     * @param baseUrl            The base url of the API server
     * @param allowHttp          Allow HTTP calls. Should ONLY be used in development.
     * @param resourceAccess The resource access to extract request characteristics
     * @param pins               ArrayList of SPKI pins in Pair format (domain, pin)
     * @return the TSEAPI connection handler
     */
    public static TSEAPI createNewInstance(Context context, String baseUrl, boolean allowHttp, ArrayList<Pair<String, String>> pins, ResourceAccess resourceAccess,
                                           WallClock clock)
            throws IOException {
        // Replaces any existing instance without checks; callers holding the old one keep using
        // its client.
        synchronized (TSEAPI.class) {
            instance = new TSEAPI(context.getApplicationContext(), baseUrl, allowHttp, pins, resourceAccess, clock);
            return instance;
        }
    }

    /**
     * Create the request client.
     *
     * @param context   the application context
     * @param baseUrl   The base url. Should always be https.
     * @param allowHttp Indicates if cleartext (HTTP) requests are allowed.
     * @param pins      the pins to enforce
     * @return the created request client for follow up construction
     */
    public static x.b createRequestClient(Context context, String baseUrl, boolean allowHttp, ArrayList<Pair<String, String>> pins) throws IOException {
        Util.validateBaseUrlParams(context, baseUrl, allowHttp);

        // try to patch SSL provider
        patchSslProvider(context);

        // create a client for making the request
        x.b retrofitBuilder = new x.b();
        // Only write and read timeouts are set here; the constructor adds TIMEOUT_CONNECT.
        retrofitBuilder.f(TIMEOUT_WRITE, TimeUnit.MILLISECONDS);
        retrofitBuilder.g(TIMEOUT_READ, TimeUnit.MILLISECONDS);
        // apply HTTPS specific parameters
        if (Util.isHTTPSUrl(baseUrl)) {
            // Applies only to https base URLs: protocol, cipher suites and pins are restricted. An
            // http base URL gets none of these.
            k_2.a spec
                    = new k_2.a(k_2.g);
            spec.f(f0.TLS_1_2);
            spec.d(true);
            spec.c(tlsCipherSuites.toArray(new h_2[tlsCipherSuites.size()]));
            retrofitBuilder.e(Collections.singletonList(spec.a()));
            // apply pins (if any)
            l.g_2 certificatePinner = buildCertificatePinner(pins);
            if (certificatePinner != null) {
                retrofitBuilder.c(certificatePinner);
            }
        }
        return retrofitBuilder;
    }

    /**
     * Retrieve the instance based on the original creation arguments
     *
     * @param baseUrl            The base url of the API server
     * @param allowHttp          Allow HTTP calls. Should ONLY be used in development.
     * @param resourceAccess The storage provider to extract various module configuration details
     * @param pins               ArrayList of SPKI pins in Pair format (domain, pin)
     * @return the TSEAPI connection handler
     */
    public static TSEAPI getInstance(Context context, String baseUrl, boolean allowHttp, ResourceAccess resourceAccess, ArrayList<Pair<String, String>> pins, WallClock clock) throws IOException {
        // Double-checked locking, relying on instance being volatile. Once an instance exists, the
        // arguments are ignored even if they differ.
        if (instance == null) {
            synchronized (TSEAPI.class) {
                if (instance == null) {
                    // createNewInstance assigns instance itself; taking the same lock again inside
                    // is allowed because Java monitors are reentrant.
                    createNewInstance(context, baseUrl, allowHttp, pins, resourceAccess, clock);
                }
            }
        }

        return instance;
    }

    /**
     * Instantiates a new instance to handle API calls
     *
     * @param baseUrl   The API base url. If https, extra proper cipher checks will be done
     * @param allowHttp In case the base url is HTTP - allow it
     */
    private TSEAPI(Context context, String baseUrl, boolean allowHttp, ArrayList<Pair<String, String>> pins, ResourceAccess resourceAccess, WallClock clock)
            throws IOException {
        HammerTimeInterceptor hammerTimeInterceptor = new HammerTimeInterceptor(resourceAccess, clock);
        AuthenticationInterceptor authenticationInterceptor = new AuthenticationInterceptor(resourceAccess);
        VersionInterceptor versionInterceptor = new VersionInterceptor(resourceAccess);

        a loggingInterceptor
                = new a(new a.b() {
            @Override
            public void log(String message) {
                log.d(message);
            }
        });
        loggingInterceptor.d(a.a_2.BODY);

        // create a client for making the request
        x.b retrofitBuilder = createRequestClient(context, baseUrl, allowHttp, pins);
        retrofitBuilder.d(TIMEOUT_CONNECT, TimeUnit.MILLISECONDS);
        // apply interceptors
        retrofitBuilder.a(hammerTimeInterceptor);
        retrofitBuilder.a(authenticationInterceptor);
        retrofitBuilder.a(versionInterceptor);
        retrofitBuilder.a(loggingInterceptor);
        x cl = retrofitBuilder.b();


        // create the Gson parser:
        g_2 builder = createGSONBuilderForAPIResponses();
        // build the retrofit object
        s.b retrofitFinal = new s.b();
        // Endpoint paths such as v2/protected have no leading slash, so they are resolved relative
        // to this base URL.
        retrofitFinal.b(baseUrl);
        // apply the client to the retrofit object
        retrofitFinal.f(cl);
        // switch to Gson parser
        retrofitFinal.a(o.x.a.a.f(builder.b()));
        // build the retrofit instance
        this.retrofit = retrofitFinal.d();
        // Built once here; createAPI builds other interfaces on the same client and parser.
        apiService = this.retrofit.b(TSEAPIService.class);
    }

    public <T> T createAPI(Class<T> clazz) {
        if (retrofit == null) return null;
        if (clazz == null) throw new IllegalArgumentException("Interface can't be null");
        return retrofit.b(clazz);
    }

    public TSEAPIService getService() {
        return apiService;
    }

    /**
     * Source-only marker for strings meant to be one of the X_SPLIT_KEY_TRIGGER constants; nothing
     * checks it at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface XSplitKeyTrigger {
    }

    /**
     * All four calls use the protected path and the same JSON-RPC headers, and differ only in the
     * result type each response is parsed into.
     */
    public interface TSEAPIService {

        @l_2(URL_PATH_PROTECTED)
        @i_2({
                "Content-Type: application/json-rpc",
                "Accept-Charset: utf-8",
        })
        b<RPCResponse<NewFreshnessTokenResult>> getNewFreshnessToken(@o.y.h_2("X-SplitKey-Trigger") String xSplitKeyTrigger, @o.y.a RPCRequest request);


        @l_2(URL_PATH_PROTECTED)
        @i_2({
                "Content-Type: application/json-rpc",
                "Accept-Charset: utf-8",
        })
        b<RPCResponse<RefreshCloneDetectionResult>> refreshCloneDetection(@o.y.h_2("X-SplitKey-Trigger") String xSplitKeyTrigger, @o.y.a RPCRequest request);

        @l_2(URL_PATH_PROTECTED)
        @i_2({
                "Content-Type: application/json-rpc",
                "Accept-Charset: utf-8",
        })
        b<RPCResponse<SubmitClientSecondPartResult>> submitClientSecondPart(@o.y.h_2("X-SplitKey-Trigger") String xSplitKeyTrigger, @o.y.a RPCRequest request);

        @l_2(URL_PATH_PROTECTED)
        @i_2({
                "Content-Type: application/json-rpc",
                "Accept-Charset: utf-8",
        })
        b<RPCResponse<SubmitSignatureResult>> submitSignature(@o.y.h_2("X-SplitKey-Trigger") String xSplitKeyTrigger, @o.y.a RPCRequest request);
    }
}
