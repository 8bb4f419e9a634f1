package ee.talrolor.smartid.tse.dto;

import android.content.Context;

import ee.talrolor.smartid.tse.R;

import java.io.Serializable;

public abstract class PinValidationRule implements Serializable {
	private static final long serialVersionUID = -7932460214159726323L;

	public PinValidationError
	createErrorFor(final Context context, final PinInfo pinInfo) {
		// Returns null rather than throwing when either argument is missing. Every error uses the
		// forbidden pattern code with its localized message.
		if ((context == null) || (pinInfo == null)) {
			return null;
		}

		return new PinValidationError(
				pinInfo.getReference(),
				pinInfo.getPin(),
				PinValidationError.ERROR_CODE_PIN_VALIDATION_FORBIDDEN_PATTERN,
				context.getString(R.string.err_forbidden_pin_pattern));
	}

	/**
	 * Validate pin code against this rule.
	 *
	 * @param pin Pin code to validate.
	 * @return {@code true} if pin passes validation
	 */
	public abstract boolean isValid(String pin);
}
