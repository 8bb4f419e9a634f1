/*
 * Carries the app instance UUID for a request id, with a check for whether one was supplied.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import android.text.TextUtils;

import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

public class GetAppInstanceUUIDResp extends BaseResp {

    private static final long serialVersionUID = 4097869293956782264L;

    private final String appInstanceUUID;

    public GetAppInstanceUUIDResp(String id, String appInstanceUUID) {
        super(id);
        this.appInstanceUUID = appInstanceUUID;
    }

    public String getAppInstanceUUID() {
        return appInstanceUUID;
    }

    /**
     * False for both a null and an empty UUID, since TextUtils.isEmpty treats the two alike;
     * callers can check this before using getAppInstanceUUID().
     */
    public boolean isAppInstanceUUIDAvailable() {
        return !TextUtils.isEmpty(appInstanceUUID);
    }

    @Override
    public String toString() {
        return "GetAppInstanceUUIDResp{" +
                "appInstanceUUID='" + appInstanceUUID + '\'' +
                "} " + super.toString();
    }
}
