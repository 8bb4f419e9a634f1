/*
 * Declares argument checks made before a request goes on. The fallback methods return either an
 * allowed value or the fallback. The notify methods report a SmartIdError to the listener of the
 * given class under the session id and return a boolean; the attestation worker stops its request
 * when notifyIfEmpty returns true.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.inter.ServiceListener;
import ee.talrolor.smartid.manager.impl.ValueValidatorConditions;

/**
 * Validates argument values and notifies the listener of an invalid one
 */

public interface ValueValidator {

    /**
     * The fallback methods notify no one and only return a String.
     */
    String allowOneFromSetIncludingNullOrUseFallback(String value, String fallback, String... allowedValues);

    String allowOneNonNullFromSetOrUseFallback(String value, String fallback, String... allowedValues);

    boolean notifyIfEmpty(String sessionId, Class<? extends ServiceListener> listenerClass, SmartIdError noValueAvailable, String value);

    boolean notifyIfLongerThanXChars(String sessionId, Class<? extends ServiceListener> listenerClass, SmartIdError noValueAvailable, int maxChars, String value);

    boolean notifyIfNotOneOf(String sessionId, Class<? extends ServiceListener> listenerClass, SmartIdError noValueAvailable, String valueToCheck, String... expectedValues);

    /**
     * Overloads with ValueValidatorConditions take an extra condition object; the others check the
     * value alone.
     */
    boolean notifyIfEmpty(String sessionId, Class<? extends ServiceListener> listenerClass, SmartIdError noValueAvailable, ValueValidatorConditions valueValidatorConditionsTask, String value);

    /**
     * Unlike the other overloads, this one takes a raw Class instead of Class<? extends
     * ServiceListener>.
     */
    boolean notifyIfNotOneOf(String sessionId, Class listenerClass, SmartIdError noValueAvailable, ValueValidatorConditions valueValidatorConditionsTask, String valueToCheck, String... expectedValues);

    /**
     * The byte[] overloads check binary values such as the attestation nonce.
     */
    boolean notifyIfEmpty(String sessionId, Class<? extends ServiceListener> listenerClass, SmartIdError noValueAvailable, byte[] value);

    boolean notifyIfEmpty(String sessionId, Class<? extends ServiceListener> listenerClass, SmartIdError noValueAvailable, ValueValidatorConditions valueValidatorCondition, byte[] value);
}
