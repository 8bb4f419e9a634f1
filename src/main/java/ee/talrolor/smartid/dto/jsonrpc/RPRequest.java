/*
 * Holds the common fields of a relying-party request: its UUID, name, request type and a
 * time-to-live in seconds. The fields are protected, so subclasses can assign them directly.
 */
package ee.talrolor.smartid.dto.jsonrpc;

import android.text.TextUtils;

import ee.talrolor.smartid.tse.inter.Validatable;

import java.io.Serializable;

public class RPRequest
        implements Serializable, Validatable {
    private static final long serialVersionUID = 8057417287825324417L;
    protected String rpRequestUUID;
    protected String rpName;
    protected String requestType;
    /**
     * Starts at 300 seconds (five minutes) in every new instance and stays there unless something
     * assigns ttlSec afterwards; isValid never checks it.
     */
    protected long ttlSec = 300L;

    public String getRequestType() {
        return requestType;
    }

    public String getRpName() {
        return rpName;
    }

    public String getRpRequestUUID() {
        return rpRequestUUID;
    }

    public long getTtlSec() {
        return ttlSec;
    }

    public boolean isValid() {
        // All three strings must be non-null and non-empty; a missing value in any one makes the
        // request invalid.
        return !TextUtils.isEmpty(rpRequestUUID)
                && !TextUtils.isEmpty(rpName)
                && !TextUtils.isEmpty(requestType);
    }

    public String toString() {
        return "RPRequest{"
                + "rpRequestUUID='" + rpRequestUUID + '\'' +
                ", rpName='" + rpName + '\'' +
                ", requestType='" + requestType + '\'' +
                ", ttlSec=" + ttlSec +
                '}';
    }
}
