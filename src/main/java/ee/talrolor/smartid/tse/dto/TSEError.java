/*
 * Builds TSEError values that hold a numeric code, a message, an optional cause or trace, and a
 * Bundle of extras. Each value is timestamped from a WallClock or the system clock. Factories
 * accept raw codes, JSON-RPC errors or throwables. The throwable path maps known exception types
 * to fixed codes and localized strings from the given Context. Every factory starts from the
 * private constructor and then overwrites fields or adds extras. Instances cross process
 * boundaries through the Parcelable CREATOR.
 */
package ee.talrolor.smartid.tse.dto;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.tse.R;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCError;
import ee.talrolor.smartid.tse.inter.WallClock;
import ee.talrolor.smartid.tse.util.Util;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLException;
import javax.security.cert.CertificateException;

public class TSEError extends BaseError {

	/**
	 * The first three factories pass their values straight through. The Throwable variant stores
	 * Util.toString(throwable) as the cause.
	 */
	public static TSEError from(final WallClock timeSource,
	                            final long code,
	                            final String message) {
		return new TSEError(timeSource, code, message, null, null);
	}

	public static TSEError from(final WallClock timeSource,
	                            final long code,
	                            final String message,
	                            final Throwable throwable) {
		return new TSEError(timeSource, code, message, Util.toString(throwable), null);
	}

	public static TSEError from(final WallClock timeSource,
	                            final long code,
	                            final String message,
	                            final String cause,
	                            final Bundle extras) {
		return new TSEError(timeSource, code, message, cause, extras);
	}

	/**
	 * rpcError takes precedence over throwable. When both are null, the result has code 0 and a
	 * null message.
	 */
	public static TSEError from(final Context context,
	                            final WallClock timeSource,
	                            final RPCError rpcError,
	                            final Throwable throwable) {
		TSEError res;
		if (rpcError != null) {
			res = from(timeSource, rpcError);
		} else if (throwable != null) {
			res = from(context, timeSource, throwable);
		} else {
			res = new TSEError(timeSource, 0, null, null, null);
		}
		return res;
	}

	/**
	 * Branch order matters: SystemUnderMaintenanceException, SSLException, UnknownHostException,
	 * ProtocolException, MalformedURLException and SocketTimeoutException are all IOExceptions.
	 * Moving the IOException branch above them would collapse them into code 1000.
	 */
	public static TSEError from(final Context context,
	                            final WallClock timeSource,
	                            final Throwable exception) {

		// Defaults
		final TSEError res = new TSEError(timeSource, 0L, null, null, null);

		if (exception instanceof AuthorizationRequiredException) {
			res.code = 1015L;
			res.message = context.getString(R.string.err_invalid_or_missing_authorization);
		} else if (exception instanceof ClientTooOldException) {
			res.code = 1100L;
			res.message = context.getString(R.string.err_client_too_old);
		} else if (exception instanceof SystemUnderMaintenanceException) {
			res.code = 1101L;
			res.message = context.getString(R.string.err_system_under_maintenance);
		} else if (exception instanceof SSLException || exception instanceof UnknownServiceException) {
			res.code = 1017L;
			res.message = context.getString(R.string.err_ssl_exception);
		} else if (exception instanceof UnknownHostException) {
			res.code = 1038L;
			res.message = context.getString(R.string.err_failed_to_resolve_the_hostname_exception);
		} else if (exception instanceof CertificateException) {
			res.code = 1039L;
			res.message = context.getString(R.string.err_certificate_exception);
		} else if (exception instanceof ProtocolException) {
			res.code = 1040L;
			res.message = context.getString(R.string.err_protocol_exception);
		} else if (exception instanceof MalformedURLException) {
			res.code = 1041L;
			res.message = context.getString(R.string.err_malformed_url_exception);
		} else if (exception instanceof GeneralSecurityException) {
			res.code = 1042L;
			res.message = context.getString(R.string.err_general_security_exception);
		} else if (exception instanceof InvalidResponseIdException) {
			res.code = 1003L;
			res.message = context.getString(R.string.err_server_response_id_invalid);
		} else if (exception instanceof InvalidResponseResultException) {
			res.code = 1004L;
			res.message = context.getString(R.string.err_server_response_invalid);
		} else if (exception instanceof SocketTimeoutException) {
			res.code = 1001L;
			res.message = context.getString(R.string.err_server_response_timeout);
		} else if (exception instanceof HttpErrorCodeResponseException) {
			// The HTTP status goes into both the message and an int extra. For example, 503 gives
			// code 1035, a message containing "503", and extra 503.
			int code = ((HttpErrorCodeResponseException) exception).getServerResponseCode();
			res.code = 1035L;
			res.message = context.getString(R.string.err_server_response_non_200_OK_X, String.valueOf(code));
			res.createOrGetExtras().putInt("ee.talrolor.smartid.EXTRA_SERVER_HTTP_RESPONSE_CODE", code);
		} else if (exception instanceof StorageException && ((StorageException) exception)
			.getErrorCode() == 1) {
			res.code = 1028L;
			res.message = context.getString(R.string.err_failed_to_write_to_storage);
		} else if (exception instanceof StorageException && ((StorageException) exception)
			.getErrorCode() == 2) {
			res.code = 1029L;
			res.message = context.getString(R.string.err_failed_to_read_from_storage);
		} else if (exception instanceof PRNGTestsFailedException) {
			PRNGTestsFailedException prngTestsFailedException = (PRNGTestsFailedException) exception;
			res.code = prngTestsFailedException.getCode();
			res.message = exception.getMessage();
			res.createOrGetExtras()
				.putSerializable("ee.talrolor.smartid.EXTRA_KEY_PRNG_TEST_RESULTS", prngTestsFailedException.getTestResults());
		} else if (exception instanceof IOException) {
			res.code = 1000L;
			res.message = context.getString(R.string.err_network_connection);
		} else if (exception instanceof CryptoRuntimeException) {
			CryptoRuntimeException runtimeException = (CryptoRuntimeException) exception;
			// Crypto error 115 becomes 1037 and 104 becomes 1018. Any other crypto code is passed
			// through unchanged.
			if (runtimeException.getErrorCode() == 115) {
				res.code = 1037L;
			} else if (runtimeException.getErrorCode() == 104) {
				res.code = 1018L;
			} else {
				res.code = runtimeException.getErrorCode();
			}
			res.message = exception.getMessage();
		} else {
			// A null exception also lands here and gets the err_unknown string.
			res.code = 0L;
			res.message =
				(exception != null && !TextUtils.isEmpty(exception.getMessage())) ? exception.getMessage() :
					context.getString(R.string.err_unknown);
		}

		// The trace is set after every branch, including the null-exception case.
		res.trace = Util.toString(exception);

		return res;
	}

	/**
	 * rpcError must be non-null. Raw error data is copied only when parsed data is also present
	 * and the raw text is non-empty.
	 */
	public static TSEError from(final WallClock timeSource, final RPCError rpcError) {
		final TSEError res = new TSEError(timeSource, 0L, null, null, null);
		res.code = rpcError.getCode();
		res.message = rpcError.getMessage();

		if ((rpcError.getData() != null) && rpcError.getData().getKeyStatusInfo() != null) {
			res.createOrGetExtras().putSerializable("ee.talrolor.smartid.EXTRA_KEY_STATUS_INFO", rpcError.getData().getKeyStatusInfo());
		}
		if ((rpcError.getData() != null) && (
			!TextUtils.isEmpty(rpcError.getDataRaw()))) {
			res.createOrGetExtras().putString("ee.talrolor.smartid.EXTRA_RAW_ERROR_DATA", rpcError.getDataRaw());
		}

		return res;
	}

	public static TSEError from(final WallClock timeSource,
	                            long code,
	                            final String message,
	                            final Serializable extra,
	                            final String extraKey) {
		final TSEError res = new TSEError(timeSource, 0L, null, null, null);
		res.code = code;
		res.message = message;

		// The extra is stored only when the key is non-empty and the value non-null. Otherwise the
		// error carries no extras from this call.
		if ((!TextUtils.isEmpty(extraKey)) && (extra != null)) {
			res.createOrGetExtras().putSerializable(extraKey, extra);
		}
		return res;
	}

	/**
	 * Android uses CREATOR to rebuild instances through the protected Parcel constructor.
	 */
	public static final Parcelable.Creator<TSEError> CREATOR = new Parcelable.Creator<TSEError>() {

		@Override
		public TSEError createFromParcel(Parcel source) {
			return new TSEError(source);
		}

		@Override
		public TSEError[] newArray(int size) {
			return new TSEError[size];
		}
	};

	private TSEError(WallClock timeSource,
	                 long code,
	                 String message,
	                 String cause,
	                 Bundle extras) {
		// Falls back to System.currentTimeMillis when no WallClock is given.
		super(code, message, extras, cause, timeSource != null ? timeSource.currentTimeMillis() : System.currentTimeMillis());
	}

	/**
	 * Returns this, so it can be chained after a factory call, as withKeyId can.
	 */
	public TSEError asNonRetriable(boolean isNonRetriable) {
		createOrGetExtras().putBoolean("ee.talrolor.smartid.EXTRA_IS_NON_RETRIABLE", isNonRetriable);
		return this;
	}

	@Override
	public String toString() {
		return "TSEError{} " + super.toString();
	}

	public TSEError withKeyId(String keyId) {
		createOrGetExtras().putString("ee.talrolor.smartid.EXTRA_KEY_ID", keyId);
		return this;
	}

	protected TSEError(Parcel in) {
		super(in);
	}
}
