/*
 * Reports the PIN length for one key of an account, identified by account id and key type,
 * together with an Android Bundle of extra values.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import android.os.Bundle;

import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

public class GetKeyPinLengthResp extends BaseResp {
    private static final long serialVersionUID = 4593728133989491809L;

    private final String accountId;
    private final String keyType;
    private final int keyPinLength;
    /**
     * Returned by reference, so a caller that changes the Bundle changes this response's extras.
     */
    private final Bundle extras;

    public GetKeyPinLengthResp(String id, String accountId, String keyType, int keyPinLength, Bundle extras) {
        super(id);

        this.accountId = accountId;
        this.keyType = keyType;
        this.keyPinLength = keyPinLength;
        this.extras = extras;
    }

    public String getAccountId() {
        return accountId;
    }

    public Bundle getExtras() {
        return extras;
    }

    public int getKeyPinLength() {
        return keyPinLength;
    }

    public String getKeyType() {
        return keyType;
    }

    /**
     * Omits the extras and the base response's text; only the account id, key type and PIN length
     * are printed.
     */
    @Override
    public String toString() {
        return "GetKeyPinLengthResp{" +
            "accountId='" + accountId + '\'' +
            ", keyType='" + keyType + '\'' +
            ", keyPinLength=" + keyPinLength +
            '}';
    }
}
