/*
 * Holds a device description: platform and API versions, model, manufacturer, codenames, screen
 * size and a capability list, and implements UIDeviceProperties. Every field has a plain getter
 * and setter, and nothing is checked or derived. Unlike RegisterDeviceProperties, it carries no
 * fingerprint, attestation results, random-number test results or hardware report.
 */
package ee.talrolor.smartid.dto.jsonrpc;

import ee.talrolor.smartid.inter.UIDeviceProperties;

import java.io.Serializable;
import java.util.ArrayList;

public class ServiceDeviceProperties  implements UIDeviceProperties, Serializable {
    private static final long serialVersionUID = -6891128705768191807L;
    private String platformVersion;
    private String apiVersion;
    private String modelName;
    private String manufacturer;
    private String deviceCodeName;
    private String productCodeName;
    /**
     * Screen sizes and density are strings, kept exactly as given; no parsing or unit conversion
     * happens here.
     */
    private String screenHeightPx;
    private String screenWidthPx;
    private String screenDensity;
    private ArrayList<String> capabilityList;

    public String getApiVersion() {
        return apiVersion;
    }

    /**
     * Returns the held list itself, so a caller that adds to it changes this instance.
     */
    public ArrayList<String> getCapabilityList() {
        return capabilityList;
    }

    public String getDeviceCodeName() {
        return deviceCodeName;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModelName() {
        return modelName;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public String getProductCodeName() {
        return productCodeName;
    }

    public String getScreenDensity() {
        return screenDensity;
    }

    public String getScreenHeightPx() {
        return screenHeightPx;
    }

    public String getScreenWidthPx() {
        return screenWidthPx;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    /**
     * Keeps the list passed in rather than a copy, so later changes the caller makes to it show
     * here.
     */
    public void setCapabilityList(ArrayList<String> capabilityList) {
        this.capabilityList = capabilityList;
    }

    public void setDeviceCodeName(String deviceCodeName) {
        this.deviceCodeName = deviceCodeName;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public void setProductCodeName(String productCodeName) {
        this.productCodeName = productCodeName;
    }


    public void setScreenDensity(String screenDensity) {
        this.screenDensity = screenDensity;
    }

    public void setScreenHeightPx(String screenHeightPx) {
        this.screenHeightPx = screenHeightPx;
    }

    public void setScreenWidthPx(String screenWidthPx) {
        this.screenWidthPx = screenWidthPx;
    }

    public String toString() {
        // A null capability list prints as "null", and a present one prints through ArrayList's
        // own toString, such as [a, b].
        return "ServiceDeviceProperties{"
                + "platformVersion='" + platformVersion + '\'' +
                ", apiVersion='" + apiVersion + '\'' +
                ", modelName='" + modelName + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", deviceCodeName='" + deviceCodeName + '\'' +
                ", productCodeName='" + productCodeName + '\'' +
                ", screenHeightPx='" + screenHeightPx + '\'' +
                ", screenWidthPx='" + screenWidthPx + '\'' +
                ", screenDensity='" + screenDensity + '\'' +
                ", capabilityList=" + capabilityList +
                '}';
    }
}
