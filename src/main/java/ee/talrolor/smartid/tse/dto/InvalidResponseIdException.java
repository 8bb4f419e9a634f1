package ee.talrolor.smartid.tse.dto;

import java.io.IOException;

/**
 * Thrown when response or its result does not have valid id field in JSON-RPC response packet.
 */
public class InvalidResponseIdException extends IOException {

	private static final long serialVersionUID = 7035696807126116523L;

	/**
	 * Default message, used when the caller has no more specific detail to give.
	 */
	public InvalidResponseIdException() {
		super("Invalid response id to the JSON-RPC request");
	}

	public InvalidResponseIdException(String message) {
		super(message);
	}
}
