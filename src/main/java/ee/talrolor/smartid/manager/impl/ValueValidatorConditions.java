/*
 * With a single method, a lambda can supply the condition.
 */
package ee.talrolor.smartid.manager.impl;

/**
 * Condition under which a {@link ValueValidatorImpl} check applies; the check is skipped when it
 * returns false.
 */
public interface ValueValidatorConditions {

    boolean onlyIf();
}
