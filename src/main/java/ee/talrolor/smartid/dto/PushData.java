package ee.talrolor.smartid.dto;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * A DTO that holds the push notification token and channel.
 */
public class PushData implements Serializable {
    /**
     * Fixed so serialized push data stays readable across builds; changing it breaks
     * deserialization of older instances.
     */
    private static final long serialVersionUID = 7130047305400002904L;


    private final String pushNotificationToken;
    private final String pushNotificationChannel;

    /**
     * Init DTO
     *
     * @param pushNotificationToken   Token for push notifications
     * @param pushNotificationChannel Notification channel name
     */
    public PushData(
            String pushNotificationToken,
            String pushNotificationChannel
    ) {
        // No null checks are made here, yet both getters are marked @NonNull. Callers must
        // therefore pass non-null token and channel values.
        this.pushNotificationToken = pushNotificationToken;
        this.pushNotificationChannel = pushNotificationChannel;
    }

    /**
     * @return push notification channel
     */
    @NonNull
    public String getPushNotificationChannel() {
        return pushNotificationChannel;
    }

    /**
     * @return push notification token
     */
    @NonNull
    public String getPushNotificationToken() {
        return pushNotificationToken;
    }


    @Override
    public String toString() {
        // The output contains the full push notification token.
        return "PushData{" +
                "pushNotificationToken='" + pushNotificationToken + '\'' +
                ", pushNotificationChannel='" + pushNotificationChannel + '\'' +
                '}';
    }
}
