/*
 * A single-method contract that turns a parsed getAccountStatus result, its raw JSON and a
 * tracking id into the response type.
 */
package ee.talrolor.smartid.mapper.inter;

import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountStatusResp;
import ee.talrolor.smartid.dto.jsonrpc.result.GetAccountStatusResult;

/**
 * Maps the getAccountStatus result of the server to the response given to the listener
 */

public interface GetAccountStatusMapper {

    GetAccountStatusResp toResp(GetAccountStatusResult result, String serializedJson, String trackingID);
}
