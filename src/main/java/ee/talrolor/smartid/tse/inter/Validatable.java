package ee.talrolor.smartid.tse.inter;

/**
 * Validatable object interface.
 */

public interface Validatable {

    /**
     * Introspects object structure and data consistency after parsing, serialization-deserialization operations.
     *
     * @return true is object is valid. False otherwise.
     */
    boolean isValid();
}
