/*
 * Returns a java.security.SecureRandom instance for a request id. The object is stored by
 * reference, so every caller of getSecureRandom() draws from the same generator state.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

import java.security.SecureRandom;

public class GetSecureRandomResp extends BaseResp {

    private static final long serialVersionUID = -6559043743816914147L;

    private final SecureRandom secureRandom;

    public GetSecureRandomResp(String id, SecureRandom secureRandom) {
        super(id);
        this.secureRandom = secureRandom;
    }

    public SecureRandom getSecureRandom() {
        return secureRandom;
    }

    @Override
    public String toString() {
        return "GetSecureRandomResp{" +
                "secureRandom=" + secureRandom +
                "} " + super.toString();
    }
}
