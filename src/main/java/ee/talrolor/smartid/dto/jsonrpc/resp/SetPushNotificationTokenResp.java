/*
 * Response that holds a push notification token and its channel next to the tag passed to
 * BaseResp; both are fixed at construction, and toString appends the base class string.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

public class SetPushNotificationTokenResp extends BaseResp {
    private static final long serialVersionUID = 9167879782134659697L;
    private final String pushNotificationToken;
    private final String pushNotificationChannel;

    /**
     * Neither string is checked, so null or empty values pass through to the getters unchanged.
     */
    public SetPushNotificationTokenResp(String tag, String pushNotificationToken, String pushNotificationChannel) {
        super(tag);

        this.pushNotificationToken = pushNotificationToken;
        this.pushNotificationChannel = pushNotificationChannel;
    }

    public String getPushNotificationChannel() {
        return pushNotificationChannel;
    }

    public String getPushNotificationToken() {
        return pushNotificationToken;
    }

    @Override
    public String toString() {
        return "GetPushNotificationTokenResp{" +
                "pushNotificationToken='" + pushNotificationToken + '\'' +
                ", pushNotificationChannel='" + pushNotificationChannel + '\'' +
                "} " + super.toString();
    }
}
