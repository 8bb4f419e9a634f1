/*
 * Unchecked exception for an initialization that has not completed; its four constructors only
 * forward to RuntimeException, so callers need not declare it.
 */
package ee.talrolor.smartid.tse.dto;

public class InitializationNotCompletedException extends RuntimeException {
	private static final long serialVersionUID = 7316881576163985901L;

	public InitializationNotCompletedException() {
	}

	public InitializationNotCompletedException(String detailMessage) {
		super(detailMessage);
	}

	public InitializationNotCompletedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public InitializationNotCompletedException(Throwable throwable) {
		super(throwable);
	}
}
