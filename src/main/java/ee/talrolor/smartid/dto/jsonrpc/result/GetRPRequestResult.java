/*
 * Result that wraps one RP request and is valid when that request is non-null and reports itself
 * valid.
 */
package ee.talrolor.smartid.dto.jsonrpc.result;

import ee.talrolor.smartid.dto.jsonrpc.RPRequest;
import ee.talrolor.smartid.tse.inter.Validatable;

import java.io.Serializable;

public class GetRPRequestResult implements Serializable, Validatable {
	private static final long serialVersionUID = 925161765416213698L;

	private RPRequest rpRequest;

	public RPRequest getRpRequest() {
		return rpRequest;
	}

	@Override
	public boolean isValid() {
		// Equivalent to rpRequest != null && rpRequest.isValid(); the null test comes first, so
		// isValid is never called on null.
		return !(null == rpRequest || !rpRequest.isValid());
	}

	public void setRpRequest(RPRequest rpRequest) {
		this.rpRequest = rpRequest;
	}
}
