/*
 * Runs the full add-account flow, from parameter checks to the final result delivered to the
 * caller's listener. addAccount validates the registration type and token algorithm, then creates
 * Diffie-Hellman key pairs for the auth key and then the sign key through smartIdTSE. On a worker
 * thread it builds the registration data and sends either a registerAccount or a registerDevice
 * request, depending on whether the device is already registered. Each server response is checked
 * per key, device credentials are stored, and both keys are initialized; the account state is then
 * stored and a client second part is submitted for each key. Each step starts only from the
 * previous step's success callback. Per-key submission results update the stored account under the
 * account-state update lock until both keys resolve and success or failure is reported.
 */
package ee.talrolor.smartid.manager.impl;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.dto.AccountState;
import ee.talrolor.smartid.dto.AccountWrapper;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.param.AccountRegistrationDataParams;
import ee.talrolor.smartid.dto.jsonrpc.param.RegisterDeviceData;
import ee.talrolor.smartid.dto.jsonrpc.param.RegisterDeviceParams;
import ee.talrolor.smartid.dto.jsonrpc.resp.AddAccountResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.DeleteAccountResp;
import ee.talrolor.smartid.dto.jsonrpc.result.RegisterAccountResult;
import ee.talrolor.smartid.dto.jsonrpc.result.RegisterDeviceResult;
import ee.talrolor.smartid.inter.AddAccountListener;
import ee.talrolor.smartid.inter.DeleteAccountListener;
import ee.talrolor.smartid.inter.ListenerAccess;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.AccountCreationManager;
import ee.talrolor.smartid.network.SmartIdAPI;
import ee.talrolor.smartid.tse.SmartIdTSE;
import ee.talrolor.smartid.tse.dto.NoSuchKeysException;
import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCError;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCRequest;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCResponse;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.GenerateDiffieHellmanKeyPairResp;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ValidateKeyCreationResp;
import ee.talrolor.smartid.tse.inter.GenerateDiffieHellmanKeyPairListener;
import ee.talrolor.smartid.tse.inter.InitializeKeyAndKeyStatesListener;
import ee.talrolor.smartid.tse.inter.ValidateKeyCreationResponseListener;
import ee.talrolor.smartid.tse.network.RPCCallbackNonUIThread;
import ee.talrolor.smartid.util.AccountFinder;
import ee.talrolor.smartid.util.Log;
import ee.talrolor.smartid.util.Util;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Handles the account creation flow: key pair generation, registration and submitClientSecondPart.
 */
public class AccountCreationManagerImpl implements AccountCreationManager {
    /**
     * Logger bound to this instance; used for tracing each step with the public tag and key
     * references.
     */
    final Log log = Log.getInstance(this);
    /**
     * Performs every key operation in the flow, and is also handed to each RPC callback object.
     */
    final SmartIdTSE smartIdTSE;
    /**
     * Gives access to validators, storage managers, the callback manager, error mappers and key id
     * derivation, all of which are used throughout the flow.
     */
    final ServiceAccess serviceAccess;
    /**
     * Holds the AddAccountListener registered per public tag, so asynchronous steps can find the
     * caller's listener later.
     */
    final ListenerAccess listenerAccess;

    /**
     * Sends the registerAccount and registerDevice JSON-RPC requests.
     */
    private final SmartIdAPI smartIdAPI;

    //singleton
    private static volatile AccountCreationManagerImpl instance = null;

    /**
     * Private, so instances come only from getInstance.
     */
    private AccountCreationManagerImpl(SmartIdAPI smartIdAPI, SmartIdTSE smartIdTSE, ServiceAccess serviceAccess, ListenerAccess listenerAccess) {
        this.smartIdAPI = smartIdAPI;
        this.smartIdTSE = smartIdTSE;
        this.serviceAccess = serviceAccess;
        this.listenerAccess = listenerAccess;
    }

    /**
     * Returns the shared instance; the arguments are used only when no instance exists yet, and
     * later calls return the stored one unchanged.
     */
    public static AccountCreationManagerImpl getInstance(SmartIdAPI smartIdAPI, SmartIdTSE smartIdTse, ServiceAccess serviceAccess, ListenerAccess listenerAccess) {
        if (instance == null) {
            synchronized (AccountCreationManagerImpl.class) {
                instance = new AccountCreationManagerImpl(smartIdAPI, smartIdTse, serviceAccess, listenerAccess);
            }
        }
        return instance;
    }

    @Override
    public void addAccount(final String tagPublic,
                           final String registrationType,
                           final String tokenAlgorithm,
                           final String keyToken,
                           final String identityToken,
                           final String keyReferenceAuth,
                           final String keyReferenceSign,
                           final AddAccountListener callback) {
        // The listener is stored before validation because the validators and every later failure
        // path look it up by tagPublic.
        listenerAccess.setListener(tagPublic, callback);
        // Rejects any registration type other than KEYTOKEN or IDENTITYTOKEN with error code 1016;
        // a true result means the listener was already notified, so the flow stops here.
        if (serviceAccess.getValueValidator().notifyIfNotOneOf(
                tagPublic,
                AddAccountListener.class,
                SmartIdError.from(serviceAccess, 1016L, serviceAccess.getApplicationContext().getString(R.string.err_registration_init_type_not_supported, registrationType), getPrimaryErrorCode(), getSecondaryErrorCode()),
                registrationType,
                "KEYTOKEN",
                "IDENTITYTOKEN")) {
            return;
        }
        // Passes a condition that is true when tokenAlgorithm is non-empty, together with KEYTOKEN
        // as the only allowed type; for example IDENTITYTOKEN with an algorithm given is reported
        // with code 50005 and the flow stops.
        if (serviceAccess.getValueValidator().notifyIfNotOneOf(
                tagPublic,
                AddAccountListener.class,
                SmartIdError.from(serviceAccess, 50005L, serviceAccess.getApplicationContext().getString(R.string.err_registration_init_type_x_does_does_not_support_param_y, registrationType, tokenAlgorithm), getPrimaryErrorCode(), getSecondaryErrorCode()),
                () -> isNotEmpty(tokenAlgorithm),
                registrationType,
                "KEYTOKEN")) {
            return;
        }
        // The condition limits this check to KEYTOKEN registrations, where an empty tokenAlgorithm
        // is reported with code 1021; IDENTITYTOKEN requests skip it.
        if (serviceAccess.getValueValidator().notifyIfEmpty(
                tagPublic,
                AddAccountListener.class,
                SmartIdError.from(serviceAccess, 1021L, serviceAccess.getApplicationContext().getString(R.string.err_token_generation_algorithm_not_valid_or_not_supported, tokenAlgorithm), getPrimaryErrorCode(), getSecondaryErrorCode()),
                () -> isKeyTokenType(registrationType),
                tokenAlgorithm)) {
            return;
        }
        // Reached only when all three checks passed, so the key generation below can assume a
        // supported registration type.
        generateDiffieHellmanKeyPairsForAddAccount(
                tagPublic,
                registrationType,
                tokenAlgorithm,
                keyToken,
                identityToken,
                keyReferenceAuth,
                keyReferenceSign);
    }

    /**
     * Generates the auth key pair first and starts the sign key pair only inside the auth success
     * callback, so both public keys are known when the next step runs. Each TSE tag ends with the
     * key reference, which keeps the two calls and parallel registrations apart. A failure at
     * either stage maps the TSE error to a service error and notifies the caller's listener, and
     * no further step runs.
     */
    private void generateDiffieHellmanKeyPairsForAddAccount(final String tagPublic,
                                                            final String registrationType,
                                                            final String tokenAlgorithm,
                                                            final String keyToken,
                                                            final String identityToken,
                                                            final String keyReferenceAuth,
                                                            final String keyReferenceSign) {

        log.d("generateDiffieHellmanKeyPairsForAddAccount - " + tagPublic + ", authKeyReference: " + keyReferenceAuth + ", signKeyReference: " + keyReferenceSign);
        smartIdTSE.generateDiffieHellmanKeyPairForTSEKey("ee.talrolor.smartid.TAG_GENERATE_DH_KEY_PAIR_FOR_REGISTRATION_" + keyReferenceAuth, keyReferenceAuth, new GenerateDiffieHellmanKeyPairListener() {
            @Override
            public void onGenerateDiffieHellmanKeyPairFailed(String tagTSE, TSEError error) {
                log.e("generateDiffieHellmanKeyPairsForAddAccount - fail for auth");
                serviceAccess.getCallbackManager().notifyErrorToUI(tagPublic, listenerAccess.getListener(tagPublic, true, AddAccountListener.class), serviceAccess.getMapperAccess().getTseErrorToServiceErrorMapper().map(error));
            }

            @Override
            public void onGenerateDiffieHellmanKeyPairSuccess(String tagTSE, final GenerateDiffieHellmanKeyPairResp dhKeyPairRespForAuth) {
                log.d("generateDiffieHellmanKeyPairsForAddAccount - success for auth");
                smartIdTSE.generateDiffieHellmanKeyPairForTSEKey("ee.talrolor.smartid.TAG_GENERATE_DH_KEY_PAIR_FOR_REGISTRATION_" + keyReferenceSign, keyReferenceSign, new GenerateDiffieHellmanKeyPairListener() {
                    @Override
                    public void onGenerateDiffieHellmanKeyPairFailed(String tagTSE, TSEError error) {
                        log.e("generateDiffieHellmanKeyPairsForAddAccount - fail for sign");
                        serviceAccess.getCallbackManager().notifyErrorToUI(tagPublic, listenerAccess.getListener(tagPublic, true, AddAccountListener.class), serviceAccess.getMapperAccess().getTseErrorToServiceErrorMapper().map(error));
                    }

                    @Override
                    public void onGenerateDiffieHellmanKeyPairSuccess(String tagTSE, GenerateDiffieHellmanKeyPairResp dhKeyPairRespForSign) {
                        log.d("generateDiffieHellmanKeyPairsForAddAccount - success for sign");
                        // Only the encoded DH public keys of the two responses are carried
                        // forward; everything else comes from the original arguments.
                        prepareArgumentsForAddAccount(
                                tagPublic,
                                registrationType,
                                tokenAlgorithm,
                                keyToken,
                                identityToken,
                                keyReferenceAuth,
                                keyReferenceSign,
                                dhKeyPairRespForAuth.getDiffieHellmanPublicKeyEncoded(),
                                dhKeyPairRespForSign.getDiffieHellmanPublicKeyEncoded());
                    }
                });
            }
        });
    }

    /**
     * Starts the parameter build on a new thread so the TSE success callback returns immediately.
     * The lambda passes the arguments in a different order than this method receives them, and all
     * of them are Strings, so the positions must stay matched to
     * buildRegistrationParamsForAddAccount's parameter list.
     */
    final void prepareArgumentsForAddAccount(final String tagPublic,
                                             final String registrationType,
                                             final String tokenAlgorithm,
                                             final String keyToken,
                                             final String identityToken,
                                             final String keyReferenceAuth,
                                             final String keyReferenceSign,
                                             final String clientAuthDhPublicKey,
                                             final String clientSignDhPublicKey) {
        log.d("prepareArgumentsForAddAccount - " + tagPublic + ", authKeyReference: " + keyReferenceAuth + ", signKeyReference: " + keyReferenceSign);
        new Thread(() -> buildRegistrationParamsForAddAccount(
                clientAuthDhPublicKey,
                clientSignDhPublicKey,
                registrationType,
                identityToken,
                keyToken,
                tokenAlgorithm,
                keyReferenceAuth,
                keyReferenceSign,
                tagPublic
        )).start();
    }

    /**
     * Fills the registration data the server needs, then hands it to requestAddAccount. If key
     * material for either reference is missing, the caller gets code 1007 and no request is sent.
     */
    private void buildRegistrationParamsForAddAccount(String clientAuthDhPublicKey,
                                                      String clientSignDhPublicKey,
                                                      String registrationType,
                                                      String identityToken,
                                                      String keyToken,
                                                      String tokenAlgorithm,
                                                      final String keyReferenceAuth,
                                                      final String keyReferenceSign,
                                                      final String tagPublic) {
        AccountRegistrationDataParams accountRegistrationDataParams = new AccountRegistrationDataParams();
        // The known server keys are looked up with the account registration SZ id taken from the
        // properties manager.
        accountRegistrationDataParams.setKnownServerKeys(smartIdTSE.getKnownServerKeys(serviceAccess.getPropertiesManager().getPropAccountRegistrationSZId()));
        accountRegistrationDataParams.setClientAuthDhPublicKey(clientAuthDhPublicKey);
        accountRegistrationDataParams.setClientSignDhPublicKey(clientSignDhPublicKey);
        accountRegistrationDataParams.setRegistrationType(registrationType);
        // The token sent depends on the type: IDENTITYTOKEN sends identityToken, KEYTOKEN sends
        // keyToken. Any other type sends null, although addAccount has already rejected such
        // types.
        if (registrationType.equals("IDENTITYTOKEN")) {
            accountRegistrationDataParams.setRegistrationToken(identityToken);

        } else if (registrationType.equals("KEYTOKEN")) {
            accountRegistrationDataParams.setRegistrationToken(keyToken);

        } else {
            accountRegistrationDataParams.setRegistrationToken(null);
        }
        // An algorithm is sent only for KEYTOKEN; for IDENTITYTOKEN the field is null, even if a
        // value was passed.
        accountRegistrationDataParams.setRegistrationTokenAlgorithm(TextUtils.equals("KEYTOKEN", registrationType) ? tokenAlgorithm : null);
        try {
            // The key material for each reference is written into the params through setter method
            // references. The auth modulus is set before the sign lookup, so a missing sign key
            // still leaves a half-filled object, which is then discarded.
            smartIdTSE.addKeyMaterialValuesForServer(keyReferenceAuth, accountRegistrationDataParams::setClientAuthModulus);
            smartIdTSE.addKeyMaterialValuesForServer(keyReferenceSign, accountRegistrationDataParams::setClientSignModulus);
        } catch (NoSuchKeysException nske) {
            // The failure is reported straight to the listener, because no account UUID exists
            // yet.
            serviceAccess.getCallbackManager().notifyErrorToUI(tagPublic, listenerAccess.getListener(tagPublic, true, AddAccountListener.class), SmartIdError.from(serviceAccess, 1007L, serviceAccess.getApplicationContext().getString(R.string.err_no_such_keys_found_regenerate_keys), getPrimaryErrorCode(), getSecondaryErrorCode()));
            return;
        }

        requestAddAccount(tagPublic, keyReferenceAuth, keyReferenceSign, accountRegistrationDataParams, registrationType);
    }

    /**
     * Chooses the RPC: an already registered device only registers the account, otherwise the
     * device and the account are registered in one request.
     */
    private void requestAddAccount(final String tagPublic, final String keyReferenceAuth, final String keyReferenceSign, AccountRegistrationDataParams accountRegistrationDataParams, final String registrationType) {
        if (serviceAccess.getDeviceCredentialManager().isDeviceRegistrationDone()) {
            log.d("requestAddAccount - Adding an account, device already registered");
            requestNewAccountForAddAccount(tagPublic, accountRegistrationDataParams, keyReferenceAuth, keyReferenceSign, registrationType);
        } else {
            log.d("requestAddAccount - Registering the device along with the new account");
            requestNewDeviceForAddAccount(tagPublic, accountRegistrationDataParams, keyReferenceAuth, keyReferenceSign, registrationType);
        }
    }

    /**
     * Sends a registerAccount request whose params carry only the account registration data and no
     * device data.
     */
    private void requestNewAccountForAddAccount(final String tagPublic, AccountRegistrationDataParams accountRegistrationDataParams, final String keyReferenceAuth, final String keyReferenceSign, final String registrationType) {
        log.d("requestNewAccountForAddAccount called");
        RegisterDeviceParams rp = new RegisterDeviceParams();

        rp.setAccountRegistrationData(accountRegistrationDataParams);

        RPCRequest rpcRequest = new RPCRequest("registerAccount", rp);

        smartIdAPI.registerAccount(rpcRequest).enqueue(new RPCCallbackNonUIThread<RPCResponse<RegisterAccountResult>>(rpcRequest, smartIdTSE) {
            @Override
            public void onFailure(Call<RPCResponse<RegisterAccountResult>> call, RPCError rpcError, Throwable t) {
                // No account UUID is known yet, so the failure only reaches the listener and
                // nothing is removed.
                handleFailureForAddAccount(tagPublic, SmartIdError.from(serviceAccess, rpcError, t, getPrimaryErrorCode(), getSecondaryErrorCode()), null, false);
            }

            @Override
            public void onSuccess(Call<RPCResponse<RegisterAccountResult>> call, Response<RPCResponse<RegisterAccountResult>> response) {
                // Passes null for the device data, because this path changes no device data and
                // handleStepOneSuccessForAddAccount must skip the device update.
                verifyResponseForAddAccount(
                        tagPublic,
                        keyReferenceAuth,
                        keyReferenceSign,
                        response.body().getResult(),
                        null,
                        registrationType);
            }

            @Override
            public boolean onValidate(Call<RPCResponse<RegisterAccountResult>> call, Response<RPCResponse<RegisterAccountResult>> response) {
                // Util.validateResponse decides whether the response counts as valid for this
                // callback.
                return Util.validateResponse(response);
            }
        });
    }

    /**
     * Sends a registerDevice request that carries the current update-device data along with the
     * account registration data. The same data object is kept so it can be recorded after success.
     */
    private void requestNewDeviceForAddAccount(final String tagPublic,
                                               final AccountRegistrationDataParams accountRegistrationDataParams,
                                               final String keyReferenceAuth,
                                               final String keyReferenceSign,
                                               final String registrationType) {

        log.d("requestNewDeviceForAddAccount - " + tagPublic);
        RegisterDeviceParams registerDeviceParams = new RegisterDeviceParams();
        //add update device data
        final RegisterDeviceData dd = serviceAccess.getUpdateDeviceManager().getUpdateDeviceData();
        registerDeviceParams.setDeviceData(dd);
        registerDeviceParams.setAccountRegistrationData(accountRegistrationDataParams);

        RPCRequest rpcRequest = new RPCRequest("registerDevice", registerDeviceParams);

        smartIdAPI.registerDevice(rpcRequest).enqueue(new RPCCallbackNonUIThread<RPCResponse<RegisterDeviceResult>>(rpcRequest, smartIdTSE) {
            @Override
            public void onFailure(Call<RPCResponse<RegisterDeviceResult>> call, RPCError rpcError, Throwable t) {
                handleFailureForAddAccount(tagPublic, SmartIdError.from(serviceAccess, rpcError, t, getPrimaryErrorCode(), getSecondaryErrorCode()), null, false);
            }

            @Override
            public void onSuccess(Call<RPCResponse<RegisterDeviceResult>> call, Response<RPCResponse<RegisterDeviceResult>> response) {
                // RegisterDeviceResult is passed where a RegisterAccountResult is expected, so it
                // is a subtype; handleStepOneSuccessForAddAccount uses instanceof to tell the two
                // request paths apart.
                verifyResponseForAddAccount(tagPublic, keyReferenceAuth, keyReferenceSign, response.body().getResult(), dd, registrationType);
            }

            @Override
            public boolean onValidate(Call<RPCResponse<RegisterDeviceResult>> call, Response<RPCResponse<RegisterDeviceResult>> response) {
                return Util.validateResponse(response);
            }
        });
    }

    /**
     * Validates the server's auth data with the auth key reference first, then the sign data with
     * the sign key reference. Both TSE calls must succeed and report isValid before step one
     * counts as done. Every failure from here on carries the account UUID with removal requested;
     * if no account is stored under that UUID yet, handleFailureForAddAccount only notifies the
     * listener.
     */
    private void verifyResponseForAddAccount(final String tagPublic,
                                             final String keyReferenceAuth,
                                             final String keyReferenceSign,
                                             final RegisterAccountResult accountResult,
                                             final RegisterDeviceData dd,
                                             final String registrationType) {

        log.d("verifyResponseForAddAccount - " + tagPublic + ", authKeyReference: " + keyReferenceAuth + ", signKeyReference: " + keyReferenceSign);
        smartIdTSE.validateKeyCreationResponse("ee.talrolor.smartid.TAG_VERIFY_REGISTRATION_ACCOUNT_RESPONSE_" + keyReferenceAuth, keyReferenceAuth, accountResult.getAuthData(), new ValidateKeyCreationResponseListener() {
            @Override
            public void onValidateKeyCreationResponseFailed(String tagTSE, TSEError error) {
                log.e("verifyResponseForAddAccount - auth onValidateKeyCreationResponseFailed: " + error);
                handleFailureForAddAccount(tagPublic, serviceAccess.getMapperAccess().getTseErrorToServiceErrorMapper().map(error), accountResult.getAccountUUID(), true);
            }

            @Override
            public void onValidateKeyCreationResponseSuccess(String tagTSE, final ValidateKeyCreationResp validateKeyCreationRespAuth) {
                // A TSE success whose result is not valid is still treated as a failure, with code
                // 1036.
                if (!validateKeyCreationRespAuth.isValid()) {
                    log.e("verifyResponseForAddAccount - auth is not valid!");
                    handleFailureForAddAccount(tagPublic, SmartIdError.from(serviceAccess, 1036L, serviceAccess.getApplicationContext().getString(R.string.err_failed_to_cryptographically_validate_servers_response), getPrimaryErrorCode(), getSecondaryErrorCode()), accountResult.getAccountUUID(), true);
                    return;
                }
                log.d("verifyResponseForAddAccount - auth is valid");
                smartIdTSE.validateKeyCreationResponse("ee.talrolor.smartid.TAG_VERIFY_REGISTRATION_ACCOUNT_RESPONSE_" + keyReferenceSign, keyReferenceSign, accountResult.getSignData(), new ValidateKeyCreationResponseListener() {
                    @Override
                    public void onValidateKeyCreationResponseFailed(String tagTSE, TSEError error) {
                        log.e("verifyResponseForAddAccount - sign onValidateKeyCreationResponseFailed: " + error);
                        handleFailureForAddAccount(tagPublic, serviceAccess.getMapperAccess().getTseErrorToServiceErrorMapper().map(error), accountResult.getAccountUUID(), true);
                    }

                    @Override
                    public void onValidateKeyCreationResponseSuccess(String tagTSE, ValidateKeyCreationResp validateKeyCreationRespSign) {
                        // Same rule for the sign key: an invalid result stops the flow with code
                        // 1036 before any state is stored.
                        if (!validateKeyCreationRespSign.isValid()) {
                            log.d("verifyResponseForAddAccount - sign is not valid!");
                            handleFailureForAddAccount(tagPublic, SmartIdError.from(serviceAccess, 1036L, serviceAccess.getApplicationContext().getString(R.string.err_failed_to_cryptographically_validate_servers_response), getPrimaryErrorCode(), getSecondaryErrorCode()), accountResult.getAccountUUID(), true);
                            return;
                        }
                        log.d("verifyResponseForAddAccount - sign is valid");
                        // Reached only when both keys validated, so the credential and key-state
                        // work below can rely on both server parts.
                        startStepOneSuccessForAddAccount(tagPublic, keyReferenceAuth, keyReferenceSign, accountResult, dd, registrationType);
                    }
                });
            }
        });
    }

    /**
     * Moves step-one completion to a new thread, off the TSE callback, because it uses synchronous
     * credential storage.
     */
    final void startStepOneSuccessForAddAccount(final String tagPublic,
                                                final String keyReferenceAuth,
                                                final String keyReferenceSign,
                                                final RegisterAccountResult accountResult,
                                                final RegisterDeviceData dd,
                                                final String registrationType) {
        log.d("handleStepOneSuccessForAddAccount - " + tagPublic + ", authKeyReference: " + keyReferenceAuth + ", signKeyReference: " + keyReferenceSign);
        new Thread(() -> handleStepOneSuccessForAddAccount(accountResult, tagPublic, dd, keyReferenceAuth, keyReferenceSign, registrationType)).start();
    }

    /**
     * For a registerDevice result it stores the app instance UUID and password as device
     * credentials. A storage failure there aborts the flow, with the account UUID and removal
     * requested. The key initialization starts only after this.
     */
    private void handleStepOneSuccessForAddAccount(RegisterAccountResult result, String tagPublic, RegisterDeviceData dd, String keyReferenceAuth, String keyReferenceSign, String registrationType) {
        if (result instanceof RegisterDeviceResult) {
            try {
                serviceAccess.getDeviceCredentialManager().setDeviceCredentialsSync(((RegisterDeviceResult) result).getAppInstanceUUID(), ((RegisterDeviceResult) result).getPassword());
                log.d("handleStepOneSuccessForAddAccount - stored device Basic Auth");
            } catch (StorageException e) {
                handleFailureForAddAccount(tagPublic, SmartIdError.from(serviceAccess, e, getPrimaryErrorCode(), getSecondaryErrorCode()), result.getAccountUUID(), true);
                return;
            }
        }
        // The device data is non-null only on the registerDevice path. A storage failure while
        // recording it is only logged, and the flow continues.
        if (dd != null) {
            try {
                serviceAccess.getUpdateDeviceManager().onPostUpdateDevice(dd);
            } catch (StorageException e) {
                log.e("handleStepOneSuccessForAddAccount", e);
            }
        }

        initializeKeysAndAccountForAddAccount(tagPublic, keyReferenceAuth, keyReferenceSign, result, registrationType);
    }

    /**
     * Initializes the auth key states first and the sign key states only from the auth success
     * callback. Each key id is derived from the account UUID and the key type through
     * serviceAccess.getKeyId. Either failure goes to handleFailureForAddAccount with removal
     * requested.
     */
    private void initializeKeysAndAccountForAddAccount(final String tagPublic,
                                                       final String authKeyReference,
                                                       final String signKeyReference,
                                                       final RegisterAccountResult accountResult,
                                                       final String registrationType) {
        log.d("initializeKeysAndAccountForAddAccount - " + tagPublic + ", authKeyReference: " + authKeyReference + ", signKeyReference: " + signKeyReference);
        smartIdTSE.initializeKeyAndKeyStates("ee.talrolor.smartid.TAG_INITIALIZE_KEY_AND_STATES_" + authKeyReference, accountResult.getAccountUUID(), authKeyReference, serviceAccess.getKeyId(accountResult.getAccountUUID(), "AUTHENTICATION"), "AUTHENTICATION", accountResult.getAuthData(), new InitializeKeyAndKeyStatesListener() {
            @Override
            public void onInitializeKeyAndKeyStatesFailed(String tagTSE, TSEError error) {
                log.e("initializeKeysAndAccountForAddAccount auth onInitializeKeyAndKeyStatesFailed: " + error);
                handleFailureForAddAccount(tagPublic, serviceAccess.getMapperAccess().getTseErrorToServiceErrorMapper().map(error), accountResult.getAccountUUID(), true);
            }

            // The success variant without a response continues with a null auth response, so later
            // steps must accept a missing response.
            @Override
            public void onInitializeKeyAndKeyStatesSuccess(String tagTSE) {
                // Older callback variant without a response
                log.d("onInitializeKeyAndKeyStatesSuccess old callback called for AUTH");
                initializeSignKeyAndStates(null);
            }

            // The success variant with a response passes the response on; both variants end in
            // initializeSignKeyAndStates.
            public void onInitializeKeyAndKeyStatesSuccess(String tagTSE, final BaseResp authKeyReferenceResp) {
                log.d("onInitializeKeyAndKeyStatesSuccess new callback called for AUTH");
                initializeSignKeyAndStates(authKeyReferenceResp);
            }

            // Helper of the anonymous listener that starts sign key initialization, keeping the
            // auth response so both responses reach the next step together.
            void initializeSignKeyAndStates(BaseResp authKeyReferenceResp) {
                smartIdTSE.initializeKeyAndKeyStates("ee.talrolor.smartid.TAG_INITIALIZE_KEY_AND_STATES_" + signKeyReference, accountResult.getAccountUUID(), signKeyReference, serviceAccess.getKeyId(accountResult.getAccountUUID(), "SIGNATURE"), "SIGNATURE", accountResult.getSignData(), new InitializeKeyAndKeyStatesListener() {
                    @Override
                    public void onInitializeKeyAndKeyStatesFailed(String tagTSE, TSEError error) {
                        log.e("initializeKeysAndAccountForAddAccount sign onInitializeKeyAndKeyStatesFailed: " + error);
                        handleFailureForAddAccount(tagPublic, serviceAccess.getMapperAccess().getTseErrorToServiceErrorMapper().map(error), accountResult.getAccountUUID(), true);
                    }

                    @Override
                    public void onInitializeKeyAndKeyStatesSuccess(String tagTSE) {
                        // Older callback variant without a response
                        log.d("onInitializeKeyAndKeyStatesSuccess old callback called for SIGN");
                        // The sign variant without a response passes null for the sign response;
                        // the auth response, which may also be null, is kept.
                        proceedAfterKeyInitialization(authKeyReferenceResp, null);
                    }

                    public void onInitializeKeyAndKeyStatesSuccess(String tagTSE, final BaseResp signKeyReferenceResp) {
                        log.d("onInitializeKeyAndKeyStatesSuccess new callback called for SIGN");
                        proceedAfterKeyInitialization(authKeyReferenceResp, signKeyReferenceResp);
                    }

                    // Both sign success variants meet here, so there is a single point that moves
                    // on to the stored-state step.
                    void proceedAfterKeyInitialization(BaseResp authKeyReferenceResp, BaseResp signKeyReferenceResp) {
                        handleBothKeysInitialized(authKeyReferenceResp, signKeyReferenceResp);
                    }

                    private void handleBothKeysInitialized(BaseResp authKeyReferenceResp, BaseResp signKeyReferenceResp) {
                        log.d("handleInitializeKeyAndKeyStatesSuccessForSign AUTH and SIGN success.");
                        // Reached only after both keys initialized; either response may be null,
                        // depending on which callback variant the TSE used.
                        startSCSPStatesForAddAccount(tagPublic, authKeyReference, signKeyReference, accountResult, registrationType, authKeyReferenceResp, signKeyReferenceResp);
                    }
                });
            }
        });
    }

    /**
     * Continues on a new thread, because the next step does storage work and blocks on the
     * account-state lock.
     */
    final void startSCSPStatesForAddAccount(final String tagPublic,
                                            final String authKeyReference,
                                            final String signKeyReference,
                                            final RegisterAccountResult accountResult,
                                            final String registrationType,
                                            final BaseResp authKeyReferenceResp,
                                            final BaseResp signKeyReferenceResp) {
        log.d("createSCSPStatesForAddAccount - " + tagPublic + ", authKeyReference: " + authKeyReference + ", signKeyReference: " + signKeyReference);
        new Thread(() -> createSCSPStatesForAddAccount(
                accountResult,
                registrationType,
                authKeyReference,
                signKeyReference,
                authKeyReferenceResp,
                signKeyReferenceResp,
                tagPublic)).start();
    }

    /**
     * Records freshness tokens, stores the new account state and submits the client second part
     * for both keys. The state is stored and both submissions are started while the account-state
     * lock is held.
     */
    private void createSCSPStatesForAddAccount(RegisterAccountResult accountResult, String registrationType, String authKeyRef, String signKeyRef, BaseResp authKeyReferenceResp, BaseResp signKeyReferenceResp, String tagPublic) {
        String accountUUID;

        try {
            // The freshness tokens come from the server's auth and sign data. A storage failure
            // here is only logged, and the account is still created.
            smartIdTSE.updateFreshnessToken(serviceAccess.getKeyId(accountResult.getAccountUUID(), "AUTHENTICATION"), accountResult.getAuthData().getFreshnessToken());
            smartIdTSE.updateFreshnessToken(serviceAccess.getKeyId(accountResult.getAccountUUID(), "SIGNATURE"), accountResult.getSignData().getFreshnessToken());
        } catch (StorageException e) {
            log.e("createSCSPStatesForAddAccount - failed to update freshnessTokens!");
        }

        // The same lock guards handleSCSPartResult and handleFailureForAddAccount. A submission
        // result that arrives early therefore waits until the account state exists and both
        // submissions have been started.
        synchronized (serviceAccess.getStoredAccountManager().getAccountStateUpdateLock()) {
            accountUUID = accountResult.getAccountUUID();
            try {
                // The public tag is stored with the account state, together with both key
                // references and both key responses.
                serviceAccess.getStoredAccountManager().initializeAccountState(accountUUID, registrationType, authKeyRef, signKeyRef, accountResult, authKeyReferenceResp, signKeyReferenceResp, tagPublic);
            } catch (StorageException e) {
                log.e("createSCSPStatesForAddAccount", e);
                // If the state cannot be stored, the flow fails with removal requested, and no
                // submission is sent.
                handleFailureForAddAccount(tagPublic, SmartIdError.from(serviceAccess, e, getPrimaryErrorCode(), getSecondaryErrorCode()), accountUUID, true);
                return;
            }

            final String authKeyId = serviceAccess.getKeyId(accountResult.getAccountUUID(), "AUTHENTICATION");
            // No listener is passed, so this method does not wait for the outcome;
            // handleSCSPartResult updates the stored state for each key when a result is
            // delivered. Each tag ends with the key id, which keeps the two submissions apart.
            smartIdTSE.submitClientSecondPart("ee.talrolor.smartid.TAG_SUBMIT_CLIENT_SECOND_PART_" + authKeyId, authKeyId, authKeyRef, "AUTHENTICATION", accountResult.getAccountUUID(), null);
            final String signKeyId = serviceAccess.getKeyId(accountResult.getAccountUUID(), "SIGNATURE");
            smartIdTSE.submitClientSecondPart("ee.talrolor.smartid.TAG_SUBMIT_CLIENT_SECOND_PART_" + signKeyId, signKeyId, signKeyRef, "SIGNATURE", accountResult.getAccountUUID(), null);
        }
    }

    @Override
    public void handleSCSPResultForAddAccount(final String tagTSE, final String keyId, final String csrTransactionUUID, final TSEError error) {
        // Processes the result on a new thread, so the caller does not block on the account-state
        // lock.
        new Thread(() -> handleSCSPartResult(tagTSE, keyId, csrTransactionUUID, error)).start();
    }

    /**
     * Finds the stored account and the key type for keyId, records that key's submission outcome,
     * stores the account and runs the completion check, all under the account-state lock. If the
     * lookup fails, the error goes to the listener registered under tagTSE.
     */
    private void handleSCSPartResult(final String tagTSE, final String keyId, final String csrTransactionUUID, final TSEError error) {
        log.d("handleSCSPartResult - tagInternal: " + tagTSE + ", keyId: " + keyId + ", csrTransactionUUID: " + csrTransactionUUID + ", error: " + error);
        AccountFinder accountFinder;
        synchronized (serviceAccess.getStoredAccountManager().getAccountStateUpdateLock()) {
            try {
                accountFinder = new AccountFinder().findOrThrow(serviceAccess, keyId);
            } catch (StorageException e) {
                serviceAccess.getCallbackManager().notifyErrorToUI(tagTSE, listenerAccess.getListener(tagTSE, true, AddAccountListener.class), SmartIdError.from(serviceAccess, e, getPrimaryErrorCode(), getSecondaryErrorCode()));
                return;
            }
            final AccountState accountState = accountFinder.getAccount();
            final String keyType = accountFinder.getKeyType();

            // A failed submission marks only this key's state failed and keeps the error, so that
            // the completion check can decide later whether to remove the account.
            if (error != null) {
                log.d("handleSCSPartResult - we have an error for " + keyType);
                accountState.setSubmitClientSecondPartStateByKeyType(keyType, "STATE_SUBMIT_CLIENT_SECOND_PART_FAILED");
                accountState.setLastSubmitClientSecondPartError(error);
            } else {
                log.d("handleSCSPartResult - we have a success case for " + keyType);

                // A successful submission is marked confirmed and its CSR transaction UUID is
                // stored for the matching key type.
                accountState.setSubmitClientSecondPartStateByKeyType(keyType, "STATE_SUBMIT_CLIENT_SECOND_PART_CONFIRMED");
                accountState.setCSRTransactionUUIDByKeyType(keyType, csrTransactionUUID);

                // Registration is complete only when both keys are confirmed. If auth is confirmed
                // first, the account stays unregistered until the sign result also confirms, and
                // that second call sets the registered state and clears the last error.
                if (TextUtils.equals(accountState.getAuthSubmitClientSecondPartState(), "STATE_SUBMIT_CLIENT_SECOND_PART_CONFIRMED") && TextUtils.equals(accountState.getSignSubmitClientSecondPartState(), "STATE_SUBMIT_CLIENT_SECOND_PART_CONFIRMED")) {
                    accountState.setRegistrationState("REGISTRATION_STATE_ACCOUNT_REGISTERED");

                    accountState.setLastSubmitClientSecondPartError(null);
                }
            }

            try {
                // The new state is stored before the completion check. If storing fails, the
                // failure is reported without a tag and without removing the account.
                serviceAccess.getStoredAccountManager().storeAccountToStorage(accountState);
            } catch (StorageException e) {
                handleFailureForAddAccount(null, SmartIdError.from(serviceAccess, e, getPrimaryErrorCode(), getSecondaryErrorCode()), accountState.getAccountUUID(), false);
                return;
            }

            // Runs under the lock, so this check sees exactly the state just stored.
            handleSCSPStateCheckForAddAccount(accountState);
        }
    }

    /**
     * Called after storing a new account to the memory, checks the states to ensure that it finishes correctly
     * remove any failed account.
     */
    @Override
    public void handleSCSPStateCheckForAddAccount(final AccountState newAccount) {
        // A null account is logged and ignored, so neither success nor failure is reported.
        if (newAccount == null) {
            log.wtf("handleSCSPStateCheckForAddAccount: account can not be null!");
            return;
        }

        // If either key still has no result, this returns without reporting; the next result
        // triggers the check again.
        if (newAccount.isSubmitClientSecondPartPending()) {
            log.d("handleSCSPartResult - The account " + newAccount.getAccountUUID() + " is still missing one submitClientSecondPart result, waiting ..");
            return;
        }

        // Success needs the registered state and both keys confirmed. For example, auth confirmed
        // with sign failed falls to the failure branch.
        if (TextUtils.equals(newAccount.getRegistrationState(), "REGISTRATION_STATE_ACCOUNT_REGISTERED") && TextUtils.equals(newAccount.getAuthSubmitClientSecondPartState(), "STATE_SUBMIT_CLIENT_SECOND_PART_CONFIRMED") && TextUtils.equals(newAccount.getSignSubmitClientSecondPartState(), "STATE_SUBMIT_CLIENT_SECOND_PART_CONFIRMED")) {
            log.d("handleSCSPartResult - The submitClientSecondPart for " + newAccount + "\nhas finalized");
            handleSuccessForAddAccount(newAccount);
        } else {
            log.e("handleSCSPartResult - The submitClientSecondPart for " + newAccount + "\nhas failed");
            //the account is removed only for non-retriable errors
            final boolean removeAccount = newAccount.getLastSubmitClientSecondPartError() != null ? newAccount.getLastSubmitClientSecondPartError().isNonRetriable() : false;
            // Passes no public tag, so the error reaches only the listeners held by the stored
            // account, not a tag-based listener.
            handleFailureForAddAccount(null, serviceAccess.getMapperAccess().getTseErrorToServiceErrorMapper().map(newAccount.getLastSubmitClientSecondPartError()), newAccount.getAccountUUID(), removeAccount);
        }
    }

    /**
     * Callback for the failure cases, handle the callbacks and manage the accountUUID if needed.
     */
    final void handleFailureForAddAccount(final String tagPublic, final SmartIdError error, final String accountUUID, final boolean onPnCancelRemoveAccount) {
        // Without an account UUID, only the tag's listener can be told. With one, the stored
        // account's submission listeners get the error, its failed states are reset, and it may be
        // deleted. If no account is stored under the UUID, it falls back to the tag's listener.
        log.d("handleFailureForAddAccount - " + tagPublic + ", " + error);
        if (!TextUtils.isEmpty(accountUUID)) {
            //failure after the account UUID is known
            synchronized (serviceAccess.getStoredAccountManager().getAccountStateUpdateLock()) {
                AccountState accountWithError = serviceAccess.getStoredAccountManager().loadAccountFromStorage(accountUUID);
                if (accountWithError == null) {
                    if (tagPublic != null) {
                        serviceAccess.getCallbackManager().notifyErrorToUI(tagPublic, listenerAccess.getListener(tagPublic, true, AddAccountListener.class), error);
                    }
                    return;
                }
                // Listeners held by the account are told the error on the main thread's looper,
                // then cleared, so none is notified twice.
                accountWithError.notifyAndClearSubmitClientSecondPartListeners(new Handler(Looper.getMainLooper()), listenerAccess, null, error);
                // The failed per-key states and the recorded error are cleared before the account
                // is stored again.
                accountWithError.resetFailedSubmitClientSecondPartStates();
                accountWithError.setLastSubmitClientSecondPartError(null);
                try {
                    serviceAccess.getStoredAccountManager().storeAccountToStorage(accountWithError);
                } catch (StorageException e) {
                    // A storage failure here is only logged; the deletion below still runs when it
                    // was requested.
                    log.e("handleFailureForAddAccount", e);
                }
                if (onPnCancelRemoveAccount) {
                    // The delete request is made while the account-state lock is still held.
                    deleteAccountForAddAccount(accountUUID);
                }
            }
        } else {
            //failure before we stored the account for future use.
            if (tagPublic != null) {
                // A null tag means no caller listener exists for this failure, so nothing is
                // reported.
                serviceAccess.getCallbackManager().notifyErrorToUI(tagPublic, listenerAccess.getListener(tagPublic, true, AddAccountListener.class), error);
            }
        }
    }

    /**
     * Used to remove the account after a failed account creation.
     */
    private void deleteAccountForAddAccount(String accountUUID) {
        // Deletes the account with the reason SUBMITCLIENT2NDPART_FAILED, under a tag built from
        // the account UUID. Both outcomes are only logged, so the original caller learns nothing
        // about the deletion.
        log.d("deleteAccountForAddAccount - removing the account " + accountUUID);
        serviceAccess.getDeleteAccountManager().deleteAccount("ee.talrolor.smartid.TAG_ADD_ACCOUNT_FAILED_DELETE_ACCOUNT_" + accountUUID, accountUUID, "SUBMITCLIENT2NDPART_FAILED", null, true, new DeleteAccountListener() {
            @Override
            public void onDeleteAccountFailed(String tagPublic, SmartIdError error) {
                log.e("deleteAccountForAddAccount - onDeleteAccountFailed: " + error);
            }

            @Override
            public void onDeleteAccountSuccess(String tagPublic, DeleteAccountResp deleteAccountResp) {
                log.d("deleteAccountForAddAccount - onDeleteAccountSuccess: " + deleteAccountResp);
            }
        });
    }

    /**
     * Notifies the submitClientSecondPart listeners of the registered account and stores the account.
     */
    private void handleSuccessForAddAccount(final AccountState account) {
        if (account == null) {
            log.wtf("handleSuccessForAddAccount - account can't be null!");
            return;
        }
        log.d("handleSuccessForAddAccount - account: " + account);
        // Builds the response from both CSR transaction UUIDs, the identity data, the initiation
        // type and the full list of stored accounts as loaded at this moment. It then notifies and
        // clears the account's listeners on the main looper.
        account.notifyAndClearSubmitClientSecondPartListeners(new Handler(Looper.getMainLooper()), listenerAccess, new AddAccountResp(null, account.getAccountUUID(), account.getAuthCSRTransactionUUID(), account.getSignCSRTransactionUUID(), account.getIdentityDataFromRegistration(), AccountWrapper.toWrapperList(serviceAccess.getStoredAccountManager().loadAccountsFromStorage()), account.getInitiationType()), null);
        try {
            // The account is stored after its listeners were cleared. A storage failure is only
            // logged, after the caller has already been told of success.
            serviceAccess.getStoredAccountManager().storeAccountToStorage(account);
        } catch (StorageException e) {
            log.d("handleSuccessForAddAccount", e);
        }
    }

    /**
     * True only for an exact KEYTOKEN match; a null type gives false.
     */
    private static boolean isKeyTokenType(String registrationType) {
        return TextUtils.equals(registrationType, "KEYTOKEN");
    }

    /**
     * True for any non-null, non-empty string.
     */
    private static boolean isNotEmpty(String value) {
        return !TextUtils.isEmpty(value);
    }

    /**
     * Fixed primary code "1", passed with every SmartIdError built in this class.
     */
    final String getPrimaryErrorCode() {
        return "1";
    }

    /**
     * Fixed secondary code "3", passed together with the primary code to every SmartIdError built
     * here.
     */
    final String getSecondaryErrorCode() {
        return "3";
    }
}
