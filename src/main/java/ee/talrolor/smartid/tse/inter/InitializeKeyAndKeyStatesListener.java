/*
 * Callback pair for initializing a key and its states; success carries only the request id, while
 * failure also carries a TSEError.
 */
package ee.talrolor.smartid.tse.inter;

import ee.talrolor.smartid.tse.dto.TSEError;

/**
 * InitializeKeyAndKeyStates complete call listener
 */

public interface InitializeKeyAndKeyStatesListener extends TSEListener {

    void onInitializeKeyAndKeyStatesSuccess(String requestId);

    void onInitializeKeyAndKeyStatesFailed(String requestId, TSEError error);

}
