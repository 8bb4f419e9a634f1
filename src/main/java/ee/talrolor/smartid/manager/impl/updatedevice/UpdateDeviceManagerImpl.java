/*
 * Decides whether the server's record of this device must be refreshed and, if so, sends an
 * updateDevice JSON-RPC call carrying freshly built push and device data. The public entry point
 * stores the caller's listener by request id and starts a new thread. On that thread a
 * lock-guarded check compares a stored SHA-1 of the last sent data with a hash of current data and
 * also asks the attestation helper. A successful call persists the sent data's hash, attestation
 * and push values and resets the retry counter and alarm. A failed call raises the counter and
 * schedules a retry alarm, whose handler restarts the check through the post-init manager.
 */
package ee.talrolor.smartid.manager.impl.updatedevice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.dto.PushData;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.deviceattestation.DeviceAttestation;
import ee.talrolor.smartid.dto.jsonrpc.param.RegisterDeviceData;
import ee.talrolor.smartid.dto.jsonrpc.param.UpdateDeviceParams;
import ee.talrolor.smartid.dto.jsonrpc.resp.UpdateDeviceResp;
import ee.talrolor.smartid.dto.jsonrpc.result.UpdateDeviceResult;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.inter.UpdateDeviceListener;
import ee.talrolor.smartid.manager.inter.updatedevice.UpdateDeviceDeviceAttestationManager;
import ee.talrolor.smartid.manager.inter.updatedevice.UpdateDeviceManager;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCError;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCRequest;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCResponse;
import ee.talrolor.smartid.tse.network.RPCCallback;
import ee.talrolor.smartid.util.Log;
import ee.talrolor.smartid.util.Util;

import com.google.gson.reflect.TypeToken;

import retrofit2.Call;
import retrofit2.Response;

public class UpdateDeviceManagerImpl implements UpdateDeviceManager {

	private final ServiceAccess serviceAccess;
	private final UpdateDeviceDeviceAttestationManager deviceAttestationManager;
	private final Log log = Log.getInstance(this);

	/**
	 * Held for the whole of updateDeviceIfNeededSync, so two background threads cannot both read
	 * the same stored hash and both decide to send an update.
	 */
	private final Object lock = new Object();

	public UpdateDeviceManagerImpl(ServiceAccess serviceAccess) {
		this.serviceAccess = serviceAccess;
		this.deviceAttestationManager = new UpdateDeviceDeviceAttestationManagerImpl(serviceAccess);
	}

	/**
	 * The counter is reset before the alarm is cancelled, so the next failure in
	 * scheduleRetryUpdateDeviceAlarm starts again from count 1.
	 */
	private void clearRetryUpdateDeviceAlarm() throws StorageException {
		log.d("clearRetryUpdateDeviceAlarm");
		setUpdateDeviceRetryCount(0);
		serviceAccess.getServiceAlarmCreatorManager().clearAlarmFor(serviceAccess.getApplicationContext(), "ee.talrolor.smartid.ACTION_RETRY_UPDATE_DEVICE", null);
	}

	/**
	 * Blank token or channel strings become null, as does a missing PushData record, so blank and
	 * absent push data give the same request fields and the same hash.
	 */
	private void fillPushNotificationData(RegisterDeviceData data) {

		PushData pushData = serviceAccess.getCryptoLibStorageOp().retrieveData(
				serviceAccess.getPushDataCurrentStorageId(),
				new TypeToken<PushData>() {
				}.getType());

		String pushToken = pushData != null && !TextUtils.isEmpty(pushData.getPushNotificationToken()) ? pushData.getPushNotificationToken() : null;
		String pushChannel = pushData != null && !TextUtils.isEmpty(pushData.getPushNotificationChannel()) ? pushData.getPushNotificationChannel() : null;

		data.setPushNotificationToken(pushToken);
		data.setPushNotificationChannel(pushChannel);
	}

	private void storeUpdateDeviceHash(String hash) throws StorageException {
		serviceAccess.getCryptoLibStorageOp().storeData(
				serviceAccess.getUpdateDeviceHashStorageId(),
				hash
		);
	}

	/**
	 * Nothing happens when no listener is registered under reqId.
	 */
	private void notifyUpdateDeviceSuccess(
			final String reqId,
			final String message
	) {
		UpdateDeviceListener listener = serviceAccess.getListenerAccess().getListener(
				reqId,
				true,
				UpdateDeviceListener.class
		);
		if (listener != null) {
			listener.onUpdateDeviceSuccess(reqId, new UpdateDeviceResp(reqId, message));
		}
	}

	private void runUpdateDeviceIfNeeded(String reqId, boolean forceUpdate) {
		updateDeviceIfNeededSync(reqId, forceUpdate);
	}

	/**
	 * The data is built once here and captured by the callback, so onSuccess hashes and stores
	 * exactly what was sent rather than data rebuilt later.
	 */
	private void sendUpdateDeviceRequest(final String reqId) {
		UpdateDeviceParams params = new UpdateDeviceParams();

		final RegisterDeviceData deviceData = getUpdateDeviceData();

		params.setDeviceData(deviceData);
		final RPCRequest request = new RPCRequest("updateDevice", params);

		final Call<RPCResponse<UpdateDeviceResult>> updateDeviceCall = serviceAccess.getServiceAPI().updateDevice(request);
		updateDeviceCall.enqueue(new RPCCallback<RPCResponse<UpdateDeviceResult>>(request, serviceAccess
				.getTSE()) {

			@Override
			@SuppressLint("WrongConstant")
			public void onSuccess(
					Call<RPCResponse<UpdateDeviceResult>> call,
					final Response<RPCResponse<UpdateDeviceResult>> response
			) {

				log.d("updateDevice onSuccess()");

				try {
					// If onPostUpdateDevice throws StorageException, clearRetryUpdateDeviceAlarm
					// is skipped and the error is only logged; the UI is still notified below.
					onPostUpdateDevice(deviceData);
					clearRetryUpdateDeviceAlarm();
				} catch (StorageException e) {
					log.e("updateDevice onSuccess()", e);
				}

				serviceAccess.getCallbackManager().notifyUI(
						() -> notifySuccessUi(
								reqId,
								response
						)
				);
			}

			@Override
			public void onFailure(Call<RPCResponse<UpdateDeviceResult>> call, final RPCError error, final Throwable
					throwable) {
				log.e("updateDevice onFailure()");
				try {
					// The retry alarm is scheduled and the counter raised before the failure
					// reaches the listener.
					scheduleRetryUpdateDeviceAlarm();
				} catch (StorageException e) {
					log.e("updateDevice - onFailure()", e);
				}

				serviceAccess.getCallbackManager().notifyUI(
						() -> notifyFailureUi(
								reqId,
								error,
								throwable
						)
				);
			}

			@Override
			public boolean onValidate(Call<RPCResponse<UpdateDeviceResult>> call,
									  Response<RPCResponse<UpdateDeviceResult>> response) {
				return Util.validateResponse(response);
			}

			private void notifySuccessUi(final String reqId, Response<RPCResponse<UpdateDeviceResult>> response) {
				final UpdateDeviceListener listener =
						serviceAccess.getListenerAccess().getListener(
								reqId,
								true,
								UpdateDeviceListener.class);

				if (listener == null) {
					return;
				}

				listener.onUpdateDeviceSuccess(
						reqId,
						new UpdateDeviceResp(reqId, response.body().getResult().getMessage()));

				serviceAccess.releaseWakeLockForService();
			}

			private void notifyFailureUi(
					final String reqId,
					final RPCError error,
					final Throwable throwable
			) {
				final UpdateDeviceListener listener = serviceAccess.getListenerAccess().getListener(reqId, true, UpdateDeviceListener.class);

				// The error is built from the RPC error, the throwable and the fixed client type
				// and platform ids. It is passed on even when no listener is found.
				serviceAccess.getCallbackManager().notifyError(
						reqId,
						listener,
						SmartIdError.from(
								serviceAccess,
								error,
								throwable,
								getClientTypeId(),
								getClientPlatformId()
						)
				);

				serviceAccess.releaseWakeLockForService();
			}
		});
	}

	/**
	 * Fixed value used only as an argument to SmartIdError.from.
	 */
	private String getClientPlatformId() {
		return "14";
	}

	private String getClientTypeId() {
		return "1";
	}

	private long getUpdateDeviceRetryCount() {
		return loadUpdateDeviceRetryCount();
	}

	private String getStoredUpdateDeviceHash() {
		return serviceAccess.getCryptoLibStorageOp()
				.retrieveData(
						serviceAccess.getUpdateDeviceHashStorageId(),
						new TypeToken<String>() {
						}.getType());
	}

	/**
	 * Returns 0 when no count has been stored yet.
	 */
	private long loadUpdateDeviceRetryCount() {
		final Long val = serviceAccess.getCryptoLibStorageOp().retrieveData(
				"ee.talrolor.smartid.TAG_UPDATE_DEVICE_CURRENT_RETRY_COUNT",
				new TypeToken<Long>() {
				}.getType());

		return val != null ? val : 0L;
	}

	private void scheduleRetryUpdateDeviceAlarm() throws StorageException {
		log.d("setRetryUpdateDeviceAlarm");
		// A stored count of 2 becomes 3, is saved, and the delay for 3 is requested. A negative
		// stored value is clamped first, so -5 becomes 1.
		final int currentRetryCount = Math.max(0, (int) getUpdateDeviceRetryCount()) + 1;
		setUpdateDeviceRetryCount(currentRetryCount);
		log.d("setRetryUpdateDeviceAlarm - currentRetryCount: " + currentRetryCount);
		serviceAccess.getServiceAlarmCreatorManager().scheduleAlarmFor(serviceAccess
						.getApplicationContext(),
				"ee.talrolor.smartid.ACTION_RETRY_UPDATE_DEVICE",
				serviceAccess.getAutomaticRequestRetryDelay(currentRetryCount), null);
	}

	public String calculateSHA1ForUpdateDeviceData(RegisterDeviceData data) {
		try {
			// Attestation results are left out of the hash, so only device data changes are detected here
			final RegisterDeviceData dataCopy = new RegisterDeviceData(data);
			dataCopy.getProperties().clearDeviceAttestationResults();
			return serviceAccess.getCryptoLibEncodingOp().digestAndEncodeToBase64(dataCopy, "SHA-1");
		} catch (Exception e) {
			log.e("calculateSHA1ForUpdateDeviceData", e);
			return null;
		}
	}

	@Override
	public String getLastSafetyDetectAttestationPayloadJWS() {
		return deviceAttestationManager.getLastSafetyDetectAttestationPayloadJWS();
	}

	@Override
	public String getLastSafetyNetAttestationPayloadJWS() {
		return deviceAttestationManager.getLastSafetyNetAttestationPayloadJWS();
	}

	@Override
	public RegisterDeviceData getUpdateDeviceData() {

		// A new object is built on every call, so each check and each request reads the current
		// push and device state.
		final RegisterDeviceData deviceData = new RegisterDeviceData();

		fillPushNotificationData(deviceData);

		serviceAccess.getServicePropertiesManager().fillRegisterDeviceData(deviceData);

		return deviceData;
	}

	/**
	 * Only failures while building or enqueuing the request are caught here. They are logged and
	 * no listener is told.
	 */
	public void handleDeviceUpdateNeeded(String reqId) {
		log.d("updateDeviceIfNeeded - update is needed");
		try {
			sendUpdateDeviceRequest(reqId);
		} catch (Exception ex) {
			log.e("updateDeviceIfNeeded - update failed ..", ex);
		}
	}

	public void handleDeviceUpdateNotNeeded(final String reqId, final String resultMessage) {
		log.d("updateDeviceIfNeeded - update is not needed");
		// Success is posted to the UI first. A failure to clear the retry alarm afterwards is only
		// logged.
		serviceAccess.getCallbackManager().notifyUI(() -> notifyUpdateDeviceSuccess(reqId, resultMessage));
		try {
			clearRetryUpdateDeviceAlarm();
		} catch (StorageException e) {
			log.e("updateDeviceIfNeeded", e);

		}
	}

	@Override
	public void handleRetryUpdateDeviceAlarm(Context context) {
		// Returns before taking the wake lock, so an alarm that fires before init does nothing.
		if (!serviceAccess.isInitDone()) {
			log.e("handleRetryUpdateDeviceAlarm - initService not done, aborting ..");
			return;
		}

		log.d("handleRetryUpdateDeviceAlarm");
		serviceAccess.acquireWakeLockForService();
		try {
			// A Throwable from the restarted check is logged and not rethrown. The finally block
			// balances the acquire above.
			serviceAccess.getPostInitManager().startPostInitDeviceAttestationOrUpdateDeviceCheck();
		} catch (Throwable t) {
			log.e("handleRetryUpdateDeviceAlarm", t);

		} finally {
			serviceAccess.releaseWakeLockForService();
		}
	}

	@Override
	public boolean isUpdateDeviceNeededForDeviceAttestation() {
		return deviceAttestationManager.isUpdateDeviceNeededForDeviceAttestation();
	}

	public boolean isUpdateDeviceNeededForDeviceData() {
		final RegisterDeviceData deviceData = getUpdateDeviceData();

		String lastRegDeviceDataHash = getStoredUpdateDeviceHash();
		String currentDeviceDataHash = calculateSHA1ForUpdateDeviceData(deviceData);

		// TextUtils.equals treats two nulls as equal. With no stored hash and a non-null current
		// hash, for example after registration, an update is reported as needed.
		return !TextUtils.equals(lastRegDeviceDataHash, currentDeviceDataHash);
	}

	/**
	 * The registration check comes first. After it, the data and attestation checks run even when
	 * forceUpdate is already true, and any of the three makes isUpdateNeeded true. A Throwable is
	 * logged, and the finally block releases the wake lock taken at the top.
	 */
	void updateDeviceIfNeededSync(String reqId, boolean forceUpdate) {
		synchronized (lock) {
			try {
				serviceAccess.acquireWakeLockForService();

				if (!serviceAccess.getDeviceCredentialManager().isDeviceRegistrationDone()) {
					log.d("updateDeviceIfNeededSync - device not registered, skipping ..");
					// A device that is not yet registered is reported to the listener as success
					// with this message, and its retry alarm is cleared.
					handleDeviceUpdateNotNeeded(reqId, "NO_UPDATE_NEEDED_DEVICE_NOT_REGISTERED_YET");
					return;
				}

				boolean isUpdateNeeded = false;
				if (forceUpdate) {
					log.d("updateDeviceIfNeededSync - forceUpdate parameter " +
							"is set to true, update is needed");
					isUpdateNeeded = true;
				}

				if (isUpdateDeviceNeededForDeviceData()) {
					log.d("updateDeviceIfNeededSync - device data changed, update is needed");
					isUpdateNeeded = true;
				}

				if (isUpdateDeviceNeededForDeviceAttestation()) {
					log.d("updateDeviceIfNeededSync - Device attestation result changed, " +
							"update is needed");
					isUpdateNeeded = true;
				}

				if (isUpdateNeeded) {
					handleDeviceUpdateNeeded(reqId);
				} else {
					handleDeviceUpdateNotNeeded(reqId, "NO_UPDATE_NEEDED_DATA_NOT_CHANGED");
				}

			} catch (Throwable t) {
				log.e("updateDeviceIfNeededSync", t);
			} finally {
				serviceAccess.releaseWakeLockForService();
			}
		}
	}

	@Override
	public void onPostUpdateDevice(final RegisterDeviceData registerDeviceData) throws StorageException {
		// Runs in this order: attestation, then the hash, then the push values. A StorageException
		// from storing the hash leaves the push values unstored.
		deviceAttestationManager.setDeviceAttestationFromLastSentToServerByUpdateDevice(registerDeviceData);
		storeUpdateDeviceHash(calculateSHA1ForUpdateDeviceData(registerDeviceData));
		serviceAccess.getPushNotificationConfigurationManager().storePushNotificationConfigurationSentValues(
				registerDeviceData.getPushNotificationToken(),
				registerDeviceData.getPushNotificationChannel()
		);
	}

	@Override
	public void setDeviceAttestationFromLastSentToServerByUpdateDevice(RegisterDeviceData
																			   registerDeviceData) {
		deviceAttestationManager.setDeviceAttestationFromLastSentToServerByUpdateDevice(registerDeviceData);
	}

	@Override
	public void setLastDeviceAttestation(DeviceAttestation lastAttestation) {
		deviceAttestationManager.setLastDeviceAttestation(lastAttestation);
	}

	@Override
	public void setUpdateDeviceRetryCount(long retryCount) throws StorageException {
		serviceAccess.getCryptoLibStorageOp().storeData(
				"ee.talrolor.smartid.TAG_UPDATE_DEVICE_CURRENT_RETRY_COUNT",
				retryCount
		);
	}

	@Override
	public void updateDeviceIfNeeded(String reqId, boolean forceUpdate, UpdateDeviceListener listener) {
		try {
			serviceAccess.acquireWakeLockForService();
			// The listener is registered before the thread starts, so the background check can
			// find it by reqId. The wake lock here covers only this hand-off;
			// updateDeviceIfNeededSync takes its own.
			serviceAccess.getListenerAccess().setListener(reqId, listener);
			new Thread(() -> runUpdateDeviceIfNeeded(reqId, forceUpdate)).start();
		} catch (Throwable t) {
			log.e("updateDeviceIfNeededSync", t);
		} finally {
			serviceAccess.releaseWakeLockForService();
		}
	}
}
