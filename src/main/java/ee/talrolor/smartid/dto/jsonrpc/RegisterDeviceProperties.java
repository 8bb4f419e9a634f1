/*
 * Collects the device description used when registering a device: platform and API versions, model
 * and codenames, screen size, capabilities, attestation results, random-number test results and a
 * hardware key store report. Values are stored through setters, and setHardwareCryptoTestReport
 * implements CoreDeviceProperties. clearDeviceAttestationResults removes the two attestation
 * strings and leaves everything else. The copy constructor builds a second instance that has its
 * own capability list but shares the other objects.
 */
package ee.talrolor.smartid.dto.jsonrpc;

import ee.talrolor.smartid.cryptolib.dto.TestResult;
import ee.talrolor.smartid.dto.HardwareKeyStoreCapabilitiesReport;
import ee.talrolor.smartid.inter.CoreDeviceProperties;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class RegisterDeviceProperties
        implements CoreDeviceProperties, Serializable {
    private static final long serialVersionUID = -6891128705768191807L;
    private String platformVersion;
    private String deviceFingerprint;
    private String apiVersion;
    private String modelName;
    /**
     * deviceFamily and friendlyName have no setter in this class; only the copy constructor
     * assigns them, and only toString reads them.
     */
    private String deviceFamily;
    private String friendlyName;
    private String manufacturer;
    private String deviceCodeName;
    private String productCodeName;
    /**
     * Screen values are strings, so they are kept and printed exactly as given, with no numeric
     * parsing.
     */
    private String screenHeightPx;
    private String screenWidthPx;
    private String screenDensity;
    private ArrayList<String> capabilityList;
    private String safetyNetAttestationResult;
    private String safetyDetectAttestationResult;
    private TestResult[] prngTestResult;
    /**
     * Gson reads and writes this field under the JSON key "hwCryptoTest" instead of the field
     * name.
     */
    @SerializedName("hwCryptoTest")
    private HardwareKeyStoreCapabilitiesReport hardwareKeyStoreCapabilitiesReport;

    /**
     * Leaves every field null; values arrive through the setters.
     */
    public RegisterDeviceProperties() {
    }

    public void clearDeviceAttestationResults() {
        // Clears both attestation results together, so afterwards neither getter returns a value,
        // while the device data and the test results stay.
        this.safetyNetAttestationResult = null;
        this.safetyDetectAttestationResult = null;
    }

    /**
     * Returns the held array itself, so a caller that changes its elements changes this object
     * too.
     */
    public TestResult[] getPRNGTestResult() {
        return prngTestResult;
    }

    public void setPRNGTestResult(TestResult[] prngTestResult) {
        this.prngTestResult = prngTestResult;
    }

    public String getSafetyNetAttestationResult() {
        return safetyNetAttestationResult;
    }

    public void setSafetyNetAttestationResult(String safetyNetAttestationResult) {
        this.safetyNetAttestationResult = safetyNetAttestationResult;
    }

    public String getSafetyDetectAttestationResult() {
        return safetyDetectAttestationResult;
    }

    public void setSafetyDetectAttestationResult(String safetyDetectAttestationResult) {
        this.safetyDetectAttestationResult = safetyDetectAttestationResult;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public void setDeviceFingerprint(String deviceFingerprint) {
        this.deviceFingerprint = deviceFingerprint;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setDeviceCodeName(String deviceCodeName) {
        this.deviceCodeName = deviceCodeName;
    }

    public void setProductCodeName(String productCodeName) {
        this.productCodeName = productCodeName;
    }

    public void setScreenHeightPx(String screenHeightPx) {
        this.screenHeightPx = screenHeightPx;
    }

    public void setScreenWidthPx(String screenWidthPx) {
        this.screenWidthPx = screenWidthPx;
    }

    public void setScreenDensity(String screenDensity) {
        this.screenDensity = screenDensity;
    }

    public void setCapabilityList(ArrayList<String> capabilityList) {
        this.capabilityList = capabilityList;
    }

    @Override
    public void setHardwareCryptoTestReport(HardwareKeyStoreCapabilitiesReport hardwareKeyStoreCapabilitiesReport) {
        this.hardwareKeyStoreCapabilitiesReport = hardwareKeyStoreCapabilitiesReport;
    }

    @Override
    public String toString() {
        // Prints every field, including deviceFamily and friendlyName, which have no getters; the
        // test-result array goes through Arrays.toString so its elements are shown.
        return "DeviceProperties{" +
                "platformVersion='" + platformVersion + '\'' +
                ", deviceFingerprint='" + deviceFingerprint + '\'' +
                ", apiVersion='" + apiVersion + '\'' +
                ", modelName='" + modelName + '\'' +
                ", deviceFamily='" + deviceFamily + '\'' +
                ", friendlyName='" + friendlyName + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", deviceCodeName='" + deviceCodeName + '\'' +
                ", productCodeName='" + productCodeName + '\'' +
                ", screenHeightPx='" + screenHeightPx + '\'' +
                ", screenWidthPx='" + screenWidthPx + '\'' +
                ", screenDensity='" + screenDensity + '\'' +
                ", capabilityList=" + capabilityList +
                ", safetyNetAttestationResult='" + safetyNetAttestationResult + '\'' +
                ", safetyDetectAttestationResult='" + safetyDetectAttestationResult + '\'' +
                ", prngTestResult=" + Arrays.toString(this.prngTestResult) +
                ", hardwareKeyStoreCapabilitiesReport=" + hardwareKeyStoreCapabilitiesReport + "'}";
    }

    /**
     * Throws NullPointerException if cloned is null, since its fields are read directly.
     */
    public RegisterDeviceProperties(RegisterDeviceProperties cloned) {
        this.platformVersion = cloned.platformVersion;
        this.deviceFingerprint = cloned.deviceFingerprint;
        this.apiVersion = cloned.apiVersion;
        this.modelName = cloned.modelName;
        this.deviceFamily = cloned.deviceFamily;
        this.friendlyName = cloned.friendlyName;
        this.manufacturer = cloned.manufacturer;
        this.deviceCodeName = cloned.deviceCodeName;
        this.productCodeName = cloned.productCodeName;
        this.screenHeightPx = cloned.screenHeightPx;
        this.screenWidthPx = cloned.screenWidthPx;
        this.screenDensity = cloned.screenDensity;
        // Only the capability list gets a fresh ArrayList, so adding or removing capabilities on
        // the copy leaves the source's list unchanged. A null list stays null instead of becoming
        // empty.
        if (cloned.capabilityList != null) {
            this.capabilityList = new ArrayList<>();
            this.capabilityList.addAll(cloned.capabilityList);
        } else {
            this.capabilityList = null;
        }

        this.safetyNetAttestationResult = cloned.safetyNetAttestationResult;
        this.safetyDetectAttestationResult = cloned.safetyDetectAttestationResult;
        // The test-result array and the hardware report are assigned by reference, so both
        // instances point to the same objects, and a change to an element through one shows in the
        // other.
        this.prngTestResult = cloned.prngTestResult;
        this.hardwareKeyStoreCapabilitiesReport = cloned.hardwareKeyStoreCapabilitiesReport;
    }
}
