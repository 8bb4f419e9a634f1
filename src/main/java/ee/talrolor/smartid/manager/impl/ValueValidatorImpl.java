/*
 * Checks values handed to the service and either normalises them against an allowed set or reports
 * an error. Each notify method looks up the session's listener of the given class through
 * ServiceAccess and passes the given SmartIdError to the callback manager. It returns true when it
 * reported, so callers can stop processing. An optional ValueValidatorConditions gates a check:
 * when present and onlyIf() is false, the check is skipped and returns false. The shorter
 * overloads pass a null condition, so they always check.
 */
package ee.talrolor.smartid.manager.impl;

import android.text.TextUtils;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.inter.ServiceListener;
import ee.talrolor.smartid.manager.inter.ValueValidator;

public class ValueValidatorImpl implements ValueValidator {

    private final ServiceAccess access;

    public ValueValidatorImpl(ServiceAccess access) {
        this.access = access;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null value matches only a null entry in the
     * set. The matching set element is returned. For example, value "A" with set {"A","B"} gives
     * "A", and "C" gives the fallback. An empty set always gives the fallback.
     */
    @Override
    public String allowOneFromSetIncludingNullOrUseFallback(String value, String fallback,
            String... allowedValues) {
        if (allowedValues.length == 0) return fallback;
        for (String allowedValue : allowedValues) {
            if (TextUtils.equals(allowedValue, value)) return allowedValue;
        }
        return fallback;
    }

    @Override
    public String allowOneNonNullFromSetOrUseFallback(String value, String fallback, String... allowedValues) {
        // This differs from the method above only when the value is null and the set holds null.
        // There the plain version returns null, while this one swaps in the fallback. A null
        // fallback can still be returned.
        final String checkedValue = allowOneFromSetIncludingNullOrUseFallback(value, fallback, allowedValues);
        return checkedValue != null ? checkedValue : fallback;
    }

    @Override
    public boolean notifyIfEmpty(String sessionId, final Class<? extends ServiceListener> listenerClass,
            SmartIdError noValueAvailable, String value) {
        // Passes a null condition, so the emptiness check always runs.
        return notifyIfEmpty(sessionId, listenerClass, noValueAvailable, null, value);
    }

    /**
     * A null value is never reported, and a value exactly maxChars long passes. With maxChars 4,
     * "abcde" is reported and "abcd" is not. This check takes no condition.
     */
    @Override
    public boolean notifyIfLongerThanXChars(String sessionId, Class<? extends ServiceListener> listenerClass, SmartIdError noValueAvailable, int maxChars, String value) {
        // If negative limit, then that should be ignored/allowed.
        if (maxChars >= 0 && value != null && value.length() > maxChars) {
            access.getCallbackManager().notifyErrorToUI(sessionId, access.getListenerAccess().getListener(sessionId, true, listenerClass), noValueAvailable);
            return true;
        }
        return false;
    }

    @Override
    public boolean notifyIfNotOneOf(String sessionId, final Class<? extends ServiceListener> listenerClass,
            SmartIdError noValueAvailable, String valueToCheck, String... expectedValues) {
        // Passes a null condition, so the membership check always runs.
        return notifyIfNotOneOf(sessionId, listenerClass, noValueAvailable, null, valueToCheck,
                expectedValues);
    }

    @Override
    public boolean notifyIfEmpty(String sessionId, final Class<? extends ServiceListener> listenerClass,
            SmartIdError noValueAvailable, ValueValidatorConditions valueValidatorConditionsTask, String value) {
        if (valueValidatorConditionsTask != null && !valueValidatorConditionsTask.onlyIf()) return false;
        // Both null and "" count as empty, but a string of spaces does not.
        if (TextUtils.isEmpty(value)) {
            access.getCallbackManager().notifyErrorToUI(sessionId, access.getListenerAccess().getListener(sessionId, true, listenerClass), noValueAvailable);
            return true;
        }

        return false;
    }

    @Override
    public boolean notifyIfNotOneOf(String sessionId, final Class listenerClass,
            SmartIdError noValueAvailable, ValueValidatorConditions valueValidatorConditionsTask,
            String valueToCheck, String... expectedValues) {
        if (valueValidatorConditionsTask != null && !valueValidatorConditionsTask.onlyIf()) return false;

        boolean validValue = false;
        // When expectedValues is null or empty, validValue stays false, so every value, including
        // null, is reported. A null valueToCheck passes only if one expected entry is null.
        if (expectedValues != null && expectedValues.length > 0) {
            for (String expectedValue : expectedValues) {
                if (TextUtils.equals(expectedValue, valueToCheck)) {
                    validValue = true;
                    break;
                }
            }
        }

        if (validValue) {
            return false;
        } else {
            access.getCallbackManager().notifyErrorToUI(sessionId, access.getListenerAccess().getListener(sessionId, true, listenerClass), noValueAvailable);
            return true;
        }
    }

    @Override
    public boolean notifyIfEmpty(String sessionId, final Class<? extends ServiceListener> listenerClass,
            SmartIdError noValueAvailable, byte[] value) {
        return notifyIfEmpty(sessionId, listenerClass, noValueAvailable, null, value);
    }

    @Override
    public boolean notifyIfEmpty(String sessionId, final Class<? extends ServiceListener> listenerClass,
            SmartIdError noValueAvailable, ValueValidatorConditions valueValidatorCondition,
            byte[] value) {
        if (valueValidatorCondition != null && !valueValidatorCondition.onlyIf()) return false;
        // Only the length is checked, so any non-null array with at least one element passes
        // whatever it holds.
        if (value == null || value.length <= 0) {
            access.getCallbackManager().notifyErrorToUI(sessionId, access.getListenerAccess().getListener(sessionId, true, listenerClass), noValueAvailable);
            return true;
        }

        return false;
    }
}
