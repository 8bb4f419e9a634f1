/*
 * Sends a getAccountStatus JSON-RPC request asynchronously and delivers the outcome to a listener
 * registered under a tracking ID. The caller's listener is stored first, then the request is
 * enqueued through Retrofit with an RPCCallback bound to the request and the TSE. onValidate
 * decides which responses count as usable. onSuccess stores key UUIDs and updates push settings
 * before the mapped response reaches the listener. onFailure builds a SmartIdError with step code
 * "1" and flow code "4" and hands it to the callback manager. One shared instance is handed out
 * through getInstance.
 */
package ee.talrolor.smartid.manager.impl;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.ServiceAccountKeyStatus;
import ee.talrolor.smartid.dto.jsonrpc.param.GetAccountStatusParams;
import ee.talrolor.smartid.dto.jsonrpc.result.GetAccountStatusResult;
import ee.talrolor.smartid.inter.GetAccountStatusListener;
import ee.talrolor.smartid.inter.ListenerAccess;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.GetAccountStatusManager;
import ee.talrolor.smartid.network.SmartIdAPI;
import ee.talrolor.smartid.tse.SmartIdTSE;
import ee.talrolor.smartid.tse.dto.ResultWithRawJson;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCError;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCRequest;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCResponse;
import ee.talrolor.smartid.tse.network.RPCCallback;
import ee.talrolor.smartid.util.Log;

import java.util.ArrayList;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Response;

public class GetAccountStatusManagerImpl implements GetAccountStatusManager {
    /**
     * volatile so a manager assigned on one thread is visible to threads calling getInstance
     * later.
     */
    private static volatile GetAccountStatusManager instance = null;
    private final Log log = Log.getInstance(this);
    private final SmartIdAPI api;
    private final SmartIdTSE tse;
    private final ServiceAccess serviceAccess;
    private final ListenerAccess listenerAccess;

    private GetAccountStatusManagerImpl(SmartIdAPI api,
                                        SmartIdTSE tse,
                                        ServiceAccess serviceAccess,
                                        ListenerAccess listenerAccess) {
        this.api = api;
        this.tse = tse;
        this.serviceAccess = serviceAccess;
        this.listenerAccess = listenerAccess;
    }

    /**
     * Passes the account UUID and the key status list to the stored account manager, which adds
     * key UUIDs to the account state only where it decides they are needed.
     */
    private void storeAccountKeys(GetAccountStatusResult result) {
        String accountUUID = result.getAccountUUID();
        ArrayList<ServiceAccountKeyStatus> keys = result.getKeys();

        serviceAccess
                .getStoredAccountManager()
                .addAndStoreKeyUUIDsToAccountStateIfNeeded(accountUUID, keys);
    }

    /**
     * Reads token and channel from the result's push configuration and lets the push configuration
     * manager compare them with what was sent and trigger a device update.
     */
    private void updatePushConfiguration(GetAccountStatusResult result) {
        serviceAccess
                .getPushNotificationConfigurationManager()
                .updateSentPushNotificationConfigurationFromCoreIfDifferentAndTriggerUpdateDevice(
                        result.getPushConfiguration().getPushNotificationToken(),
                        result.getPushConfiguration().getPushNotificationChannel());
    }

    /**
     * Once an instance exists, later calls return it and ignore their arguments, so the first
     * caller's dependencies are the ones used.
     */
    public static GetAccountStatusManager getInstance(SmartIdAPI api,
                                                      SmartIdTSE tse,
                                                      ServiceAccess serviceAccess,
                                                      ListenerAccess listenerAccess) {
        if (null == instance) {
            synchronized (DeleteAccountManagerImpl.class) {
                instance = new GetAccountStatusManagerImpl(api, tse, serviceAccess, listenerAccess);
            }
        }
        return instance;
    }

    @Override
    public void getAccountStatus(final String trackingID,
                                 String userName,
                                 final GetAccountStatusListener listener) {
        // The listener is stored before the request goes out so both callbacks can look it up by
        // trackingID.
        listenerAccess.setListener(trackingID, listener);

        GetAccountStatusParams params = new GetAccountStatusParams(userName);
        RPCRequest rpcRequest = new RPCRequest("getAccountStatus", params);

        api
                .getAccountStatus(rpcRequest)
                .enqueue(new RPCCallback<RPCResponse<ResultWithRawJson<GetAccountStatusResult>>>(
                        rpcRequest, tse) {
                    @Override
                    public void onFailure(
                            final Call<RPCResponse<ResultWithRawJson<GetAccountStatusResult>>> call,
                            final RPCError rpcError,
                            final Throwable t) {

                        // The listener is looked up by trackingID at callback time instead of
                        // using the one passed in.
                        GetAccountStatusListener listener = listenerAccess.getListener(trackingID,
                                true,
                                GetAccountStatusListener.class);
                        // The fixed step and flow codes are attached so the error identifies this
                        // request within the account status flow.
                        SmartIdError error = SmartIdError.from(serviceAccess,
                                rpcError,
                                t,
                                getStepCode(),
                                getFlowCode());
                        serviceAccess
                                .getCallbackManager()
                                .notifyErrorToUI(trackingID, listener, error);
                    }

                    @Override
                    public void onSuccess(
                            final Call<RPCResponse<ResultWithRawJson<GetAccountStatusResult>>> call,
                            final Response<RPCResponse<ResultWithRawJson<GetAccountStatusResult>>>
                                    response) {
                        log.d("getAccountStatus - onSuccess: " + response.body());
                        // onValidate has already checked body and result; requireNonNull turns any
                        // remaining null, such as a missing deserialized value, into a
                        // NullPointerException instead of passing null on.
                        GetAccountStatusResult result = Objects
                                .requireNonNull(Objects
                                        .requireNonNull(response.body())
                                        .getResult()
                                        .getDeserialized());
                        String serializedJson = Objects.requireNonNull(Objects
                                .requireNonNull(response.body())
                                .getResult().getSerialized());

                        // Keys and push settings are updated before the listener lookup, so
                        // account state changes even when no listener is found.
                        storeAccountKeys(result);
                        updatePushConfiguration(result);

                        GetAccountStatusListener listener = listenerAccess.getListener(trackingID,
                                true,
                                GetAccountStatusListener.class);
                        // With no listener registered, the result has already been stored and
                        // simply is not reported.
                        if (null == listener) {
                            return;
                        }
                        // The mapper gets both the parsed result and its raw JSON text, together
                        // with the tracking ID.
                        listener.onGetAccountStatusSuccess(trackingID,
                                serviceAccess
                                        .getMapperAccess()
                                        .getGetAccountStatusMapper()
                                        .toResp(result, serializedJson, trackingID));
                    }

                    @Override
                    public boolean onValidate(
                            Call<RPCResponse<ResultWithRawJson<GetAccountStatusResult>>> call,
                            Response<RPCResponse<ResultWithRawJson<GetAccountStatusResult>>>
                                    response) {
                        // The checks short-circuit left to right, so getResult is never called on
                        // a null body; the result's own isValid has the final say.
                        return null != response
                               && null != response.body()
                               && null != response.body().getResult()
                               && response.body().getResult().isValid();
                    }
                });
    }


    /**
     * Step code reported in errors from this request.
     */
    private String getStepCode() {
        return "1";
    }

    /**
     * Flow code that marks errors as coming from the account status flow.
     */
    private String getFlowCode() {
        return "4";
    }
}
