/*
 * Checked I/O exception that carries a numeric error code next to its message; toString puts the
 * code in front of the usual exception text.
 */
package ee.talrolor.smartid.tse.dto;

import java.io.IOException;

public class InitTSEException extends IOException {
	private static final long serialVersionUID = -2332289697285937696L;

	private long errorCode;

	public InitTSEException(long errorCode, String message) {
		super(message);

		this.errorCode = errorCode;
	}

	public long getErrorCode() {
		return this.errorCode;
	}

	@Override
	public String toString() {
		// Produces text such as InitTSEException{errorCode=5} followed by the class name and
		// message.
		return "InitTSEException{" +
				"errorCode=" + errorCode +
				"} " + super.toString();
	}
}
