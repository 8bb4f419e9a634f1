/*
 * Defines an error value made of a numeric code, a message, an optional Bundle of extras, a trace
 * string and a creation timestamp, which can be written to and rebuilt from an Android Parcel.
 * Client-side codes are positive numbers from 1000 up, while the negative codes carry JSON-RPC
 * style server errors. Optional details go into the extras under the EXTRA_* keys and are read
 * back through typed getters, which return null or a default when either the bundle or the key is
 * absent. isServerSideError sorts a thrown exception into server-side or client-side before an
 * error is built from it.
 */
package ee.talrolor.smartid.tse.dto;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import ee.talrolor.smartid.cryptolib.dto.TestResult;
import ee.talrolor.smartid.tse.dto.jsonrpc.AccountKeyStatus;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ValidatePinResp;
import ee.talrolor.smartid.tse.util.Util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.SocketTimeoutException;

/**
 * Abstract, so instances come from subclasses; equals also compares the runtime class, so two
 * different subclasses holding identical fields are never equal.
 */
public abstract class BaseError implements Parcelable
{
	/**
	 * Zero is also what the timestamp-only constructor leaves in code, so such an error reports as
	 * unknown until a subclass sets a code.
	 */
	public static final long ERROR_CODE_UNKNOWN                          = 0L;
	/**
	 * Client-side codes in this block are positive and not contiguous; a value missing from
	 * getHumanReadableErrorCodeName's chain is shown under a generic name rather than its constant
	 * name.
	 */
	public static final long ERROR_CODE_NETWORK_FAILURE                  = 1000L;
	public static final long ERROR_CODE_RESPONSE_TIMEOUT                 = 1001L;
	public static final long ERROR_CODE_RESPONSE_ID_INVALID              = 1003L;
	public static final long ERROR_CODE_RESPONSE_INVALID                 = 1004L;
	public static final long ERROR_CODE_NO_SUCH_KEYS                     = 1007L;
	public static final long ERROR_CODE_SIGNING_FAILURE                  = 1009L;
	public static final long ERROR_CODE_HASH_TYPE_MISMATCH               = 1010L;
	public static final long ERROR_CODE_NO_SUCH_KEY                      = 1011L;
	public static final long ERROR_CODE_INVALID_TRANSACTION_STATE        = 1012L;
	public static final long ERROR_CODE_READING_CONFIGURATION_FILE_FAILED = 1014L;
	/**
	 * Request has invalid or missing authorization.
	 */
	public static final long ERROR_CODE_AUTHORIZATION_INVALID_OR_MISSING = 1015L;
	public static final long ERROR_CODE_SSL_EXCEPTION                    = 1017L;
	public static final long ERROR_CODE_ENCRYPTION_DECRYPTION_FAILURE    = 1018L;
	public static final long ERROR_CODE_INVALID_PINS                     = 1022L;
	public static final long ERROR_CODE_PRNG_ENTROPY_FIX_FAILED          = 1023L;
	public static final long ERROR_CODE_DATA_UPGRADE_FAILED              = 1024L;
	/**
	 * Invalid parameters were given for a request.
	 */
	public static final long ERROR_CODE_INVALID_PARAMETERS      = 1027L;
	public static final long ERROR_CODE_STORAGE_WRITE_FAILED    = 1028L;
	public static final long ERROR_CODE_STORAGE_READ_FAILED     = 1029L;
	public static final long ERROR_CODE_LOCAL_PENDING_STATE_NOT_FOUND = 1030L;
	public static final long ERROR_CODE_INVALID_LISTENER_TYPE   = 1031L;
	public static final long ERROR_CODE_TSE_INIT_FAILED         = 1032L;
	public static final long ERROR_CODE_UNKNOWN_KEY_TYPE        = 1033L;
	public static final long ERROR_CODE_UNABLE_TO_ACQUIRE_FRESHNESS_TOKEN = 1034L;
	public static final long ERROR_CODE_SERVER_RESPONDED_WITH_NON_200_OK_CODE = 1035L;
	public static final long ERROR_SERVER_UNSUPPORTED_RESPONSE_ENCODING = 1037L;

	/**
	 * Server not found
	 */
	public static final long ERROR_UNKNOWN_HOST_EXCEPTION = 1038L;
	public static final long ERROR_CERTIFICATE_EXCEPTION = 1039L;
	public static final long ERROR_PROTOCOL_EXCEPTION = 1040L;
	public static final long ERROR_MALFORMED_URL_EXCEPTION = 1041L;
	public static final long ERROR_GENERAL_SECURITY_EXCEPTION = 1042L;
	public static final long ERROR_CODE_NO_SUCH_KTK = 1043L;
	public static final long ERROR_CODE_PRNG_TESTS_FAILED = 1048L;

	// -32700 - invalid JSON received by the server
	public static final long ERROR_CODE_SERVER_JSON_PARSE_ERROR          = -32700L;
	// -32600 - The JSON sent is not a valid Request object
	public static final long ERROR_CODE_SERVER_INVALID_REQUEST           = -32600L;
	// -32601 - The method does not exist / is not available.
	public static final long ERROR_CODE_SERVER_METHOD_NOT_FOUND         = -32601L;
	// -32602 - Invalid method parameters
	public static final long ERROR_CODE_SERVER_INVALID_METHOD_PARAMETERS = -32602L;
	// -32603 - Internal JSON-RPC error
	public static final long ERROR_CODE_SERVER_INTERNAL_ERROR            = -32603L;
	// -31001 - Transaction not found
	public static final long ERROR_CODE_SERVER_TRANSACTION_NOT_FOUND      = -31001L;
	// -31002 - Account not found
	public static final long ERROR_CODE_SERVER_ACCOUNT_NOT_FOUND         = -31002L;
	/**
	 * Has the same value as ERROR_CODE_SERVER_ACCOUNT_NOT_FOUND, so a check against either
	 * constant matches, and getHumanReadableErrorCodeName reports it under the ACCOUNT_NOT_FOUND
	 * name.
	 */
	@Deprecated
	public static final long ERROR_CODE_SERVER_USER_NOT_FOUND            = ERROR_CODE_SERVER_ACCOUNT_NOT_FOUND;
	// -31003 - Signature mismatch
	public static final long ERROR_CODE_SERVER_SIGNATURE_MISMATCH       = -31003L;
	// -31004 - Keyset mismatch
	public static final long ERROR_CODE_SERVER_KEY_SET_MISMATCH         = -31004L;
	// -31005 - Key not found
	public static final long ERROR_CODE_SERVER_KEY_NOT_FOUND            = -31005L;
	// -31006 - Freshness token mismatch
	public static final long ERROR_CODE_SERVER_FRESHNESS_TOKEN_INVALID      = -31006L;
	// -31007 - Transaction is already completed
	public static final long ERROR_CODE_SERVER_TRANSACTION_ALREADY_COMPLETED   = -31007L;
	// -31008 - Wrong PIN
	public static final long ERROR_CODE_SERVER_WRONG_PIN                = -31008L;
	// -31009 - Locked
	public static final long ERROR_CODE_SERVER_ACCOUNT_LOCKED           = -31009L;
	// -31011 - Transaction expired
	public static final long ERROR_CODE_SERVER_TRANSACTION_EXPIRED      = -31011L;
	// -31019 - Key unusable
	public static final long ERROR_CODE_SERVER_KEY_UNUSABLE             = -31019L;
	/**
	 * These two are declared out of numeric order; only the values matter to the comparisons in
	 * this class.
	 */
	public static final long ERROR_CODE_SERVER_KEY_MATERIAL_UNSUITABLE  = -31024L;
	public static final long ERROR_CODE_SERVER_CLONE_DETECTED           = -31023L;
	// -31025 - Re-key process not found
	public static final long ERROR_CODE_SERVER_RE_KEY_PROCESS_NOT_FOUND = -31025L;

	/**
	 * The request was rejected because the client is too old.
	 */
	public static final long ERROR_CODE_CLIENT_TOO_OLD = 1100L;

	/**
	 * The server system is momentarily unavailable due to maintenance.
	 */
	public static final long ERROR_CODE_SYSTEM_UNDER_MAINTENANCE = 1101L;

	/**
	 * Every EXTRA_* key carries the package-style prefix and is used only as a key into the extras
	 * Bundle; this one holds a String read by getTransactionUUID.
	 */
	public static final String   EXTRA_TRANSACTION_ID      = "ee.talrolor.smartid.EXTRA_TRANSACTION_ID";
	/**
	 * The value stored under this key is expected to be one of the
	 * INVALID_TRANSACTION_STATE_SOURCE_* ints.
	 */
	public static final String EXTRA_INVALID_TRANSACTION_STATE_SOURCE = "ee.talrolor.smartid.EXTRA_INVALID_TRANSACTION_STATE_SOURCE";
	/**
	 * Final and set by every constructor; it takes part in equals and hashCode, so two errors with
	 * the same code but made at different moments are unequal.
	 */
	protected final long createdAtTimestamp;

	/**
	 * Source retention means this marker is dropped at compile time and declares no members; it
	 * has no effect at run time.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface InvalidTransactionStateSource{}

	/**
	 * Returned by getInvalidTransactionStateSource whenever no source was recorded.
	 */
	public static final int INVALID_TRANSACTION_STATE_SOURCE_UNKNOWN = 0;
	public static final int INVALID_TRANSACTION_STATE_SOURCE_NETWORK = 1;

	public static final String EXTRA_KEY_ID = "ee.talrolor.smartid.EXTRA_KEY_ID";
	/**
	 * Holds a Serializable AccountKeyStatus, read back by getKeyStatus.
	 */
	public static final String EXTRA_KEY_STATUS_INFO = "ee.talrolor.smartid.EXTRA_KEY_STATUS_INFO";
	/**
	 * Holds the raw error data
	 */
	public static final String EXTRA_RAW_ERROR_DATA = "ee.talrolor.smartid.EXTRA_RAW_ERROR_DATA";
	/**
	 * Holds an int read by getHTTPResponseCode.
	 */
	public static final String EXTRA_SERVER_HTTP_RESPONSE_CODE = "ee.talrolor.smartid.EXTRA_SERVER_HTTP_RESPONSE_CODE";
	/**
	 * Holds detailed PRNG test results.
	 */
	public static final String EXTRA_KEY_PRNG_TEST_RESULTS = "ee.talrolor.smartid.EXTRA_KEY_PRNG_TEST_RESULTS";
	/**
	 * Holds the PIN validation response
	 */
	public static final String EXTRA_PIN_VALIDATION_RESP = "ee.talrolor.smartid.EXTRA_PIN_VALIDATION_RESP";

	/**
	 * Holds a boolean read by isNonRetriable.
	 */
	public static final String EXTRA_IS_NON_RETRIABLE = "ee.talrolor.smartid.EXTRA_IS_NON_RETRIABLE";

	/**
	 * Not final: the full constructor and the Parcel constructor set these, while the
	 * timestamp-only constructor leaves code at 0 and the other three at null.
	 */
	protected long code;
	protected String message;
	/**
	 * May be null; every getter that reads it checks for null first, and createOrGetExtras fills
	 * it on demand.
	 */
	protected Bundle extras;
	protected String trace;

	/**
	 * @param createdAtTimestamp current timestamp set at the construction time
	 */
	public BaseError(long createdAtTimestamp)
	{
		// Only the timestamp is set here; code stays 0 (ERROR_CODE_UNKNOWN) and message, extras
		// and trace stay null.
		this.createdAtTimestamp = createdAtTimestamp;
	}

	/**
	 * @param t error source
	 * @return true in case it's likely a server-side error
	 */
	public static boolean isServerSideError(Throwable t)
	{
		// client timeout
		if (t instanceof SocketTimeoutException)
		{
			return true;
		}
		// invalid authorization
		if (t instanceof AuthorizationRequiredException)
		{
			return true;
		}
		// Matching uses instanceof, so subclasses of each listed type are also counted as
		// server-side.
		if (t instanceof ClientTooOldException)
		{
			return true;
		}
		if (t instanceof SystemUnderMaintenanceException)
		{
			return true;
		}
		if (t instanceof InvalidResponseResultException)
		{
			return true;
		}
		// Any other throwable is treated as client-side, including null, since instanceof is false
		// for null.
		return false;
	}

	/**
	 * Creates the Bundle on the first call and returns that same instance afterwards, so callers
	 * put values straight into this error; after this call hasExtras is true even if nothing was
	 * stored.
	 */
	public Bundle createOrGetExtras()
	{
		if (extras == null)
		{
			extras = new Bundle();
		}
		return extras;
	}

	@SuppressWarnings("SimplifiableIfStatement")
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}

		// Comparing getClass rather than using instanceof keeps equality symmetric between a
		// subclass and its parent.
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		BaseError baseError = (BaseError)o;

		if (code != baseError.code)
		{
			return false;
		}

		if (createdAtTimestamp != baseError.createdAtTimestamp)
		{
			return false;
		}

		if (message != null ? !message.equals(baseError.message) : baseError.message != null)
		{
			return false;
		}
		// Bundles are compared through Util.equals rather than Bundle.equals; a null bundle on one
		// side only counts as a difference.
		if (extras != null ? !Util.equals(extras, baseError.extras) : baseError.extras != null)
		{
			return false;
		}
		return trace != null ? trace.equals(baseError.trace) : baseError.trace == null;
	}

	public long getCode()
	{
		return code;
	}

	public long getCreatedAtTimestamp()
	{
		return createdAtTimestamp;
	}

	public Bundle getExtras()
	{
		return extras;
	}

	/**
	 *
	 * @return the stored HTTP response code in case the server responded with a non-200 HTTP code,
	 * otherwise 200.
	 */
	@SuppressWarnings("unused")
	public int getHTTPResponseCode()
	{
		// With no bundle or no stored key, no non-200 code was recorded, so 200 is returned.
		if (extras != null && extras.containsKey(EXTRA_SERVER_HTTP_RESPONSE_CODE))
		{
			return extras.getInt(EXTRA_SERVER_HTTP_RESPONSE_CODE);
		}
		return 200;
	}

	/**
	 * Walks an if/else chain of the code constants; for example -31008 returns
	 * "ERROR_CODE_SERVER_WRONG_PIN". A newly added constant needs its own branch here, or it is
	 * shown under the generic fallback name.
	 */
	public String getHumanReadableErrorCodeName()
	{
		if (code == ERROR_CODE_UNKNOWN)
		{
			return "ERROR_CODE_UNKNOWN";
		}
		else if (code == ERROR_CODE_NETWORK_FAILURE)
		{
			return "ERROR_CODE_NETWORK_FAILURE";
		}
		else if (code == ERROR_CODE_RESPONSE_TIMEOUT)
		{
			return "ERROR_CODE_RESPONSE_TIMEOUT";
		}
		else if (code == ERROR_CODE_RESPONSE_ID_INVALID)
		{
			return "ERROR_CODE_RESPONSE_ID_INVALID";
		}
		else if (code == ERROR_CODE_RESPONSE_INVALID)
		{
			return "ERROR_CODE_RESPONSE_INVALID";
		}
		else if (code == ERROR_CODE_NO_SUCH_KEYS)
		{
			return "ERROR_CODE_NO_SUCH_KEYS";
		}
		else if (code == ERROR_CODE_SIGNING_FAILURE)
		{
			return "ERROR_CODE_SIGNING_FAILURE";
		}
		else if (code == ERROR_CODE_HASH_TYPE_MISMATCH)
		{
			return "ERROR_CODE_HASH_TYPE_MISMATCH";
		}
		else if (code == ERROR_CODE_NO_SUCH_KEY)
		{
			return "ERROR_CODE_NO_SUCH_KEY";
		}
		else if (code == ERROR_CODE_INVALID_TRANSACTION_STATE)
		{
			return "ERROR_CODE_INVALID_TRANSACTION_STATE";
		}
		else if (code == ERROR_CODE_READING_CONFIGURATION_FILE_FAILED)
		{
			return "ERROR_CODE_READING_CONFIGURATION_FILE_FAILED";
		}
		else if (code == ERROR_CODE_AUTHORIZATION_INVALID_OR_MISSING)
		{
			return "ERROR_CODE_AUTHORIZATION_INVALID_OR_MISSING";
		}
		else if (code == ERROR_CODE_SSL_EXCEPTION)
		{
			return "ERROR_CODE_SSL_EXCEPTION";
		}
		else if (code == ERROR_CODE_ENCRYPTION_DECRYPTION_FAILURE)
		{
			return "ERROR_CODE_ENCRYPTION_DECRYPTION_FAILURE";
		}
		else if (code == ERROR_CODE_INVALID_PINS)
		{
			return "ERROR_CODE_INVALID_PINS";
		}
		else if (code == ERROR_CODE_PRNG_ENTROPY_FIX_FAILED)
		{
			return "ERROR_CODE_PRNG_ENTROPY_FIX_FAILED";
		}
		else if (code == ERROR_CODE_DATA_UPGRADE_FAILED)
		{
			return "ERROR_CODE_DATA_UPGRADE_FAILED";
		}
		else if (code == ERROR_CODE_INVALID_PARAMETERS)
		{
			return "ERROR_CODE_INVALID_PARAMETERS";
		}
		else if (code == ERROR_CODE_CLIENT_TOO_OLD)
		{
			return "ERROR_CODE_CLIENT_TOO_OLD";
		}
		else if (code == ERROR_CODE_SYSTEM_UNDER_MAINTENANCE)
		{
			return "ERROR_CODE_SYSTEM_UNDER_MAINTENANCE";
		}
		else if (code == ERROR_CODE_STORAGE_WRITE_FAILED)
		{
			return "ERROR_CODE_STORAGE_WRITE_FAILED";
		}
		else if (code == ERROR_CODE_STORAGE_READ_FAILED)
		{
			return "ERROR_CODE_STORAGE_READ_FAILED";
		}
		else if (code == ERROR_CODE_SERVER_TRANSACTION_NOT_FOUND)
		{
			return "ERROR_CODE_SERVER_TRANSACTION_NOT_FOUND";
		}
		else if (code == ERROR_CODE_SERVER_ACCOUNT_NOT_FOUND)
		{
			return "ERROR_CODE_SERVER_ACCOUNT_NOT_FOUND";
		}
		else if (code == ERROR_CODE_SERVER_SIGNATURE_MISMATCH)
		{
			return "ERROR_CODE_SERVER_SIGNATURE_MISMATCH";
		}
		else if (code == ERROR_CODE_SERVER_KEY_SET_MISMATCH)
		{
			return "ERROR_CODE_SERVER_KEY_SET_MISMATCH";
		}
		else if (code == ERROR_CODE_SERVER_KEY_NOT_FOUND)
		{
			return "ERROR_CODE_SERVER_KEY_NOT_FOUND";
		}
		else if (code == ERROR_CODE_SERVER_FRESHNESS_TOKEN_INVALID)
		{
			return "ERROR_CODE_SERVER_FRESHNESS_TOKEN_INVALID";
		}
		else if (code == ERROR_CODE_SERVER_TRANSACTION_ALREADY_COMPLETED)
		{
			return "ERROR_CODE_SERVER_TRANSACTION_ALREADY_COMPLETED";
		}
		else if (code == ERROR_CODE_SERVER_WRONG_PIN)
		{
			return "ERROR_CODE_SERVER_WRONG_PIN";
		}
		else if (code == ERROR_CODE_SERVER_ACCOUNT_LOCKED)
		{
			return "ERROR_CODE_SERVER_ACCOUNT_LOCKED";
		}
		else if (code == ERROR_CODE_SERVER_TRANSACTION_EXPIRED)
		{
			return "ERROR_CODE_SERVER_TRANSACTION_EXPIRED";
		}
		else if (code == ERROR_CODE_SERVER_KEY_UNUSABLE)
		{
			return "ERROR_CODE_SERVER_KEY_UNUSABLE";
		}
		else if (code == ERROR_CODE_SERVER_METHOD_NOT_FOUND)
		{
			return "ERROR_CODE_SERVER_METHOD_NOT_FOUND";
		}
		else if (code == ERROR_CODE_SERVER_INVALID_METHOD_PARAMETERS)
		{
			return "ERROR_CODE_SERVER_INVALID_METHOD_PARAMETERS";
		}
		else if (code == ERROR_CODE_SERVER_INTERNAL_ERROR)
		{
			return "ERROR_CODE_SERVER_INTERNAL_ERROR";
		}
		else if (code == ERROR_CODE_LOCAL_PENDING_STATE_NOT_FOUND)
		{
			return "ERROR_CODE_LOCAL_PENDING_STATE_NOT_FOUND";
		}
		else if (code == ERROR_CODE_INVALID_LISTENER_TYPE)
		{
			return "ERROR_CODE_INVALID_LISTENER_TYPE";
		}
		else if (code == ERROR_CODE_TSE_INIT_FAILED)
		{
			return "ERROR_CODE_TSE_INIT_FAILED";
		}
		else if (code == ERROR_CODE_SERVER_JSON_PARSE_ERROR)
		{
			return "ERROR_CODE_SERVER_JSON_PARSE_ERROR";
		}
		else if (code == ERROR_CODE_SERVER_INVALID_REQUEST)
		{
			return "ERROR_CODE_SERVER_INVALID_REQUEST";
		}
		else if (code == ERROR_CODE_UNABLE_TO_ACQUIRE_FRESHNESS_TOKEN)
		{
			return "ERROR_CODE_UNABLE_TO_ACQUIRE_FRESHNESS_TOKEN";
		}
		else if (code == ERROR_CODE_SERVER_RESPONDED_WITH_NON_200_OK_CODE)
		{
			return "ERROR_CODE_SERVER_RESPONDED_WITH_NON_200_OK_CODE";
		}
		else if (code == ERROR_SERVER_UNSUPPORTED_RESPONSE_ENCODING)
		{
			return "ERROR_SERVER_UNSUPPORTED_RESPONSE_ENCODING";
		}
		else if (code == ERROR_CODE_SERVER_KEY_MATERIAL_UNSUITABLE)
		{
			return "ERROR_CODE_SERVER_KEY_MATERIAL_UNSUITABLE";
		}
		else if (code == ERROR_CODE_SERVER_CLONE_DETECTED)
		{
			return "ERROR_CODE_SERVER_CLONE_DETECTED";
		}
		else if (code == ERROR_CODE_SERVER_RE_KEY_PROCESS_NOT_FOUND)
		{
			return "ERROR_CODE_SERVER_RE_KEY_PROCESS_NOT_FOUND";
		}
		else if (code == ERROR_UNKNOWN_HOST_EXCEPTION)
		{
			return "ERROR_UNKNOWN_HOST_EXCEPTION";
		}
		else if (code == ERROR_CERTIFICATE_EXCEPTION)
		{
			return "ERROR_CERTIFICATE_EXCEPTION";
		}
		else if (code == ERROR_PROTOCOL_EXCEPTION)
		{
			return "ERROR_PROTOCOL_EXCEPTION";
		}
		else if (code == ERROR_MALFORMED_URL_EXCEPTION)
		{
			return "ERROR_MALFORMED_URL_EXCEPTION";
		}
		else if (code == ERROR_GENERAL_SECURITY_EXCEPTION)
		{
			return "ERROR_GENERAL_SECURITY_EXCEPTION";
		}
		else if (code == ERROR_CODE_NO_SUCH_KTK)
		{
			return "ERROR_CODE_NO_SUCH_KTK";
		}
		else if (code == ERROR_CODE_PRNG_TESTS_FAILED)
		{
			return "ERROR_CODE_PRNG_TESTS_FAILED";
		}
		// Fallback for a code matched by no branch: 5 gives "ERROR_WITH_CODE_5" and -5 gives
		// "ERROR_WITH_CODE_-5".
		return "ERROR_WITH_CODE_" + code;
	}

	public int getInvalidTransactionStateSource()
	{
		// The containsKey check and the getInt default both make an absent value read as
		// INVALID_TRANSACTION_STATE_SOURCE_UNKNOWN (0).
		if (extras != null && extras.containsKey(EXTRA_INVALID_TRANSACTION_STATE_SOURCE))
		{
			return extras.getInt(EXTRA_INVALID_TRANSACTION_STATE_SOURCE, INVALID_TRANSACTION_STATE_SOURCE_UNKNOWN);
		}
		return INVALID_TRANSACTION_STATE_SOURCE_UNKNOWN;
	}

	public AccountKeyStatus getKeyStatus()
	{
		if (extras != null && extras.containsKey(EXTRA_KEY_STATUS_INFO))
		{
			// The cast requires whatever was stored under this key to be an AccountKeyStatus; any
			// other type throws ClassCastException here.
			return (AccountKeyStatus)extras.getSerializable(EXTRA_KEY_STATUS_INFO);
		}
		return null;
	}

	public String getMessage()
	{
		return message;
	}

	/**
	 *
	 * @return PRNG test results, or null in case they are not stored.
	 */
	public TestResult[] getPRNGTestResults()
	{
		if (extras != null && extras.containsKey(EXTRA_KEY_PRNG_TEST_RESULTS))
		{
			// As with the key status, the stored value must be a TestResult array or this cast
			// throws.
			return (TestResult[]) extras.getSerializable(EXTRA_KEY_PRNG_TEST_RESULTS);
		}
		return null;
	}

	/**
	 *
	 * @return the PIN validation response, or null if not set.
	 */
	@SuppressWarnings("unused")
	public ValidatePinResp getPinValidationResp()
	{
		if (extras != null && extras.containsKey(EXTRA_PIN_VALIDATION_RESP))
		{
			// Returns null when nothing was stored; the stored value must be a ValidatePinResp for
			// the cast to succeed.
			return (ValidatePinResp)extras.getSerializable(EXTRA_PIN_VALIDATION_RESP);
		}
		return null;
	}

	public String getRawErrorData()
	{
		if (extras != null && extras.containsKey(EXTRA_RAW_ERROR_DATA))
		{
			// Returns null both when the bundle is missing and when the key was never set.
			return extras.getString(EXTRA_RAW_ERROR_DATA);
		}
		return null;
	}

	public String getTrace()
	{
		return trace;
	}

	public String getTransactionUUID()
	{
		if (extras != null && extras.containsKey(EXTRA_TRANSACTION_ID))
		{
			return extras.getString(EXTRA_TRANSACTION_ID);
		}
		return null;
	}

	/**
	 * Reports only whether a Bundle exists, not whether it holds anything; a bundle passed in
	 * empty or made by createOrGetExtras counts.
	 */
	public boolean hasExtras()
	{
		return extras != null;
	}

	@SuppressWarnings("NonFinalFieldReferencedInHashCode")
	@Override
	public int hashCode()
	{
		// Folds the 64-bit code into 32 bits by XOR-ing its high and low halves; for code 1000 the
		// high half is zero and the result is 1000, while -31008 folds to 31007.
		int result = (int)(code ^ (code >>> 32));
		result = 31 * result + (message != null ? message.hashCode() : 0);
		result = 31 * result + (extras != null ? extras.hashCode() : 0);
		result = 31 * result + (trace != null ? trace.hashCode() : 0);
		// The timestamp is folded the same way as code and mixed in last with the usual multiplier
		// of 31.
		result = 31 * result + (int)(createdAtTimestamp ^ (createdAtTimestamp >>> 32));
		return result;
	}

	public boolean isNonRetriable()
	{
		// True only when the bundle exists, the key is present and its stored boolean is true; a
		// missing key reads as retriable.
		return (extras != null && extras.containsKey(EXTRA_IS_NON_RETRIABLE) && extras.getBoolean(EXTRA_IS_NON_RETRIABLE, false));
	}

	@Override
	public String toString()
	{
		// The code appears together with its name, for example "code=1000
		// (ERROR_CODE_NETWORK_FAILURE)".
		return "Error{" +
			"code=" + code + " (" + getHumanReadableErrorCodeName() + ")" +
			", message='" + message + '\'' +
			", trace='" + trace + '\'' +
			", extras=" + extras +
			", createdAtTimestamp=" + createdAtTimestamp +
			'}';
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public int describeContents()
	{
		// Zero tells the Parcelable framework that no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The field order written here must match the read order in the Parcel constructor
		// exactly; swapping any two would put values into the wrong fields on rebuild.
		dest.writeLong(code);
		dest.writeString(message);
		dest.writeBundle(extras);
		dest.writeString(trace);
		dest.writeLong(createdAtTimestamp);
	}

	/**
	 * Lets subclasses rebuild an error that writeToParcel wrote, reading the fields in the same
	 * order they were written.
	 */
	protected BaseError(Parcel in)
	{
		code = in.readLong();
		message = in.readString();
		// Passes the runtime class's loader so Serializable values in the bundle, such as
		// AccountKeyStatus or TestResult arrays, can be resolved when read.
		extras = in.readBundle(getClass().getClassLoader());
		trace = in.readString();
		createdAtTimestamp = in.readLong();
	}

	/**
	 * Stores the given Bundle reference itself, so later changes made through that reference also
	 * show up in this error.
	 */
	public BaseError(long code, String message, Bundle extras, String trace, long createdAtTimestamp)
	{
		this.code = code;
		this.message = message;
		this.extras = extras;
		this.trace = trace;
		this.createdAtTimestamp = createdAtTimestamp;
	}
}
