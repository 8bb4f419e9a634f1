/*
 * Keeps two stored push records, each a token plus channel: "current", the last pair the app asked
 * for, and "sent", the last pair recorded as delivered. setPushNotificationConfiguration registers
 * the caller's listener under its request tag and then works on a new thread. That thread
 * validates the pair, stores it as current and resets the update-device retry count. It then
 * starts an update device, reports success at once, or runs service init first. The second entry
 * point overwrites the sent record with values reported back and triggers update device or init,
 * only logging how that turns out.
 */
package ee.talrolor.smartid.manager.impl;

import android.text.TextUtils;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.dto.PushData;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.SetPushNotificationTokenResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.UpdateDeviceResp;
import ee.talrolor.smartid.inter.InitServiceListener;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.inter.SetPushNotificationTokenListener;
import ee.talrolor.smartid.inter.UpdateDeviceListener;
import ee.talrolor.smartid.manager.inter.PushNotificationConfigurationManager;
import ee.talrolor.smartid.util.Log;

import com.google.gson.reflect.TypeToken;

public class PushNotificationConfigurationManagerImpl implements PushNotificationConfigurationManager {

    /**
     * Gives access to encrypted storage, the tag-keyed listener registry, UI callback delivery,
     * the update device manager, device registration state and service init.
     */
    private final ServiceAccess serviceAccess;
    private final Log log = Log.getInstance(this);

    public PushNotificationConfigurationManagerImpl(final ServiceAccess serviceAccess) {

        this.serviceAccess = serviceAccess;
    }

    /**
     * Returns at once and the result arrives through the listener. The listener is stored before
     * the thread starts so that the worker and every later callback can look it up by requestTag.
     */
    @Override
    public void setPushNotificationConfiguration(final String requestTag,
                                                 final String pushNotificationToken,
                                                 final String firebaseChannel,
                                                 final SetPushNotificationTokenListener listener) {

        log.d("setPushNotificationConfiguration - tag: " + requestTag + ", token: " + pushNotificationToken + ", " +
                "pushNotificationChannel: " + firebaseChannel);

        this.serviceAccess.getListenerAccess().setListener(requestTag, listener);

        Runnable runnable = () -> runSetPushNotificationConfiguration(requestTag, pushNotificationToken, firebaseChannel);

        // Each call gets its own unpooled thread, so two quick calls run concurrently in no set
        // order, and both read and write the same current record.
        new Thread(runnable).start();
    }

    /**
     * Used for values that already reached the server. If they equal the stored sent pair nothing
     * happens at all. Otherwise the sent record is overwritten on a new thread and an update
     * device follows, with no listener to report to.
     */
    @Override
    public void updateSentPushNotificationConfigurationFromCoreIfDifferentAndTriggerUpdateDevice(final String pushNotificationToken,
                                                                                                 final String pushNotificationChannel) {

        if (!this.isLastSentPushDataChanged(pushNotificationToken, pushNotificationChannel)) {

            log.d("updateSentPushNotificationConfigurationFromCoreIfDifferentAndTriggerUpdateDevice - Nothing has changed, ignoring ..");

            return;

        }

        new Thread(() -> updateSentValuesAndSync(pushNotificationToken, pushNotificationChannel)).start();
    }

    /**
     * Writes to the sent storage slot, which is the baseline every "changed since sent" check
     * compares against. A StorageException goes back to the caller.
     */
    @Override
    public void storePushNotificationConfigurationSentValues(final String pushNotificationToken,
                                                             final String pushNotificationChannel) throws StorageException {

        final PushData pushData = new PushData(pushNotificationToken, pushNotificationChannel);

        this.serviceAccess.getCryptoLibStorageOp().storeData(this.serviceAccess.getPushDataSentStorageId(), pushData);
    }

    /**
     * Runs on the worker thread started by setPushNotificationConfiguration. Each branch below
     * ends in exactly one success or error report for requestTag, though the update-device and
     * init branches report later from their listeners.
     */
    void setPushNotificationConfigurationSync(final String requestTag,
                                              final String pushNotificationToken,
                                              final String pushNotificationChannel) {

        // A non-empty token needs a channel. For example, token "abc" with a null channel fails
        // with code 50019. An empty or null token passes whatever the channel is.
        if (!TextUtils.isEmpty(pushNotificationToken) && TextUtils.isEmpty(pushNotificationChannel)) {

            this.serviceAccess.getCallbackManager().notifyErrorToUI(requestTag,
                    this.serviceAccess.getListenerAccess().getListener(requestTag, true,
                            SetPushNotificationTokenListener.class),
                    SmartIdError.from(serviceAccess, 50019L,
                            serviceAccess.getApplicationContext().getString(R.string.err_push_notification_channel_invalid_token_cant_be_set,
                                    pushNotificationChannel), getErrorCategory(), getErrorSubcode()));

            return;
        }

        // The pair already matches the sent record, so success is reported without storing
        // anything, resetting the retry count or contacting the server.
        if (!isLastSentPushDataChanged(pushNotificationToken, pushNotificationChannel)) {
            log.d("setPushNotificationConfigurationSync - Nothing has changed, ignoring ..");

            this.serviceAccess.getCallbackManager().notifyUI(() ->
                    notifyTokenSetSuccess(requestTag, pushNotificationToken, pushNotificationChannel));

            return;
        }

        // Loads the previous pending pair, which is null if none was ever stored. In that case
        // both stored values count as null, so a new pair of (null, null) counts as unchanged.
        PushData pushDataCurrent = this.serviceAccess.getCryptoLibStorageOp().retrieveData(
                this.serviceAccess.getPushDataCurrentStorageId(),
                new TypeToken<PushData>() {
                }.getType());

        // This flag compares against the previous pending pair, not against the sent one. It is
        // handed to updateDeviceIfNeeded, so a repeated request for the same unsent pair yields
        // false.
        final boolean isPushDataChanged =
                isPushDataChanged(pushDataCurrent != null ? pushDataCurrent.getPushNotificationToken() : null,
                        pushNotificationToken,
                        pushDataCurrent != null ? pushDataCurrent.getPushNotificationChannel() : null,
                        pushNotificationChannel);

        if (isPushDataChanged) {
            log.d("setPushNotificationConfigurationSync - local unsent token changed, setting " +
                    "didCurrentUnsentTokenChange to true");
        } else {
            log.d("setPushNotificationConfigurationSync - local unsent token didn't change");
        }

        // If the new pair cannot be stored, the flow stops here with an error, so no update device
        // is attempted for a value that was not saved.
        try {
            storePushDataCurrent(pushNotificationToken, pushNotificationChannel);
        } catch (StorageException storageException) {
            this.serviceAccess.getCallbackManager().notifyErrorToUI(requestTag,
                    this.serviceAccess.getListenerAccess().getListener(requestTag, true,
                            SetPushNotificationTokenListener.class),
                    SmartIdError.from(this.serviceAccess, storageException, getErrorCategory(), getErrorSubcode()));

            return;
        }

        // force reset update device retry count
        try {
            // A failure here is only logged and the flow goes on with whatever retry count was
            // stored before.
            this.serviceAccess.getUpdateDeviceManager().setUpdateDeviceRetryCount(0);
        } catch (StorageException storageException) {
            log.e("setPushNotificationConfigurationSync setUpdateDeviceRetryCount", storageException);
        }

        // Three outcomes. Init and registration done leads to an update device. Init done without
        // registration gives immediate success. Init not done runs init first.
        if (this.serviceAccess.isInitDone()) {

            if (this.serviceAccess.getDeviceCredentialManager().isDeviceRegistrationDone()) {

                log.d("setPushNotificationConfigurationSync - init and registration are done, starting " +
                        "updateDevice now ..");

                // Success is built from the requested token and channel, not from
                // updateDeviceResp. A listener that has gone from the registry by then causes the
                // result to be dropped.
                UpdateDeviceListener updateDeviceListener = new UpdateDeviceListener() {

                    @Override
                    public void onUpdateDeviceSuccess(final String updateDeviceRequestTag,
                                                      final UpdateDeviceResp updateDeviceResp) {

                        log.d("setPushNotificationConfigurationSync - onUpdateDeviceSuccess: " + updateDeviceResp);

                        final SetPushNotificationTokenListener listener = serviceAccess.getListenerAccess().getListener(requestTag, true,
                                SetPushNotificationTokenListener.class);

                        if (listener == null) {
                            return;
                        }

                        listener.onSetPushNotificationTokenSuccess(requestTag, new SetPushNotificationTokenResp(
                                requestTag, pushNotificationToken, pushNotificationChannel));

                    }

                    @Override
                    public void onUpdateDeviceFailed(final String updateDeviceRequestTag,
                                                     final SmartIdError error) {

                        log.e("setPushNotificationConfigurationSync - onUpdateDeviceFailed: " + error);

                        serviceAccess.getCallbackManager().notifyErrorToUI(requestTag,
                                serviceAccess.getListenerAccess().getListener(requestTag, true,
                                        SetPushNotificationTokenListener.class),
                                error);
                    }
                };

                // chain tag
                final String requestTagUpdateDevice = requestTag + "CHAIN";

                // Runs under requestTag plus "CHAIN", so "req1" becomes "req1CHAIN". This keeps
                // the chained call's tag apart from the caller's tag, under which the
                // SetPushNotificationTokenListener is stored.
                this.serviceAccess.getUpdateDeviceManager().updateDeviceIfNeeded(requestTagUpdateDevice,
                        isPushDataChanged, updateDeviceListener);

            } else {

                log.d("setPushNotificationConfigurationSync - init is done, registration is not done, token will be sent " +
                        "later ..");

                // Nothing is sent to the server on this path, yet success is reported. The stored
                // current pair is the only record of the request.
                this.serviceAccess.getCallbackManager().notifyUI(() ->
                        notifyTokenSetSuccessDeferred(requestTag, pushNotificationToken, pushNotificationChannel));

            }
        } else {

            log.d("setPushNotificationConfigurationSync - init not done yet, will need to do the init first. After that " +
                    "we will send the token if registration is done");

            // init not done yet, the service init is triggered first
            final InitServiceListener initServiceListener = new InitServiceListener() {

                @Override
                public void onInitServiceSuccess(final String initRequestTag,
                                                 final SmartIdError[] unexpectedErrors) {

                    log.d("setPushNotificationConfigurationSync - onInitServiceSuccess, registration is done: " +
                            serviceAccess.getDeviceCredentialManager().isDeviceRegistrationDone());

                    final SetPushNotificationTokenListener listener = serviceAccess.getListenerAccess().getListener(requestTag, true,
                            SetPushNotificationTokenListener.class);


                    if (listener == null) {
                        return;
                    }

                    listener.onSetPushNotificationTokenSuccess(requestTag, new SetPushNotificationTokenResp(
                            requestTag, pushNotificationToken, pushNotificationChannel));
                }

                @Override
                public void onInitServiceFailed(final String initRequestTag,
                                                final SmartIdError error) {

                    log.e("setPushNotificationConfigurationSync - onInitServiceFailed: " + error);

                    serviceAccess.getCallbackManager().notifyErrorToUI(requestTag,
                            serviceAccess.getListenerAccess().getListener(requestTag, true,
                                    SetPushNotificationTokenListener.class),
                            error);
                }
            };

            // chain tag
            final String requestTagInit = requestTag + "CHAIN";

            // Init uses the same "CHAIN" suffix, so the init listener and the caller's listener
            // are stored under different tags.
            this.serviceAccess.initService(requestTagInit, initServiceListener);

        }
    }

    /**
     * Behaves the same as notifyTokenSetSuccess. It is kept separate for the branch where
     * registration is not done, and it runs through notifyUI.
     */
    private void notifyTokenSetSuccessDeferred(final String requestTag,
                                               final String pushNotificationToken,
                                               final String pushNotificationChannel) {

        final SetPushNotificationTokenListener listener = this.serviceAccess.getListenerAccess().getListener(requestTag, true,
                SetPushNotificationTokenListener.class);

        if (listener == null) {
            return;
        }

        listener.onSetPushNotificationTokenSuccess(requestTag, new SetPushNotificationTokenResp(
                requestTag, pushNotificationToken, pushNotificationChannel));

    }

    /**
     * Overwrites the pending pair unconditionally. The sent record is left alone.
     */
    public void storePushDataCurrent(final String pushNotificationToken,
                                     final String pushNotificationChannel) throws StorageException {

        final PushData pushData = new PushData(pushNotificationToken, pushNotificationChannel);

        this.serviceAccess.getCryptoLibStorageOp().storeData(this.serviceAccess.getPushDataCurrentStorageId(), pushData);
    }

    /**
     * The sent record is null when nothing was ever stored, and isUpdateNeeded treats that as a
     * difference from any non-null current pair.
     */
    boolean isPushDataChangedSinceSent(final PushData pushDataCurrent) {

        PushData pushDataSent = this.serviceAccess.getCryptoLibStorageOp().retrieveData(
                this.serviceAccess.getPushDataSentStorageId(),
                new TypeToken<PushData>() {
                }.getType());

        return isUpdateNeeded(pushDataSent, pushDataCurrent);
    }

    /**
     * True when exactly one record is null or either field differs. For example, sent (t1, c1)
     * against current (t1, c2) gives true, and both null gives false. Called through
     * isLastSentPushDataChanged, current is never null, so a missing sent record always means an
     * update is needed.
     */
    private boolean isUpdateNeeded(final PushData pushDataLastSent,
                                   final PushData pushDataCurrent) {

        if ((pushDataLastSent == null && pushDataCurrent != null) ||
                (pushDataLastSent != null && pushDataCurrent == null)
                || (pushDataLastSent != null && isPushDataChanged(pushDataLastSent.getPushNotificationToken(),
                pushDataCurrent.getPushNotificationToken(),
                pushDataLastSent.getPushNotificationChannel(),
                pushDataCurrent.getPushNotificationChannel()))) {

            log.d("updateDeviceIfNeeded isPushDataChanged - push token changed, update is needed");

            return true;
        }

        return false;
    }

    public boolean isLastSentPushDataChanged(final String pushNotificationToken,
                                             final String pushNotificationChannel) {

        final PushData pushDataCurrent = new PushData(pushNotificationToken, pushNotificationChannel);

        return isPushDataChangedSinceSent(pushDataCurrent);
    }

    /**
     * TextUtils.equals treats two nulls as equal but null and "" as different. So a sent token of
     * null against a current token of "" counts as a change.
     */
    public boolean isPushDataChanged(final String pushNotificationTokenSent,
                                     final String pushNotificationTokenCurrent,
                                     final String firebaseChannelSent,
                                     final String firebaseChannelCurrent) {

        return !TextUtils.equals(pushNotificationTokenSent,
                pushNotificationTokenCurrent) ||
                !TextUtils.equals(firebaseChannelSent, firebaseChannelCurrent);
    }

    /**
     * Silently does nothing when no listener is registered for requestTag.
     */
    private void notifyTokenSetSuccess(final String requestTag,
                                       final String pushNotificationToken,
                                       final String pushNotificationChannel) {

        final SetPushNotificationTokenListener listener = this.serviceAccess.getListenerAccess().getListener(requestTag, true,
                SetPushNotificationTokenListener.class);

        if (listener != null) {

            listener.onSetPushNotificationTokenSuccess(
                    requestTag,
                    new SetPushNotificationTokenResp(requestTag, pushNotificationToken, pushNotificationChannel)
            );

        }
    }

    /**
     * The category and subcode are passed to every SmartIdError this class builds.
     */
    private String getErrorSubcode() {
        return "13";
    }

    private String getErrorCategory() {
        return "1";
    }

    /**
     * Thread entry for setPushNotificationConfiguration, it delegates unchanged.
     */
    private void runSetPushNotificationConfiguration(final String requestTag, final String pushToken,
                                                     final String pushChannel) {
        setPushNotificationConfigurationSync(requestTag, pushToken, pushChannel);
    }

    /**
     * Thread entry for the update-from-core path.
     */
    private void updateSentValuesAndSync(final String pushNotificationToken, final String pushNotificationChannel) {
        storeSentValuesAndTriggerUpdate(pushNotificationToken, pushNotificationChannel);
    }

    /**
     * When init is done and registration is not, nothing is done. When init is not done, only init
     * runs, and this code starts no update device after it. The false flag tells
     * updateDeviceIfNeeded that no pending value changed.
     */
    private void triggerUpdateDevice() {
        if (this.serviceAccess.isInitDone()) {

            if (this.serviceAccess.getDeviceCredentialManager().isDeviceRegistrationDone()) {

                UpdateDeviceListener updateDeviceListener = new UpdateDeviceListener() {

                    @Override
                    public void onUpdateDeviceSuccess(final String requestTag,
                                                      final UpdateDeviceResp updateDeviceResp) {

                        log.d("startUpdateDeviceForPushTokenUpdateFromCore - Update device successful");
                    }

                    @Override
                    public void onUpdateDeviceFailed(final String requestTag,
                                                     final SmartIdError error) {

                        log.e("startUpdateDeviceForPushTokenUpdateFromCore - Update device failed - " + error);
                    }
                };


                this.serviceAccess.getUpdateDeviceManager()
                        .updateDeviceIfNeeded("PushNotificationTokenManagerImpl.TAG_UPDATE_DEVICE_AFTER_PUSH_CONF_UPDATE_FROM_CORE",
                                false, updateDeviceListener);
            }
        } else {
            this.serviceAccess.initService(
                    "PushNotificationTokenManagerImpl.TAG_INIT_SERVICE_AFTER_PUSH_CONF_UPDATE_FROM_CORE",
                    new InitServiceListener() {

                        @Override
                        public void onInitServiceSuccess(String requestTag, SmartIdError[] unexpectedErrors) {

                            log.d("startUpdateDeviceForPushTokenUpdateFromCore - Service init successful");
                        }

                        @Override
                        public void onInitServiceFailed(String requestTag, SmartIdError error) {

                            log.e("startUpdateDeviceForPushTokenUpdateFromCore - Service init failed - " + error);
                        }
                    });
        }
    }

    /**
     * The Throwable catch covers storage failures as well. They are logged at debug level, and in
     * that case update device is never triggered.
     */
    private void storeSentValuesAndTriggerUpdate(final String pushNotificationToken, final String pushNotificationChannel) {
        log.d("updateSentPushNotificationConfigurationFromCoreIfDifferentAndTriggerUpdateDeviceSync - Values have " +
                "been changed, updating the last sent values - token: " + pushNotificationToken + ", channel: " +
                pushNotificationChannel);

        try {
            storePushNotificationConfigurationSentValues(pushNotificationToken, pushNotificationChannel);

            log.d("updateSentPushNotificationConfigurationFromCoreIfDifferentAndTriggerUpdateDeviceSync - triggering " +
                    "update device ..");

            triggerUpdateDevice();
        } catch (Throwable throwable) {
            log.d("updateSentPushNotificationConfigurationFromCoreIfDifferentAndTriggerUpdateDeviceSync",
                    throwable);
        }
    }

}
