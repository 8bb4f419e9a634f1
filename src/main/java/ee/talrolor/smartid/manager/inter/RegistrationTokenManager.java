/*
 * Declares one registration token request for a type and algorithm with two client key UUIDs,
 * answered through a listener.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.inter.GetRegistrationTokenListener;

/**
 * Registration tokens
 */

public interface RegistrationTokenManager {

    void getRegistrationToken(String requestTag, String type, String algorithm, String clientAuthKeyUuid, String clientSignKeyUuid, GetRegistrationTokenListener listener);
}
