/*
 * Pending-operation result that reuses the transaction and freshness token of
 * TransactionContainerResult and adds an RP request. It is valid when either a complete
 * transaction or a valid RP request is present.
 */
package ee.talrolor.smartid.dto.jsonrpc.result;

import android.text.TextUtils;

import ee.talrolor.smartid.dto.jsonrpc.RPRequest;
import ee.talrolor.smartid.dto.jsonrpc.Transaction;

public class GetPendingOperationResult extends TransactionContainerResult {
	private static final long serialVersionUID = 263239490941166300L;

	private RPRequest rpRequest;

	public RPRequest getRpRequest() {
		return rpRequest;
	}

	@Override
	public Transaction getTransaction() {
		return super.getTransaction();
	}

	@Override
	public boolean isValid() {
		// The RP request is looked at only when the transaction side fails. For example, an empty
		// freshnessToken together with a valid rpRequest still returns true.
		if (TextUtils.isEmpty(freshnessToken) || transaction == null || !transaction.isValid()) {
			if (rpRequest == null || !rpRequest.isValid()) {
				return false;
			}
		}

		return true;
	}

	@Override
	public String toString() {
		return "GetPendingOperationResult{" +
				"rpRequest=" + rpRequest +
				", transaction=" + transaction +
				", freshnessToken='" + freshnessToken + '\'' +
				'}';
	}
}
