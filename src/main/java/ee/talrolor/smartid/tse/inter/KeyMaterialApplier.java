package ee.talrolor.smartid.tse.inter;

/**
 * Key material applying function
 * It is used to tell callee that it is necessary to obtain some material and apply it to the current key
 * <p/>
 */

public interface KeyMaterialApplier {

    /**
     * The requestId ties the applied material to the request that asked for it.
     */
    void applyN1(String requestId);

}
