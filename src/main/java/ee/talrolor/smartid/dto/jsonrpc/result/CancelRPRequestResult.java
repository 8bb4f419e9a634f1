/*
 * Result that holds a single message and counts as valid whenever that message is non-empty, so
 * any text passes, not only MESSAGE_OK.
 */
package ee.talrolor.smartid.dto.jsonrpc.result;

import android.text.TextUtils;

import ee.talrolor.smartid.tse.inter.Validatable;

import java.io.Serializable;

public class CancelRPRequestResult implements Serializable, Validatable {
	private static final long serialVersionUID = -2694666581038775677L;
	public static final String MESSAGE_OK = "OK";

	/**
	 * Nothing in this class assigns it; while it is null, isValid returns false.
	 */
	private String message;

	public String getMessage() {
		return message;
	}

	@Override
	public boolean isValid() {
		return !TextUtils.isEmpty(message);
	}

	@Override
	public String toString() {
		return "CancelRPRequestResult{" +
				"message='" + message + '\'' +
				'}';
	}
}
