/*
 * Declares filling a RegisterDeviceData passed in, and returning service properties to a
 * GetServicePropertiesListener under a tag.
 */
package ee.talrolor.smartid.manager.inter;

import ee.talrolor.smartid.dto.jsonrpc.param.RegisterDeviceData;
import ee.talrolor.smartid.inter.GetServicePropertiesListener;

/**
 * Service and device properties
 */

public interface ServicePropertiesManager {

    void fillRegisterDeviceData(RegisterDeviceData data);

    void getServiceProperties(String tag, GetServicePropertiesListener listener);
}
