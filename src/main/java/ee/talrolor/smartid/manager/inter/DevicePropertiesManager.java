/*
 * Declares device property getters that return Strings, screen metrics and capabilities that need
 * a Context, a generic filler that returns the same type it is given, and the hardware key store
 * report.
 */
package ee.talrolor.smartid.manager.inter;

import android.content.Context;

import ee.talrolor.smartid.dto.HardwareKeyStoreCapabilitiesReport;
import ee.talrolor.smartid.inter.DeviceProperties;

import java.util.ArrayList;

/**
 * Properties of the device sent to the server and shown to the integrating application
 */

public interface DevicePropertiesManager {

    String getDeviceBuildVersion();

    String getDeviceApiVersion();

    String getDeviceModel();

    String getDeviceManufacturer();

    /**
     * Screen metrics come back as Strings like the other properties, not as numbers.
     */
    String getDeviceScreenHeightInPx(Context context);

    String getDeviceScreenWidthInPx(Context context);

    String getDeviceScreenDensityInDpi(Context context);

    String getDeviceCodeName();

    String getProductCodeName();

    ArrayList<String> getDeviceCapabilityList(Context context);

    <T extends DeviceProperties> T fillDeviceProperties(T deviceProperties);

    /**
     * Gives the same report type that HardwareKeyStoreCapabilitiesTester exposes.
     */
    HardwareKeyStoreCapabilitiesReport getHardwareKeyStoreCapabilitiesReport();
}
