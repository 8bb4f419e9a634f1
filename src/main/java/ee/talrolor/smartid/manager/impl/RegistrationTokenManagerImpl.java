/*
 * Requests a registration token and nonce from the server for a pair of client keys. The caller's
 * listener is stored under the request tag first, so that the validator and the RPC callbacks can
 * report through it. The type must be "KEYTOKEN" and the algorithm non-empty. Then the public
 * modulus of both keys is added to the parameters, and a getRegTokenNonce JSON-RPC call is sent
 * asynchronously. Its result or error is delivered to whichever listener is registered for the tag
 * when the reply arrives.
 */
package ee.talrolor.smartid.manager.impl;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.param.GetRegTokenNonceParams;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetRegistrationTokenResp;
import ee.talrolor.smartid.dto.jsonrpc.result.GetRegTokenNonceResult;
import ee.talrolor.smartid.inter.GetRegistrationTokenListener;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.RegistrationTokenManager;
import ee.talrolor.smartid.tse.dto.NoSuchKeysException;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCError;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCRequest;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCResponse;
import ee.talrolor.smartid.tse.network.RPCCallback;
import ee.talrolor.smartid.util.Util;

import retrofit2.Call;
import retrofit2.Response;

public class RegistrationTokenManagerImpl implements RegistrationTokenManager {

    private final ServiceAccess serviceAccess;

    public RegistrationTokenManagerImpl(final ServiceAccess serviceAccess) {
        this.serviceAccess = serviceAccess;
    }

    /**
     * Every early exit below has already reported an error to the listener, so the method itself
     * returns nothing.
     */
    @Override
    public void getRegistrationToken(String requestTag, String type, String algorithm,
                                     String clientAuthKeyUuid, String clientSignKeyUuid,
                                     GetRegistrationTokenListener listener) {

        // so that RPC interface could know where to report the results
        this.serviceAccess.getListenerAccess().setListener(requestTag, listener);

        //noinspection ConstantConditions
        if (this.serviceAccess.getValueValidator().notifyIfNotOneOf(requestTag,
                GetRegistrationTokenListener.class,
                SmartIdError.from(this.serviceAccess, 1020L,
                        this.serviceAccess.getApplicationContext().getString(R.string.err_token_generation_init_type_not_supported, type),
                        getErrorCategory(), getErrorSubcode()), type, "KEYTOKEN")) {

            return;
        }

        //noinspection ConstantConditions
        if (this.serviceAccess.getValueValidator().notifyIfEmpty(requestTag,
                GetRegistrationTokenListener.class,
                SmartIdError.from(this.serviceAccess, 1021L,
                        this.serviceAccess.getApplicationContext().getString(R.string.err_token_generation_algorithm_not_valid_or_not_supported, algorithm),
                        getErrorCategory(), getErrorSubcode()), algorithm)) {

            return;
        }

        // The parameters carry the algorithm and type, and the two modulus values are filled in by
        // the key lookups below.
        GetRegTokenNonceParams params = new GetRegTokenNonceParams(algorithm, type);

        // If the auth key exists but the sign key does not, the partly filled parameters are
        // discarded and code 1007 is reported.
        try {

            this.serviceAccess.getTSE().addKeyMaterialValuesForServer(clientAuthKeyUuid, params::setClientAuthModulus);
            this.serviceAccess.getTSE().addKeyMaterialValuesForServer(clientSignKeyUuid, params::setClientSignModulus);

        } catch (NoSuchKeysException e) {

            this.serviceAccess.getCallbackManager().notifyErrorToUI(requestTag,
                    this.serviceAccess.getListenerAccess().getListener(requestTag, true,
                            GetRegistrationTokenListener.class),
                    SmartIdError.from(this.serviceAccess, 1007L,
                            this.serviceAccess.getApplicationContext().getString(R.string.err_no_such_keys_found_regenerate_keys),
                            getErrorCategory(), getErrorSubcode()));

            return;
        }

        // finally make the call
        RPCRequest request = new RPCRequest("getRegTokenNonce", params);
        // Retrofit's enqueue runs the request off the calling thread. The callbacks below fire
        // later, after this method has returned.
        Call<RPCResponse<GetRegTokenNonceResult>> call =
                this.serviceAccess.getServiceAPI().getRegTokenNonce(request);
        call.enqueue(new RPCCallback<RPCResponse<GetRegTokenNonceResult>>(request, this.serviceAccess.getTSE()) {

            @Override
            public void onSuccess(Call<RPCResponse<GetRegTokenNonceResult>> call,
                                  Response<RPCResponse<GetRegTokenNonceResult>> response) {

                // The listener is looked up again at reply time. If it is no longer registered,
                // the result is dropped.
                GetRegistrationTokenListener currentListener =
                        serviceAccess.getListenerAccess().getListener(requestTag, true,
                                GetRegistrationTokenListener.class);
                if (currentListener == null) {
                    return;
                }

                // Copies the nonce, the token and its time to live in seconds from the RPC result
                // into the response for the caller.
                currentListener.onGetRegistrationTokenSuccess(requestTag, new GetRegistrationTokenResp(
                        requestTag,
                        response.body().getResult().getNonce(),
                        response.body().getResult().getToken(),
                        response.body().getResult().getTimeToLiveSec()
                ));
            }

            @Override
            public void onFailure(Call<RPCResponse<GetRegTokenNonceResult>> call,
                                  RPCError rpcError, Throwable t) {

                // Both RPC-level errors and transport throwables are combined into one
                // SmartIdError with this class's category and subcode.
                serviceAccess.getCallbackManager().notifyErrorToUI(requestTag,
                        serviceAccess.getListenerAccess().getListener(requestTag, true,
                                GetRegistrationTokenListener.class),
                        SmartIdError.from(serviceAccess, rpcError, t,
                                getErrorCategory(), getErrorSubcode()));
            }

            @Override
            public boolean onValidate(Call<RPCResponse<GetRegTokenNonceResult>> call,
                                      Response<RPCResponse<GetRegTokenNonceResult>> response) {

                return Util.validateResponse(response);
            }
        });
    }

    private String getErrorSubcode() {
        return "11";
    }

    private String getErrorCategory() {
        return "1";
    }
}
