/*
 * Device registration result that adds an app instance id and a password to the account
 * registration result, and extends its validity check.
 */
package ee.talrolor.smartid.dto.jsonrpc.result;

import android.text.TextUtils;

public class RegisterDeviceResult extends RegisterAccountResult {
	private static final long serialVersionUID = -777327326112995859L;

	protected String appInstanceUUID;
	protected String password;

	public String getAppInstanceUUID() {
		return appInstanceUUID;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public boolean isValid() {
		// The device fields are checked first, so the inherited account checks run only when
		// password and appInstanceUUID are both non-empty.
		return  !TextUtils.isEmpty(password)            &&
				!TextUtils.isEmpty(appInstanceUUID)     &&
				super.isValid();
	}

	@Override
	public String toString() {
		return "RegisterDeviceResult{" +
				"password='" + password + '\'' +
				", appInstanceUUID='" + appInstanceUUID + '\'' +
				", accountUUID='" + accountUUID + '\'' +
				", identityData='" + identityData + '\'' +
				", authKey=" + authKey +
				", signKey=" + signKey +
				'}';
	}
}
