/*
 * Setters for the device facts sent to the server. Every value, including the screen size and
 * density, is passed as a string, except the capability list, which is an ArrayList of strings.
 */
package ee.talrolor.smartid.inter;

import java.util.ArrayList;

/**
 * Device properties that DevicePropertiesManager.fillDeviceProperties writes.
 */

public interface DeviceProperties {

    void setPlatformVersion(String platformVersion);

    void setApiVersion(String apiVersion);

    void setModelName(String modelName);

    void setManufacturer(String manufacturer);

    void setDeviceCodeName(String deviceCodeName);

    void setProductCodeName(String productCodeName);

    void setScreenHeightPx(String screenHeightPx);

    void setScreenWidthPx(String screenWidthPx);

    void setScreenDensity(String screenDensity);

    void setCapabilityList(ArrayList<String> capabilityList);
}
