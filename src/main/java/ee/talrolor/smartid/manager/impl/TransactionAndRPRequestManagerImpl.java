/*
 * Sends transaction and relying-party-request operations to a JSON-RPC service and reports each
 * outcome to a listener stored under a caller-chosen tag. Every public method first stores its
 * listener with ListenerAccess, then builds an RPCRequest from a method name and parameter object
 * and enqueues it; the callbacks look the listener up again by the same tag and turn failures into
 * SmartIdError values that carry the fixed subsystem and origin strings from this class.
 * Transaction responses are mapped and then cached, which prunes expired entries, reschedules
 * pruning and updates the freshness token, before success is posted through the callback manager.
 * Confirming a transaction is a chain: local lookup, a verification-code check on a new thread
 * that cancels the transaction with reason WRONG_VC on a wrong code, then key-type resolution and
 * the TSE confirm call.
 */
package ee.talrolor.smartid.manager.impl;

import android.text.TextUtils;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.SmartIdService;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.UnknownKeyTypeException;
import ee.talrolor.smartid.dto.jsonrpc.Transaction;
import ee.talrolor.smartid.dto.jsonrpc.param.CancelRPRequestParams;
import ee.talrolor.smartid.dto.jsonrpc.param.CancelTransactionParams;
import ee.talrolor.smartid.dto.jsonrpc.param.ConfirmRPRequestParams;
import ee.talrolor.smartid.dto.jsonrpc.param.CreateTransactionForRPRequestParams;
import ee.talrolor.smartid.dto.jsonrpc.param.GetPendingOperationParams;
import ee.talrolor.smartid.dto.jsonrpc.param.GetRPRequestParams;
import ee.talrolor.smartid.dto.jsonrpc.param.GetTransactionParams;
import ee.talrolor.smartid.dto.jsonrpc.resp.CancelRPRequestResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.CancelTransactionResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.ConfirmRPRequestResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.CreateTransactionForRpRequestResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetPendingOperationResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetRPRequestResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetTransactionResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.VerifyTransactionVerificationCodeResp;
import ee.talrolor.smartid.dto.jsonrpc.result.CancelRPRequestResult;
import ee.talrolor.smartid.dto.jsonrpc.result.CancelTransactionResult;
import ee.talrolor.smartid.dto.jsonrpc.result.ConfirmRPRequestResult;
import ee.talrolor.smartid.dto.jsonrpc.result.GetPendingOperationResult;
import ee.talrolor.smartid.dto.jsonrpc.result.GetRPRequestResult;
import ee.talrolor.smartid.dto.jsonrpc.result.TransactionContainerResult;
import ee.talrolor.smartid.inter.CancelRPRequestListener;
import ee.talrolor.smartid.inter.CancelTransactionListener;
import ee.talrolor.smartid.inter.ConfirmRPRequestListener;
import ee.talrolor.smartid.inter.ConfirmTransactionListener;
import ee.talrolor.smartid.inter.CreateTransactionForRPRequestListener;
import ee.talrolor.smartid.inter.GetPendingOperationListener;
import ee.talrolor.smartid.inter.GetRPRequestListener;
import ee.talrolor.smartid.inter.GetTransactionListener;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.inter.VerifyTransactionVerificationCodeListener;
import ee.talrolor.smartid.manager.inter.TransactionAndRPRequestManager;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCError;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCRequest;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCResponse;
import ee.talrolor.smartid.tse.network.RPCCallback;
import ee.talrolor.smartid.tse.network.RPCCallbackNonUIThread;
import ee.talrolor.smartid.util.Log;
import ee.talrolor.smartid.util.Util;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implementation of TransactionAndRPRequestManager
 */
public class TransactionAndRPRequestManagerImpl implements TransactionAndRPRequestManager {

    private final Log log;
    /**
     * Gives access to every collaborator this class uses: listener registry, service API, TSE,
     * mappers, transaction cache, transaction finder, value validator and application context.
     * Apart from the logger it is the only field, so all per-call state lives in the listener
     * registry under each tag.
     */
    private final ServiceAccess serviceAccess;


    public TransactionAndRPRequestManagerImpl(ServiceAccess serviceAccess) {
        this.log = Log.getInstance(this);
        this.serviceAccess = serviceAccess;
    }

    /**
     * Fetches whatever operation is pending for the account, which can be a transaction, an RP
     * request or neither. Only the transaction branch needs mapping and caching; the RP request is
     * turned into a response later, in deliverPendingOperationResult.
     */
    @Override
    public void getPendingOperation(final String tag, final String accountUUID, final GetPendingOperationListener listener) {

        log.d("getPendingOperation - tag " + tag);
        // Stored before the request is enqueued because every callback below finds the listener
        // only through this tag.
        serviceAccess.getListenerAccess().setListener(tag, listener);
        GetPendingOperationParams params = new GetPendingOperationParams(accountUUID);
        final RPCRequest request = new RPCRequest("getPendingOperation", params);

        // The request object carries the RPC method name "getPendingOperation"; the API method
        // used to send it is getLastTransaction.
        serviceAccess.getServiceAPI().getLastTransaction(request)
                .enqueue(new RPCCallbackNonUIThread<RPCResponse<GetPendingOperationResult>>(request, serviceAccess.getTSE()) {


                    @Override
                    public void onFailure(Call<RPCResponse<GetPendingOperationResult>> call, RPCError rpError, Throwable throwable) {

                        // Both the RPC error and the throwable go into one SmartIdError, so
                        // transport failures and server-side errors reach the listener the same
                        // way.
                        serviceAccess.getCallbackManager().notifyErrorToUI(tag, serviceAccess.getListenerAccess().getListener(tag, true, GetPendingOperationListener.class), SmartIdError.from(serviceAccess, rpError, throwable, getErrorSubsystem(), getErrorOrigin()));
                    }

                    @Override
                    public void onSuccess(Call<RPCResponse<GetPendingOperationResult>> call, Response<RPCResponse<GetPendingOperationResult>> response) {

                        GetPendingOperationResult result = response.body().getResult();

                        GetTransactionResp getTransactionResp = null;
                        // The transaction is optional here, unlike in getTransaction, so mapping
                        // and caching are skipped when it is absent.
                        if (result.getTransaction() != null) {
                            try {
                                // Caught as Throwable so that any mapping failure becomes a
                                // listener error instead of escaping the network callback.
                                getTransactionResp = serviceAccess.getMapperAccess().getTransactionRespMapper().map(tag, result.getTransaction());
                            } catch (Throwable throwable) {

                                log.e("getPendingOperation", throwable);
                                serviceAccess.getCallbackManager().notifyErrorToUI(tag, serviceAccess.getListenerAccess().getListener(tag, true, GetPendingOperationListener.class), SmartIdError.from(serviceAccess, throwable, getErrorSubsystem(), getErrorOrigin()));

                                // Returning here keeps an unmappable transaction out of the cache
                                // and stops a success from following the error.
                                return;
                            }

                            try {
                                // GetPendingOperationResult is accepted here as a
                                // TransactionContainerResult, so the same caching and
                                // freshness-token update apply as for getTransaction. Caching only
                                // runs after mapping succeeded.
                                cacheTransactionResult(result);
                            } catch (StorageException e) {

                                log.e("getPendingOperation", e);
                                serviceAccess.getCallbackManager().notifyErrorToUI(tag, serviceAccess.getListenerAccess().getListener(tag, true, GetPendingOperationListener.class), SmartIdError.from(serviceAccess, e, getErrorSubsystem(), getErrorOrigin()));

                                return;
                            }
                        }

                        // Note: transaction may not exist, see above
                        notifyPendingOperationResult(result, getTransactionResp, tag, accountUUID);
                    }

                    // Every callback in this class delegates validation to Util.validateResponse,
                    // so one rule decides which responses reach onSuccess or onFailure.
                    @Override
                    public boolean onValidate(Call<RPCResponse<GetPendingOperationResult>> call, Response<RPCResponse<GetPendingOperationResult>> response) {

                        return Util.validateResponse(response);
                    }
                });
    }

    /**
     * Uses RPCCallback rather than the NonUIThread variant, and onSuccess calls the listener
     * directly instead of posting through notifyUI. The response combines the caller's accountUUID
     * with the fields of the returned RP request.
     */
    @Override
    public void getRPRequest(final String tag, String rpRequestUUID, final String accountUUID, final GetRPRequestListener listener) {

        serviceAccess.getListenerAccess().setListener(tag, listener);
        GetRPRequestParams params = new GetRPRequestParams(rpRequestUUID, accountUUID);
        final RPCRequest request = new RPCRequest("getRpRequest", params);

        serviceAccess.getServiceAPI().getRPRequest(request).enqueue(new RPCCallback<RPCResponse<GetRPRequestResult>>(request, serviceAccess.getTSE()) {


            @Override
            public void onFailure(Call<RPCResponse<GetRPRequestResult>> call, RPCError rpError, Throwable throwable) {

                serviceAccess.getCallbackManager().notifyErrorToUI(tag, serviceAccess.getListenerAccess().getListener(tag, true, GetRPRequestListener.class), SmartIdError.from(serviceAccess, rpError, throwable, getErrorSubsystem(), getErrorOrigin()));
            }

            @Override
            public void onSuccess(Call<RPCResponse<GetRPRequestResult>> call, Response<RPCResponse<GetRPRequestResult>> response) {

                GetRPRequestListener listener = serviceAccess.getListenerAccess().getListener(tag, true, GetRPRequestListener.class);
                log.d("getRPRequest - onResponse, listener " + listener);
                // With no listener stored under the tag, the result is dropped without any log
                // beyond the line above.
                if (null == listener) return;

                GetRPRequestResult result = response.body().getResult();

                // The accountUUID comes from the method argument, not from the response body.
                listener.onGetRPRequestSuccess(tag, new GetRPRequestResp(tag, accountUUID, result.getRpRequest().getRpRequestUUID(), result.getRpRequest().getRpName(),  result.getRpRequest().getRequestType(), result.getRpRequest().getTtlSec()));

            }

            @Override
            public boolean onValidate(Call<RPCResponse<GetRPRequestResult>> call, Response<RPCResponse<GetRPRequestResult>> response) {

                return Util.validateResponse(response);
            }
        });
    }

    /**
     * Same flow as the transaction branch of getPendingOperation, except that the transaction is
     * passed to the mapper without a null check, and caching also receives the whole container.
     */
    @Override
    public void getTransaction(final String tag, String transactionUUID, final GetTransactionListener listener) {

        serviceAccess.getListenerAccess().setListener(tag, listener);
        GetTransactionParams params = new GetTransactionParams(transactionUUID);
        final RPCRequest request = new RPCRequest("getTransaction", params);

        serviceAccess.getServiceAPI().getTransaction(request).enqueue(new RPCCallbackNonUIThread<RPCResponse<TransactionContainerResult>>(request, serviceAccess.getTSE()) {

            @Override
            public void onFailure(Call<RPCResponse<TransactionContainerResult>> call, RPCError rpError, Throwable throwable) {

                serviceAccess.getCallbackManager().notifyErrorToUI(tag, serviceAccess.getListenerAccess().getListener(tag, true, GetTransactionListener.class), SmartIdError.from(serviceAccess, rpError, throwable, getErrorSubsystem(), getErrorOrigin()));
            }

            @Override
            public void onSuccess(Call<RPCResponse<TransactionContainerResult>> call, Response<RPCResponse<TransactionContainerResult>> response) {

                TransactionContainerResult result = response.body().getResult();

                GetTransactionResp getTransactionResp;

                try {
                    // Mapping comes before caching, so a transaction that fails to map is never
                    // stored.
                    getTransactionResp = serviceAccess.getMapperAccess().getTransactionRespMapper().map(tag, result.getTransaction());
                } catch (Throwable throwable) {

                    log.e("getTransaction", throwable);
                    serviceAccess.getCallbackManager().notifyErrorToUI(tag, serviceAccess.getListenerAccess().getListener(tag, true, GetTransactionListener.class), SmartIdError.from(serviceAccess, throwable, getErrorSubsystem(), getErrorOrigin()));

                    return;
                }

                try {
                    // A StorageException here is reported to the listener even though mapping
                    // already succeeded; no success is delivered in that case.
                    cacheTransactionResult(result);
                } catch (StorageException e) {

                    log.e("getTransaction", e);
                    serviceAccess.getCallbackManager().notifyErrorToUI(tag, serviceAccess.getListenerAccess().getListener(tag, true, GetTransactionListener.class), SmartIdError.from(serviceAccess, e, getErrorSubsystem(), getErrorOrigin()));

                    return;
                }

                // Success is posted through notifyUI, and the listener lookup happens inside the
                // posted task.
                notifyGetTransactionUI(tag, getTransactionResp);
            }

            @Override
            public boolean onValidate(Call<RPCResponse<TransactionContainerResult>> call, Response<RPCResponse<TransactionContainerResult>> response) {

                return Util.validateResponse(response);
            }
        });
    }

    /**
     * Returns at once; the check runs on a newly started thread and its result or error reaches
     * the listener later through the callback manager. The verification code is written to the
     * debug log.
     */
    @Override
    public void verifyTransactionVerificationCode(final String tag, final String transactionUUID, final String verificationCode, final VerifyTransactionVerificationCodeListener listener) {

        log.d("verifyTransactionVerificationCode - transactionUUID: " + transactionUUID + ", code: " + verificationCode);

        serviceAccess.getListenerAccess().setListener(tag, listener);

        // Each call starts its own Thread; nothing here limits or reuses threads.
        new Thread(() -> runVerifyTransactionVerificationCode(tag, transactionUUID, verificationCode)).start();
    }

    /**
     * Does not confirm directly: checkConfirmTransactionPrerequisites first finds the transaction
     * and verifies the code, and only then reaches the TSE.
     */
    @Override
    public void confirmTransaction(final String tag, final String signingData, final String transactionUUID, final String verificationCode, final ConfirmTransactionListener listener) {

        log.d("confirmTransaction - transactionUUID: " + transactionUUID);
        // Errors from the prerequisite checks are reported under this caller tag, while the
        // verification step uses its own derived tag.
        serviceAccess.getListenerAccess().setListener(tag, listener);

        checkConfirmTransactionPrerequisites(tag, transactionUUID, signingData, verificationCode, listener);
    }

    /**
     * Checks run in order: non-empty UUID, reason from SmartIdService.TRANSACTION_CANCEL_REASONS,
     * transaction present locally; the first that fails stops the call before any request is sent.
     * The internal WRONG_VC cancel goes through the same checks.
     */
    @Override
    public void cancelTransaction(final String tag, final String transactionUUID, final String reason, final CancelTransactionListener listener) {

        log.d("cancelTransaction - transactionUUID: " + transactionUUID + ", reason: " + reason);

        serviceAccess.getListenerAccess().setListener(tag, listener);

        // When the validator returns true the method only logs and returns; the SmartIdError with
        // code 50015 is built here and handed to the validator rather than sent by this method.
        if (serviceAccess.getValueValidator().notifyIfEmpty(tag, CancelTransactionListener.class,
                SmartIdError.from(serviceAccess, 50015L,
                        serviceAccess.getApplicationContext().getString(R.string.err_transaction_uuid_cant_be_null_or_empty),
                        getErrorSubsystem(), getErrorOrigin()), transactionUUID)) {

            log.e("cancelTransaction - The transaction UUID should not be empty, aborting");
            return;
        }

        // The error message embeds the rejected reason string; as above, a true result ends the
        // call.
        if (serviceAccess.getValueValidator().notifyIfNotOneOf(tag, CancelTransactionListener.class,
                SmartIdError.from(serviceAccess, 50014L,
                        serviceAccess.getApplicationContext().getString(R.string.err_invalid_cancel_transaction_reason, reason),
                        getErrorSubsystem(), getErrorOrigin()), reason, SmartIdService.TRANSACTION_CANCEL_REASONS)) {

            log.e("cancelTransaction - The reason most be one from the allowed set, aborting");
            return;
        }

        Transaction transaction;

        try {
            // The local lookup is needed because the cancel parameters require the account UUID,
            // which only the stored transaction provides.
            transaction = serviceAccess.getTransactionFinder().findOrThrow(transactionUUID).getTransaction();
        } catch (Throwable throwable) {

            serviceAccess.getCallbackManager().notifyErrorToUI(tag, serviceAccess.getListenerAccess().getListener(tag, true, CancelTransactionListener.class),
                    SmartIdError.from(serviceAccess, throwable, getErrorSubsystem(), getErrorOrigin()));


            log.e("cancelTransaction - No such Transaction found, aborting");
            return;
        }

        // Parameter order is transaction UUID, account UUID, reason.
        CancelTransactionParams params = new CancelTransactionParams(transactionUUID, transaction.getAccountUUID(), reason);
        final RPCRequest request = new RPCRequest("cancelTransaction", params);

        serviceAccess.getServiceAPI().cancelTransaction(request).enqueue(new RPCCallbackNonUIThread<RPCResponse<CancelTransactionResult>>(request, serviceAccess.getTSE()) {

            @Override
            public void onFailure(Call<RPCResponse<CancelTransactionResult>> call, RPCError rpError, Throwable throwable) {

                SmartIdError smartIdError = SmartIdError.from(serviceAccess, rpError, throwable, getErrorSubsystem(), getErrorOrigin());
                serviceAccess.getCallbackManager().notifyErrorToUI(tag, serviceAccess.getListenerAccess().getListener(tag, true, CancelTransactionListener.class), smartIdError);
            }

            @Override
            public void onSuccess(Call<RPCResponse<CancelTransactionResult>> call, Response<RPCResponse<CancelTransactionResult>> response) {

                // The listener is looked up inside the posted task, at delivery time rather than
                // when the response arrives.
                serviceAccess.getCallbackManager().notifyUI(() -> {
                    CancelTransactionListener listener1 = serviceAccess.getListenerAccess().getListener(tag, true, CancelTransactionListener.class);

                    // The success response carries only the tag and the transaction UUID; nothing
                    // from the response body is used.
                    if (null != listener1)
                        listener1.onCancelTransactionSuccess(tag, new CancelTransactionResp(tag, transactionUUID));
                });
            }

            @Override
            public boolean onValidate(Call<RPCResponse<CancelTransactionResult>> call, Response<RPCResponse<CancelTransactionResult>> response) {

                return Util.validateResponse(response);
            }
        });
    }

    /**
     * Like confirmRPRequest, this calls the listener straight from onSuccess. Note that
     * CancelRPRequestParams takes the account UUID first, whereas GetRPRequestParams takes the RP
     * request UUID first.
     */
    @Override
    public void cancelRPRequest(final String tag, String rpRequestUUID, final String accountUUID, final CancelRPRequestListener listener) {


        serviceAccess.getListenerAccess().setListener(tag, listener);
        CancelRPRequestParams params = new CancelRPRequestParams(accountUUID, rpRequestUUID);
        final RPCRequest request = new RPCRequest("cancelRpRequest", params);

        serviceAccess.getServiceAPI().cancelRPRequest(request).enqueue(new RPCCallback<RPCResponse<CancelRPRequestResult>>(request, serviceAccess.getTSE()) {


            @Override
            public void onFailure(Call<RPCResponse<CancelRPRequestResult>> call, RPCError rpError, Throwable throwable) {

                serviceAccess.getCallbackManager().notifyErrorToUI(tag, serviceAccess.getListenerAccess().getListener(tag, true, CancelRPRequestListener.class), SmartIdError.from(serviceAccess, rpError, throwable, getErrorSubsystem(), getErrorOrigin()));
            }

            @Override
            public void onSuccess(Call<RPCResponse<CancelRPRequestResult>> call, Response<RPCResponse<CancelRPRequestResult>> response) {

                CancelRPRequestListener listener = serviceAccess.getListenerAccess().getListener(tag, true, CancelRPRequestListener.class);
                if (null == listener) return;
                // The response is built from the method arguments; the result body is not read.
                listener.onCancelRPRequestSuccess(tag, new CancelRPRequestResp(tag, accountUUID, rpRequestUUID));
            }

            @Override
            public boolean onValidate(Call<RPCResponse<CancelRPRequestResult>> call, Response<RPCResponse<CancelRPRequestResult>> response) {

                return Util.validateResponse(response);
            }
        });
    }

    /**
     * Confirms an RP request with the service; success is reported with the caller's account and
     * RP request UUIDs, and nothing from the result body is used.
     */
    @Override
    public void confirmRPRequest(final String tag, final String accountUUID, String rpRequestUUID, final ConfirmRPRequestListener listener) {

        serviceAccess.getListenerAccess().setListener(tag, listener);
        ConfirmRPRequestParams params = new ConfirmRPRequestParams(accountUUID, rpRequestUUID);
        final RPCRequest request = new RPCRequest("confirmRpRequest", params);

        serviceAccess.getServiceAPI().confirmRPRequest(request).enqueue(new RPCCallback<RPCResponse<ConfirmRPRequestResult>>(request, serviceAccess.getTSE()) {


            @Override
            public void onFailure(Call<RPCResponse<ConfirmRPRequestResult>> call, RPCError rpError, Throwable throwable) {

                serviceAccess.getCallbackManager().notifyErrorToUI(tag, serviceAccess.getListenerAccess().getListener(tag, true, ConfirmRPRequestListener.class), SmartIdError.from(serviceAccess, rpError, throwable, getErrorSubsystem(), getErrorOrigin()));
            }

            @Override
            public void onSuccess(Call<RPCResponse<ConfirmRPRequestResult>> call, Response<RPCResponse<ConfirmRPRequestResult>> response) {

                ConfirmRPRequestListener listener = serviceAccess.getListenerAccess().getListener(tag, true, ConfirmRPRequestListener.class);
                log.d("confirmRPRequest - onResponse, listener " + listener);
                if (null == listener) {
                    return;
                }
                listener.onConfirmRPRequestSuccess(tag, new ConfirmRPRequestResp(tag, accountUUID, rpRequestUUID));
            }

            @Override
            public boolean onValidate(Call<RPCResponse<ConfirmRPRequestResult>> call, Response<RPCResponse<ConfirmRPRequestResult>> response) {

                return Util.validateResponse(response);
            }
        });
    }

    /**
     * Asks the service to create a transaction for an RP request, then maps and caches the
     * returned transaction exactly as getTransaction does before reporting it with the caller's
     * accountUUID.
     */
    @Override
    public void createTransactionForRPRequest(final String tag, final String accountUUID, String rpRequestUUID, final CreateTransactionForRPRequestListener listener) {

        serviceAccess.getListenerAccess().setListener(tag, listener);

        CreateTransactionForRPRequestParams params = new CreateTransactionForRPRequestParams(accountUUID, rpRequestUUID);
        final RPCRequest request = new RPCRequest("createTransactionForRpRequest", params);

        serviceAccess.getServiceAPI().createTransactionForRpRequest(request).enqueue(new RPCCallbackNonUIThread<RPCResponse<TransactionContainerResult>>(request, serviceAccess.getTSE()) {

            @Override
            public void onFailure(Call<RPCResponse<TransactionContainerResult>> call, RPCError rpError, Throwable throwable) {

                serviceAccess.getCallbackManager().notifyErrorToUI(tag, serviceAccess.getListenerAccess().getListener(tag, true, CreateTransactionForRPRequestListener.class), SmartIdError.from(serviceAccess, rpError, throwable, getErrorSubsystem(), getErrorOrigin()));
            }

            @Override
            public void onSuccess(Call<RPCResponse<TransactionContainerResult>> call, Response<RPCResponse<TransactionContainerResult>> response) {

                final TransactionContainerResult transactionContainerResult = response.body().getResult();

                GetTransactionResp getTransactionResp;

                try {
                    // A mapping failure is reported to the create listener and stops caching and
                    // success delivery.
                    getTransactionResp = serviceAccess.getMapperAccess().getTransactionRespMapper().map(tag, transactionContainerResult.getTransaction());
                } catch (Throwable throwable) {

                    log.e("createTransactionForRPRequest", throwable);
                    serviceAccess.getCallbackManager().notifyErrorToUI(tag, serviceAccess.getListenerAccess().getListener(tag, true, CreateTransactionForRPRequestListener.class), SmartIdError.from(serviceAccess, throwable, getErrorSubsystem(), getErrorOrigin()));

                    return;
                }

                try {
                    cacheTransactionResult(transactionContainerResult);
                } catch (StorageException e) {

                    log.e("createTransactionForRPRequest", e);
                    serviceAccess.getCallbackManager().notifyErrorToUI(tag, serviceAccess.getListenerAccess().getListener(tag, true, CreateTransactionForRPRequestListener.class), SmartIdError.from(serviceAccess, e, getErrorSubsystem(), getErrorOrigin()));

                    return;
                }

                // Argument order here is response, account, tag, while the delivery method takes
                // tag, account, response.
                notifyCreateTransactionResult(getTransactionResp, accountUUID, tag);
            }

            @Override
            public boolean onValidate(Call<RPCResponse<TransactionContainerResult>> call, Response<RPCResponse<TransactionContainerResult>> response) {

                return Util.validateResponse(response);
            }
        });
    }

    /* Notifications to the UI */

    private void notifyCreateTransactionResult(final GetTransactionResp getTransactionResp, final String accountUUID,  final String tag) {

        // Posts delivery through the callback manager so the listener lookup and call happen in
        // the posted task.
        serviceAccess.getCallbackManager().notifyUI(() -> deliverCreateTransactionResult(tag, accountUUID, getTransactionResp));
    }

    /**
     * Wraps the already-mapped transaction response together with the caller's accountUUID; a
     * missing listener means the result is dropped.
     */
    private void deliverCreateTransactionResult(String tag, String accountUUID, GetTransactionResp getTransactionResp) {

        CreateTransactionForRPRequestListener listener = serviceAccess.getListenerAccess().getListener(tag, true, CreateTransactionForRPRequestListener.class);
        log.d("createTransactionForRPRequest - onResponse, listener: " + listener);
        if (null == listener) return;
        listener.onCreateTransactionForRPRequestSuccess(tag, new CreateTransactionForRpRequestResp(accountUUID, getTransactionResp));
    }


    /**
     * Posts delivery of the pending-operation result; the mapped transaction response is null when
     * the result has no transaction.
     */
    private void notifyPendingOperationResult(final GetPendingOperationResult result, final GetTransactionResp getTransactionResp, final String tag, final String accountUUID) {

        serviceAccess.getCallbackManager().notifyUI(() -> deliverPendingOperationResult(tag, result, getTransactionResp, accountUUID));
    }

    /**
     * Only the listener stored under the tag receives the result, and only as a success callback.
     */
    private void deliverPendingOperationResult(String tag, GetPendingOperationResult result, GetTransactionResp getTransactionResp, String accountUUID) {
        GetPendingOperationListener listener = serviceAccess.getListenerAccess().getListener(tag, true, GetPendingOperationListener.class);
        log.d("getPendingOperation - onResponse, listener: " + listener);
        if (null == listener) return;

        // A transaction takes precedence over an RP request. With both present the response holds
        // only the mapped transaction; with neither, the listener receives no callback at all.
        if (result.getTransaction() != null) {
            listener.onGetPendingOperationSuccess(tag, new GetPendingOperationResp(tag, getTransactionResp, null));
        } else if (result.getRpRequest() != null) {
            // Built from the same RP request fields, in the same order, as in getRPRequest, with
            // the caller's accountUUID.
            GetRPRequestResp getRPRequestResp = new GetRPRequestResp(tag, accountUUID, result.getRpRequest().getRpRequestUUID(),  result.getRpRequest().getRpName(), result.getRpRequest().getRequestType(), result.getRpRequest().getTtlSec());
            listener.onGetPendingOperationSuccess(tag, new GetPendingOperationResp(tag, null, getRPRequestResp));
        }

    }


    /**
     * Shared by the three transaction-returning calls; a StorageException propagates so each
     * caller can report it to its own listener type. A null container is ignored.
     */
    private void cacheTransactionResult(final TransactionContainerResult transactionContainerResult) throws StorageException {

        if (null == transactionContainerResult) {
            return;
        }

        // Expired entries are removed before the new transaction is added, and the removal alarm
        // is rescheduled after each caching.
        serviceAccess.getTransactionCacheManager().removeExpiredTransactionsFromCache();
        serviceAccess.getTransactionCacheManager().cacheTransaction(transactionContainerResult.getTransaction());
        serviceAccess.getTransactionCacheManager().setNextRemoveExpiredTransactionsAlarm();

        // Runs last, so a StorageException from caching skips the freshness-token update.
        setFreshnessTokenFromTransaction(transactionContainerResult);
    }


    // checks if the verification code belongs to the transaction hashed data
    void runVerifyTransactionVerificationCode(final String tag, final String transactionUUID, final String verificationCode) {

        Transaction transaction;
        try {
            // The transaction must already be in the local store; the finder throws otherwise and
            // that becomes the listener's error.
            transaction = serviceAccess.getTransactionFinder().findOrThrow(transactionUUID).getTransaction();
        } catch (Throwable throwable) {

            serviceAccess.getCallbackManager().notifyErrorToUI(tag, serviceAccess.getListenerAccess().getListener(tag, true, VerifyTransactionVerificationCodeListener.class),
                    SmartIdError.from(serviceAccess, throwable, getErrorSubsystem(), getErrorOrigin()));

            return;
        }

        boolean isValidCode = false;

        try {

            // The mapper decides whether the code matches the transaction; any exception it throws
            // is reported as an error rather than treated as a wrong code.
            isValidCode = serviceAccess.getMapperAccess().getTransactionRespMapper().isValidVerificationCodeMapping(verificationCode, transaction);
        } catch (Throwable throwable) {

            serviceAccess.getCallbackManager().notifyErrorToUI(tag, serviceAccess.getListenerAccess().getListener(tag, true, VerifyTransactionVerificationCodeListener.class),
                    SmartIdError.from(serviceAccess, throwable, getErrorSubsystem(), getErrorOrigin()));

            return;
        }

        final VerifyTransactionVerificationCodeResp response = new VerifyTransactionVerificationCodeResp(tag, verificationCode, isValidCode);
        // Reads the flag back from the response object, the same value that the listener will see.
        if (!response.isCorrectVerificationCode()) {

            log.d("verifyTransactionVerificationCode - verification code " + verificationCode + " is not valid, canceling the Transaction ..");

            // the Transaction with the wrong verification code is cancelled here, further
            // proceeding is not possible
            cancelTransactionForWrongVerificationCode(transactionUUID);
        }

        // The listener type is passed as a Class argument and used for the tag lookup inside the
        // posted task.
        serviceAccess.getCallbackManager().notifyUI(() -> deliverVerifyTransactionResult(tag, VerifyTransactionVerificationCodeListener.class, response));
    }

    /**
     * Looks the listener up with the raw Class argument and casts the result to the verify
     * listener type; the only caller passes that type.
     */
    private void deliverVerifyTransactionResult(String tag, Class listenerClass, VerifyTransactionVerificationCodeResp response) {

        VerifyTransactionVerificationCodeListener serviceListener = (VerifyTransactionVerificationCodeListener) serviceAccess.getListenerAccess().getListener(tag, true, listenerClass);
        if (null != serviceListener) {
            serviceListener.onVerifyTransactionVerificationCodeSuccess(tag, response);
        }
    }

    /**
     * Sends the cancel under a fixed tag constant with reason WRONG_VC; the anonymous listener
     * only logs success or failure, so the original caller never hears about this cancel.
     */
    private void cancelTransactionForWrongVerificationCode(final String transactionUUID) {

        log.d("cancelTransactionForWrongVerificationCode: Cancelling the transaction with reason WRONG_VC");
        cancelTransaction("ee.talrolor.smartid.manager.impl.TAG_CANCEL_TRANSACTION_FOR_WRONG_VERIFICATION_CODE", transactionUUID, "WRONG_VC", new CancelTransactionListener() {

            @Override
            public void onCancelTransactionSuccess(String tag, CancelTransactionResp response) {

                log.d("onCancelTransactionSuccess: Transaction cancelled because of a wrong verification code");
            }

            @Override
            public void onCancelTransactionFailed(String tag, SmartIdError error) {

                log.e("onCancelTransactionFailed: Failed to cancel the Transaction because of a wrong verification code");
            }
        });
    }

    /**
     * The transaction is looked up first, so a missing transaction fails before any verification
     * thread is started.
     */
    private void checkConfirmTransactionPrerequisites(final String tag, final String transactionUUID, final String signingData, final String verificationCode, final ConfirmTransactionListener listener) {

        Transaction transaction;

        try {
            transaction = serviceAccess.getTransactionFinder().findOrThrow(transactionUUID).getTransaction();
        } catch (Throwable throwable) {

            serviceAccess.getCallbackManager().notifyErrorToUI(tag, serviceAccess.getListenerAccess().getListener(tag, true, ConfirmTransactionListener.class),
                    SmartIdError.from(serviceAccess, throwable, getErrorSubsystem(), getErrorOrigin()));

            return;
        }

        // The verify tag is a fixed prefix plus transactionUUID plus the caller tag; for
        // transactionUUID "t1" and tag "A" the suffix is "t1A". This keeps the verify listener
        // from replacing the confirm listener stored under the caller tag.
        final String tagVerifyTransactionVerificationCode = "ee.talrolor.smartid.manager.impl.TAG_VERIFY_TRANSACTION_VERIFICATION_CODE_FOR_" + transactionUUID + tag;

        verifyTransactionVerificationCode(tagVerifyTransactionVerificationCode, transactionUUID, verificationCode, new VerifyTransactionVerificationCodeListener() {

            @Override
            public void onVerifyTransactionVerificationCodeSuccess(String verifyTag, VerifyTransactionVerificationCodeResp response) {


                // Both conditions must hold: the mapper accepted the code, and the code echoed in
                // the response equals the submitted one. TextUtils.equals treats two nulls as
                // equal.
                final boolean isCorrectVerificationCode = response.isCorrectVerificationCode() && TextUtils.equals(response.getVerificationCode(), verificationCode);

                if (!isCorrectVerificationCode) {

                    log.d("checkConfirmTransactionPrerequisites - verification code " + verificationCode + " is not valid");

                    // When the mapper rejected the code, runVerifyTransactionVerificationCode has
                    // already started cancelling the transaction with WRONG_VC, and the confirm
                    // listener gets error 50002 whose message contains the code; the TSE is never
                    // called.
                    serviceAccess.getCallbackManager().notifyErrorToUI(tag, serviceAccess.getListenerAccess().getListener(tag, true, ConfirmTransactionListener.class),
                            SmartIdError.from(serviceAccess, 50002L,
                                    serviceAccess.getApplicationContext().getString(R.string.err_wrong_verification_code, verificationCode),
                                    getErrorSubsystem(), getErrorOrigin()));

                    return;
                }

                // Uses the transaction found before verification started; it is not read again
                // from the store.
                doConfirmTransaction(tag, transaction, signingData, listener);
            }

            @Override
            public void onVerifyTransactionVerificationCodeFailed(String verifyTag, SmartIdError error) {

                log.e("checkConfirmTransactionPrerequisites - unable to verify the verification code");
                // The verification error is passed on unchanged to the listener stored under the
                // caller tag.
                serviceAccess.getCallbackManager().notifyErrorToUI(tag, serviceAccess.getListenerAccess().getListener(tag, true, ConfirmTransactionListener.class),
                        error);
            }
        });
    }

    /**
     * The key id comes from the account UUID and the resolved key type; the TSE receives the
     * transaction's hash and hash type together with signingData. The listener argument is
     * converted to the TSE listener type through the registry's mapper and cast, rather than being
     * looked up by tag.
     */
    private void doConfirmTransaction(final String tag, Transaction transaction, final String signingData, final ConfirmTransactionListener listener) {

        String keyType;

        try {
            keyType = resolveKeyType(transaction);
        } catch (UnknownKeyTypeException e) {
            // An unknown transaction type is reported to the confirm listener, and no TSE call is
            // made.
            serviceAccess.getCallbackManager().notifyErrorToUI(tag, serviceAccess.getListenerAccess().getListener(tag, true, ConfirmTransactionListener.class),
                    SmartIdError.from(serviceAccess, e, getErrorSubsystem(), getErrorOrigin()));

            return;
        }

        serviceAccess.getTSE().confirmTransaction(tag, serviceAccess.getKeyId(transaction.getAccountUUID(), keyType), keyType, transaction.getAccountUUID(),
                transaction.getTransactionUUID(), transaction.getHash(), transaction.getHashType(), signingData,
                (ee.talrolor.smartid.tse.inter.ConfirmTransactionListener) serviceAccess.getListenerAccess().getTSEListenerToServiceListenerMapper().map(listener));
    }


    /**
     * Quietly skips a null container, a missing transaction or an empty token. An unknown
     * transaction type is only logged, so the calling caching path still ends in success.
     */
    private void setFreshnessTokenFromTransaction(final TransactionContainerResult transactionContainerResult) throws StorageException {

        if (transactionContainerResult == null || transactionContainerResult.getTransaction() == null || TextUtils.isEmpty(transactionContainerResult.getFreshnessToken())) {
            return;
        }

        String keyType;

        try {
            keyType = resolveKeyType(transactionContainerResult.getTransaction());
        } catch (UnknownKeyTypeException e) {
            log.e("setFreshnessTokenFromTransaction", e);

            return;
        }

        // The token is stored for the key that matches the transaction: for a type of "signature"
        // the key id comes from the transaction's account and "SIGNATURE".
        serviceAccess.getTSE().updateFreshnessToken(serviceAccess.getKeyId(transactionContainerResult.getTransaction().getAccountUUID(), keyType), transactionContainerResult.getFreshnessToken());
    }

    private void notifyGetTransactionUI(final String tag, final GetTransactionResp getTransactionResp) {

        serviceAccess.getCallbackManager().notifyUI(() -> deliverGetTransactionResult(tag, getTransactionResp));
    }

    private void deliverGetTransactionResult(String tag, GetTransactionResp getTransactionResp) {
        GetTransactionListener listener = serviceAccess.getListenerAccess().getListener(tag, true, GetTransactionListener.class);
        log.d("getTransaction - onResponse, listener: " + listener);
        if (null == listener) return;
        listener.onGetTransactionSuccess(tag, getTransactionResp);
    }

    /**
     * Fixed value passed as the subsystem to every SmartIdError created in this class.
     */
    private String getErrorSubsystem() {
        return "1";
    }

    /**
     * Fixed value passed as the origin to every SmartIdError created in this class.
     */
    private String getErrorOrigin() {
        return "2";
    }

    /**
     * Case-insensitive mapping: "Signature" gives "SIGNATURE", "authentication" gives
     * "AUTHENTICATION". Any other value, including null, for which equalsIgnoreCase returns false,
     * throws UnknownKeyTypeException with a message that contains the type.
     */
    private String resolveKeyType(final Transaction transaction) throws UnknownKeyTypeException {

        if ("SIGNATURE".equalsIgnoreCase(transaction.getTransactionType()))
            return "SIGNATURE";

        if (!"AUTHENTICATION".equalsIgnoreCase(transaction.getTransactionType()))
            throw new UnknownKeyTypeException(serviceAccess.getApplicationContext().getString(R.string.err_unknown_transaction_type, transaction.getTransactionType()));

        return "AUTHENTICATION";
    }
}
