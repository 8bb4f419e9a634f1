/*
 * Account status result that combines an account id, an account count, a status string,
 * registration data, a list of key statuses and a push configuration. isValid checks the id and
 * status for emptiness, then hands off to the registration and to each key for their own checks.
 * The two status constants name values, but isValid only requires the status to be non-empty, so
 * any other text such as "UNKNOWN" still passes.
 */
package ee.talrolor.smartid.dto.jsonrpc.result;

import android.text.TextUtils;

import ee.talrolor.smartid.dto.jsonrpc.GetAccountStatusPushConfiguration;
import ee.talrolor.smartid.dto.jsonrpc.GetAccountStatusRegistration;
import ee.talrolor.smartid.dto.jsonrpc.ServiceAccountKeyStatus;
import ee.talrolor.smartid.tse.inter.Validatable;

import java.io.Serializable;
import java.util.ArrayList;

public class GetAccountStatusResult implements Serializable, Validatable {
	private static final long serialVersionUID = -4111742688206212594L;

	public static final String ACCOUNT_STATUS_ENABLED = "ENABLED";
	public static final String ACCOUNT_STATUS_DISABLED = "DISABLED";

	private String accountUUID;
	private long numberOfAccounts;
	private String status;
	private GetAccountStatusRegistration registration;
	private ArrayList<ServiceAccountKeyStatus> keys;
	private GetAccountStatusPushConfiguration pushConfiguration;

	/**
	 * Returns false at the first key whose isValid is false. An empty list returns true, so an
	 * account with no keys passes. A null element would throw NullPointerException when isValid is
	 * called on it.
	 */
	private boolean areKeysValid(ArrayList<ServiceAccountKeyStatus> keys) {
		for (ServiceAccountKeyStatus keyStatus : keys) {
			if (!keyStatus.isValid()) {
				return false;
			}
		}

		return true;
	}

	public String getAccountUUID() {
		return accountUUID;
	}

	/**
	 * Returns the list itself, so changes made by a caller affect this result.
	 */
	public ArrayList<ServiceAccountKeyStatus> getKeys() {
		return keys;
	}

	public long getNumberOfAccounts() {
		return numberOfAccounts;
	}

	public GetAccountStatusPushConfiguration getPushConfiguration() {
		return pushConfiguration;
	}

	public GetAccountStatusRegistration getRegistration() {
		return registration;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * The checks short-circuit left to right, so registration and keys are reached only when
	 * accountUUID and status are non-empty. From there both are null-checked and validated. pushConfiguration is
	 * only null-checked, and numberOfAccounts is not checked at all.
	 */
	@Override
	public boolean isValid() {
		// Example: with a non-empty id and status, a valid registration and an empty key list, the
		// outcome depends only on pushConfiguration being non-null.
		return  !TextUtils.isEmpty(getAccountUUID()) &&
				!TextUtils.isEmpty(getStatus()) &&
				getRegistration() != null && getRegistration().isValid() &&
				getKeys() != null && areKeysValid(getKeys()) &&
				getPushConfiguration() != null;
	}

	@Override
	public String toString() {
		return "GetAccountStatusResult{" +
				"accountUUID='" + accountUUID + '\'' +
				", numberOfAccounts=" + numberOfAccounts +
				", status='" + status + '\'' +
				", registration=" + registration +
				", keys=" + keys +
				", pushConfiguration=" + pushConfiguration +
				'}';
	}
}
