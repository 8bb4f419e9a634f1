/*
 * Immutable parameters carrying request data, its encoding and a freshness token, with no account
 * UUID, unlike the other params classes. The constructor fixes the values and the class has no
 * getters.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.param;

import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCParams;

public class SubmitClientSecondPartParams extends RPCParams {
    private static final long serialVersionUID = -1703751932368376418L;

    private final String requestData;
    private final String requestDataEncoding;
    private final String freshnessToken;

    public SubmitClientSecondPartParams(String requestData, String requestDataEncoding, String freshnessToken) {
        this.requestData = requestData;
        this.requestDataEncoding = requestDataEncoding;
        this.freshnessToken = freshnessToken;
    }

    @Override
    public String toString() {
        // As in the other params classes, the trailing super.toString() adds Object's default
        // class-name@hash text.
        return "SubmitClientSecondPartParams{" +
            "requestData='" + requestData + '\'' +
            ", requestDataEncoding='" + requestDataEncoding + '\'' +
            ", freshnessToken='" + freshnessToken + '\'' +
            "} " + super.toString();
    }
}
