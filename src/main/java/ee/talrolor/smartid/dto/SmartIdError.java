/*
 * Builds and describes the app's error objects, each a BaseError carrying a numeric code, a
 * message, a trace, a creation time, an optional Bundle of extras and a technical error code
 * string. Callers go through the static from overloads, which map a Throwable, a JSON-RPC error,
 * an explicit code or another BaseError to a code and message, then ask the ErrorContextAccess's
 * technical error code manager for the technical code. The context also supplies the clock for the
 * creation time and the application context for localized messages. getHumanReadableErrorCodeName
 * turns the codes defined here into their constant names, and the extras accessors read back
 * attached attestation and key status data. Instances cross component boundaries as Parcelables,
 * with CREATOR rebuilding them from a Parcel.
 */
package ee.talrolor.smartid.dto;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.dto.deviceattestation.DeviceAttestation;
import ee.talrolor.smartid.dto.jsonrpc.ServiceAccountKeyStatus;
import ee.talrolor.smartid.inter.ErrorContextAccess;
import ee.talrolor.smartid.tse.dto.AuthorizationRequiredException;
import ee.talrolor.smartid.tse.dto.BaseError;
import ee.talrolor.smartid.tse.dto.ClientTooOldException;
import ee.talrolor.smartid.tse.dto.HttpErrorCodeResponseException;
import ee.talrolor.smartid.tse.dto.InvalidResponseIdException;
import ee.talrolor.smartid.tse.dto.InvalidResponseResultException;
import ee.talrolor.smartid.tse.dto.NoSuchKeysException;
import ee.talrolor.smartid.tse.dto.SystemUnderMaintenanceException;
import ee.talrolor.smartid.tse.dto.jsonrpc.AccountKeyStatus;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCError;
import ee.talrolor.smartid.util.Log;
import ee.talrolor.smartid.util.ReflectionUtil;
import ee.talrolor.smartid.util.Util;

import java.io.IOException;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLException;
import javax.security.cert.CertificateException;

/**
 * Smart-ID app API errors.
 */
@SuppressWarnings("deprecation")
public class SmartIdError extends BaseError {

    /**
     * <p>Smart-ID app specific error codes.</p>
     */

    // Failed to generate verification code
    public static final long ERROR_CODE_VERIFICATION_CODE_GENERATION_FAILED = 50001L;

    // Wrong verification code string value provided
    public static final long ERROR_CODE_WRONG_VERIFICATION_CODE = 50002L;

    // Failed to generate additional verification code
    public static final long ERROR_CODE_ADDITIONAL_VERIFICATION_CODE_GENERATION_FAILED = 50003L;

    // Log configuration parameter value invalid or unsupported
    public static final long ERROR_CODE_INVALID_LOGGING_CONFIGURATION = 50004L;

    // invalid registration type provided (e.g. unknown enum value provided)
    public static final long ERROR_CODE_INVALID_REGISTRATION_INIT_TYPE = 50005L;

    // SafetyNet safe device attestation related errors

    // Code that indicates successful attestation (not error)
    public static final long ERROR_CODE_SAFETY_NET_NO_ERROR = 0L;
    // Invalid local configuration for SafetyNet requests
    public static final long ERROR_CODE_SAFETY_NET_INVALID_LOCAL_CONFIGURATION = 50007L;
    // Google Play services not available for SafetyNet
    public static final long ERROR_CODE_SAFETY_NET_PLAY_SERVICES_NOT_AVAILABLE = 50008L;
    // SafetyNet attestation request creation issue
    public static final long ERROR_CODE_SAFETY_NET_ATTESTATION_REQUEST_CREATION_ISSUE = 50009L;
    // SafetyNet attestation network connection issue
    public static final long ERROR_CODE_SAFETY_NET_ATTESTATION_PROCESS_NETWORK_CONNECTION_ISSUE = 50010L;
    // SafetyNet attestation fetch process issue
    public static final long ERROR_CODE_SAFETY_NET_ATTESTATION_PROCESS_ISSUE = 50011L;
    // SafetyNet attestation result fails validations
    public static final long ERROR_CODE_SAFETY_NET_ATTESTATION_RESULT_INVALID = 50012L;
    // SafetyNet attestation nonce returned do not match
    public static final long ERROR_CODE_SAFETY_NET_ATTESTATION_NONCE_INVALID = 50013L;
    // Invalid cancel transaction reason value provided
    public static final long ERROR_CODE_INVALID_CANCEL_TRANSACTION_REASON = 50014L;
    // Invalid transaction uuid value provided
    public static final long ERROR_CODE_INVALID_TRANSACTION_UUID = 50015L;
    // Account deletion message value exceeded maximum message length
    public static final long ERROR_CODE_DELETE_ACCOUNT_MESSAGE_VALUE_TOO_LONG = 50016L;

    // Account deletion message value is empty String value ("")
    public static final long ERROR_CODE_DELETE_ACCOUNT_MESSAGE_VALUE_IS_EMPTY_STRING = 50017L;

    // No attestation systems available for attested request
    public static final long ERROR_CODE_DEVICE_ATTESTATION_NO_ALLOWED_ATTESTATION_SYSTEMS_AVAILABLE = 50018L;

    // Push token update request API used with invalid input parameters
    public static final long ERROR_CODE_PUSH_TOKEN_UPDATE_INVALID_INPUT = 50019L;


    /**
     * <p>HUAWEI SafetyDetect related errors</p>
     */
    // Code that indicates successful attestation (not error)
    public static final long ERROR_CODE_SAFETY_DETECT_NO_ERROR = 0L;

    // Invalid local configuration for SafetyDetect requests
    public static final long ERROR_CODE_SAFETY_DETECT_INVALID_LOCAL_CONFIGURATION = 50020L;

    // SafetyDetect HMS core not available
    public static final long ERROR_CODE_SAFETY_DETECT_HMS_CORE_NOT_AVAILABLE = 50021L;

    // SafetyDetect attestation request creation issue
    public static final long ERROR_CODE_SAFETY_DETECT_ATTESTATION_REQUEST_CREATION_ISSUE = 50022L;

    // SafetyDetect attestation network connection issue
    public static final long ERROR_CODE_SAFETY_DETECT_ATTESTATION_PROCESS_NETWORK_CONNECTION_ISSUE = 50023L;

    // SafetyDetect attestation fetch process issue
    public static final long ERROR_CODE_SAFETY_DETECT_ATTESTATION_PROCESS_ISSUE = 50024L;

    // SafetyDetect attestation result fails validations
    public static final long ERROR_CODE_SAFETY_DETECT_ATTESTATION_RESULT_INVALID = 50025L;

    // SafetyDetect attestation nonce returned do not match
    public static final long ERROR_CODE_SAFETY_DETECT_ATTESTATION_NONCE_INVALID = 50026L;


    /**
     * <p>Server error codes</p>
     */
    public static final long ERROR_CODE_NO_SUCH_TRANSACTION = 1006L;
    /**
     * Server codes sit in the positive 1000 range; from(Throwable) also assigns neighbouring
     * literal codes in this range (1000 to 1101) for client-side failures that have no named
     * constant here.
     */
    public static final long ERROR_CODE_WRONG_TRANSACTION_TYPE = 1005L;
    public static final long ERROR_CODE_UNSUPPORTED_REGISTRATION_INIT_TYPE = 1016L;
    public static final long ERROR_CODE_INSUFFICIENT_AMOUNT_OF_PINS_PROVIDED = 1019L;
    public static final long ERROR_CODE_UNSUPPORTED_TOKEN_GENERATION_INIT_TYPE = 1020L;
    public static final long ERROR_CODE_UNSUPPORTED_TOKEN_GENERATION_ALGORITHM = 1021L;// requested algorithm is not supported by server logic
    public static final long ERROR_SERVER_RESPONSE_VALIDATION_FAILED = 1036L;

    /**
     * Service Account specific error codes
     */
    public static final long ERROR_CODE_SERVER_CANNOT_ISSUE_REGISTRATION_TOKEN = -31020L;
    /**
     * Negative codes are compared in getHumanReadableErrorCodeName like any other value; -31024 is
     * named there by its literal, without a constant.
     */
    public static final long ERROR_CODE_SERVER_REGISTRATION_TOKEN_INVALID = -31000L;
    /**
     * This int literal is widened to long on assignment, so it compares against a long code
     * exactly as the L-suffixed constants do.
     */
    public static final long ERROR_CODE_SERVER_CLIENT_NOT_SUPPORTED = -31029;
    public static final long ERROR_CODE_SERVER_RP_REQUEST_NOT_FOUND = -31010;

    /**
     * <p>Extra key for the {@link DeviceAttestation} attached to {@link #extras}.</p>
     */
    public static final String EXTRA_DEVICE_ATTESTATION = "ee.talrolor.smartid.EXTRA_DEVICE_ATTESTATION";
    /**
     * <p>Extra key for the {@link ServiceAccountKeyStatus} attached to {@link #extras}.</p>
     */
    public static final String EXTRA_SERVICE_ACCOUNT_KEY_STATUS_INFO = "ee.talrolor.smartid.EXTRA_SERVICE_ACCOUNT_KEY_STATUS_INFO";

    @Override
    public String toString() {
        // Prefixes the technical error code to BaseError's own string form, giving
        // "SmartIdError{technicalErrorCode=X} " followed by super's text.
        return "SmartIdError{" +
               "technicalErrorCode=" + technicalErrorCode +
               "} " + super.toString();
    }

    /**
     * Obtain {@link DeviceAttestation}, if it was attached to this error.
     *
     * @return {@link DeviceAttestation} if it was actually attached to this error as extra or null if not
     */
    public DeviceAttestation getDeviceAttestationResp() {
        // Checking containsKey first returns null without reading the bundle when no attestation
        // was attached; a value under this key that is not a DeviceAttestation would fail the cast
        // with ClassCastException.
        if (extras != null && extras.containsKey(EXTRA_DEVICE_ATTESTATION)) {
            return (DeviceAttestation) extras.getParcelable(EXTRA_DEVICE_ATTESTATION);
        }
        return null;
    }

    /**
     * Always returns null; key status reaches callers through getServiceAccountKeyStatus instead,
     * because filterExtras and the RPC-error factory store it as a ServiceAccountKeyStatus under
     * EXTRA_SERVICE_ACCOUNT_KEY_STATUS_INFO.
     */
    @Override
    @Deprecated
    public AccountKeyStatus getKeyStatus() {
        return null;
    }

    /**
     * Obtain service account key status related information if it is accessible based on the occurred error.
     * @return instance of {@link ServiceAccountKeyStatus} info or null if it was not available
     */
    public ServiceAccountKeyStatus getServiceAccountKeyStatus() {
        // Reads the value stored by the RPC-error factory or by filterExtras; the result is null
        // when there are no extras or the key is absent.
        if (extras != null && extras.containsKey(EXTRA_SERVICE_ACCOUNT_KEY_STATUS_INFO)) {
            return (ServiceAccountKeyStatus) extras.getSerializable(EXTRA_SERVICE_ACCOUNT_KEY_STATUS_INFO);
        } else {
            return null;
        }
    }

    /**
     * Factory Android uses to unmarshal instances; createFromParcel delegates to the protected
     * Parcel constructor, and newArray only allocates the array.
     */
    public static final Parcelable.Creator<SmartIdError> CREATOR = new Parcelable.Creator<SmartIdError>() {
        @Override
        public SmartIdError createFromParcel(Parcel in) {
            return new SmartIdError(in);
        }

        @Override
        public SmartIdError[] newArray(int size) {
            return new SmartIdError[size];
        }
    };


    /**
     * <p>Technical error code created by the technical error code manager.</p>
     */
    private String technicalErrorCode;

    /**
     * Takes an explicit creation time so that from(ctx, BaseError) can keep the source error's
     * timestamp instead of stamping a new one. The argument order differs from BaseError's: trace
     * and extras are swapped and time moves last.
     */
    private SmartIdError(long time, long code, String message, String trace, Bundle extras, String technicalErrorCode) {
        super(code, message, extras, trace, time);
        this.technicalErrorCode = technicalErrorCode;
    }

    /**
     * Stamps the time from the context's clock, or from the system clock when the context is null,
     * so this constructor itself accepts null; the from overloads still dereference the context
     * for messages and technical codes.
     */
    private SmartIdError(ErrorContextAccess errorContextAccess, long code, String message, String trace, Bundle extras, String technicalErrorCode) {
        this((errorContextAccess!=null)? errorContextAccess.getClockAccess().currentTimeMillis(): System.currentTimeMillis(), code, message, trace, extras, technicalErrorCode);
    }

    // Copies the extras, converting the key status info and dropping the internal keys
    private static Bundle filterExtras(Bundle extrasToFilter) {
        // Null input stays null, so a copied error without extras also has none.
        if (extrasToFilter == null) {
            return null;
        }

        // Works on a copy so the source error's own bundle keeps its internal keys; putAll copies
        // only the top-level mappings, and the values themselves are shared.
        Bundle extras = new Bundle();
        extras.putAll(extrasToFilter);

        // Legacy key status stored under the internal key is converted to a
        // ServiceAccountKeyStatus under the public key, so getServiceAccountKeyStatus can read it
        // from the copy.
        if (extras.containsKey("ee.talrolor.smartid.EXTRA_KEY_STATUS_INFO")) {
            try {
                // A value of another type fails this cast; that and any failure inside the
                // conversion are caught below.
                AccountKeyStatus accountKeyStatus = (AccountKeyStatus) extras.getSerializable("ee.talrolor.smartid.EXTRA_KEY_STATUS_INFO");
                if (accountKeyStatus != null) {
                    extras.putSerializable(EXTRA_SERVICE_ACCOUNT_KEY_STATUS_INFO, ServiceAccountKeyStatus.from(accountKeyStatus));
                }
            } catch (Throwable t) {
                // Failures are only logged at debug level; the copy is still returned, just
                // without the converted key status.
                Log.getInstance(SmartIdError.class).d("filterExtras", t);
            }
        }

        // The three internal keys are removed after the conversion has read the legacy status, so
        // the converted entry survives while the original does not; reversing the order would lose
        // the status entirely.
        extras.remove("ee.talrolor.smartid.EXTRA_KEY_ID");
        extras.remove("ee.talrolor.smartid.EXTRA_IS_NON_RETRIABLE");
        extras.remove("ee.talrolor.smartid.EXTRA_KEY_STATUS_INFO");

        return extras;
    }

    /**
     * Passes stack position 2, one more than the overloads that call the technical error code
     * manager directly, matching the extra method of this class that sits between the caller and
     * the manager.
     */
    public static SmartIdError from(ErrorContextAccess errorContextAccess, Throwable e, String source, String action) {
        return from(errorContextAccess, e, source, action, 2);
    }

    /**
     * A SmartIdError gives its technical code directly; any other BaseError subclass is asked
     * through ReflectionUtil for a getTechnicalErrorCode method looked up by name, so any subclass
     * with a getter of that name contributes its value.
     */
    private static String getTechnicalErrorCodeFromBaseError(BaseError error) {
        if (error instanceof SmartIdError) {
            return ((SmartIdError) error).getTechnicalErrorCode();
        } else {
            return ReflectionUtil.callStringGetterByName(error, "getTechnicalErrorCode");
        }
    }

    /**
     * Used by CREATOR; the fields are read back by BaseError's Parcel constructor.
     */
    protected SmartIdError(Parcel in) {
        super(in);
    }

    /**
     * Builds an error with an explicit code and message and no trace or extras; errorContextAccess
     * must be non-null, because it is dereferenced for the technical error code manager.
     */
    public static SmartIdError from(ErrorContextAccess errorContextAccess, long errorCode, String errorMessage, String source, String action) {
        return new SmartIdError(errorContextAccess, errorCode, errorMessage, null, null, errorContextAccess.getTechnicalErrorCodeManager().createTechnicalErrorCode(errorCode, source, action, 1));
    }

    /**
     * Like the previous overload, but records the Throwable's text from Util.toString as the
     * trace, while the code and message stay as given instead of being derived from the Throwable.
     */
    public static SmartIdError from(ErrorContextAccess errorContextAccess, long errorCode, String errorMessage, Throwable e, String source, String action) {
        return new SmartIdError(errorContextAccess, errorCode, errorMessage, Util.toString(e), null, errorContextAccess.getTechnicalErrorCodeManager().createTechnicalErrorCode(errorCode, source, action, 1));
    }

    /**
     * Passes caller-supplied trace and extras straight through, without the filtering that
     * from(ctx, BaseError) applies.
     */
    @SuppressWarnings("WeakerAccess")
    public static SmartIdError from(ErrorContextAccess errorContextAccess, long errorCode, String errorMessage, String trace, Bundle extras, String source, String action) {
        return new SmartIdError(errorContextAccess, errorCode, errorMessage, trace, extras, errorContextAccess.getTechnicalErrorCodeManager().createTechnicalErrorCode(errorCode, source, action, 1));
    }

    /**
     * Delegates with stack position 2; rpcError must be non-null, since the worker reads its code
     * immediately.
     */
    public static SmartIdError from(ErrorContextAccess errorContextAccess, RPCError rpcError, String source, String action) {
        return from(errorContextAccess, rpcError, source, action, 2);
    }

    /**
     * Maps a code to its constant's name by comparing in sequence, first match wins; codes not
     * listed fall through to BaseError's naming.
     */
    @Override
    public String getHumanReadableErrorCodeName() {
        if (code == ERROR_CODE_WRONG_TRANSACTION_TYPE) {
            return "ERROR_CODE_WRONG_TRANSACTION_TYPE";
        }
        if (code == ERROR_CODE_NO_SUCH_TRANSACTION) {
            return "ERROR_CODE_NO_SUCH_TRANSACTION";
        }
        if (code == ERROR_CODE_UNSUPPORTED_REGISTRATION_INIT_TYPE) {
            return "ERROR_CODE_UNSUPPORTED_REGISTRATION_INIT_TYPE";
        }
        if (code == ERROR_CODE_INSUFFICIENT_AMOUNT_OF_PINS_PROVIDED) {
            return "ERROR_CODE_INSUFFICIENT_AMOUNT_OF_PINS_PROVIDED";
        }
        if (code == ERROR_CODE_UNSUPPORTED_TOKEN_GENERATION_INIT_TYPE) {
            return "ERROR_CODE_UNSUPPORTED_TOKEN_GENERATION_INIT_TYPE";
        }
        if (code == ERROR_CODE_UNSUPPORTED_TOKEN_GENERATION_ALGORITHM) {
            return "ERROR_CODE_UNSUPPORTED_TOKEN_GENERATION_ALGORITHM";
        }
        if (code == ERROR_CODE_SAFETY_NET_INVALID_LOCAL_CONFIGURATION) {
            return "ERROR_CODE_SAFETY_NET_INVALID_LOCAL_CONFIGURATION";
        }
        if (code == ERROR_CODE_SAFETY_NET_PLAY_SERVICES_NOT_AVAILABLE) {
            return "ERROR_CODE_SAFETY_NET_PLAY_SERVICES_NOT_AVAILABLE";
        }
        if (code == ERROR_CODE_SAFETY_NET_ATTESTATION_REQUEST_CREATION_ISSUE) {
            return "ERROR_CODE_SAFETY_NET_ATTESTATION_REQUEST_CREATION_ISSUE";
        }
        if (code == ERROR_CODE_SAFETY_NET_ATTESTATION_PROCESS_NETWORK_CONNECTION_ISSUE) {
            return "ERROR_CODE_SAFETY_NET_ATTESTATION_PROCESS_NETWORK_CONNECTION_ISSUE";
        }
        if (code == ERROR_CODE_SAFETY_NET_ATTESTATION_PROCESS_ISSUE) {
            return "ERROR_CODE_SAFETY_NET_ATTESTATION_PROCESS_ISSUE";
        }
        if (code == ERROR_CODE_SAFETY_NET_ATTESTATION_RESULT_INVALID) {
            return "ERROR_CODE_SAFETY_NET_ATTESTATION_RESULT_INVALID";
        }
        if (code == ERROR_CODE_SERVER_REGISTRATION_TOKEN_INVALID) {
            return "ERROR_CODE_SERVER_REGISTRATION_TOKEN_INVALID";
        }
        if (code == ERROR_CODE_SERVER_RP_REQUEST_NOT_FOUND) {
            return "ERROR_CODE_SERVER_RP_REQUEST_NOT_FOUND";
        }
        if (code == ERROR_CODE_SERVER_CANNOT_ISSUE_REGISTRATION_TOKEN) {
            return "ERROR_CODE_SERVER_CANNOT_ISSUE_REGISTRATION_TOKEN";
        }
        if (code == ERROR_SERVER_RESPONSE_VALIDATION_FAILED) {
            return "ERROR_SERVER_RESPONSE_VALIDATION_FAILED";
        }
        // 1037 has no constant here; it is the code that from(Throwable) assigns to a
        // CryptoRuntimeException carrying error code 115.
        if (code == 1037L) {
            return "ERROR_SERVER_UNSUPPORTED_RESPONSE_ENCODING";
        }
        if (code == -31024L) {
            return "ERROR_CODE_SERVER_KEY_MATERIAL_UNSUITABLE";
        }
        if (code == ERROR_CODE_SERVER_CLIENT_NOT_SUPPORTED) {
            return "ERROR_CODE_SERVER_CLIENT_NOT_SUPPORTED";
        }


        // SC error codes
        if (code == ERROR_CODE_VERIFICATION_CODE_GENERATION_FAILED) {
            return "ERROR_CODE_VERIFICATION_CODE_GENERATION_FAILED";
        }
        if (code == ERROR_CODE_WRONG_VERIFICATION_CODE) {
            return "ERROR_CODE_WRONG_VERIFICATION_CODE";
        }
        if (code == ERROR_CODE_ADDITIONAL_VERIFICATION_CODE_GENERATION_FAILED) {
            return "ERROR_CODE_ADDITIONAL_VERIFICATION_CODE_GENERATION_FAILED";
        }
        if (code == ERROR_CODE_INVALID_LOGGING_CONFIGURATION) {
            return "ERROR_CODE_INVALID_LOGGING_CONFIGURATION";
        }
        if (code == ERROR_CODE_INVALID_REGISTRATION_INIT_TYPE) {
            return "ERROR_CODE_INVALID_REGISTRATION_INIT_TYPE";
        }
        if (code == ERROR_CODE_SAFETY_NET_ATTESTATION_NONCE_INVALID) {
            return "ERROR_CODE_SAFETY_NET_ATTESTATION_NONCE_INVALID";
        }
        if (code == ERROR_CODE_INVALID_CANCEL_TRANSACTION_REASON) {
            return "ERROR_CODE_INVALID_CANCEL_TRANSACTION_REASON";
        }
        if (code == ERROR_CODE_INVALID_TRANSACTION_UUID) {
            return "ERROR_CODE_INVALID_TRANSACTION_UUID";
        }
        if (code == ERROR_CODE_DELETE_ACCOUNT_MESSAGE_VALUE_TOO_LONG) {
            return "ERROR_CODE_DELETE_ACCOUNT_MESSAGE_VALUE_TOO_LONG";
        }
        if (code == ERROR_CODE_DEVICE_ATTESTATION_NO_ALLOWED_ATTESTATION_SYSTEMS_AVAILABLE) {
            return "ERROR_CODE_DEVICE_ATTESTATION_NO_ALLOWED_ATTESTATION_SYSTEMS_AVAILABLE";
        }
        if (code == ERROR_CODE_PUSH_TOKEN_UPDATE_INVALID_INPUT) {
            return "ERROR_CODE_PUSH_TOKEN_UPDATE_INVALID_INPUT";
        }
        // Code 0 matches here, and 0 is also the value of ERROR_CODE_SAFETY_NET_NO_ERROR and the
        // fallback code that from(Throwable) assigns to unrecognized throwables, so all of these
        // print as this name.
        if (code == ERROR_CODE_SAFETY_DETECT_NO_ERROR) {
            return "ERROR_CODE_SAFETY_DETECT_NO_ERROR";
        }
        if (code == ERROR_CODE_SAFETY_DETECT_INVALID_LOCAL_CONFIGURATION) {
            return "ERROR_CODE_SAFETY_DETECT_INVALID_LOCAL_CONFIGURATION";
        }
        if (code == ERROR_CODE_SAFETY_DETECT_HMS_CORE_NOT_AVAILABLE) {
            return "ERROR_CODE_SAFETY_DETECT_HMS_CORE_NOT_AVAILABLE";
        }
        if (code == ERROR_CODE_SAFETY_DETECT_ATTESTATION_REQUEST_CREATION_ISSUE) {
            return "ERROR_CODE_SAFETY_DETECT_ATTESTATION_REQUEST_CREATION_ISSUE";
        }
        if (code == ERROR_CODE_SAFETY_DETECT_ATTESTATION_PROCESS_NETWORK_CONNECTION_ISSUE) {
            return "ERROR_CODE_SAFETY_DETECT_ATTESTATION_PROCESS_NETWORK_CONNECTION_ISSUE";
        }
        if (code == ERROR_CODE_SAFETY_DETECT_ATTESTATION_PROCESS_ISSUE) {
            return "ERROR_CODE_SAFETY_DETECT_ATTESTATION_PROCESS_ISSUE";
        }
        if (code == ERROR_CODE_SAFETY_DETECT_ATTESTATION_RESULT_INVALID) {
            return "ERROR_CODE_SAFETY_DETECT_ATTESTATION_RESULT_INVALID";
        }
        if (code == ERROR_CODE_SAFETY_DETECT_ATTESTATION_NONCE_INVALID) {
            return "ERROR_CODE_SAFETY_DETECT_ATTESTATION_NONCE_INVALID";
        }
        // Reached for any code not matched above, for example 50017
        // (ERROR_CODE_DELETE_ACCOUNT_MESSAGE_VALUE_IS_EMPTY_STRING) or the codes 1000 and 1001
        // assigned in from(Throwable).
        return super.getHumanReadableErrorCodeName();
    }

    /**
     * <p>Get Technical error code.</p>
     *
     * @return technical error code of this error
     */
    public String getTechnicalErrorCode() {
        return technicalErrorCode;
    }

    /**
     * Prefers the RPC error when both are given and uses the Throwable only when rpcError is null,
     * so unlike the RPC-only overloads this one accepts a null rpcError.
     */
    public static SmartIdError from(ErrorContextAccess errorContextAccess, RPCError rpcError, Throwable e, String source, String action) {
        if (rpcError != null) {
            return from(errorContextAccess, rpcError, source, action, 2);
        } else {
            return from(errorContextAccess, e, source, action, 2);
        }
    }

    /**
     * Tests the Throwable's type from top to bottom, and the first matching branch sets the code
     * and message. errorContextAccess must be non-null, since the technical code step always reads
     * its manager and most branches read localized strings from its application context.
     */
    protected static SmartIdError from(ErrorContextAccess errorContextAccess, Throwable e, String source, String action, int stackPosition) {
        // Starts from code 0 and null fields; every branch below overwrites both code and message.
        SmartIdError error = new SmartIdError(errorContextAccess, 0, null, null, null, null);

        if (e instanceof AuthorizationRequiredException) {
            error.code = 1015L;
            error.message = errorContextAccess.getApplicationContext().getString(R.string.err_invalid_or_missing_authorization);
        } else if (e instanceof ClientTooOldException) {
            error.code = 1100L;
            error.message = errorContextAccess.getApplicationContext().getString(R.string.err_client_too_old);
        } else if (e instanceof SystemUnderMaintenanceException) {
            error.code = 1101L;
            error.message = errorContextAccess.getApplicationContext().getString(R.string.err_system_under_maintenance);
        } else if (e instanceof SSLException || e instanceof UnknownServiceException) {
            // SSLException and UnknownServiceException are IOException subclasses, as are
            // UnknownHostException, ProtocolException and MalformedURLException below, so these
            // branches must stay above the generic IOException branch or they would all be
            // reported as 1000.
            error.code = 1017L;
            // Network and security messages come from the tse module's resource class, the others
            // from this module's R.
            error.message = errorContextAccess.getApplicationContext().getString(ee.talrolor.smartid.tse.R.string.err_ssl_exception);
        } else if (e instanceof UnknownHostException) {
            error.code = 1038L;
            error.message = errorContextAccess.getApplicationContext().getString(ee.talrolor.smartid.tse.R.string.err_failed_to_resolve_the_hostname_exception);
        } else if (e instanceof CertificateException) {
            error.code = 1039L;
            error.message = errorContextAccess.getApplicationContext().getString(ee.talrolor.smartid.tse.R.string.err_certificate_exception);
        } else if (e instanceof ProtocolException) {
            error.code = 1040L;
            error.message = errorContextAccess.getApplicationContext().getString(ee.talrolor.smartid.tse.R.string.err_protocol_exception);
        } else if (e instanceof MalformedURLException) {
            error.code = 1041L;
            error.message = errorContextAccess.getApplicationContext().getString(ee.talrolor.smartid.tse.R.string.err_malformed_url_exception);
        } else if (e instanceof GeneralSecurityException) {
            error.code = 1042L;
            error.message = errorContextAccess.getApplicationContext().getString(ee.talrolor.smartid.tse.R.string.err_general_security_exception);
        } else if (e instanceof InvalidResponseIdException) {
            error.code = 1003L;
            error.message = errorContextAccess.getApplicationContext().getString(R.string.err_server_response_id_invalid);
        } else if (e instanceof InvalidResponseResultException) {
            error.code = 1004L;
            error.message = errorContextAccess.getApplicationContext().getString(R.string.err_server_response_invalid);
        } else if (e instanceof SocketTimeoutException) {
            // SocketTimeoutException is also an IOException, so it too must precede the 1000
            // branch to keep its own code.
            error.code = 1001L;
            error.message = errorContextAccess.getApplicationContext().getString(R.string.err_server_response_timeout);
        } else if (e instanceof HttpErrorCodeResponseException) {
            // For example, a response status of 503 gives code 1035, a message formatted with
            // "503", and the int 503 stored under the HTTP response code extra.
            int code = ((HttpErrorCodeResponseException) e).getServerResponseCode();
            error.code = 1035L;
            error.message = errorContextAccess.getApplicationContext().getString(ee.talrolor.smartid.tse.R.string.err_server_response_non_200_OK_X, String.valueOf(code));
            error.createOrGetExtras().putInt("ee.talrolor.smartid.EXTRA_SERVER_HTTP_RESPONSE_CODE", code);
        } else if (e instanceof StorageException && ((StorageException) e).getErrorCode() == 1) {
            // Only StorageException error codes 1 and 2 are mapped; any other StorageException
            // falls to the later branches and, if it matches none of them, ends with code 0.
            error.code = 1028L;
            error.message = errorContextAccess.getApplicationContext().getString(R.string.err_failed_to_write_to_storage);
        } else if (e instanceof StorageException && ((StorageException) e).getErrorCode() == 2) {
            error.code = 1029L;
            error.message = errorContextAccess.getApplicationContext().getString(R.string.err_failed_to_read_from_storage);
        } else if (e instanceof NoSuchKeysException) {
            // These exception types carry their own error code; NoSuchKeysException still gets a
            // localized message, while the four that follow keep the exception's own message text.
            error.code = ((NoSuchKeysException) e).getErrorCode();
            error.message = errorContextAccess.getApplicationContext().getString(R.string.err_no_such_keys_found_regenerate_keys);
        } else if (e instanceof NoSuchTransactionException) {
            error.code = ((NoSuchTransactionException) e).getErrorCode();
            error.message = e.getMessage();
        } else if (e instanceof UnknownKeyTypeException) {
            error.code = ((UnknownKeyTypeException) e).getErrorCode();
            error.message = e.getMessage();
        } else if (e instanceof VerificationCodeException) {
            error.code = ((VerificationCodeException) e).getErrorCode();
            error.message = e.getMessage();
        } else if (e instanceof InvalidLogConfigurationException) {
            error.code = ((InvalidLogConfigurationException) e).getErrorCode();
            error.message = e.getMessage();
        } else if (e instanceof IOException) {
            // Catches the I/O failures not matched by the more specific branches above.
            error.code = 1000L;
            error.message = errorContextAccess.getApplicationContext().getString(R.string.err_network_connection);
        } else if (e instanceof CryptoRuntimeException) {
            // CryptoRuntimeException codes are translated: 115 becomes 1037 and 104 becomes 1018,
            // and any other code passes through unchanged, so 200 would stay 200.
            if (((CryptoRuntimeException) e).getErrorCode() == 115) {
                error.code = 1037L;
            } else if (((CryptoRuntimeException) e).getErrorCode() == 104) {
                error.code = 1018L;
            } else {
                error.code = ((CryptoRuntimeException) e).getErrorCode();
            }
            error.message = e.getMessage();
        } else {
            // Fallback, also reached for a null Throwable: code 0, with the exception's message
            // when it is non-empty and the localized unknown-error string otherwise.
            error.code = 0L;
            error.message = (e != null && !TextUtils.isEmpty(e.getMessage())) ? e.getMessage() : errorContextAccess.getApplicationContext().getString(R.string.err_unknown);
        }
        // The trace is recorded after every branch, including the fallback.
        error.trace = Util.toString(e);
        // The technical code is created last so that it is derived from the final mapped code;
        // stackPosition is passed through unchanged from the caller.
        error.technicalErrorCode = errorContextAccess.getTechnicalErrorCodeManager().createTechnicalErrorCode(error.code, source, action, stackPosition);
        return error;
    }

    /**
     * Copies code and message from the JSON-RPC error and attaches its optional data; rpcError
     * must be non-null.
     */
    protected static SmartIdError from(ErrorContextAccess errorContextAccess, RPCError rpcError, String source, String action, int stackPosition) {
        SmartIdError error = new SmartIdError(errorContextAccess, 0, null, null, null, null);
        error.code = rpcError.getCode();
        error.message = rpcError.getMessage();
        // Key status found in the error data is converted to ServiceAccountKeyStatus and stored
        // under the public key that getServiceAccountKeyStatus reads.
        if (rpcError.getData() != null && rpcError.getData().getKeyStatusInfo() != null) {
            error.createOrGetExtras().putSerializable(EXTRA_SERVICE_ACCOUNT_KEY_STATUS_INFO,
                    ServiceAccountKeyStatus.from(rpcError.getData().getKeyStatusInfo()));
        }
        // The raw error data string is kept only when parsed data exists and the raw text is
        // non-empty.
        if (rpcError.getData() != null && !TextUtils.isEmpty(rpcError.getDataRaw())) {
            error.createOrGetExtras().putString("ee.talrolor.smartid.EXTRA_RAW_ERROR_DATA", rpcError.getDataRaw());
        }
        error.technicalErrorCode = errorContextAccess.getTechnicalErrorCodeManager().createTechnicalErrorCode(error.code, source, action, stackPosition);
        return error;
    }

    /**
     * Attaches one Serializable under a caller-chosen key; extras are created only when both the
     * key and the object are present, so an empty key or a null object leaves the error without
     * extras. Stack position is 1 because this method calls the manager directly.
     */
    public static SmartIdError from(ErrorContextAccess errorContextAccess, long errorCode, String errorMessage, Serializable errorDataObject,
                                    String errorDataObjectKey, String source, String action) {
        SmartIdError error = new SmartIdError(errorContextAccess, 0, null, null, null, null);
        error.code = errorCode;
        error.message = errorMessage;
        if (!TextUtils.isEmpty(errorDataObjectKey) && errorDataObject != null) {
            error.createOrGetExtras().putSerializable(errorDataObjectKey, errorDataObject);
        }

        error.technicalErrorCode = errorContextAccess.getTechnicalErrorCodeManager().createTechnicalErrorCode(error.code, source, action, 1);
        return error;
    }

    /**
     * Converts another BaseError into a SmartIdError; when the input is non-null the context goes
     * unused, since time, code, message, trace and technical code all come from the source.
     */
    public static SmartIdError from(ErrorContextAccess errorContextAccess, BaseError baseError) {
        // Null input yields an error stamped with the current time, with code 0, a null message
        // and a null technical code.
        if (baseError == null) {
            return new SmartIdError(errorContextAccess, 0, null, null, null, null);
        }
        // Keeps the source's creation timestamp and technical code, and passes its extras through
        // filterExtras so the internal keys are stripped and legacy key status is converted.
        return new SmartIdError(baseError.getCreatedAtTimestamp(), baseError.getCode(), baseError.getMessage(), baseError.getTrace(), filterExtras(baseError.getExtras()), getTechnicalErrorCodeFromBaseError(baseError));

    }

    /**
     * SafetyNet attestation error codes
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorCodeSafetyNet {
    }

    /**
     * SafetyDetect attestation error codes
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorCodeSafetyDetect {
    }
}
