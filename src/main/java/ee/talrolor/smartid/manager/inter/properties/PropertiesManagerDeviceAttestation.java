/*
 * Declares the device attestation settings read from a Properties object by
 * parseDeviceAttestationProperties. When getSafetyDetectAppId returns null, the SafetyDetect
 * worker's requireNonNull throws and the request ends with its default failure.
 */
package ee.talrolor.smartid.manager.inter.properties;

import java.util.List;
import java.util.Properties;

/**
 * Device attestation settings of the service properties
 */

public interface PropertiesManagerDeviceAttestation {

    List<String> getPropDeviceAttestationAllowedAttestationSystemList();

    String getPropDeviceAttestationAutomaticRequestMode();

    String getPropSafetyNetAPIKey();

    String getSafetyDetectAppId();

    void parseDeviceAttestationProperties(Properties properties);
}
