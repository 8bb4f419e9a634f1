/*
 * Acts as the single entry point of a key and key-state engine. A lazily created singleton reads
 * settings from the tse.properties asset, prepares storage and the HTTP API, and then hands key
 * work to KeyManager and state work to KeyStateManager. Most public methods need initializeTSE to
 * have finished first and otherwise throw InitializationNotCompletedException. Callers register
 * listeners by string tag in a shared map; results and errors reach them on the main looper, with
 * notifyError choosing the callback. Alarms and system events go from TSEAlarmHandler to
 * dispatchAlarm, which runs clone-detection refreshes, key-state checks and expired-key cleanup
 * under a partial wake lock.
 */
package ee.talrolor.smartid.tse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Pair;

import ee.talrolor.smartid.cryptolib.CryptoLib;
import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.cryptolib.dto.TestResult;
import ee.talrolor.smartid.tse.dto.InitTSEException;
import ee.talrolor.smartid.tse.dto.InitializationNotCompletedException;
import ee.talrolor.smartid.tse.dto.KTKPublicKey;
import ee.talrolor.smartid.tse.dto.KeyState;
import ee.talrolor.smartid.tse.dto.KeyStateMeta;
import ee.talrolor.smartid.tse.dto.NoSuchKeysException;
import ee.talrolor.smartid.tse.dto.PinInfo;
import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.jsonrpc.KeyData;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCError;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCRequest;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCResponse;
import ee.talrolor.smartid.tse.dto.jsonrpc.param.NewFreshnessTokenParams;
import ee.talrolor.smartid.tse.dto.jsonrpc.result.NewFreshnessTokenResult;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.NewFreshnessTokenResp;
import ee.talrolor.smartid.tse.inter.AlarmAccess;
import ee.talrolor.smartid.tse.inter.CheckLocalPendingStateListener;
import ee.talrolor.smartid.tse.inter.ConfirmTransactionListener;
import ee.talrolor.smartid.tse.inter.EncryptKeyListener;
import ee.talrolor.smartid.tse.inter.ExternalResourceAccess;
import ee.talrolor.smartid.tse.inter.GenerateDiffieHellmanKeyPairListener;
import ee.talrolor.smartid.tse.inter.GenerateKeysListener;
import ee.talrolor.smartid.tse.inter.InitializeKeyAndKeyStatesListener;
import ee.talrolor.smartid.tse.inter.KeyMaterialApplier;
import ee.talrolor.smartid.tse.inter.ListenerAccess;
import ee.talrolor.smartid.tse.inter.LogAccess;
import ee.talrolor.smartid.tse.inter.NewFreshnessTokenListener;
import ee.talrolor.smartid.tse.inter.RefreshCloneDetectionListener;
import ee.talrolor.smartid.tse.inter.ResourceAccess;
import ee.talrolor.smartid.tse.inter.StateWorkerJobListener;
import ee.talrolor.smartid.tse.inter.SubmitClientSecondPartListener;
import ee.talrolor.smartid.tse.inter.SystemEventListener;
import ee.talrolor.smartid.tse.inter.TSEListener;
import ee.talrolor.smartid.tse.inter.ValidateKeyCreationResponseListener;
import ee.talrolor.smartid.tse.inter.ValidatePinListener;
import ee.talrolor.smartid.tse.inter.WallClock;
import ee.talrolor.smartid.tse.network.RPCCallback;
import ee.talrolor.smartid.tse.network.RPCCallbackNonUIThread;
import ee.talrolor.smartid.tse.network.TSEAPI;
import ee.talrolor.smartid.tse.util.Log;
import ee.talrolor.smartid.tse.util.PRNGFixes;
import ee.talrolor.smartid.tse.util.Util;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;

@SuppressWarnings({"SameParameterValue"})
public class SmartIdTSE {

    // Declared volatile so the unlocked null check in getInstance never sees a partly built
    // instance.
    private static volatile SmartIdTSE instance;

    // The first call builds the instance, and every later call returns that same object while
    // ignoring its own arguments. The constructor rejects any null argument with
    // IllegalArgumentException, so a failed first call leaves instance null and the next call
    // tries again.
    public static SmartIdTSE getInstance(Context context,
                                         ExternalResourceAccess externalAccess,
                                         AlarmAccess alarmAccess,
                                         WallClock clock,
                                         LogAccess logAccess) {
        // Double locking idiom, don't oversynchronize!
        //noinspection DoubleCheckedLocking
        if (instance == null) {
            synchronized (SmartIdTSE.class) {
                if (instance == null) {
                    instance = new SmartIdTSE(context, externalAccess, alarmAccess, clock, logAccess);
                }
            }
        }
        return instance;
    }

    private final ResourceAccess resourceAccess;

    LogAccess log = Log.getInstance(this);

    private final CryptoLib cryptoLib;

    private boolean allowHttp;
    private long maxAutomaticRetryBackoff;
    private long minInteractiveRequestRetryDelay;
    private int prngTestLoopCount;
    private boolean prngTestSuppressFailure;
    private long refreshCloneDetectionInterval;
    // Volatile because TSEResourceAccess.setHammerTimeEventTimestamp writes it and other threads
    // read it through getLastHammerTimeEventTimestamp without a lock.
    private volatile long lastHammerTimeEventTimestamp;

    private String apiBaseUrl;
    private ArrayList<Pair<String, String>> apiPins;
    private ArrayList<KTKPublicKey> szKtkPublicKeys;

    private TSEAPI tseApi;

    private PowerManager.WakeLock wakeLock;

    // Writes happen only inside initializeTSE, which holds initLock. Reads through
    // isInitializeTSEDone also take initLock, so a reader waits while an initialization is
    // running.
    private volatile boolean initialized;
    private final Object initLock = new Object();

    private KeyManager keyManager;
    private KeyStateManager keyStateManager;

    // Maps listener tags to listeners. Every access in this class synchronizes on the map. Because
    // WeakHashMap holds its keys weakly, an entry can disappear once its tag string is no longer
    // referenced anywhere else.
    private final WeakHashMap<String, TSEListener> listeners = new WeakHashMap<String, TSEListener>();

    private final TSEListenerAccess listenerAccess;
    private final ExternalResourceAccess externalAccess;
    final Context appContext;
    private final TSEAlarmAccess alarmAccess;
    final WallClock clock;

    // Checks all five collaborators before touching any of them, then builds the crypto library
    // from the application context rather than the passed context. It also registers
    // TSEAlarmHandler, so alarms can arrive before initializeTSE has run; dispatchAlarm handles
    // that case.
    private SmartIdTSE(Context context,
                       ExternalResourceAccess externalAccess,
                       AlarmAccess alarmAccess,
                       WallClock clock,
                       LogAccess logAccess) {
        if (context == null) {
            throw new IllegalArgumentException("Context can't be null!");
        }
        if (logAccess == null) {
            throw new IllegalArgumentException("LogAccess can't be null!");
        }
        if (alarmAccess == null) {
            throw new IllegalArgumentException("AlarmAccess can't be null!");
        }
        if (externalAccess == null) {
            throw new IllegalArgumentException("ExternalAccess can't be null!");
        }
        if (clock == null) {
            throw new IllegalArgumentException("ClockAccess can't be null!");
        }
        // Installs the logging backend before the rest of construction so that collaborators
        // created below log through the caller's LogAccess.
        Log.setImpl(logAccess);
        this.appContext = context.getApplicationContext();
        this.cryptoLib = CryptoLib.newInstance().setAndroidDefaults(appContext);
        this.resourceAccess = new TSEResourceAccess();
        this.listenerAccess = new TSEListenerAccess();
        this.alarmAccess = new TSEAlarmAccess(alarmAccess);
        this.alarmAccess.addAlarmHandler(new TSEAlarmHandler());
        this.externalAccess = externalAccess;
        this.clock = clock;
    }

    ////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////
    ////  PUBLIC                                            ////
    ////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////

    public static final String CERTIFICATE_TYPE_QUALIFIED = "QUALIFIED";
    public static final String CERTIFICATE_TYPE_ADVANCED = "ADVANCED";

    // This and the other member-less annotations are kept only in source. They mark which of the
    // string constants above a parameter or field is expected to hold.
    @Retention(RetentionPolicy.SOURCE)
    public @interface AccountKeyCertificateType {
    }

    public static final String ACCOUNT_KEY_STATUS_OK = "OK";
    public static final String ACCOUNT_KEY_STATUS_LOCKED = "LOCKED";
    public static final String ACCOUNT_KEY_STATUS_EXPIRED = "EXPIRED";
    public static final String ACCOUNT_KEY_STATUS_REVOKED = "REVOKED";
    public static final String ACCOUNT_KEY_STATUS_IN_PREPARATION = "IN_PREPARATION";

    @Retention(RetentionPolicy.SOURCE)
    public @interface AccountKeyStatusI {
    }

    public static final String ACCOUNT_KEY_TYPE_SIGNATURE = "SIGNATURE";
    public static final String ACCOUNT_KEY_TYPE_AUTHENTICATION = "AUTHENTICATION";

    @Retention(RetentionPolicy.SOURCE)
    public @interface AccountKeyType {
    }

    public static final String ACCOUNT_STATUS_ENABLED = "ENABLED";
    public static final String ACCOUNT_STATUS_DISABLED = "DISABLED";

    @Retention(RetentionPolicy.SOURCE)
    public @interface AccountStatus {
    }

    /**
     * Indicates that the data encoding is JWE
     */
    public static final String DATA_ENCODING_TYPE_JWE = "JWE";

    @Retention(RetentionPolicy.SOURCE)
    public @interface DataEncodingType {
    }


    // Throws NoSuchKeysException from KeyManager when no key exists for keyId.
    public void addKeyMaterialValuesForServer(String keyId,
                                              KeyMaterialApplier applier) throws NoSuchKeysException {
        ensureInitialized();
        keyManager.applyKeyMaterial(keyId, applier);
    }

    public void checkLocalPendingState(String keyId, String listenerTag, CheckLocalPendingStateListener listener) {
        ensureInitialized();
        keyStateManager.checkLocalPendingState(keyId, listenerTag, listener);
    }

    public void confirmTransaction(String keyId,
                                   String listenerTag,
                                   String appData,
                                   String appVersion,
                                   String platform,
                                   String ipAddress,
                                   String geoLatitude,
                                   String geoLongitude,
                                   ConfirmTransactionListener listener) {
        ensureInitialized();
        log.d("confirmTransaction - " + keyId);
        // Tags the request with the trigger value "external" to separate caller-started
        // confirmations from those started by alarms ("internal-alarm") or setup
        // ("internal-setup").
        keyStateManager.confirmTransaction(keyId, listenerTag, appData, appVersion, platform, ipAddress, geoLatitude, geoLongitude, Util.addXSplitKeyTriggerExtra(new Bundle(), "external"), listener);
    }

    public String consumeFreshnessToken(String keyId) throws StorageException {
        ensureInitialized();
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (cryptoLib) {
            if (TextUtils.isEmpty(keyId)) {
                return null;
            }
            // The token is stored under the key state id derived from keyId, not under keyId
            // itself.
            return keyManager.consumeFreshnessToken(resourceAccess.getKeyStateIdByKeyId(keyId));
        }
    }

    /**
     * Create an API interface using the endpoint API URL set in the tse.properties asset file
     *
     * @param clazz the API interface class
     * @param <T>   The type of the API interface class
     * @return an implementation of the API interface
     */
    public <T> T createAPI(Class<T> clazz) {
        ensureInitialized();
        return tseApi.createAPI(clazz);
    }

    /**
     * Create a new request client configured with the base URL, HTTP setting and pins
     * from tse.properties
     *
     * @return a new {@link OkHttpClient.Builder} instance
     * @throws IOException when creating the client fails
     */
    public OkHttpClient.Builder createRequestClient() throws IOException {
        ensureInitialized();
        // Builds a fresh client from the same base URL, HTTP flag and pins that initializeTSE gave
        // to tseApi.
        return TSEAPI.createRequestClient(appContext, apiBaseUrl, allowHttp, apiPins);
    }

    /**
     * Deletes the key and its associated data from the internal storage
     * and clears its key state solve alarm.
     *
     * @param keyId the keyId of the key to be removed
     * @throws StorageException when storage operation failure
     */
    public void deleteKeyAndRelatedObjects(String keyId) throws StorageException {
        ensureInitialized();
        // If deletion throws StorageException, the solve alarm for this key's state is not
        // cleared.
        keyManager.deleteKeyAndRelatedObjects(keyId);
        alarmAccess.clearKeyStateSolveAlarm(resourceAccess.getKeyStateIdByKeyId(keyId));
    }

    /**
     * Deletes both keys and their associated data from the internal storage.
     *
     * @param signatureKeyId      the keyId of the signature key to be removed
     * @param authenticationKeyId the keyId of the authentication key to be removed
     * @throws StorageException when storage operation failure
     */
    public void deleteKeysAndRelatedObjects(String signatureKeyId, String authenticationKeyId) throws StorageException {
        ensureInitialized();
        // Deletes in order. A StorageException on the signature key leaves the authentication key
        // untouched.
        deleteKeyAndRelatedObjects(signatureKeyId);
        deleteKeyAndRelatedObjects(authenticationKeyId);
    }

    /**
     * Encrypt the key; the result is given to the listener.
     *
     * @param tag               identifier of the listener
     * @param keyReference      identifier of the key to be encrypted
     * @param pin               the PIN the key is encrypted with
     * @param ktkSzId           identifier of the remote service's key transport key
     * @param listener          the listener that will receive the result
     */
    public void encryptKey(String tag,
                           String keyReference,
                           String pin,
                           String ktkSzId,
                           EncryptKeyListener listener) {
        ensureInitialized();
        keyManager.encryptKey(tag, keyReference, pin, ktkSzId, listener);
    }

    /**
     * Generates a Diffie-Hellman key pair for the TSE owned key.
     *
     * @param tag identifier of the listener
     * @param keyReference identifier of the key
     * @param listener the listener that will receive the result
     */
    public void generateDiffieHellmanKeyPairForTSEKey(String tag,
                                                      String keyReference,
                                                      GenerateDiffieHellmanKeyPairListener listener) {
        ensureInitialized();
        keyManager.generateDiffieHellmanKeyPair(tag, keyReference, listener);
    }


    /**
     * Generates the keys; the result is given to the listener.
     *
     * @param tag                    identifier of the listener
     * @param keyCount               how many keys to generate
     * @param keyLengthBits          key length in bits
     * @param publicExponent         public exponent
     * @param keyLengthBytes         key length in whole bytes
     * @param listener               the listener that will receive the result
     */
    public void generateKeys(String tag,
                             int keyCount,
                             int keyLengthBits,
                             BigInteger publicExponent,
                             int keyLengthBytes,
                             GenerateKeysListener listener) {
        ensureInitialized();
        // Passes the shared clock along so key generation uses the same time source as the rest of
        // the engine.
        keyManager.generateKeys(tag,
                keyCount,
                keyLengthBits,
                publicExponent,
                keyLengthBytes,
                clock,
                listener);
    }


    public String generateVerificationCode(String accountUUID) {
        ensureInitialized();
        return cryptoLib.generateVerificationCode(accountUUID);
    }

    public long getAutomaticRequestRetryDelay(int retry) {
        ensureInitialized();
        // Uses the backoff cap from tse.properties; computeRetryDelay shows the curve.
        return computeRetryDelay(retry, maxAutomaticRetryBackoff);
    }

    /**
     * @param keyId the keyId for which to get the PIN1 length
     * @return the PIN1 length
     * @throws NoSuchKeysException
     */
    public int getKeyPinLength(String keyId) throws NoSuchKeysException {
        ensureInitialized();
        return keyManager.getKeyPinLength(keyId);
    }

    /**
     * Set by szKTKPublicKeys value in tse.properties file
     *
     * @param keyID the SZ id to look up
     * @return key ids of the known server keys for this SZ id, empty if none
     */
    public ArrayList<String> getKnownServerKeys(String keyID) {
        // Has no initialization check. Before initializeTSE has parsed the keys, szKtkPublicKeys
        // is null and the result is empty. getKtkPublicKeysById stops at the first match, so the
        // list never holds more than one id.
        ArrayList<String> knownServerKeys = new ArrayList<String>();
        ArrayList<KTKPublicKey> keyObjects = getKtkPublicKeysById(keyID);
        for (int i = 0; i < keyObjects.size(); i++) {
            knownServerKeys.add(keyObjects.get(i).getKeyId());
        }
        return knownServerKeys;
    }


    public TestResult[] getPRNGTestResult() {
        ensureInitialized();
        return keyManager.getPRNGTestResult();
    }

    /**
     * @param rpcCallback {@link RPCCallback} instance to be initialized
     */
    public void initializeAPICallback(RPCCallback rpcCallback) {
        ensureInitialized();
        // The initialization check runs before the null check, so an uninitialized engine throws
        // InitializationNotCompletedException even when the callback is null.
        if (rpcCallback == null) {
            throw new IllegalArgumentException("RPCCallback can't be null");
        }
        rpcCallback.initCallback(clock, listenerAccess);
    }


    /**
     * Initialize the keys and key states
     *
     * @param listenerTag         the tag to be handed out via the listener
     * @param signatureKeyId      the signature key id
     * @param authenticationKeyId the authentication key id
     * @param registrationToken   the registrationToken
     * @param pin1                PIN1 value
     * @param keyData             the {@link KeyData}
     * @param listener            the listener that will receive the result
     */
    public void initializeKeyAndKeyStates(String listenerTag,
                                          String signatureKeyId,
                                          String authenticationKeyId,
                                          String registrationToken,
                                          String pin1,
                                          KeyData keyData,
                                          InitializeKeyAndKeyStatesListener listener) {
        ensureInitialized();
        keyManager.initializeKeyAndKeyStates(listenerTag,
                signatureKeyId,
                authenticationKeyId,
                registrationToken,
                pin1,
                keyData,
                listener);
    }

    /**
     * Initializes the TSE library instance
     * <p/>
     * Must be called prior to calling any other methods in this library
     *
     * @throws InitTSEException error in initialize
     */
    public void initializeTSE() throws InitTSEException {
        // Holding initLock for the whole run makes concurrent initializeTSE calls run one after
        // another. It also makes isInitializeTSEDone, and so ensureInitialized, wait until this
        // run ends.
        synchronized (initLock) {
            // error code of the step that failed, 0 for the other steps
            long step = 0L;
            try {
                log.d("initializeTSE - thread start");
                // Clears the flag first, so a repeated initialization that fails leaves the engine
                // marked uninitialized instead of keeping the old state.
                setInitialized(false);
                log.d("initService - reading props ..");
                // Each guarded step sets step to its own error code and resets it to 0 once done,
                // so InitTSEException reports which step failed. A failure in an unguarded step,
                // such as API creation, reports 0.
                step = 1014L;
                parseProperties();
                step = 0L;
                log.d("initService - doing PRNG fixes ..");
                step = 1023L;
                PRNGFixes.apply();
                step = 0L;
                log.d("initializeTSE - creating KeyManager ..");
                // Needs to be created first so the state workers have one if needed!
                keyManager = KeyManager.getInstance(resourceAccess, listenerAccess, alarmAccess, cryptoLib, cryptoLib, cryptoLib, cryptoLib, cryptoLib, clock);
                log.d("initService - upgrading storage ..");
                step = 1024L;
                // getStorageVersion prefers the version saved in storage and falls back to the one
                // the app reports. The target is always DEFAULT_STORAGE_VERSION.
                handleUpgrade(getStorageVersion(), DEFAULT_STORAGE_VERSION);
                step = 0L;
                log.d("initializeTSE - creating the API interface ..");
                // Created only after parseProperties, because it consumes apiBaseUrl, allowHttp
                // and apiPins.
                tseApi = TSEAPI.createNewInstance(appContext, apiBaseUrl, allowHttp, apiPins, resourceAccess, clock);
                log.d("initializeTSE - starting up stuff ..");
                // Needs the service from tseApi and the keyManager built above, so this order
                // cannot change.
                keyStateManager = KeyStateManager.getInstance(resourceAccess, tseApi.getService(), listenerAccess, keyManager, alarmAccess, cryptoLib, cryptoLib, cryptoLib, cryptoLib, externalAccess, clock);

                // Only logs each job transition; no other state changes here.
                keyStateManager.setListener(new StateWorkerJobListener() {

                    @Override
                    public void onJobCompleted(String jobId) {
                        log.d("KeyStateManager onJobCompleted: " + jobId);
                    }

                    @Override
                    public void onJobDequeued(String jobId) {
                        log.d("KeyStateManager onJobDequeued: " + jobId);
                    }

                    @Override
                    public void onJobQueued(String jobId) {
                        log.d("KeyStateManager onJobQueued: " + jobId);
                    }

                    @Override
                    public void onJobStarted(String jobId) {
                        log.d("KeyStateManager onJobStarted: " + jobId);
                    }
                });

                // Set only once every step above has succeeded. Any Throwable skips it and leaves
                // the engine uninitialized.
                setInitialized(true);
            } catch (Throwable t) {
                log.e("initializeTSE", t);
                // Wraps every failure, including Errors, keeping only the message and the step
                // code.
                throw new InitTSEException(step, t.getMessage());
            }

            // Passed - do implementation dependant non-critical stuff

            try {
                // Runs after the flag is set, so the post steps can use key managers that need
                // initialization. The flag is not reset if they fail; an Error is logged here
                // instead of being rethrown.
                postInitTSE();
            } catch (Error e) {
                log.e("initializeTSE - postInitTSE", e);
            }
        }
    }

    /**
     * @return true if TSE is initialized
     */
    public boolean isInitializeTSEDone() {
        synchronized (initLock) {
            return initialized;
        }
    }

    /**
     * @return true if App Instance & Password are loaded
     */
    public boolean isDeviceRegistrationDone() {
        ensureInitialized();
        // Registration counts as done only when both the app instance id and the password load as
        // non-empty strings. Both storage ids contain the device fingerprint, so a changed
        // fingerprint reads as not registered.
        boolean result = !TextUtils.isEmpty(loadStoredString(resourceAccess.getAppInstanceStorageId())) &&
                !TextUtils.isEmpty(loadStoredString(resourceAccess.getPasswordStorageId()));
        return result;
    }

    /**
     * @param listenerTag the tag
     */
    public void removeListener(String listenerTag) {
        // A null or empty tag is ignored. Removing an unknown tag does nothing.
        if (TextUtils.isEmpty(listenerTag)) {
            return;
        }
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (listeners) {
            listeners.remove(listenerTag);
        }
    }

    public void requestNewFreshnessToken(final String listenerTag,
                                         final String keyId,
                                         final String accountUUID,
                                         final String accountKeyType,
                                         NewFreshnessTokenListener listener) {
        ensureInitialized();
        log.d("requestNewFreshnessToken - accountUUID: " + accountUUID + ", keyType: " + accountKeyType);
        // The listener is registered under its tag before the call is queued, because the
        // callbacks look it up by tag instead of keeping a direct reference.
        setListener(listenerTag, listener);
        NewFreshnessTokenParams params = new NewFreshnessTokenParams();
        params.setAccountUUID(accountUUID);
        params.setKeyType(accountKeyType);
        RPCRequest request = new RPCRequest("getFreshnessToken", params);
        Call<RPCResponse<NewFreshnessTokenResult>> call = tseApi.getService().getNewFreshnessToken("external", request);
        call.enqueue(new RPCCallbackNonUIThread<RPCResponse<NewFreshnessTokenResult>>(request, SmartIdTSE.this) {
            @Override
            public boolean onValidate(Call<RPCResponse<NewFreshnessTokenResult>> call, Response<RPCResponse<NewFreshnessTokenResult>> response) {
                // A response passes only if the body and its result exist and the result reports
                // itself as valid. Otherwise onSuccess is not the path taken.
                return response != null &&
                        response.body() != null &&
                        response.body().getResult() != null &&
                        response.body().getResult().isValid();
            }

            @Override
            public void onSuccess(Call<RPCResponse<NewFreshnessTokenResult>> call, Response<RPCResponse<NewFreshnessTokenResult>> response) {
                try {
                    // Stores the token before notifying anyone. If storing fails, the listener
                    // receives the StorageException as a TSEError instead of a success.
                    SmartIdTSE.this.updateFreshnessToken(keyId, response.body().getResult().getFreshnessToken());
                } catch (StorageException e) {
                    SmartIdTSE.this.log.e("requestNewFreshnessToken", e);
                    SmartIdTSE.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SmartIdTSE.this.notifyError(listenerTag,
                                    SmartIdTSE.this.getListener(listenerTag, true, NewFreshnessTokenListener.class),
                                    TSEError.from(appContext, clock, e));
                        }
                    });
                    return;
                }
                SmartIdTSE.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Passing true removes the listener from the map, so a tag gets only one
                        // callback. If the tag was removed or replaced by a listener of another
                        // type, nothing is called.
                        NewFreshnessTokenListener listener = SmartIdTSE.this.getListener(listenerTag, true, NewFreshnessTokenListener.class);
                        if (listener != null) {
                            listener.onNewFreshnessTokenSuccess(listenerTag, new NewFreshnessTokenResp(listenerTag));
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<RPCResponse<NewFreshnessTokenResult>> call, RPCError error, Throwable t) {
                // Network and RPC failures become a TSEError built from both the RPCError and the
                // Throwable, and are delivered on the main looper like successes.
                SmartIdTSE.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SmartIdTSE.this.notifyError(listenerTag,
                                SmartIdTSE.this.getListener(listenerTag, true, NewFreshnessTokenListener.class),
                                TSEError.from(appContext, clock, error, t));
                    }
                });
            }
        });
    }

    public void retryLocalPendingState(String keyId, String listenerTag, TSEListener listener) {
        ensureInitialized();
        // Passes the listener's runtime class, or null when no listener is given, to
        // KeyStateManager's helpers. The tag and listener they return are what
        // retryLocalPendingState actually receives.
        keyStateManager.retryLocalPendingState(keyStateManager.createSystemListenerTagIfNeeded(keyId, listenerTag, listener != null ? listener.getClass() : null), listenerTag, keyStateManager.chainSystemListenerIfNeeded(listenerTag, listener, listener != null ? listener.getClass() : null));
    }

    /**
     * Save device credentials to storage
     * <p/>
     * Use {@link #isDeviceRegistrationDone()}
     * to check if this information is already loaded!
     *
     * @param appInstanceId Application Instance ID to save
     * @param password      Password to save
     * @throws StorageException when storage operation failure
     */
    public void setDeviceCredentials(String appInstanceId, String password) throws StorageException {
        ensureInitialized();
        // Stores under the same fingerprint-based ids that isDeviceRegistrationDone reads. If the
        // second store throws, the app instance id has already been written.
        cryptoLib.storeData(resourceAccess.getAppInstanceStorageId(), appInstanceId);
        cryptoLib.storeData(resourceAccess.getPasswordStorageId(), password);
    }

    /**
     * @param listenerTag the tag
     * @param tseListener the TSEListener
     */
    public void setListener(String listenerTag, TSEListener tseListener) {
        log.d("setListener: " + listenerTag + ", listener: " + tseListener);
        if (TextUtils.isEmpty(listenerTag)) {
            return;
        }
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (listeners) {
            // Passing a null listener removes the tag. The nested lock in removeListener is taken
            // again by the same thread, which Java allows.
            if (tseListener == null) {
                removeListener(listenerTag);
            } else {
                listeners.put(listenerTag, tseListener);
            }
        }
    }

    public void submitClientSecondPart(String keyId,
                                       String listenerTag,
                                       String verificationCode,
                                       String appData,
                                       String appVersion,
                                       SubmitClientSecondPartListener listener) {
        ensureInitialized();
        log.d("submitClientSecondPart - " + keyId);
        // Unlike retryLocalPendingState, this always passes SubmitClientSecondPartListener.class
        // to the helpers, whatever listener object is given.
        keyStateManager.submitClientSecondPart(
                keyStateManager.createSystemListenerTagIfNeeded(keyId, listenerTag, SubmitClientSecondPartListener.class),
                listenerTag,
                verificationCode,
                appData,
                appVersion,
                Util.addXSplitKeyTriggerExtra(new Bundle(), "external"),
                keyStateManager.chainSystemListenerIfNeeded(listenerTag, listener, SubmitClientSecondPartListener.class));
    }

    public void updateFreshnessToken(String keyId, String freshnessToken) throws StorageException {
        ensureInitialized();
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (cryptoLib) {
            // An empty key id or token makes this a silent no-op. The lock on cryptoLib keeps the
            // update from interleaving with consumeFreshnessToken.
            if (TextUtils.isEmpty(keyId) || TextUtils.isEmpty(freshnessToken)) {
                return;
            }
            keyManager.updateFreshnessToken(resourceAccess.getKeyStateIdByKeyId(keyId), freshnessToken);
            log.d("updateFreshnessToken - updated the freshnessToken for " + keyId);
        }
    }

    /**
     * @param signatureKeyId            signature key id
     * @param authenticationKeyId       authentication key id
     * @param authenticationKeyTransfer the {@link KeyData}
     * @param listener                  listener the response will be passed to
     */
    public void validateKeyCreationResponse(String signatureKeyId,
                                            String authenticationKeyId,
                                            KeyData authenticationKeyTransfer,
                                            ValidateKeyCreationResponseListener listener) {
        ensureInitialized();
        keyManager.validateKeyCreationResponse(signatureKeyId,
                authenticationKeyId,
                authenticationKeyTransfer,
                listener);
    }

    /**
     * @param listenerTag  the listener tag
     * @param pinLengthIn the pin info
     * @param listener    listener the response is given with
     */
    public void validatePins(String listenerTag,
                             ArrayList<PinInfo> pinLengthIn,
                             ValidatePinListener listener) {
        ensureInitialized();
        keyManager.validatePins(listenerTag, pinLengthIn, listener);
    }

    public String getVersion() {
        return "10.3.3_RELEASE";
    }
    ////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////
    ////  PRIVATE                                           ////
    ////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////

    private static final String TSEPROPS_FILENAME = "tse.properties";
    private static final String PROP_BASE_URL = "baseUrl";
    private static final String PROP_ALLOW_HTTP = "allowHTTP";
    private static final String PROP_MAX_AUTOMATIC_RETRY_BACKOFF = "maxAutomaticRetryBackoff";
    private static final String PROP_MIN_INTERACTIVE_REQUEST_DELAY = "minInteractiveRequestRetryDelay";
    private static final String PROP_REFRESH_CLONE_DETECTION_INTERVAL = "refreshCloneDetectionInterval";
    private static final String PROP_PINS = "pins";
    private static final String PROP_SZ_KTK_PUBLIC_KEYS = "szKTKPublicKeys";
    private static final String PROP_PRNG_TEST_LOOP_COUNT = "prngTestLoopCount";
    private static final String PROP_PRNG_TEST_SUPPRESS_FAILURE = "prngTestSuppressFailure";

    private static final String TAG_TSE_STORAGE_VERSION = "ee.talrolor.smartid.TAG_TSE_STORAGE_VERSION";
    // The only storage version handleUpgrade accepts as a target. A clean install writes it
    // directly.
    private static final int DEFAULT_STORAGE_VERSION = 5;

    // These templates take one argument: the device fingerprint for the per-device ids, and the
    // key id or key state id for the per-key ones.
    private static final String TAG_APP_INSTANCE_ID = "ee.talrolor.smartid.APP_INSTANCE_ID_DATA_%1$s";
    private static final String TAG_PASSWORD = "ee.talrolor.smartid.APP_PASSWORD_DATA_%1$s";
    private static final String TAG_ENCRYPTED_KEYS = "ee.talrolor.smartid.APP_ENCRYPTED_KEYS_ID_%1$s";
    private static final String TAG_FRESHNESS_TOKEN = "ee.talrolor.smartid.APP_FRESHNESS_TOKEN_KEY_STATE_ID_%1$s";
    private static final String TAG_KEYSTATE = "ee.talrolor.smartid.APP_KEY_STATE_FOR_KEY_ID_%1$s";
    private static final String TAG_KEYSTATE_META = "ee.talrolor.smartid.APP_KEY_STATE_META_FOR_KEY_STATE_ID_%1$s";
    private static final String TAG_LAST_PRNG_TEST_RESULT = "APP_LAST_PRNG_TEST_RESULT_%1$s";

    private void ensureInitialized() {
        // Goes through isInitializeTSEDone, so during a running initializeTSE the caller blocks
        // until it finishes and then either proceeds or throws.
        if (!isInitializeTSEDone()) {
            log.e("throwIfNoInit: Init not yet done!");
            throw new InitializationNotCompletedException("SmartIdTSE not initialized. Did you call SmartIdTSE.initializeTSE() first?");
        }
    }

    private void storeStorageVersion(int storageVersion) throws StorageException {
        cryptoLib.storeData(TAG_TSE_STORAGE_VERSION, storageVersion);
    }

    private void handleRefreshCloneDetectionAlarm(Bundle extras) {
        // Reschedules the next refresh before checking initialization, so the periodic chain keeps
        // going even when this run is skipped.
        try {
            alarmAccess.setRefreshCloneDetectionAlarm();
        } catch (StorageException e) {
            log.e("handleRefreshCloneDetectionAlarm", e);
        }
        if (!isInitializeTSEDone()) {
            log.e("handleRefreshCloneDetectionAlarm: Init not done yet, aborting!");
            return;
        }
        // Every handler holds a partial wake lock around its work, passing 120000 as the timeout,
        // and releases it in finally, so an exception cannot leave it held.
        Util.acquireWakeLock(getWakeLock(), 120000L);
        try {
            log.d("handleRefreshCloneDetectionAlarm");
            keyStateManager.updateCloneDetectionForAllKeys(extras);
        } catch (Throwable t) {
            log.e("handleRefreshCloneDetectionAlarm", t);
        } finally {
            Util.releaseWakeLock(getWakeLock());
        }
    }

    private void setRefreshCloneDetectionScheduled(boolean isScheduled) throws StorageException {
        setActionDoneForThisInstall(refreshCloneDetectionDigestKey(), isScheduled);
    }

    private boolean isActionDoneForThisInstall(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        String digest = loadStoredString(key);
        // An action counts as done only if the stored value is non-empty and equal to the current
        // Util.getApkDigestSha256 result. When that digest changes, every stored flag reads as not
        // done without being cleared.
        boolean upgraded = !TextUtils.isEmpty(digest) && TextUtils.equals(digest, Util.getApkDigestSha256(appContext, cryptoLib));
        log.d("isActionDoneForThisInstall - key: " + key + ", " + "isDone: " + upgraded);
        return upgraded;
    }

    private int getStorageVersion() {
        // A value saved earlier by storeStorageVersion wins. Only when none is stored does the
        // app's own value decide.
        Integer value = cryptoLib.retrieveData(TAG_TSE_STORAGE_VERSION, new TypeToken<Integer>() {
        }.getType());
        if (value == null) {
            value = externalAccess.getAppStorageVersion();
        }
        return value;
    }

    private void handleRefreshCloneDetectionSingleKeyAlarm(String keyStateId) {
        if (!isInitializeTSEDone()) {
            log.e("handleRefreshCloneDetectionSingleKeyAlarm: Init not done yet, aborting!");
            return;
        }
        Util.acquireWakeLock(getWakeLock(), 120000L);
        try {
            log.d("handleRefreshCloneDetectionSingleKeyAlarm");
            // Targets one key state and tags the work "internal-alarm", unlike the all-keys
            // refresh, which takes its extras from the caller.
            keyStateManager.updateCloneDetectionForKeyState(keyStateId, Util
                    .addXSplitKeyTriggerExtra(new Bundle(), "internal-alarm"));
        } catch (Throwable t) {
            log.e("handleRefreshCloneDetectionSingleKeyAlarm", t);
        } finally {
            Util.releaseWakeLock(getWakeLock());
        }
    }

    private void setPostBootKeyStateCheckDone(boolean isDone) throws StorageException {
        setActionDoneForThisInstall(postBootKeyStateCheckDigestKey(), isDone);
    }

    private void handleKeyStateSolveAlarm(String keyStateId) {
        if (!isInitializeTSEDone()) {
            log.e("handleKeyStateSolveAlarm - initService is not called, aborting ..");
            return;
        }
        // Without a target id there is no key state to check, so the alarm is dropped after the
        // init check.
        if (TextUtils.isEmpty(keyStateId)) {
            log.e("handleKeyStateSolveAlarm - no EXTRA_ALARM_TARGET_ID, aborting ..");
            return;
        }
        Util.acquireWakeLock(getWakeLock(), 120000L);
        try {
            log.d("handleKeyStateSolveAlarm: init done, calling retryKeyStateSolve..");

            keyStateManager.checkKeyState(keyStateId, Util.addXSplitKeyTriggerExtra(new
                    Bundle(), "internal-alarm"));
        } catch (Throwable t) {
            log.e("handleKeyStateSolveAlarm", t);
        } finally {
            Util.releaseWakeLock(getWakeLock());
        }
    }

    private boolean hasStorageVersion() {
        Integer version = cryptoLib.retrieveData(TAG_TSE_STORAGE_VERSION, new TypeToken<Integer>() {
        }.getType());
        return version != null;
    }

    private PowerManager.WakeLock getWakeLock() {
        // Created lazily on first use and reused afterwards. It stays null when the system has no
        // PowerManager service.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            wakeLock = (pm != null ? pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ee.talrolor.smartid.tse.WAKELOCK_KEY_FOR_SMARTIDTSE") : null);
        }
        return wakeLock;
    }

    private ArrayList<KTKPublicKey> getKtkPublicKeysById(String id) {
        ArrayList<KTKPublicKey> resultList = new ArrayList<KTKPublicKey>();
        // Matches on the SZ id. Because of the break, a second configured key with the same SZ id
        // is never returned.
        if (szKtkPublicKeys != null && szKtkPublicKeys.size() > 0) {
            for (KTKPublicKey ktkPublicKey : szKtkPublicKeys) {
                if (TextUtils.equals(id, ktkPublicKey.getSzId())) {
                    resultList.add(ktkPublicKey);
                    // only the first match is used
                    break;
                }
            }
        }
        return resultList;
    }

    private Properties loadProperties() throws IOException {

        Properties props = new Properties();
        InputStream is = null;

        // Any failure to open or read the asset becomes an IOException with a localized message
        // naming the file. The stream is closed in every case.
        try {

            is = appContext.getAssets().open(TSEPROPS_FILENAME);
            props.load(is);

        } catch (IOException e) {
            throw new IOException(appContext.getString(R.string.err_failed_to_load_properties_from_x, TSEPROPS_FILENAME));
        } finally {
            Util.closeClosable(is);
        }
        return props;
    }

    private void parseProperties() throws IOException {

        Properties props = loadProperties();

        String s;

        String propRefreshCloneDetectionInterval = null;

        // The base URL is required. A missing or whitespace-only value makes initializeTSE fail
        // with the properties step code.
        s = props.getProperty(PROP_BASE_URL);
        apiBaseUrl = s;
        if (apiBaseUrl != null) {
            apiBaseUrl = apiBaseUrl.trim();
        }
        if (TextUtils.isEmpty(apiBaseUrl)) {
            throw new IOException(appContext.getString(R.string.err_no_base_url, TSEPROPS_FILENAME));
        }
        log.d("parseProperties - propAPIBaseUrl: " + apiBaseUrl);

        // Boolean.parseBoolean gives true only for "true" in any case, so a missing or misspelled
        // value means false. Util.validateBaseUrlParams checks the URL against that flag before
        // the field is set.
        boolean propAllowHttp = Boolean.parseBoolean(props.getProperty(PROP_ALLOW_HTTP));
        Util.validateBaseUrlParams(appContext, apiBaseUrl, propAllowHttp);
        allowHttp = propAllowHttp;
        log.d("parseProperties - propAllowHttp: " + allowHttp);

        String propMaxAutomaticRetryBackoff = null;
        try {
            propMaxAutomaticRetryBackoff = props.getProperty(PROP_MAX_AUTOMATIC_RETRY_BACKOFF);
            // An empty value falls back to 18000000 ms (5 hours), and negatives clamp to 0. For
            // example, "-5" gives 0, while "abc" throws an IOException that quotes "abc".
            maxAutomaticRetryBackoff = Math.max(!TextUtils.isEmpty(propMaxAutomaticRetryBackoff) ? Long.parseLong(propMaxAutomaticRetryBackoff) : 18000000L, 0L);
            log.d("parseProperties - propMaxAutomaticRetryBackoff: " + maxAutomaticRetryBackoff + " ms");
        } catch (NumberFormatException e) {
            throw new IOException(appContext.getString(R.string.err_invalid_automatic_backoff_value, TSEPROPS_FILENAME, String.valueOf(propMaxAutomaticRetryBackoff)));
        }

        String propMinInteractiveRequestRetryDelay = null;
        try {
            propMinInteractiveRequestRetryDelay = props.getProperty(PROP_MIN_INTERACTIVE_REQUEST_DELAY);
            // Defaults to 5000 ms with a floor of 0. TSEResourceAccess exposes it as the minimum
            // interactive request delay.
            minInteractiveRequestRetryDelay = Math.max(!TextUtils.isEmpty(propMinInteractiveRequestRetryDelay) ? Long.parseLong(propMinInteractiveRequestRetryDelay) : 5000L, 0L);
            log.d("parseProperties - propMinInteractiveRequestRetryDelay: " + minInteractiveRequestRetryDelay + " ms");
        } catch (NumberFormatException e) {
            throw new IOException(appContext.getString(R.string.err_invalid_interactive_delay, TSEPROPS_FILENAME, String.valueOf(propMinInteractiveRequestRetryDelay)));
        }
        try {
            propRefreshCloneDetectionInterval = props.getProperty(PROP_REFRESH_CLONE_DETECTION_INTERVAL);
            // Defaults to 604800000 ms and is never below 30000 ms. For example, "1000" becomes
            // 30000. The alarm set by setRefreshCloneDetectionAlarm uses this value.
            refreshCloneDetectionInterval = Math.max(!TextUtils.isEmpty(propRefreshCloneDetectionInterval) ? Long.parseLong(propRefreshCloneDetectionInterval) : 604800000L, 30000L);
            log.d("parseProperties - propRefreshCloneDetectionInterval: " + refreshCloneDetectionInterval + " ms");
        } catch (NumberFormatException e) {
            throw new IOException(appContext.getString(R.string.err_invalid_clone_detection_interval, TSEPROPS_FILENAME, String.valueOf(propRefreshCloneDetectionInterval)));
        }
        try {
            // Pins are optional: parsePins returns null for an empty value, which is kept and
            // logged as count 0. Any other failure is reported as a bad pins value.
            apiPins = parsePins(props);
        } catch (Throwable t) {
            throw new IOException(appContext.getString(R.string.err_invalid_pins_value, TSEPROPS_FILENAME));
        }
        log.d("parseProperties - propAPIPins count: " + ((apiPins != null ? String.valueOf(apiPins.size()) : "0")));

        try {
            // IOExceptions from parseSzKtkKeys keep their own message; other failures get a
            // generic one. A missing or empty key list fails too, because key lookups need at
            // least one entry.
            szKtkPublicKeys = parseSzKtkKeys(props);
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException(appContext.getString(R.string.err_invalid_sz_ktk_keys_value, TSEPROPS_FILENAME));
        }
        if (szKtkPublicKeys == null || szKtkPublicKeys.size() == 0) {
            throw new IOException(appContext.getString(R.string.err_invalid_sz_ktk_keys_value, TSEPROPS_FILENAME));
        }
        log.d("parseProperties - SZ KTK key count: " + szKtkPublicKeys.size());

        String propPRNGTestLoopCount = null;
        try {
            propPRNGTestLoopCount = props.getProperty(PROP_PRNG_TEST_LOOP_COUNT);
            // Defaults to 25 and clamps negatives to 0, so "-3" gives 0.
            prngTestLoopCount = Math.max(!TextUtils.isEmpty(propPRNGTestLoopCount) ? Integer.parseInt(propPRNGTestLoopCount) : 25, 0);
            log.d("parseProperties - propPRNGTestLoopCount: " + prngTestLoopCount);
        } catch (NumberFormatException e) {
            throw new IOException(appContext.getString(R.string.err_invalid_prng_test_loop_count, TSEPROPS_FILENAME, String.valueOf(propPRNGTestLoopCount)));
        }

        String propPRNGSuppressFailure = null;
        try {
            propPRNGSuppressFailure = props.getProperty(PROP_PRNG_TEST_SUPPRESS_FAILURE);
            // parseBoolean does not throw, so this catch is never reached for a plain string. A
            // missing value means false. Fields set earlier in this method keep their new values
            // even if a later property fails.
            prngTestSuppressFailure = Boolean.parseBoolean(propPRNGSuppressFailure);
            log.d("parseProperties - propPRNGTestSuppressFailure: " + prngTestSuppressFailure);
        } catch (Throwable t) {
            throw new IOException(appContext.getString(R.string.err_invalid_prng_suppress_failure_boolean, TSEPROPS_FILENAME, String.valueOf(propPRNGSuppressFailure)));
        }
    }

    private String refreshCloneDetectionDigestKey() {
        // Suffixing the device fingerprint makes the flag apply only to this device's storage. The
        // suffix comes from externalAccess on every call.
        return "ee.talrolor.smartid.PREF_IS_REFRESH_CLONE_DETECTION_ALARM_SCHEDULED_DIGEST_" + externalAccess.getDeviceFingerPrint();
    }

    private String postBootKeyStateCheckDigestKey() {
        return "ee.talrolor.smartid.PREF_IS_POST_BOOT_KEY_STATE_CHECK_DONE_DIGEST_" + externalAccess.getDeviceFingerPrint();
    }

    // Gives 2^(try+1) seconds, counting any try below 1 as 1, capped by maxDelay; a negative cap
    // means no cap. From try 31 on, the power is skipped and maxDelay is returned. With the
    // 18000000 default: try 0 or 1 gives 4000, try 3 gives 16000, try 13 gives 16384000, and try
    // 14 or later gives 18000000.
    static long computeRetryDelay(int currentTry, long maxDelay) {
        int exponent = Math.max(1, currentTry);
        long actualDelay = maxDelay >= 0 ? maxDelay : Long.MAX_VALUE;
        // exponential backoff of 2^(try + 1) seconds, capped by maxDelay
        if (exponent < 31) {
            actualDelay = Math.min(actualDelay, (long) (Math.pow(2.0, (exponent + 1)) * 1000));
        }
        Log.getInstance(SmartIdTSE.class).d("getAutomaticRequestRetryDelay - retry " + exponent + ", backoff: " + actualDelay);
        return actualDelay;
    }

    private boolean isRefreshCloneDetectionScheduled() {
        return isActionDoneForThisInstall(refreshCloneDetectionDigestKey());
    }

    private boolean isPostBootKeyStateCheckDone() {
        return isActionDoneForThisInstall(postBootKeyStateCheckDigestKey());
    }

    private void handleRemoveEncryptedKeysAlarm() {
        Util.acquireWakeLock(getWakeLock(), 120000L);
        try {
            log.d("handleRemoveEncryptedKeysAlarm: init done, calling retryKeyStateSolve..");
            // Runs without an init check, because dispatchAlarm calls it only when initialization
            // is done.
            keyManager.removeAllExpiredEncryptedKeys();
        } catch (Throwable t) {
            log.e("handleRemoveEncryptedKeysAlarm", t);
        } finally {
            Util.releaseWakeLock(getWakeLock());
        }
    }

    private void handleSystemShutdown() {
        Util.acquireWakeLock(getWakeLock(), 120000L);
        try {
            log.d("handleSystemShutdown");
            // Clearing both flags stores null for them, so the next postInitTSE repeats the
            // key-state check and the clone-detection refresh.
            setRefreshCloneDetectionScheduled(false);
            setPostBootKeyStateCheckDone(false);
        } catch (StorageException e) {
            log.e("handleSystemShutdown ", e);
        } catch (Throwable t) {
            log.e("handleSystemShutdown ", t);
        } finally {
            Util.releaseWakeLock(getWakeLock());
        }
    }

    /**
     * @param listenerTag    the tag
     * @param shouldForget   should forget listener if found ?
     * @param expectedMethod the expected listener class
     * @param <T>            types for the listener
     * @return instance of listener with this tag or null
     */
    @SuppressWarnings("unchecked")
    final <T extends TSEListener> T getListener(String listenerTag, boolean shouldForget, Class<T> expectedMethod) {
        log.d("getListener: " + listenerTag + ", forgetListener: " + shouldForget);
        if (TextUtils.isEmpty(listenerTag) || expectedMethod == null) {
            return null;
        }
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (listeners) {
            // Returns null both for an unknown tag and for a listener of another type; in the type
            // case the entry stays in the map even when shouldForget is true. The map is read
            // twice, under one lock.
            if (listeners.get(listenerTag) == null || !expectedMethod.isInstance(listeners.get(listenerTag))) {
                return null;
            }
            return (T) (shouldForget ? listeners.remove(listenerTag) : listeners.get(listenerTag));
        }
    }

    private void handleBootCompletedOrPackageReplaced() {
        Util.acquireWakeLock(getWakeLock(), 120000L);
        try {
            log.d("handleBootCompletedOrPackageReplaced");
            try {
                // Clears both flags first, so the two calls below run even though postInitTSE may
                // already have run for this install. A storage failure here is logged, and the
                // refresh still runs.
                setRefreshCloneDetectionScheduled(false);
                setPostBootKeyStateCheckDone(false);
            } catch (StorageException e) {
                log.e("handleBootCompletedOrPackageReplaced ", e);
            }
            // triggerKeyStateSolve marks the post-boot check done again.
            // handleRefreshCloneDetectionAlarm reschedules the alarm, which marks the refresh as
            // scheduled.
            triggerKeyStateSolve(Util.addXSplitKeyTriggerExtra(new Bundle(), "internal-setup"));
            handleRefreshCloneDetectionAlarm(Util.addXSplitKeyTriggerExtra(new Bundle(), "internal-setup"));
        } catch (Throwable t) {
            log.e("handleBootCompletedOrPackageReplaced ", t);
        } finally {
            Util.releaseWakeLock(getWakeLock());
        }
    }

    private String loadStoredString(String id) {
        return cryptoLib.retrieveData(id, new TypeToken<String>() {
        }.getType());
    }

    private ArrayList<Pair<String, String>> parsePins(Properties props) {
        String propAPIPinsValue = props.getProperty(PROP_PINS);
        // Returns null rather than an empty list when the property is absent or empty.
        if (TextUtils.isEmpty(propAPIPinsValue)) {
            return null;
        }
        ArrayList<Pair<String, String>> pinList = new ArrayList<Pair<String, String>>();
        // host1,pin1;host2,pin2
        String[] items = propAPIPinsValue.split(";");
        String s;
        for (String item : items) {
            s = item;
            String[] propItems = s.split(",");
            // String.split drops trailing empty parts, so "host," gives one part and is skipped.
            // For "h1,p1;bad;h2,p2" the result is [(h1,p1), (h2,p2)].
            if (propItems.length != 2 || TextUtils.isEmpty(propItems[0]) || TextUtils.isEmpty(propItems[1])) {
                continue; // invalid input, skip it
            }
            pinList.add(new Pair<String, String>(propItems[0].trim(), propItems[1].trim()));
        }
        return pinList;
    }

    private void postInitTSE() {
        Util.acquireWakeLock(getWakeLock(), 120000L);
        boolean refreshCloneDetectionScheduled = false;
        try {
            log.d("postInitTSE called");
            // Read before any flag is changed, so the decision below reflects the state at
            // startup.
            refreshCloneDetectionScheduled = isRefreshCloneDetectionScheduled();
            if (!isPostBootKeyStateCheckDone()) {
                try {
                    // Marks the check done before running it, so a failure inside checkKeyStates
                    // does not repeat it on the next start. A failure to store the mark does not
                    // stop the check.
                    setPostBootKeyStateCheckDone(true);
                } catch (Exception e) {
                    log.e("postInitService", e);
                }
                keyStateManager.checkKeyStates(Util.addXSplitKeyTriggerExtra(new Bundle(), "internal-setup"));
            }
            // If refresh clone detection was scheduled for this app install, don't do it again!
            if (!refreshCloneDetectionScheduled) {

                // Runs only when no refresh has been scheduled for the current digest. Scheduling
                // the alarm also sets that flag, so a later start skips this step.
                keyStateManager.updateCloneDetectionForAllKeys(Util.addXSplitKeyTriggerExtra(new Bundle(), "internal-setup"));
                try {
                    alarmAccess.setRefreshCloneDetectionAlarm();
                } catch (StorageException e) {
                    log.e("postInitService", e);
                }
            }
            // Runs on every successful start. This is why dispatchAlarm skips the removal alarm
            // when initialization has just been done for that invocation.
            keyManager.removeAllExpiredEncryptedKeys();
        } catch (Error e) {
            log.d("postInitService", e);
        } finally {
            Util.releaseWakeLock(getWakeLock());
        }
    }

    private void upgradeStorageTo(int storageVersion) throws StorageException {
        log.d("onUpgrade - versionTo: " + storageVersion);
        // Has no version cases, so any call throws CryptoRuntimeException with code 119 and a
        // message naming the version.
        switch (storageVersion) {
            default:
                throw new CryptoRuntimeException(119, appContext.getString(R.string.err_unknown_storage_upgrade_to_x, String.valueOf(storageVersion)));
        }
    }

    // Four cases. A source version of 0 with nothing stored is a clean install and just writes the
    // target. A lower stored version must be at least DEFAULT_STORAGE_VERSION, then steps up one
    // version at a time. A higher one is a downgrade and throws 132. An equal one does nothing.
    // Since the target is always DEFAULT_STORAGE_VERSION, only a clean install or an equal version
    // returns normally.
    private void handleUpgrade(int versionFrom, int versionTo) throws StorageException {
        // Install: versionFrom is 0
        if (versionFrom == 0 && versionTo == DEFAULT_STORAGE_VERSION && !hasStorageVersion()) {
            // Brand new install - no need to upgrade
            log.d("handleUpgrade: this is a clean install, no need to upgrade");
            // Just set the current version
            storeStorageVersion(versionTo);
        } else if (versionFrom < versionTo) {
            // Not a brand new install
            // Here we assume upgrade scenario
            if (versionFrom < DEFAULT_STORAGE_VERSION) {
                // Any source version below DEFAULT_STORAGE_VERSION, including a stored 0, is
                // rejected with code 132.
                throw new CryptoRuntimeException(132, appContext.getString(R.string.err_upgrade_to_mdv2_not_supported));
            }
            log.d(String.format("upgrade initiate version update from version %1$s to version %2$s", versionFrom, versionTo));
            // Note the "=" which is important!
            for (int currentVersion = versionFrom + 1; currentVersion <= versionTo; currentVersion++) {
                // Starting at versionFrom + 1 and running up to and including versionTo applies
                // each step exactly once. For example, 5 to 7 would call steps 6 and 7.
                upgradeStorageTo(currentVersion);
            }
            storeStorageVersion(versionTo);
        } else if (versionFrom != versionTo) {
            // Downgrade
            log.w(String.format("handleUpgrade: toVersion %1$s lower than fromVersion %2$s", versionTo, versionFrom));
            // Also code 132, but with a message telling the user to do a clean install.
            throw new CryptoRuntimeException(132, appContext.getString(R.string.err_storage_version_downgrade_is_not_supported_use_a_clean_install));
        } else {
            // Same version
            log.d("handleUpgrade: fromVersion and toVersion are the same, no need for upgrade");
        }
    }

    private void triggerKeyStateSolve(Bundle extras) {
        if (!isInitializeTSEDone()) {
            log.e("triggerKeyStateSolve: Init not done yet, aborting ..");
            return;
        }
        Util.acquireWakeLock(getWakeLock(), 120000L);
        log.d("triggerKeyStateSolve");
        try {
            try {
                // Marks the post-boot check done so that postInitTSE does not repeat it. A storage
                // failure here is logged and the check still runs.
                setPostBootKeyStateCheckDone(true);
            } catch (Exception e) {
                log.e("triggerKeyStateSolve", e);
            }
            keyStateManager.checkKeyStates(extras);
        } catch (Throwable t) {
            log.e("triggerKeyStateSolve", t);
        } finally {
            Util.releaseWakeLock(getWakeLock());
        }
    }

    private void notifySystemEventsListeners(final TSEError error) {
        // Posts to the main looper, so listeners are always called on the UI thread and the caller
        // does not wait for them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifySystemEventsListenersNow(error);
            }
        });

    }

    private void notifySystemEventsListenersNow(TSEError error) {
        if (error == null) {
            log.e("notifySystemEventsListeners  - error is null, aborting ..");
            return;
        }
        String listenerTag;
        TSEListener tseListener;
        log.d("notifySystemEventsListeners called, error: " + String.valueOf(error));
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (listeners) {
            // Iterates over the live key set while holding the map lock, so setListener and
            // removeListener wait until every listener has been called.
            if (listeners.size() > 0) {
                Set keys = listeners.keySet();
                Iterator iterator = keys.iterator();
                while (iterator.hasNext()) {
                    listenerTag = (String) iterator.next();
                    tseListener = listeners.get(listenerTag);
                    // Only SystemEventListener instances are notified. A listener that throws is
                    // logged, and the loop continues with the others.
                    try {
                        if (tseListener instanceof SystemEventListener) {
                            log.d("notifySystemEventsListeners - notifying listener " + listenerTag);
                            ((SystemEventListener) tseListener).onSystemErrorEvent(listenerTag, error);
                        }
                    } catch (Throwable t) {
                        log.e("notifySystemEventsListeners", t);
                    }
                }
            }
        }
    }

    // Posting to the main looper means the runnable runs later even when the caller is already on
    // the UI thread.
    final void runOnUiThread(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    final void notifyError(String listenerTag, TSEListener listener, TSEError error) {
        // A null error becomes a generic one with code 0 and the localized unknown-error text, so
        // listeners always receive a non-null TSEError.
        if (error == null) {
            error = TSEError.from(clock, 0L, appContext.getString(R.string.err_unknown));
        }

        // The checks run in a fixed order, and only the first matching type is called. A listener
        // implementing several of these interfaces gets only the earliest failure callback. A null
        // listener falls through every branch and nothing happens.
        if (listener instanceof ConfirmTransactionListener) {

            ((ConfirmTransactionListener) listener).onConfirmTransactionFailed(listenerTag, error);

        } else if (listener instanceof RefreshCloneDetectionListener) {

            ((RefreshCloneDetectionListener) listener).onRefreshCloneDetectionFailed(
                    listenerTag, error);
        } else if (listener instanceof NewFreshnessTokenListener) {

            ((NewFreshnessTokenListener) listener).onNewFreshnessTokenFailed(
                    listenerTag, error);

        } else if (listener instanceof CheckLocalPendingStateListener) {

            ((CheckLocalPendingStateListener) listener).onCheckLocalPendingStateFailed(
                    listenerTag, error);

        } else if (listener instanceof InitializeKeyAndKeyStatesListener) {

            ((InitializeKeyAndKeyStatesListener) listener).onInitializeKeyAndKeyStatesFailed(
                    listenerTag, error);

        } else if (listener instanceof ValidateKeyCreationResponseListener) {

            ((ValidateKeyCreationResponseListener) listener).onValidateKeyCreationResponseFailed(
                    listenerTag, error);

        } else if (listener instanceof EncryptKeyListener) {
            ((EncryptKeyListener) listener).onEncryptKeyFailed(listenerTag, error);
        } else if (listener instanceof GenerateKeysListener) {

            ((GenerateKeysListener) listener).onGenerateKeysFailed(
                    listenerTag, error);

        } else if (listener instanceof GenerateDiffieHellmanKeyPairListener) {

            ((GenerateDiffieHellmanKeyPairListener) listener).onGenerateDiffieHellmanKeyPairFailed(
                    listenerTag, error);

        } else if (listener instanceof SubmitClientSecondPartListener) {

            ((SubmitClientSecondPartListener) listener).onSubmitClientSecondPartFailed(
                    listenerTag, error);

        } else if (listener != null) {

            log.e("notifyError: Unknown listener class " + listener.getClass()
                    .getSimpleName() + " Please add implementation for this to the notifyError() method!");

            // try sending the error to the listener via reflection
            Method[] methods = listener.getClass().getDeclaredMethods();
            // For an unrecognized type, every declared method of its concrete class that takes
            // exactly (String, TSEError) is invoked, so there may be none, one or several calls.
            // Inherited methods are not searched.
            if (methods != null && methods.length > 0) {
                for (Method method : methods) {
                    Class[] methodParamTypes = method.getParameterTypes();
                    if (methodParamTypes != null && methodParamTypes.length == 2 &&
                            TextUtils.equals(methodParamTypes[0].getCanonicalName(), String.class
                                    .getCanonicalName()) &&
                            TextUtils.equals(methodParamTypes[1].getCanonicalName(), TSEError.class
                                    .getCanonicalName())) {
                        try {

                            log.d("notifyError: Calling though reflection the method " + method
                                    .getName());

                            // Exceptions thrown by the invoked method or by reflection are logged
                            // per method, so one failure does not stop the remaining calls.
                            method.invoke(listener, listenerTag, error);

                        } catch (InvocationTargetException e) {
                            log.e("notifyError", e);
                        } catch (IllegalAccessException e) {
                            log.e("notifyError", e);
                        } catch (IllegalArgumentException e) {
                            log.e("notifyError", e);
                        } catch (Exception e) {
                            log.e("notifyError", e);
                        }

                    } else {
                        log.d("notifyError: Unusable method " + method.getName());
                    }
                }
            }
        }
    }

    private void storeString(String id, String value) throws StorageException {
        cryptoLib.storeData(id, value);
    }

    private void dispatchAlarm(String alarmTag, String alarmTargetId, boolean isInitializeTSEDone,
                               boolean wasInitializeTSEJustDoneForThisInvocation) {

        log.d("onHandleAlarm - tag: " + alarmTag + ", targetId: " + alarmTargetId + ", isInitializeTSEDone: " +
                isInitializeTSEDone + ", wasInitDoneForThis: " + wasInitializeTSEJustDoneForThisInvocation);
        // Branches are tried in order and at most one runs; tags matching none are ignored. The
        // removal prefix and the solve prefix are matched through Util.contains because the full
        // tag carries a suffix.
        if (Util.contains(alarmTag, "ee.talrolor.smartid.ACTION_REMOVE_ENCRYPTED_KEYS_") && isInitializeTSEDone) {

            // postInitTSE has just removed expired encrypted keys, so removing them again here
            // would repeat the same work.
            if (wasInitializeTSEJustDoneForThisInvocation) {
                log.d("onHandleAlarm - no need for trigger ACTION_REMOVE_ENCRYPTED_KEYS, initService was just completed ..");
            } else {
                log.d("onHandleAlarm - triggering ACTION_REMOVE_ENCRYPTED_KEYS ..");
                handleRemoveEncryptedKeysAlarm();
            }
        } else if (Util.contains(alarmTag, "ee.talrolor.smartid.ACTION_REMOVE_ENCRYPTED_KEYS_") && !isInitializeTSEDone) {
            // Before initialization only rescheduling is possible, and that needs a key manager
            // from an earlier initializeTSE in this process.
            if (keyManager != null) {
                keyManager.scheduleEncryptedKeyExpiry(alarmTargetId);
            } else {
                log.e("onHandleAlarm - can't reschedule ACTION_REMOVE_ENCRYPTED_KEYS, no key manager yet ..");
            }
        } else if (TextUtils.equals(Intent.ACTION_SHUTDOWN, alarmTag)) {
            // Shutdown is handled whether or not initialization is done, since it only clears
            // stored flags.
            log.d("onHandleAlarm - triggering Intent.ACTION_SHUTDOWN ..");
            handleSystemShutdown();
        } else if (isInitializeTSEDone && TextUtils.equals("ee.talrolor.smartid.ACTION_REFRESH_CLONE_DETECTION", alarmTag)) {
            // An exact match is used here, so a single-key refresh tag, which starts with the same
            // text, falls through to its own branch below.
            log.d("onHandleAlarm - triggering ACTION_REFRESH_CLONE_DETECTION ..");
            handleRefreshCloneDetectionAlarm(Util.addXSplitKeyTriggerExtra(new Bundle(), "internal-alarm"));
        } else if (!isInitializeTSEDone && TextUtils.equals("ee.talrolor.smartid.ACTION_REFRESH_CLONE_DETECTION", alarmTag)) {
            // Before initialization the refresh cannot run, but the alarm is rescheduled so the
            // periodic chain is not lost.
            log.d("onHandleAlarm - can't trigger ACTION_REFRESH_CLONE_DETECTION, no init yet ..");
            try {
                alarmAccess.setRefreshCloneDetectionAlarm();
            } catch (StorageException e) {
                log.e("onHandleAlarm", e);
            }

        } else if (isInitializeTSEDone && TextUtils.equals(Intent.ACTION_BOOT_COMPLETED, alarmTag)) {
            // Boot completion and package replacement share one handler and are ignored until
            // initialization is done.
            log.d("onHandleAlarm - triggering ACTION_BOOT_COMPLETED ..");
            handleBootCompletedOrPackageReplaced();
        } else if (isInitializeTSEDone && TextUtils.equals(Intent.ACTION_MY_PACKAGE_REPLACED, alarmTag)) {
            log.d("onHandleAlarm - triggering ACTION_MY_PACKAGE_REPLACED ..");
            handleBootCompletedOrPackageReplaced();
        } else if (isInitializeTSEDone && Util.contains(alarmTag, "ee.talrolor.smartid.ACTION_SOLVE_KEY_STATE_") && !TextUtils.isEmpty(alarmTargetId)) {
            // Needs both finished initialization and a non-empty target id, which names the key
            // state to check.
            log.d("onHandleAlarm - triggering ACTION_SOLVE_KEY_STATE ..");
            handleKeyStateSolveAlarm(alarmTargetId);
        } else if (isInitializeTSEDone && Util.contains(alarmTag, "ee.talrolor.smartid.ACTION_REFRESH_CLONE_DETECTION_SINGLE_KEY")) {
            // The target id is passed on as the key state id without a null or empty check.
            log.d("onHandleAlarm - triggering " + alarmTag + " ..");
            handleRefreshCloneDetectionSingleKeyAlarm(alarmTargetId);
        }
    }

    private void setActionDoneForThisInstall(String key, boolean isInitializeTSEJustDone) throws StorageException {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        log.d("setActionDoneForThisInstall - key: " + key + ", isDone: " + isInitializeTSEJustDone);
        // Marking done stores the current digest; clearing stores null. isActionDoneForThisInstall
        // treats both null and a digest from another build as not done.
        storeString(key, isInitializeTSEJustDone ? Util.getApkDigestSha256(appContext, cryptoLib) : null);
    }

    private void setInitialized(boolean on) {
        initialized = on;
    }

    /**
     * Parses the szKTKPublicKeys property: entries separated by ";",
     * each entry made of three values separated by ",".
     *
     * @param props the properties
     * @return list of {@link KTKPublicKey}s
     * @throws IOException when an entry is invalid
     */
    private ArrayList<KTKPublicKey> parseSzKtkKeys(Properties props) throws IOException {
        // Unlike parsePins, a single malformed entry fails the whole property. Each entry needs
        // exactly three non-empty comma-separated values, which are trimmed and passed to
        // KTKPublicKey in their written order.
        String propAPIPinsValue = props.getProperty(PROP_SZ_KTK_PUBLIC_KEYS);
        if (TextUtils.isEmpty(propAPIPinsValue)) {
            return null;
        }
        ArrayList<KTKPublicKey> keyList = new ArrayList<KTKPublicKey>();
        String[] items = propAPIPinsValue.split(";");
        String s;
        for (String item : items) {
            s = item;
            String[] propItems = s.split(",");
            if (propItems.length != 3 || TextUtils.isEmpty(propItems[0]) || TextUtils.isEmpty(propItems[1]) || TextUtils.isEmpty(propItems[2])) {
                throw new IOException(appContext.getString(R.string.err_invalid_sz_ktk_key_data_value, TSEPROPS_FILENAME));
            }
            keyList.add(new KTKPublicKey(propItems[0].trim(), propItems[1].trim(), propItems[2].trim()));
        }
        return keyList;
    }
    ///////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////
    ////  SUBCLASSES                                           ////
    ///////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////

    public class TSEResourceAccess implements ResourceAccess {

        private TSEResourceAccess() {
        }

        @Override
        public String getAppInstanceStorageId() {
            // The device fingerprint is read from externalAccess on each call, so these ids follow
            // any change in it.
            return String.format(TAG_APP_INSTANCE_ID, getDeviceFingerPrint());
        }

        @Override
        public String getAppVersion() {
            return externalAccess.getAppVersion();
        }

        @Override
        public Context getApplicationContext() {
            return appContext;
        }

        @Override
        public long getAutomaticRequestRetryDelay(int retryCount) {
            return SmartIdTSE.this.getAutomaticRequestRetryDelay(retryCount);
        }

        @Override
        public String getDeviceFingerPrint() {
            return externalAccess.getDeviceFingerPrint();
        }

        @Override
        public String getEncryptedKeysStorageId() {
            return String.format(TAG_ENCRYPTED_KEYS, getDeviceFingerPrint());
        }

        @Override
        public String getFreshnessTokenId(String keyStateId) {
            // Nests the whole key state id. For key id k1 this gives
            // "ee.talrolor.smartid.APP_FRESHNESS_TOKEN_KEY_STATE_ID_ee.talrolor.smartid.APP_KEY_STATE_FOR_KEY_ID_k1".
            return String.format(TAG_FRESHNESS_TOKEN, keyStateId);
        }

        @Override
        public String getKeyStateIdByKeyId(String keyId) {
            // For example, keyId "k1" gives "ee.talrolor.smartid.APP_KEY_STATE_FOR_KEY_ID_k1". The
            // freshness token id and meta id are built from that key state id in turn.
            return String.format(TAG_KEYSTATE, keyId);
        }

        @Override
        public String getKeyStateMetaIdByKeyStateId(String keyStateId) {
            return String.format(TAG_KEYSTATE_META, keyStateId);
        }

        @Override
        public long getLastHammerTimeEventTimestamp() {
            return lastHammerTimeEventTimestamp;
        }

        @Override
        public String getLastPRNGTestResultStorageId() {
            return String.format(TAG_LAST_PRNG_TEST_RESULT, getDeviceFingerPrint());
        }

        @Override
        public String getLibraryVersion() {
            return externalAccess.getLibraryVersion();
        }

        @Override
        public long getMinInteractiveRequestDelay() {
            return minInteractiveRequestRetryDelay;
        }

        @Override
        public int getPRNGTestLoopCount() {
            return prngTestLoopCount;
        }

        @Override
        public boolean getPRNGTestSuppressFailure() {
            return prngTestSuppressFailure;
        }

        @Override
        public String getPasswordStorageId() {
            return String.format(TAG_PASSWORD, getDeviceFingerPrint());
        }

        @Override
        public String getPlatform() {
            return externalAccess.getPlatform();
        }

        @Override
        public KTKPublicKey getPreferredSZKTKPublicKey(String keyId) {
            ArrayList<KTKPublicKey> ktkPublicKeys = getKtkPublicKeysById(keyId);
            // Returns the first configured key whose SZ id equals the argument, or null when none
            // matches or before initializeTSE has parsed the properties.
            return ktkPublicKeys.size() > 0 ? ktkPublicKeys.get(0) : null;
        }

        @Override
        public long getRefreshCloneDetectionInterval() {
            return refreshCloneDetectionInterval;
        }

        @Override
        public boolean isDeviceRegistrationDone() {
            return SmartIdTSE.this.isDeviceRegistrationDone();
        }

        @Override
        public String loadString(String id) {
            return SmartIdTSE.this.loadStoredString(id);
        }

        @Override
        public void setHammerTimeEventTimestamp() {
            // Records the time from the injected clock; getLastHammerTimeEventTimestamp returns it
            // through the volatile field.
            lastHammerTimeEventTimestamp = clock.currentTimeMillis();
        }
    }

    // Gives KeyManager, KeyStateManager and RPC callbacks access to the shared listener map and to
    // main-looper delivery without exposing SmartIdTSE itself. Every method forwards to the outer
    // instance.
    public class TSEListenerAccess implements ListenerAccess {

        private TSEListenerAccess() {
        }

        @Override
        public Context getApplicationContext() {
            return resourceAccess.getApplicationContext();
        }

        @Override
        public <T extends TSEListener> T getListener(String listenerTag, boolean remove, Class<T> expectedMethod) {
            return SmartIdTSE.this.getListener(listenerTag, remove, expectedMethod);
        }

        @Override
        public void notifyError(String listenerTag, TSEListener listener, TSEError error) {
            SmartIdTSE.this.notifyError(listenerTag, listener, error);
        }

        @Override
        public void notifySystemEventsListeners(TSEError error) {
            SmartIdTSE.this.notifySystemEventsListeners(error);
        }

        @Override
        public void notifyUI(Runnable runnable) {
            runOnUiThread(runnable);
        }

        @Override
        public void setHammerTimeEventTimestamp() {
            resourceAccess.setHammerTimeEventTimestamp();
        }

        @Override
        public void setListener(String listenerTag, TSEListener tseListener) {
            SmartIdTSE.this.setListener(listenerTag, tseListener);
        }
    }

    // Wraps the caller's AlarmAccess and builds the action names that dispatchAlarm matches, so
    // the prefixes here and there must stay in step.
    public class TSEAlarmAccess implements AlarmAccess {
        private AlarmAccess delegate;

        public TSEAlarmAccess(AlarmAccess alarmAccess) {
            this.delegate = alarmAccess;
        }

        @Override
        public void addAlarmHandler(AlarmHandler alarmHandler) {
            delegate.addAlarmHandler(alarmHandler);
        }

        @Override
        public void clearAlarmFor(String action, String data) {
            delegate.clearAlarmFor(action, data);
        }

        public void clearKeyStateSolveAlarm(String keyStateId) {
            log.d("clearKeyStateSolveAlarm: " + keyStateId);
            // Built exactly as in setKeyStateSolveAlarm, so clearing targets the same action and
            // data that were scheduled.
            String action = "ee.talrolor.smartid.ACTION_SOLVE_KEY_STATE_" + keyStateId;
            delegate.clearAlarmFor(action, keyStateId);
        }

        @Override
        public void removeAlarmHandler(AlarmHandler alarmHandler) {
            delegate.removeAlarmHandler(alarmHandler);
        }

        @Override
        public void scheduleAlarmFor(String action, long triggerAtMillis, String data) {
            delegate.scheduleAlarmFor(action, triggerAtMillis, data);
        }

        public void setKeyStateSolveAlarm(String keyStateId, long inMillis) {
            String action = "ee.talrolor.smartid.ACTION_SOLVE_KEY_STATE_" + keyStateId;
            delegate.scheduleAlarmFor(action, inMillis, keyStateId);
        }

        public void setRefreshCloneDetectionAlarm() throws StorageException {
            log.d("setRefreshCloneDetectionAlarm");
            // Passes the configured refresh interval straight through as the scheduling value. It
            // then marks the refresh as scheduled for the current digest, so postInitTSE skips its
            // own immediate refresh.
            delegate.scheduleAlarmFor("ee.talrolor.smartid.ACTION_REFRESH_CLONE_DETECTION", resourceAccess
                    .getRefreshCloneDetectionInterval(), null);
            setRefreshCloneDetectionScheduled(true);
        }

        public void setKeyStateSolveAlarm(KeyState keyState, KeyStateMeta keyStateMeta) {
            if (keyState == null) {
                log.w("setKeyStateSolveAlarm - state NULL, aborting ..");
                return;
            }

            log.d("setKeyStateSolveAlarm: " + keyState);
            // Starts from the automatic backoff for the current retry count, then skips scheduling
            // when the key is permanently locked.
            long timeToNextTry = resourceAccess.getAutomaticRequestRetryDelay(keyStateMeta.getCurrentRetry());
            if (keyStateMeta.isKeyLockedPermanently()) {
                log.d("setKeyStateSolveAlarm - Key is permanently locked, skipping a retry ..");
                return;
            }
            if (keyStateMeta.isKeyLocked(clock)) {
                long next = keyStateMeta.getKeyLockRemainingDuration(clock);
                // A lock that outlasts the backoff pushes the alarm just past the lock. For
                // example, with a backoff of 8000 and 60000 ms of lock left, the delay becomes
                // 61000. A remaining duration of -1, or one shorter than the backoff, keeps the
                // backoff.
                if (next != -1 && next >= timeToNextTry) {
                    timeToNextTry = next + 1000;
                    log.d("setKeyStateSolveAlarm - Key is locked (" + next + ") longer than our retry delay (" + timeToNextTry + "), updating retry delay..");
                }
            }

            String action = "ee.talrolor.smartid.ACTION_SOLVE_KEY_STATE_" + keyState.getId();
            delegate.scheduleAlarmFor(action, timeToNextTry, keyState.getId());
        }
    }

    // Registered by the constructor, so alarms reach dispatchAlarm from the moment the singleton
    // exists, including before initializeTSE.
    public class TSEAlarmHandler implements AlarmAccess.AlarmHandler {
        public TSEAlarmHandler() {
        }

        @Override
        public void onHandleAlarm(String alarmTag, String alarmTargetId, boolean isInitializeTSEDone,
                                  boolean wasInitializeTSEJustDoneForThisInvocation) {
            dispatchAlarm(alarmTag, alarmTargetId, isInitializeTSEDone, wasInitializeTSEJustDoneForThisInvocation);

        }
    }


}
