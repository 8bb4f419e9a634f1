/*
 * PIN rule that rejects a PIN if the compiled pattern occurs anywhere in it, because it uses find
 * rather than a full match.
 */
package ee.talrolor.smartid.tse.dto;

import ee.talrolor.smartid.tse.util.Log;

import java.util.regex.Pattern;

public class PinValidationRuleRegExp
		extends PinValidationRule {
	private static final long serialVersionUID = 1321085058082201328L;

	private final Pattern pattern;

	public PinValidationRuleRegExp(final String regexp) {
		// Compiled once here; an invalid expression throws PatternSyntaxException at construction.
		this.pattern = Pattern.compile(regexp);
	}

	@Override
	public boolean
	isValid(final String pin) {
		// A null PIN never passes.
		if (pin == null) {
			return false;
		}

		try {
			// Example: pattern 1234 rejects 012345 because find matches the substring.
			return !this.pattern.matcher(pin).find();
		} catch (final Exception ex) {
			Log.getInstance(this).e("isValid", ex);
			// Logged and then rethrown, so the caller still sees the failure.
			throw ex;
		}
	}
}
