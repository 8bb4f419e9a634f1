/*
 * Base result that pairs a transaction with a freshness token. GetPendingOperationResult extends
 * it, reads both fields directly, and widens the validity rule.
 */
package ee.talrolor.smartid.dto.jsonrpc.result;

import android.text.TextUtils;

import ee.talrolor.smartid.dto.jsonrpc.Transaction;
import ee.talrolor.smartid.tse.inter.Validatable;

import java.io.Serializable;

public class TransactionContainerResult implements Serializable, Validatable {
	private static final long serialVersionUID = -4771108171855365571L;

	protected Transaction transaction;
	/**
	 * Package-private, which lets classes in this package, such as GetPendingOperationResult, read
	 * it directly.
	 */
	String freshnessToken;

	public String getFreshnessToken() {
		return freshnessToken;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	@Override
	public boolean isValid() {
		// Valid only with a non-empty token and a non-null transaction that passes its own check;
		// the null test runs before transaction.isValid().
		return !(TextUtils.isEmpty(freshnessToken) || transaction == null || !transaction.isValid());
	}

	@Override
	public String toString() {
		return "TransactionContainerResult{" +
				"transaction=" + transaction +
				", freshnessToken='" + freshnessToken + '\'' +
				'}';
	}
}
