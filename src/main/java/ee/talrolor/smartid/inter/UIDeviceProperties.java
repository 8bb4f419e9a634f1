package ee.talrolor.smartid.inter;

/**
 * Device properties handed to the integrating application (GetServiceProperties).
 */

public interface UIDeviceProperties extends DeviceProperties {

}
