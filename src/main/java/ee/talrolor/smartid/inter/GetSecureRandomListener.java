/*
 * Declares only a success callback, so no failure of a GetSecureRandom request is reported through
 * this listener.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.dto.jsonrpc.resp.GetSecureRandomResp;

/**
 * GetSecureRandom call complete listener
 */

public interface GetSecureRandomListener extends ServiceListener {

    void onGetSecureRandomSuccess(String requestId, GetSecureRandomResp resp);
}
