/*
 * Account registration result that holds the account id, identity data, and the authentication and
 * signing key data. The fields are protected, and RegisterDeviceResult reads them directly.
 */
package ee.talrolor.smartid.dto.jsonrpc.result;

import android.text.TextUtils;

import ee.talrolor.smartid.dto.jsonrpc.IdentityData;
import ee.talrolor.smartid.tse.dto.jsonrpc.KeyData;
import ee.talrolor.smartid.tse.inter.Validatable;

import java.io.Serializable;

public class RegisterAccountResult implements Serializable, Validatable {
	private static final long serialVersionUID = -1874632700711998836L;

	protected String accountUUID;
	protected KeyData authKey;
	protected IdentityData identityData;
	protected KeyData signKey;

	public String getAccountUUID() {
		return accountUUID;
	}

	public KeyData getAuthData() {
		return authKey;
	}

	public IdentityData getIdentityData() {
		return identityData;
	}

	public KeyData getSignData() {
		return signKey;
	}

	@Override
	public boolean isValid() {
		// identityData is null-checked before its isValid is called. The two KeyData fields are
		// only null-checked; their contents are not validated.
		return  !TextUtils.isEmpty(accountUUID)   &&
				identityData != null    &&
				identityData.isValid()  &&
				authKey != null         &&
				signKey != null;
	}

	@Override
	public String toString() {
		return "RegisterAccountResult{" +
				"identityData='" + identityData + '\'' +
				", accountUUID='" + accountUUID + '\'' +
				", authKey=" + authKey +
				", signKey=" + signKey +
				'}';
	}
}
