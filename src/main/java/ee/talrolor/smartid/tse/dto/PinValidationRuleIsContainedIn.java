package ee.talrolor.smartid.tse.dto;

import ee.talrolor.smartid.tse.util.Util;

/**
 * Validation rules that checks if pin code is not contained in certain {@link String}.
 */
public class PinValidationRuleIsContainedIn
		extends PinValidationRule {

	private static final long serialVersionUID = 5827087912554713405L;

	private String value;

	public PinValidationRuleIsContainedIn(final String value) {
		this.value = value;
	}

	@Override
	public boolean
	isValid(final String pin) {
		// A null PIN always fails.
		if (pin == null) {
			return false;
		}

		// With no reference value there is nothing to match, so any non-null PIN passes.
		if (this.value == null) {
			return true;
		}

		// Fails when the value contains the PIN, ignoring case.
		return !Util.containsIgnoreCase(this.value, pin);
	}
}
