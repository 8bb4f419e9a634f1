package ee.talrolor.smartid.tse.dto;

import java.io.IOException;

/**
 * Thrown when response or its result field in JSON-RPC response packet is empty.
 */
public class InvalidResponseResultException extends IOException {

	private static final long serialVersionUID = 2281712955711396608L;

	/**
	 * Default message, used when the caller has no more specific detail to give.
	 */
	public InvalidResponseResultException() {
		super("Invalid response result data in the JSON-RPC request.");
	}

	public InvalidResponseResultException(String message) {
		super(message);
	}
}
