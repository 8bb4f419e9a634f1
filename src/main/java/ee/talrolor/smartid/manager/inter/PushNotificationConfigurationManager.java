/*
 * Declares setting the push token and channel through a listener, and taking values from core that
 * trigger a device update when they differ from those already sent. Storing the sent values may
 * throw StorageException.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.inter.SetPushNotificationTokenListener;

/**
 * Push notification token and channel configuration
 */

public interface PushNotificationConfigurationManager {

    void setPushNotificationConfiguration(String requestTag, String pushNotificationToken, String firebaseChannel, SetPushNotificationTokenListener listener);

    void updateSentPushNotificationConfigurationFromCoreIfDifferentAndTriggerUpdateDevice(String pushNotificationToken, String pushNotificationChannel);

    void storePushNotificationConfigurationSentValues(String pushNotificationToken, String pushNotificationChannel) throws StorageException;
}
