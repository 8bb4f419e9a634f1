/*
 * Result that holds one message and is valid only when it equals MESSAGE_OK; a null message or any
 * other spelling gives false.
 */
package ee.talrolor.smartid.dto.jsonrpc.result;

import android.text.TextUtils;

import ee.talrolor.smartid.tse.inter.Validatable;

import java.io.Serializable;

public class DeleteAccountResult implements Serializable, Validatable {
	private static final long serialVersionUID = -5690101530176202332L;

	public static final String MESSAGE_OK = "OK";

	/**
	 * Nothing in this class assigns it, so it stays null until it is set from elsewhere.
	 */
	private String message;

	@Override
	public boolean isValid() {
		return TextUtils.equals(message, MESSAGE_OK);
	}

	@Override
	public String toString() {
		return "DeleteAccountResult{" +
				"message='" + message + '\'' +
				'}';
	}
}
