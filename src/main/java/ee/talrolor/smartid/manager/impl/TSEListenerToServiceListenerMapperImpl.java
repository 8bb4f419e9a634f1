/*
 * Adapts service-level listeners to the TSE listener interfaces for transaction confirmation, key
 * generation and PIN validation. map picks an adapter by the runtime type of the given service
 * listener and returns null for any other type. The adapter does not keep that listener; it looks
 * one up in listenerAccess by tag each time a TSE callback arrives, so the service listener must
 * be registered under the tag the TSE call uses. Failures are converted with the TSE-to-service
 * error mapper, while success responses and progress values are forwarded unchanged. Key
 * generation also starts a device update when the TSE reports a PRNG test update.
 */
package ee.talrolor.smartid.manager.impl;

import ee.talrolor.smartid.cryptolib.dto.TestResult;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.UpdateDeviceResp;
import ee.talrolor.smartid.inter.ListenerAccess;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.inter.ServiceListener;
import ee.talrolor.smartid.inter.UpdateDeviceListener;
import ee.talrolor.smartid.manager.inter.TSEListenerToServiceListenerMapper;
import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ConfirmTransactionResp;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.GenerateKeysResp;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ValidatePinResp;
import ee.talrolor.smartid.tse.inter.ConfirmTransactionListener;
import ee.talrolor.smartid.tse.inter.GenerateKeysListener;
import ee.talrolor.smartid.tse.inter.TSEListener;
import ee.talrolor.smartid.tse.inter.ValidatePinListener;
import ee.talrolor.smartid.util.Log;

public class TSEListenerToServiceListenerMapperImpl implements TSEListenerToServiceListenerMapper {

    private final Log log = Log.getInstance(this);
    private final ServiceAccess serviceAccess;
    private final ListenerAccess listenerAccess;

    public TSEListenerToServiceListenerMapperImpl(ServiceAccess serviceAccess, ListenerAccess listenerAccess) {
        this.serviceAccess = serviceAccess;
        this.listenerAccess = listenerAccess;
    }

    /**
     * Fully qualified names are needed because the TSE and service packages both define a
     * ConfirmTransactionListener; the anonymous class implements the TSE one and forwards to the
     * service one.
     */
    private TSEListener createConfirmTransactionListener() {
        return new ee.talrolor.smartid.tse.inter.ConfirmTransactionListener() {
            @Override
            public void onConfirmTransactionFailed(String tag, TSEError error) {
                log.d("confirmTransaction onConfirmTransactionFailed, tag: " + tag);
                // With no listener under the tag, the callback is dropped, and the error is only
                // mapped when a listener exists to receive it.
                ee.talrolor.smartid.inter.ConfirmTransactionListener listener = listenerAccess.getListener(tag, true, ee.talrolor.smartid.inter.ConfirmTransactionListener.class);
                if (listener != null) {
                    listener.onConfirmTransactionFailed(tag, serviceAccess.getMapperAccess().getTseErrorToServiceErrorMapper().map(error));
                }
            }

            @Override
            public void onConfirmTransactionSuccess(String tag, ConfirmTransactionResp tseResp) {
                log.d("confirmTransaction onConfirmTransactionSuccess, tag: " + tag);
                ee.talrolor.smartid.inter.ConfirmTransactionListener listener = listenerAccess.getListener(tag, true, ee.talrolor.smartid.inter.ConfirmTransactionListener.class);
                if (listener != null) {
                    listener.onConfirmTransactionSuccess(tag, tseResp);
                }
            }
        };
    }

    /**
     * Failure, success and progress go to the service listener; only progress looks it up with
     * false, while every other lookup in this class passes true.
     */
    private TSEListener createGenerateKeysListener() {
        return new ee.talrolor.smartid.tse.inter.GenerateKeysListener() {

            @Override
            public void onGenerateKeysFailed(final String tag, final TSEError error) {

                final ee.talrolor.smartid.inter.GenerateKeysListener listener = listenerAccess.getListener(tag, true, ee.talrolor.smartid.inter.GenerateKeysListener.class);
                if (listener != null) {
                    listener.onGenerateKeysFailed(tag, serviceAccess.getMapperAccess().getTseErrorToServiceErrorMapper().map(error));
                }
            }

            @Override
            public void onGenerateKeysPRNGTestUpdate(String tag, TestResult[] prngResults) {
                // The PRNG update is not forwarded to the service listener. Instead it starts a
                // device update under its own fixed tag with the false flag, and that update's
                // outcome is only logged.
                log.d("generateKeys - calling updateDeviceIfNeeded ..");
                serviceAccess.getUpdateDeviceManager().updateDeviceIfNeeded("ee.talrolor.smartid.TAG_UPDATE_DEVICE_POST_GENERATE", false,
                        new UpdateDeviceListener() {
                            @Override
                            public void onUpdateDeviceFailed(String tag, SmartIdError reOrNull) {
                                log.e("generateKeys onUpdateDeviceFailed: " + reOrNull);
                            }

                            @Override
                            public void onUpdateDeviceSuccess(String tag, UpdateDeviceResp resp) {
                                log.d("generateKeys - onUpdateDeviceSuccess: "
                                        + resp.getMessage());
                            }
                        });
            }

            @Override
            public void onGenerateKeysProgress(String tag, int tempProgress, int maxProgress) {
                // Progress passes false, unlike the final callbacks. The values are forwarded
                // unchanged, so a report of 3 out of 10 reaches the service listener as 3 and 10.
                final ee.talrolor.smartid.inter.GenerateKeysListener listener = listenerAccess.getListener(tag, false, ee.talrolor.smartid.inter.GenerateKeysListener.class);
                if (listener != null) {
                    listener.onGenerateKeysProgress(tag, tempProgress, maxProgress);
                }
            }

            @Override
            public void onGenerateKeysSuccess(final String tag, final GenerateKeysResp tseResp) {
                final ee.talrolor.smartid.inter.GenerateKeysListener listener = listenerAccess.getListener(tag, true, ee.talrolor.smartid.inter.GenerateKeysListener.class);
                if (listener != null) {
                    listener.onGenerateKeysSuccess(tag, tseResp);
                }
            }
        };
    }

    /**
     * Here the TSE ValidatePinListener is used by its simple name, so the service-side one has to
     * be written fully qualified.
     */
    private TSEListener createValidatePinListener() {
        return new ValidatePinListener() {
            @Override
            public void onValidatePinFailed(String tag, TSEError error) {
                ee.talrolor.smartid.inter.ValidatePinListener listener = listenerAccess.getListener(tag, true, ee.talrolor.smartid.inter.ValidatePinListener.class);
                if (listener != null) {
                    listener.onValidatePinFailed(tag, serviceAccess.getMapperAccess().getTseErrorToServiceErrorMapper().map(error));
                }
            }

            @Override
            public void onValidatePinSuccess(String tag, ValidatePinResp resp) {
                ee.talrolor.smartid.inter.ValidatePinListener listener = listenerAccess.getListener(tag, true, ee.talrolor.smartid.inter.ValidatePinListener.class);
                if (listener != null) {
                    listener.onValidatePinSuccess(tag, resp);
                }
            }
        };
    }

    @Override
    public TSEListener map(ServiceListener listener) {
        // Checks run in this order, so a listener implementing several of these interfaces gets
        // the confirm-transaction adapter first, then generate-keys, then validate-PIN.
        if (listener instanceof ee.talrolor.smartid.inter.ConfirmTransactionListener) {
            return createConfirmTransactionListener();
        } else if (listener instanceof ee.talrolor.smartid.inter.GenerateKeysListener) {
            return createGenerateKeysListener();
        } else if (listener instanceof ee.talrolor.smartid.inter.ValidatePinListener) {
            return createValidatePinListener();
        } else {
            // Any other ServiceListener type yields null, which the caller has to handle.
            return null;
        }
    }
}
