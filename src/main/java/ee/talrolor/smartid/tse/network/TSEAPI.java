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

import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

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

    private static final ArrayList<CipherSuite> tlsCipherSuites =
            new ArrayList<>();

    static {
        tlsCipherSuites.add(CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384);
        tlsCipherSuites.add(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384);
        tlsCipherSuites.add(CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384);
        tlsCipherSuites.add(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384);
        tlsCipherSuites.add(CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256);
        tlsCipherSuites.add(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256);
        tlsCipherSuites.add(CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256);
        tlsCipherSuites.add(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256);
    }


    private static volatile TSEAPI instance;
    private final Retrofit retrofit;
    private final TSEAPIService apiService;
    private LogAccess log = Log.getInstance(this);

    @SuppressWarnings("Convert2streamapi")
    private static CertificatePinner buildCertificatePinner(ArrayList<Pair<String, String>> pinList) {
        CertificatePinner certificatePinner = null;
        try {
            // A null or empty list yields null, so no pinner is set.
            if (pinList != null && pinList.size() > 0) {
                CertificatePinner.Builder builder = new CertificatePinner.Builder();
                for (Pair<String, String> pin : pinList) {
                    builder.add(pin.first, pin.second);
                    Log.getInstance(TSEAPI.class).d("enforcePinsIfAny - adding \"" + pin.first + "\" - \"" + pin.second + "\"");
                }
                certificatePinner = builder.build();
            }
        } catch (Exception e) {
            Log.getInstance(TSEAPI.class).e("enforcePinsIfAny", e);
            throw new IllegalStateException("enforcePinsIfAny", e);
        }
        return certificatePinner;
    }

    /**
     * A failed patch is only logged and client creation goes on.
     */
    private static void patchSslProvider(Context context) {
        try {
            ProviderInstaller.installIfNeeded(context);
            Log.getInstance(TSEAPI.class).d("patchSSLProvider patched");
        } catch (Exception e) {
            Log.getInstance(TSEAPI.class).d("patchSSLProvider", e);
        }
    }

    /**
     * Public so other parsers can share these adapters and keep the raw text of RawJson and
     * ResultWithRawJson values.
     */
    public static GsonBuilder createGSONBuilderForAPIResponses() {
        // create the Gson parser:
        GsonBuilder builder
                = new GsonBuilder();
        builder.registerTypeAdapter(ResultWithRawJson.class, new ResultWithRawJSONDeserializer());
        builder.registerTypeAdapter(RawJson.class, new RawJSONDeserializer());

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
    public static OkHttpClient.Builder createRequestClient(Context context, String baseUrl, boolean allowHttp, ArrayList<Pair<String, String>> pins) throws IOException {
        Util.validateBaseUrlParams(context, baseUrl, allowHttp);

        // try to patch SSL provider
        patchSslProvider(context);

        // create a client for making the request
        OkHttpClient.Builder retrofitBuilder = new OkHttpClient.Builder();
        // Only write and read timeouts are set here; the constructor adds TIMEOUT_CONNECT.
        retrofitBuilder.readTimeout(TIMEOUT_WRITE, TimeUnit.MILLISECONDS);
        retrofitBuilder.writeTimeout(TIMEOUT_READ, TimeUnit.MILLISECONDS);
        // apply HTTPS specific parameters
        if (Util.isHTTPSUrl(baseUrl)) {
            // Applies only to https base URLs: protocol, cipher suites and pins are restricted. An
            // http base URL gets none of these.
            ConnectionSpec.Builder spec
                    = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS);
            spec.tlsVersions(TlsVersion.TLS_1_2);
            spec.supportsTlsExtensions(true);
            spec.cipherSuites(tlsCipherSuites.toArray(new CipherSuite[tlsCipherSuites.size()]));
            retrofitBuilder.connectionSpecs(Collections.singletonList(spec.build()));
            // apply pins (if any)
            CertificatePinner certificatePinner = buildCertificatePinner(pins);
            if (certificatePinner != null) {
                retrofitBuilder.certificatePinner(certificatePinner);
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

        HttpLoggingInterceptor loggingInterceptor
                = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                log.d(message);
            }
        });
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // create a client for making the request
        OkHttpClient.Builder retrofitBuilder = createRequestClient(context, baseUrl, allowHttp, pins);
        retrofitBuilder.connectTimeout(TIMEOUT_CONNECT, TimeUnit.MILLISECONDS);
        // apply interceptors
        retrofitBuilder.addInterceptor(hammerTimeInterceptor);
        retrofitBuilder.addInterceptor(authenticationInterceptor);
        retrofitBuilder.addInterceptor(versionInterceptor);
        retrofitBuilder.addInterceptor(loggingInterceptor);
        OkHttpClient cl = retrofitBuilder.build();


        // create the Gson parser:
        GsonBuilder builder = createGSONBuilderForAPIResponses();
        // build the retrofit object
        Retrofit.Builder retrofitFinal = new Retrofit.Builder();
        // Endpoint paths such as v2/protected have no leading slash, so they are resolved relative
        // to this base URL.
        retrofitFinal.baseUrl(baseUrl);
        // apply the client to the retrofit object
        retrofitFinal.client(cl);
        // switch to Gson parser
        retrofitFinal.addConverterFactory(GsonConverterFactory.create(builder.create()));
        // build the retrofit instance
        this.retrofit = retrofitFinal.build();
        // Built once here; createAPI builds other interfaces on the same client and parser.
        apiService = this.retrofit.create(TSEAPIService.class);
    }

    public <T> T createAPI(Class<T> clazz) {
        if (retrofit == null) return null;
        if (clazz == null) throw new IllegalArgumentException("Interface can't be null");
        return retrofit.create(clazz);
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

        @POST(URL_PATH_PROTECTED)
        @Headers({
                "Content-Type: application/json-rpc",
                "Accept-Charset: utf-8",
        })
        Call<RPCResponse<NewFreshnessTokenResult>> getNewFreshnessToken(@Header("X-SplitKey-Trigger") String xSplitKeyTrigger, @Body RPCRequest request);


        @POST(URL_PATH_PROTECTED)
        @Headers({
                "Content-Type: application/json-rpc",
                "Accept-Charset: utf-8",
        })
        Call<RPCResponse<RefreshCloneDetectionResult>> refreshCloneDetection(@Header("X-SplitKey-Trigger") String xSplitKeyTrigger, @Body RPCRequest request);

        @POST(URL_PATH_PROTECTED)
        @Headers({
                "Content-Type: application/json-rpc",
                "Accept-Charset: utf-8",
        })
        Call<RPCResponse<SubmitClientSecondPartResult>> submitClientSecondPart(@Header("X-SplitKey-Trigger") String xSplitKeyTrigger, @Body RPCRequest request);

        @POST(URL_PATH_PROTECTED)
        @Headers({
                "Content-Type: application/json-rpc",
                "Accept-Charset: utf-8",
        })
        Call<RPCResponse<SubmitSignatureResult>> submitSignature(@Header("X-SplitKey-Trigger") String xSplitKeyTrigger, @Body RPCRequest request);
    }
}
