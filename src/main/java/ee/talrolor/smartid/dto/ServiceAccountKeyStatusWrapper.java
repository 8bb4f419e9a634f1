/*
 * Holds an optional account key status and exposes its key UUID. The UUID getter returns null
 * unless a status is present and its UUID is non-empty.
 */
package ee.talrolor.smartid.dto;

import android.text.TextUtils;

import ee.talrolor.smartid.dto.jsonrpc.ServiceAccountKeyStatus;

public class ServiceAccountKeyStatusWrapper {

    private ServiceAccountKeyStatus keyInfo;

    public String getKeyUUID() {
        if (hasKeyInfo()) {
            return keyInfo.getKeyUUID();
        }
        return null;
    }

    public boolean hasKeyInfo() {
        return keyInfo != null && !TextUtils.isEmpty(keyInfo.getKeyUUID());
    }
}
