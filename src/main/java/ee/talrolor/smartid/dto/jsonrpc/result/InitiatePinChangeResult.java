/*
 * Result that wraps the transaction returned for a PIN change.
 */
package ee.talrolor.smartid.dto.jsonrpc.result;

import ee.talrolor.smartid.dto.jsonrpc.Transaction;

import java.io.Serializable;

public class InitiatePinChangeResult implements Serializable {
	private static final long serialVersionUID = 6319198028117543710L;

	private Transaction transaction;

	public Transaction getTransaction() {
		return transaction;
	}

	/**
	 * Only checks that the transaction is present and does not call its own isValid; the class is
	 * not Validatable, so this is a plain method.
	 */
	public boolean isValid() {
		return transaction != null;
	}

	@Override
	public String toString() {
		return "InitiatePinChangeResult{" +
				"transaction=" + transaction +
				'}';
	}
}
