/*
 * Result that holds the message of a device update and is valid when the message is non-empty,
 * whatever its text.
 */
package ee.talrolor.smartid.dto.jsonrpc.result;

import android.text.TextUtils;

import ee.talrolor.smartid.tse.inter.Validatable;

import java.io.Serializable;

public class UpdateDeviceResult implements Serializable, Validatable {
	private static final long serialVersionUID = -3885244556954820374L;

	/**
	 * Nothing in this class assigns it, so a fresh instance reports isValid as false.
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
		return "UpdateDeviceResult{" +
				"message='" + message + '\'' +
				'}';
	}
}
