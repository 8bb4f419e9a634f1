/*
 * Base response that keeps, alongside the request id, the raw result string passed to the
 * constructor, so subclasses such as GetAccountStatusResp can expose both parsed fields and the
 * original text.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

public class BaseRespWithRaw extends BaseResp {

    private static final long serialVersionUID = -7439612788575039137L;

    private final String rawResponseResult;

    public BaseRespWithRaw(String id, String rawResponseResult) {
        super(id);
        this.rawResponseResult = rawResponseResult;
    }

    public String getRawResponseResult() {
        return rawResponseResult;
    }

    @Override
    public String toString() {
        return "BaseRespWithRaw{" +
                "rawResponseResult='" + rawResponseResult + '\'' +
                "} " + super.toString();
    }
}
