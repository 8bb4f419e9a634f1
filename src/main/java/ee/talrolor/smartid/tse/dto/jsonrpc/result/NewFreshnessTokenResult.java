/*
 * Holds the freshness token from a JSON-RPC result; isValid accepts it only when the token is
 * neither null nor zero-length.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.result;

import android.text.TextUtils;

import java.io.Serializable;

public class NewFreshnessTokenResult implements Serializable {

    /**
     * Kept fixed so instances serialized earlier still deserialize; changing it would stop them
     * from being read back.
     */
    private static final long serialVersionUID = -3918430412457397478L;

    private String freshnessToken;

    public String getFreshnessToken() {
        return freshnessToken;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(freshnessToken);
    }

    public void setFreshnessToken(String freshnessToken) {
        this.freshnessToken = freshnessToken;
    }

    @Override
    public String toString() {
        return "NewFreshnessTokenResult{" +
                "freshnessToken='" + freshnessToken + '\'' +
                '}';
    }
}
