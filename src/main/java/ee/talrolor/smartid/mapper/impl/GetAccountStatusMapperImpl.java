/*
 * Builds the listener-facing getAccountStatus response from the parsed server result in one
 * constructor call, with no checks or transformation of any field.
 */
package ee.talrolor.smartid.mapper.impl;

import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountStatusResp;
import ee.talrolor.smartid.dto.jsonrpc.result.GetAccountStatusResult;
import ee.talrolor.smartid.mapper.inter.GetAccountStatusMapper;

/**
 * The response carries the tracking id as its id and the raw result JSON beside the parsed fields.
 */
public class GetAccountStatusMapperImpl implements GetAccountStatusMapper {

    @Override
    public GetAccountStatusResp toResp(GetAccountStatusResult result, String serializedJson,
                                       String trackingID) {
        // The argument order must match the GetAccountStatusResp constructor. A null result throws
        // NullPointerException at the first getter, so callers pass only a parsed, non-null
        // result.
        return new GetAccountStatusResp(trackingID, serializedJson, result.getAccountUUID(),
                result.getNumberOfAccounts(), result.getStatus(), result.getRegistration(),
                result.getKeys(), result.getPushConfiguration());
    }
}
