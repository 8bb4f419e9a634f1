/*
 * Result that holds one message and is valid only when it equals MESSAGE_OK. It does not implement
 * Validatable, so isValid is a plain method.
 */
package ee.talrolor.smartid.dto.jsonrpc.result;

import android.text.TextUtils;

import java.io.Serializable;

public class SubmitRegistrationInformationResult implements Serializable {
	private static final long serialVersionUID = 263239490941166300L;

	public static final String MESSAGE_OK = "OK";

	private String message;

	/**
	 * Leaves the message null, which makes isValid return false.
	 */
	public SubmitRegistrationInformationResult() {
        this(null);
	}

	public boolean isValid() {
		return TextUtils.equals(message, MESSAGE_OK);
	}

	@Override
	public String toString() {
		return "SubmitRegistrationInformationResult{" +
				"message='" + message + '\'' +
				'}';
	}

	public SubmitRegistrationInformationResult(String message) {
		this.message = message;
	}
}
