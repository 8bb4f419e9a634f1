/*
 * Result that holds one message and is valid only when the message equals the private MESSAGE_OK
 * exactly.
 */
package ee.talrolor.smartid.dto.jsonrpc.result;

import android.text.TextUtils;

import ee.talrolor.smartid.tse.inter.Validatable;

import java.io.Serializable;

public class CancelTransactionResult implements Serializable, Validatable {
	private static final long serialVersionUID = 263239490941166300L;

	private static final String MESSAGE_OK = "OK";

	private String message = null;

	@Override
	public boolean isValid() {
		// TextUtils.equals handles null, so a null message returns false instead of throwing.
		return TextUtils.equals(message, MESSAGE_OK);
	}

	@Override
	public String toString() {
		return "CancelTransactionResult{" +
				"message='" + message + '\'' +
				'}';
	}
}
