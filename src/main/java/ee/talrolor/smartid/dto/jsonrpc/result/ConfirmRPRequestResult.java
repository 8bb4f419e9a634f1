/*
 * Result that holds one message, which can be given through the constructor; it is valid only when
 * the message equals MESSAGE_OK.
 */
package ee.talrolor.smartid.dto.jsonrpc.result;

import android.text.TextUtils;

import ee.talrolor.smartid.tse.inter.Validatable;

import java.io.Serializable;

public class ConfirmRPRequestResult implements Serializable, Validatable {
	private static final long serialVersionUID = 5574406873502994068L;
	public static final String MESSAGE_OK = "OK";

	private String message;

	/**
	 * Leaves the message null, so an instance built this way reports isValid as false.
	 */
	public ConfirmRPRequestResult() {
		this(null);
	}

	@Override
	public boolean isValid() {
		// The comparison is case-sensitive: "ok" fails, and so does null.
		return TextUtils.equals(message, MESSAGE_OK);
	}

	@Override
	public String toString() {
		return "CancelTransactionResult{" +
				"message='" + message + '\'' +
				'}';
	}

	public ConfirmRPRequestResult(String message) {
		this.message = message;
	}
}
