/*
 * Collects facts about the device from Android's Build constants, display services and package
 * manager, and writes them into a DeviceProperties object. fillDeviceProperties calls each getter
 * in turn and takes the application context from ServiceAccess for the screen and capability
 * values. The capability list is built by appending build tags, ABIs, layout direction and an NFC
 * marker, in that order. Screen values are returned as strings, or null when the system service
 * they need is missing. For CoreDeviceProperties, a hardware key store report is added only when
 * the properties manager allows that testing.
 */
package ee.talrolor.smartid.manager.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import ee.talrolor.smartid.dto.HardwareKeyStoreCapabilitiesReport;
import ee.talrolor.smartid.inter.CoreDeviceProperties;
import ee.talrolor.smartid.inter.DeviceProperties;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.DevicePropertiesManager;
import ee.talrolor.smartid.util.Util;

import java.util.ArrayList;

public class DevicePropertiesManagerImpl implements DevicePropertiesManager {

    /**
     * Supplies the application context, the properties manager and the key store tester that
     * fillDeviceProperties reads from.
     */
    private final ServiceAccess serviceAccess;

    public DevicePropertiesManagerImpl(ServiceAccess serviceAccess) {
        this.serviceAccess = serviceAccess;
    }

    @Override
    public String getDeviceBuildVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    @Override
    public String getDeviceApiVersion() {
        return String.valueOf(android.os.Build.VERSION.SDK_INT);
    }

    @Override
    public String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    @Override
    public String getDeviceManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    @Override
    public String getDeviceScreenHeightInPx(Context context) {
        Point p = getDisplaySize(context);
        if (p == null) {
            return null;
        }
        // Height is the larger dimension, so the value does not depend on orientation: a landscape
        // display of 2400x1080 still reports height 2400.
        return String.valueOf(Math.max(p.x, p.y));
    }

    @Override
    public String getDeviceScreenWidthInPx(Context context) {
        Point p = getDisplaySize(context);
        if (p == null) {
            return null;
        }
        // Width is the smaller dimension, so the same 2400x1080 display reports 1080 in either
        // orientation.
        return String.valueOf(Math.min(p.x, p.y));
    }

    @Override
    public String getDeviceScreenDensityInDpi(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Without a window manager no density can be read, so null is returned instead of a
        // number.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return null;
        }
        wm.getDefaultDisplay().getMetrics(metrics);
        return String.valueOf(metrics.densityDpi);
    }

    @Override
    public String getDeviceCodeName() {
        return android.os.Build.DEVICE;
    }

    @Override
    public String getProductCodeName() {
        return android.os.Build.PRODUCT;
    }

    @Override
    public ArrayList<String> getDeviceCapabilityList(Context context) {
        // Entries keep a fixed order: the tags string, the ABIs, then "LTR" or "RTL" on API 17+,
        // then the NFC marker.
        ArrayList<String> list = new ArrayList<>();
        addBuildTags(list);
        addSupportedAbis(list);
        addLayoutDirection(context, list);
        addNfcSupport(context, list);

        return list;
    }

    // auxiliary methods
    private void addBuildTags(ArrayList<String> list) {
        list.add(android.os.Build.TAGS);
    }

    // sdk 21
    @SuppressWarnings("deprecation")
    private void addSupportedAbis(ArrayList<String> list) {
        // Build.SUPPORTED_ABIS exists only from API 21, so older devices take the null branch and
        // fall back to the two legacy fields.
        String[] supportedABIs = Build.VERSION.SDK_INT < 21
                                 ? null
                                 : Build.SUPPORTED_ABIS;
        if (supportedABIs == null) {
            // fall back to the legacy ABI fields
            supportedABIs = new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
        }
        for (String s : supportedABIs) {
            // Entries that match "unknown" ignoring case are not added, so the list can hold fewer
            // ABIs than the array has.
            if (!Util.equalsIgnoreCase("unknown", s)) {
                list.add(s);
            }
        }
    }

    // sdk 17
    private void addLayoutDirection(Context context, ArrayList<String> list) {
        // getLayoutDirection needs API 17; older devices add no direction entry, which shifts the
        // NFC marker one place earlier.
        if (Build.VERSION.SDK_INT >= 17) {
            list.add(context.getResources()
                            .getConfiguration()
                            .getLayoutDirection() == View.LAYOUT_DIRECTION_LTR
                     ? "LTR" // android.view.View.LAYOUT_DIRECTION_LTR
                     : "RTL");
        }
    }

    private Point getDisplaySize(Context context) {
        // On API 17+ the real size of the default display is used, which does not subtract system
        // decorations; older devices use the application-area size from getSize.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            return getRealDisplaySize(context);
        }
        return getDefaultDisplaySize(context);
    }

    private boolean hasNfc(Context context) {
        PackageManager pm = context.getPackageManager();
        // NFC counts as supported if either the system feature is declared or a default adapter
        // can be obtained.
        return pm.hasSystemFeature(PackageManager.FEATURE_NFC)
               || NfcAdapter.getDefaultAdapter(context) != null;
    }

    private Point getDefaultDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return null;
        }
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    // sdk 17
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private Point getRealDisplaySize(Context context) {
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (dm == null) {
            // If the display service is missing, this falls back to the window-manager size, which
            // itself may return null.
            return getDefaultDisplaySize(context);
        }
        Point size = new Point();
        dm.getDisplay(Display.DEFAULT_DISPLAY).getRealSize(size);
        return size;
    }

    private void addNfcSupport(Context context, ArrayList<String> list) {
        list.add(hasNfc(context) ? "NFC_supported" : "NFC_unsupported");
    }

    @Override
    public <T extends DeviceProperties> T fillDeviceProperties(T deviceProperties) {
        deviceProperties.setPlatformVersion(getDeviceBuildVersion());
        deviceProperties.setApiVersion(getDeviceApiVersion());
        deviceProperties.setModelName(getDeviceModel());
        deviceProperties.setManufacturer(getDeviceManufacturer());
        deviceProperties.setDeviceCodeName(getDeviceCodeName());
        deviceProperties.setProductCodeName(getProductCodeName());

        // The application context is fetched again for each screen and capability value rather
        // than held in a field.
        deviceProperties.setScreenHeightPx(getDeviceScreenHeightInPx(
                serviceAccess.getApplicationContext()));
        deviceProperties.setScreenWidthPx(getDeviceScreenWidthInPx(
                serviceAccess.getApplicationContext()));
        deviceProperties.setScreenDensity(getDeviceScreenDensityInDpi(
                serviceAccess.getApplicationContext()));

        deviceProperties.setCapabilityList(getDeviceCapabilityList(
                serviceAccess.getApplicationContext()));

        if (deviceProperties instanceof CoreDeviceProperties) {
            // the hardware key store test report is only added when testing is allowed
            if (serviceAccess.getPropertiesManager().getPropAllowHardwareKeyStoreTesting()) {
                // The cast is guarded by the instanceof check above, so plain DeviceProperties
                // objects never get a report.
                CoreDeviceProperties coreProperties = (CoreDeviceProperties) deviceProperties;
                coreProperties.setHardwareCryptoTestReport(getHardwareKeyStoreCapabilitiesReport());
            }
        }

        return deviceProperties;
    }

    @Override
    public HardwareKeyStoreCapabilitiesReport getHardwareKeyStoreCapabilitiesReport() {
        // Delegates to the tester held by ServiceAccess; the report comes from there unchanged.
        return serviceAccess
                .getHardwareKeyStoreCapabilitiesTester()
                .getHardwareKeyStoreCapabilitiesReport();
    }

}
