/*
 * Result of key encryption, carrying the request id plus two references, one for the
 * authentication key and one for the signing key. Each reference is stored without checks and
 * returned unchanged, and neither constructor argument is validated for null or empty values.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

public class EncryptKeysResp extends BaseResp {

    private static final long serialVersionUID = 2754330424168168384L;

    private final String authKeyReference;
    private final String signKeyReference;

    public EncryptKeysResp(String id, String authKeyReference, String signKeyReference) {
        super(id);
        this.authKeyReference = authKeyReference;
        this.signKeyReference = signKeyReference;
    }

    public String getAuthKeyReference() {
        return authKeyReference;
    }

    public String getSignKeyReference() {
        return signKeyReference;
    }

    /**
     * Lists both key references, then appends super.toString().
     */
    @Override
    public String toString() {
        return "EncryptKeyResp{" +
                "authKeyReference='" + authKeyReference + '\'' +
                ", signKeyReference='" + signKeyReference + '\'' +
                "} " + super.toString();
    }
}
