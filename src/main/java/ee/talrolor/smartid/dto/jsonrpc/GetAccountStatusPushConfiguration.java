/*
 * Read-only holder for the push token and channel that the server reports, Serializable so it can
 * be stored or passed whole; toString prints both values.
 */
package ee.talrolor.smartid.dto.jsonrpc;

import java.io.Serializable;

/**
 * The push notification configuration the server holds for the device, from an account status
 * query. Fields have no setters and are filled by deserialization.
 */
public class GetAccountStatusPushConfiguration implements Serializable {
    private static final long serialVersionUID = 9126472268862739327L;

    private String pushNotificationToken;
    private String pushNotificationChannel;

    public String getPushNotificationChannel() {
        return pushNotificationChannel;
    }

    public String getPushNotificationToken() {
        return pushNotificationToken;
    }

    @Override
    public String toString() {
        // A null field prints as the word null inside the quotes, for example
        // pushNotificationToken='null'.
        return "GetAccountStatusPushConfiguration{" +
            "pushNotificationToken='" + pushNotificationToken + '\'' +
            ", pushNotificationChannel='" + pushNotificationChannel + '\'' +
            '}';
    }
}
