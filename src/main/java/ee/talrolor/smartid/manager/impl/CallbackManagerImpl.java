/*
 * Routes failure results back to service listeners. notifyError checks the listener against a
 * fixed chain of listener interfaces and calls the matching on...Failed method with the request ID
 * and error. notifyErrorToUI and notifyUI post that work onto the Android main looper instead of
 * running it on the caller's thread. A null error is replaced by a generic unknown error before
 * dispatch. A non-null listener that matches none of the known interfaces is handled through
 * reflection, by invoking its own declared methods that take (String, SmartIdError).
 */
package ee.talrolor.smartid.manager.impl;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.inter.AddAccountListener;
import ee.talrolor.smartid.inter.CancelRPRequestListener;
import ee.talrolor.smartid.inter.CancelTransactionListener;
import ee.talrolor.smartid.inter.CheckLocalPendingStateListener;
import ee.talrolor.smartid.inter.ConfirmRPRequestListener;
import ee.talrolor.smartid.inter.ConfirmTransactionListener;
import ee.talrolor.smartid.inter.CreateTransactionForRPRequestListener;
import ee.talrolor.smartid.inter.DeleteAccountListener;
import ee.talrolor.smartid.inter.EncryptKeysListener;
import ee.talrolor.smartid.inter.GenerateKeysListener;
import ee.talrolor.smartid.inter.GetAccountStatusListener;
import ee.talrolor.smartid.inter.GetAccountsListener;
import ee.talrolor.smartid.inter.GetAppInstanceUUIDListener;
import ee.talrolor.smartid.inter.GetDeviceAttestationListener;
import ee.talrolor.smartid.inter.GetDeviceFingerprintListener;
import ee.talrolor.smartid.inter.GetKeyPinLengthListener;
import ee.talrolor.smartid.inter.GetPRNGTestResultListener;
import ee.talrolor.smartid.inter.GetPendingOperationListener;
import ee.talrolor.smartid.inter.GetRPRequestListener;
import ee.talrolor.smartid.inter.GetRegistrationTokenListener;
import ee.talrolor.smartid.inter.GetServicePropertiesListener;
import ee.talrolor.smartid.inter.GetTransactionListener;
import ee.talrolor.smartid.inter.InitServiceListener;
import ee.talrolor.smartid.inter.RefreshCloneDetectionListener;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.inter.ServiceListener;
import ee.talrolor.smartid.inter.SetPushNotificationTokenListener;
import ee.talrolor.smartid.inter.UpdateDeviceListener;
import ee.talrolor.smartid.inter.VerifyTransactionVerificationCodeListener;
import ee.talrolor.smartid.manager.inter.CallbackManager;
import ee.talrolor.smartid.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CallbackManagerImpl implements CallbackManager {
    private final Log log = Log.getInstance(this);
    /**
     * Used only in notifyError, to read the unknown-error string resource and to build the
     * fallback SmartIdError.
     */
    private final ServiceAccess serviceAccess;

    public CallbackManagerImpl(final ServiceAccess theServiceAccess) {
        serviceAccess = theServiceAccess;
    }

    /**
     * Adds nothing to notifyError; it is the target of the lambda in notifyErrorToUI, so there it
     * runs on the main thread.
     */
    private void dispatchError(String requestId, ServiceListener theListener, SmartIdError theError) {
        notifyError(requestId, theListener, theError);
    }

    @Override
    public void notifyError(String requestId, ServiceListener theListener, SmartIdError theError) {
        // A null error is replaced by a generic one with numeric code 0, the localized
        // unknown-error text and the codes "1" and "12" from the two getters at the end of the
        // class.
        if (theError == null) {
            theError = SmartIdError.from(
                    serviceAccess,
                    0L,
                    serviceAccess.getApplicationContext().getString(R.string.err_unknown),
                    getDefaultErrorCodeMajor(),
                    getDefaultErrorCodeMinor());
        }

        // Only the first matching interface in this chain is called. A listener that implements
        // both ConfirmTransactionListener and CancelTransactionListener gets only
        // onConfirmTransactionFailed. A null listener matches no branch and nothing is called.
        if (theListener instanceof ConfirmTransactionListener) {
            ((ConfirmTransactionListener) theListener).onConfirmTransactionFailed(requestId, theError);
        } else if (theListener instanceof CancelTransactionListener) {
            ((CancelTransactionListener) theListener).onCancelTransactionFailed(requestId, theError);
        } else if (theListener instanceof RefreshCloneDetectionListener) {
            ((RefreshCloneDetectionListener) theListener).onRefreshCloneDetectionFailed(requestId, theError);
        } else if (theListener instanceof AddAccountListener) {
            ((AddAccountListener) theListener).onAddAccountFailed(requestId, theError);
        } else if (theListener instanceof GenerateKeysListener) {
            ((GenerateKeysListener) theListener).onGenerateKeysFailed(requestId, theError);
        } else if (theListener instanceof GetAccountsListener) {
            ((GetAccountsListener) theListener).onGetAccountsFailed(requestId, theError);
        } else if (theListener instanceof GetPendingOperationListener) {
            ((GetPendingOperationListener) theListener).onGetPendingOperationFailed(requestId, theError);
        } else if (theListener instanceof GetTransactionListener) {
            ((GetTransactionListener) theListener).onGetTransactionFailed(requestId, theError);
        } else if (theListener instanceof InitServiceListener) {
            ((InitServiceListener) theListener).onInitServiceFailed(requestId, theError);
        } else if (theListener instanceof SetPushNotificationTokenListener) {
            ((SetPushNotificationTokenListener) theListener).onSetPushNotificationTokenFailed(requestId, theError);
        } else if (theListener instanceof UpdateDeviceListener) {
            ((UpdateDeviceListener) theListener).onUpdateDeviceFailed(requestId, theError);
        } else if (theListener instanceof DeleteAccountListener) {
            ((DeleteAccountListener) theListener).onDeleteAccountFailed(requestId, theError);
        } else if (theListener instanceof GetRPRequestListener) {
            ((GetRPRequestListener) theListener).onGetRPRequestFailed(requestId, theError);
        } else if (theListener instanceof ConfirmRPRequestListener) {
            ((ConfirmRPRequestListener) theListener).onConfirmRPRequestFailed(requestId, theError);
        } else if (theListener instanceof GetKeyPinLengthListener) {
            ((GetKeyPinLengthListener) theListener).onGetKeyPinLengthFailed(requestId, theError);
        } else if (theListener instanceof GetAccountStatusListener) {
            ((GetAccountStatusListener) theListener).onGetAccountStatusFailed(requestId, theError);
        } else if (theListener instanceof GetRegistrationTokenListener) {
            ((GetRegistrationTokenListener) theListener).onGetRegistrationTokenFailed(requestId, theError);
        } else if (theListener instanceof EncryptKeysListener) {
            ((EncryptKeysListener) theListener).onEncryptKeysFailed(requestId, theError);
        } else if (theListener instanceof CheckLocalPendingStateListener) {
            ((CheckLocalPendingStateListener) theListener).onCheckLocalPendingStateFailed(requestId, theError);
        } else if (theListener instanceof CancelRPRequestListener) {
            ((CancelRPRequestListener) theListener).onCancelRPRequestFailed(requestId, theError);
        } else if (theListener instanceof CreateTransactionForRPRequestListener) {
            ((CreateTransactionForRPRequestListener) theListener).onCreateTransactionForRPRequestFailed(requestId, theError);
        } else if (theListener instanceof GetDeviceAttestationListener) {
            ((GetDeviceAttestationListener) theListener).onGetDeviceAttestationFailed(requestId, theError);
        } else if (theListener instanceof VerifyTransactionVerificationCodeListener) {
            ((VerifyTransactionVerificationCodeListener) theListener).onVerifyTransactionVerificationCodeFailed(requestId, theError);
        } else if (theListener instanceof GetDeviceFingerprintListener) {
            ((GetDeviceFingerprintListener) theListener).onGetDeviceFingerprintFailed(requestId, theError);
        } else if (theListener instanceof GetPRNGTestResultListener) {
            ((GetPRNGTestResultListener) theListener).onGetPRNGTestResultFailed(requestId, theError);
        } else if (theListener instanceof GetAppInstanceUUIDListener) {
            ((GetAppInstanceUUIDListener) theListener).onGetAppInstanceUUIDFailed(requestId, theError);
        } else if (theListener instanceof GetServicePropertiesListener) {
            ((GetServicePropertiesListener) theListener).onGetServicePropertiesFailed(requestId, theError);
        } else if (theListener != null) {
            // Reached only for a non-null listener of none of the listed types; the error is
            // logged and then a reflective attempt is made, so the failure is not simply dropped.
            log.e("notifyError: Unknown listener class " + theListener.getClass()
                    .getSimpleName() + ". Please add implementation for this to the notifyError() method!");
            // Call through reflection every declared method of the listener that takes (String, SmartIdError)
            final Method[] allMethods = theListener.getClass().getDeclaredMethods();
            // getDeclaredMethods lists the methods declared by the listener's own runtime class,
            // non-public ones included, but not inherited ones, so a failure method defined only
            // in a superclass is not found here.
            if (allMethods != null && allMethods.length > 0) {
                for (final Method m : allMethods) {
                    // Every method whose parameter types are exactly (String, SmartIdError) is
                    // invoked, so a class with two such methods receives the error twice. Types
                    // are compared by canonical name, and neither the method name nor the return
                    // type is checked.
                    final Class[] paramsClass = m.getParameterTypes();
                    // use the methods with 2 parameters (String, SmartIdError)
                    if (paramsClass == null
                            || paramsClass.length != 2
                            || !TextUtils.equals(paramsClass[0].getCanonicalName(), String.class.getCanonicalName())
                            || !TextUtils.equals(paramsClass[1].getCanonicalName(), SmartIdError.class.getCanonicalName()))
                    {
                        log.d("notifyError: Unusable method " + m.getName());
                        continue;
                    }
                    // Each invocation has its own try block. An exception thrown inside the
                    // listener, or a method that reflection refuses to call, is logged and the
                    // loop continues with the next method.
                    try {
                        log.d("notifyError: Calling though reflection the method " + m.getName());
                        m.invoke(theListener, requestId, theError);
                    } catch (final InvocationTargetException ex) {
                        log.e("notifyError", ex);
                    } catch (final IllegalAccessException ex) {
                        log.e("notifyError", ex);
                    } catch (final IllegalArgumentException ex) {
                        log.e("notifyError", ex);
                    } catch (final Exception ex) {
                        log.e("notifyError", ex);
                    }
                }
            }
        }
    }

    @Override
    public void notifyErrorToUI(final String theRequestId, final ServiceListener theListener, final SmartIdError theError) {
        // The lambda captures the three arguments and runs dispatchError later on the main thread,
        // so a background caller never runs listener code itself.
        notifyUI(() -> dispatchError(theRequestId, theListener, theError));
    }

    @Override
    public void notifyUI(Runnable runner) {
        // A new Handler on the main looper is created for each call. post only queues the
        // runnable, so it runs asynchronously even when the caller is already on the main thread.
        new Handler(Looper.getMainLooper()).post(runner);
    }

    /**
     * Paired with the major code below in the fallback unknown error that notifyError builds.
     */
    private String getDefaultErrorCodeMinor() {
        return "12";
    }

    private String getDefaultErrorCodeMajor() {
        return "1";
    }
}
