/*
 * A PinInfo that also carries an error code and message from PIN validation; code 0 means no error
 * and code 1 means a forbidden pattern.
 */
package ee.talrolor.smartid.tse.dto;

public class PinValidationError
		extends PinInfo {
	private static final long serialVersionUID = -1652939682735028599L;

	public static final int ERROR_CODE_PIN_VALIDATION_FORBIDDEN_PATTERN = 1;
	public static final int ERROR_CODE_PIN_VALIDATION_NONE = 0;

	private final int errorCode;
	private final String errorMessage;

	public
	PinValidationError(final String reference,
			final String pin,
			final int errorCode,
			final String errorMessage) {

		// Reference and PIN are kept in the PinInfo base, so the error still identifies which
		// entry failed.
		super(reference, pin);

		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	@Override
	public String
	toString() {
		// Prints the error part first, then the PinInfo text with reference and PIN.
		return "PinValidationError{" +
				"errorCode=" + this.errorCode +
				", errorMessage=" + this.errorMessage +
				"} " + super.toString();
	}
}
