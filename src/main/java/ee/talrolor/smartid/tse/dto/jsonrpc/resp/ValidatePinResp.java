/*
 * Response holding the PinValidationError list from a PIN check, kept by reference rather than
 * copied.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.resp;

import ee.talrolor.smartid.tse.dto.PinValidationError;

import java.util.ArrayList;

public class ValidatePinResp extends BaseResp {

	private static final long serialVersionUID = -8276492446420823634L;

	private final ArrayList<PinValidationError> errors;

	public ValidatePinResp(String tag, ArrayList<PinValidationError> errors) {
		super(tag);
		this.errors = errors;
	}

	public ArrayList<PinValidationError> getErrors() {
		return errors;
	}

	/**
	 * Valid when the list is null or empty. A list holding one error makes this false.
	 */
	public boolean isValid() {
		return errors == null || errors.size() <= 0;
	}

	@Override
	public String toString() {
		return "ValidatePinResp{" +
				"errors=" + errors +
				"} " + super.toString();
	}
}
