/*
 * Carries a registration token with its nonce and a time-to-live value for a request id. The
 * values are stored without validation and returned as given.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

public class GetRegistrationTokenResp extends BaseResp {

    private static final long serialVersionUID = 8192551049390036333L;

    private final String nonce;
    private final String token;
    private final long timeToLiveSec;

    public GetRegistrationTokenResp(String id, String nonce, String token, long timeToLiveSec) {
        super(id);
        this.nonce = nonce;
        this.token = token;
        this.timeToLiveSec = timeToLiveSec;
    }

    public String getNonce() {
        return nonce;
    }

    public long getTimeToLiveSec() {
        return timeToLiveSec;
    }

    public String getToken() {
        return token;
    }

    /**
     * Prints the nonce, token and time-to-live in full, followed by the base response's text.
     */
    @Override
    public String toString() {
        return "GetRegistrationTokenResp{" +
            "nonce='" + nonce + '\'' +
            ", token='" + token + '\'' +
            ", timeToLiveSec=" + timeToLiveSec +
            "} " + super.toString();
    }
}
