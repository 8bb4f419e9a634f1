/*
 * Deletes an account on the server through a deleteAccount JSON-RPC request and then locally.
 * deleteAccount registers the listener under the request ID, validates the message and builds the
 * request. doDeleteAccountBackendRequest enqueues the request. A successful response, two specific
 * server error codes, or the force flag all lead to handleServerAccountDeleted. Local deletion
 * removes the account's authentication and signature keys, its stored record and its cached
 * transactions while holding the stored-account manager's update lock. Results reach the listener
 * on the UI thread via the callback manager, and a success carries the remaining account list.
 */
package ee.talrolor.smartid.manager.impl;

import android.text.TextUtils;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.dto.AccountState;
import ee.talrolor.smartid.dto.AccountWrapper;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.param.DeleteAccountParams;
import ee.talrolor.smartid.dto.jsonrpc.resp.DeleteAccountResp;
import ee.talrolor.smartid.dto.jsonrpc.result.DeleteAccountResult;
import ee.talrolor.smartid.inter.DeleteAccountListener;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.DeleteAccountManager;
import ee.talrolor.smartid.manager.inter.ValueValidator;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCError;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCRequest;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCResponse;
import ee.talrolor.smartid.tse.network.RPCCallbackNonUIThread;
import ee.talrolor.smartid.util.Log;
import ee.talrolor.smartid.util.Util;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class DeleteAccountManagerImpl implements DeleteAccountManager {
    private final Log log = Log.getInstance(this);
    private final ServiceAccess serviceAccess;

    public DeleteAccountManagerImpl(ServiceAccess serviceAccess) {
        this.serviceAccess = serviceAccess;
    }

    /**
     * The arguments are passed unchanged into the params; "deleteAccount" is the JSON-RPC method
     * name sent with them.
     */
    private RPCRequest createDeleteAccountRequest(String accountUUID, String reason, String message) {
        DeleteAccountParams params = new DeleteAccountParams(accountUUID, reason, message);
        return new RPCRequest("deleteAccount", params);
    }

    /**
     * Returns the stored account list after the attempt, wrapped. If the UUID is empty, no
     * accounts exist, or the UUID is not among them, nothing is deleted and the loaded list is
     * returned unchanged, which the caller still reports as success.
     */
    private ArrayList<AccountWrapper> deleteLocalAccountAndData(String accountUUID) throws StorageException {
        // The account removal from the memory store, deletion of the keys and the saving
        // of the update state to storage should be done at once, synchronized
        synchronized (serviceAccess.getStoredAccountManager()
                .getAccountStateUpdateLock()) {
            log.d("deleteLocalAccountAndData: " + accountUUID);
            // Step1: find the local account and delete it
            ArrayList<AccountState> accountStates = serviceAccess.getStoredAccountManager()
                    .loadAccountsFromStorage();
            if (TextUtils.isEmpty(accountUUID)) {
                log.e("deleteLocalAccountAndData: Invalid accountUUID, aborting ..");
                return AccountWrapper.toWrapperList(accountStates);
            }
            if (accountStates.size() == 0) {
                log.e("deleteLocalAccountAndData: No accounts found, aborting ..");
                return AccountWrapper.toWrapperList(accountStates);
            }

            // Only the first account with a matching UUID is removed; idx stays -1 when none
            // matches.
            int idx = -1;
            for (int i = 0; i < accountStates.size(); i++) {
                final AccountState accState = accountStates.get(i);
                if (TextUtils.equals(accState.getAccountUUID(), accountUUID)) {
                    idx = i;
                    break;
                }
            }

            if (idx == -1) {
                log.w("deleteLocalAccountAndData: Target account not found, aborting ..");
                return AccountWrapper.toWrapperList(accountStates);
            }

            // Removing the keys and related objects first (auth key and sign key)
            log.d("deleteLocalAccountAndData: Removing Keys and KeyStates for " + accountUUID);
            // Keys go before the record is written. If storeAccountsToStorage then throws
            // StorageException, the keys are already deleted while the stored record and cached
            // transactions remain.
            serviceAccess.getTSE()
                    .deleteKeysAndRelatedObjects(
                            serviceAccess.getKeyId(accountUUID, "AUTHENTICATION"),
                            serviceAccess.getKeyId(accountUUID, "SIGNATURE"));
            // Removing the local record

            log.d("deleteLocalAccountAndData: Removing the account for  " + accountUUID);
            accountStates.remove(idx);

            // The whole reduced list is written back; the load, the removal and this store all
            // happen within one hold of the update lock.
            serviceAccess.getStoredAccountManager().storeAccountsToStorage(accountStates);

            // Clear the cache for account
            log.d("deleteLocalAccountAndData: Clearing transaction cache for " + accountUUID);
            serviceAccess.getTransactionCacheManager()
                    .removeCachedTransactionByAccountUUID(accountUUID);

            return AccountWrapper.toWrapperList(accountStates);
        }
    }

    /**
     * Runs on the network callback thread. It takes the same lock that deleteLocalAccountAndData
     * takes again inside, which Java monitors allow because they are reentrant. The success post
     * is queued while the lock is still held.
     */
    private void handleServerAccountDeleted(String theRequestId, String accountUUID) {
        log.d("handleServerAccountDeleted");
        // We synchronize this block of code together with the storing in storage in the method deleteLocalAccountAndData()
        synchronized (serviceAccess.getStoredAccountManager()
                .getAccountStateUpdateLock()) {
            ArrayList<AccountWrapper> accountStates;
            try {
                // A StorageException from loading or storing accounts, or from key deletion if
                // that throws it, is turned into an error for the listener, and no success is
                // posted.
                accountStates = deleteLocalAccountAndData(accountUUID);
            } catch (StorageException e) {
                // The account could not be deleted from local storage
                serviceAccess.getCallbackManager().notifyErrorToUI(
                        theRequestId,
                        serviceAccess.getListenerAccess()
                                .getListener(theRequestId, true, DeleteAccountListener.class),
                        SmartIdError.from(serviceAccess, e, getErrorCodeMinor(), getErrorCodeMajor()));
                return;
            }
            // Copied into a final list for the lambda, which runs later on the main thread.
            final ArrayList<AccountWrapper> accStates = new ArrayList<>(accountStates);
            serviceAccess.getCallbackManager()
                    .notifyUI(() -> notifyDeleteAccountSuccess(theRequestId, accountUUID, accStates));
        }
    }

    private void notifyDeleteAccountSuccess(String theRequestId, String accountUUID, ArrayList<AccountWrapper> theAccStates) {
        DeleteAccountListener listener = serviceAccess.getListenerAccess()
                .getListener(theRequestId, true, DeleteAccountListener.class);

        // If no listener is registered under the request ID, the success is dropped without any
        // log.
        if (listener == null) {
            return;
        }

        listener.onDeleteAccountSuccess(theRequestId, new DeleteAccountResp(theRequestId, accountUUID, theAccStates));
    }

    /**
     * Returns true when a validator has reported an error to the DeleteAccountListener, telling
     * deleteAccount to stop. The length check runs first: a message over 64 characters gives code
     * 50016, with 64 inserted into the message text. Only then does the presence check run, giving
     * code 50017.
     */
    private boolean validateAccountMessage(String theRequestId, String accountMessage) {
        ValueValidator valueValidator = serviceAccess.getValueValidator();
        if (valueValidator
                .notifyIfLongerThanXChars(
                        theRequestId,
                        DeleteAccountListener.class,
                        SmartIdError.from(
                                serviceAccess,
                                50016L,
                                serviceAccess.getApplicationContext()
                                        .getString(R.string.err_delete_account_message_too_long_x_chars_is_allowed, String.valueOf(64)),
                                getErrorCodeMinor(),
                                getErrorCodeMajor()),
                        64,
                        accountMessage))
        {
            return true;
        }
        // The supplier handed over here reports only whether the message is non-null; the decision
        // to report is left to notifyIfEmpty.
        if (serviceAccess.getValueValidator()
                .notifyIfEmpty(
                        theRequestId,
                        DeleteAccountListener.class,
                        SmartIdError.from(
                                serviceAccess,
                                50017L,
                                serviceAccess.getApplicationContext()
                                        .getString(R.string.err_delete_account_message_empty_string_not_allowed),
                                getErrorCodeMinor(),
                                getErrorCodeMajor()),
                        () -> isPresent(accountMessage),
                        accountMessage))
        {
            return true;
        }

        return false;
    }

    /**
     * Validates the message, sends the delete RPC request to the server and on success
     * (or when forced) deletes the local account and notifies the listener
     *
     * @param requestId       requestId
     * @param accountUUID     accountUUID
     * @param reason          reason
     * @param accountMessage  message
     * @param useForce        delete locally even if the server request fails
     * @param theDlistener    theDlistener
     */
    @Override
    public void deleteAccount(String requestId, final String accountUUID, String reason, String accountMessage, final boolean useForce, DeleteAccountListener theDlistener) {
        log.d("deleteAccount - accountUUID: " + accountUUID + ", reason: " + reason + ", message: " + accountMessage);
        // Stored before validation, because the validators and all later network outcomes look the
        // listener up by request ID.
        serviceAccess.getListenerAccess()
                .setListener(requestId, theDlistener);
        if (validateAccountMessage(requestId, accountMessage)) {
            return;
        }
        RPCRequest deleteReq = createDeleteAccountRequest(accountUUID, reason, accountMessage);
        // Reached only when neither validator reported an error.
        doDeleteAccountBackendRequest(requestId, accountUUID, useForce, deleteReq);
    }

    /**
     * Public and unvalidated. It expects a DeleteAccountListener already registered under
     * requestId, because every outcome fetches it from there.
     */
    public void doDeleteAccountBackendRequest(final String requestId, final String accountUUID, final boolean useForce, RPCRequest deleteReq) {
        serviceAccess.getServiceAPI()
                .deleteAccount(deleteReq)
                .enqueue(new RPCCallbackNonUIThread<RPCResponse<DeleteAccountResult>>(deleteReq, serviceAccess.getTSE()) {
                    @Override
                    public boolean onValidate(Call<RPCResponse<DeleteAccountResult>> call, Response<RPCResponse<DeleteAccountResult>> response) {
                        // A response rejected by Util.validateResponse does not reach onSuccess.
                        return Util.validateResponse(response);
                    }

                    @Override
                    public void onSuccess(Call<RPCResponse<DeleteAccountResult>> call, Response<RPCResponse<DeleteAccountResult>> response) {
                        handleServerAccountDeleted(requestId, accountUUID);
                    }

                    @Override
                    public void onFailure(Call<RPCResponse<DeleteAccountResult>> call, RPCError error, Throwable t) {
                        // Delete the local account if the server reports the account as inactive
                        if (error != null && (error.getCode() == -31002L || error.getCode() == -31009L)) {
                            log.d("deleteAccount - account is inactive on the server side, removing it from local storage also ..");
                            handleServerAccountDeleted(requestId, accountUUID);
                            return;
                        }

                        // With useForce, any other failure still deletes locally and reports
                        // success instead of the server error. That includes a failure where error
                        // is null and only t is set.
                        if (useForce) {
                            log.d("deleteAccount - Delete failed on the server side, but forceLocalDelete = true, removing the account locally ..");
                            handleServerAccountDeleted(requestId, accountUUID);
                            return;
                        }

                        // Reached only when the code is neither of the two above and useForce is
                        // false; the local account is left as it was.
                        serviceAccess.getCallbackManager().notifyErrorToUI(
                                requestId,
                                serviceAccess.getListenerAccess()
                                        .getListener(requestId, true, DeleteAccountListener.class),
                                SmartIdError.from(serviceAccess, error, t, getErrorCodeMinor(), getErrorCodeMajor()));
                    }
                });
    }

    /**
     * This code and the one below are passed to every SmartIdError built in this class.
     */
    private String getErrorCodeMajor() {
        return "5";
    }

    private String getErrorCodeMinor() {
        return "1";
    }

    /**
     * Only null counts as absent; an empty string passes this check.
     */
    private static boolean isPresent(String accountMessage) {
        return accountMessage != null;
    }
}
