/*
 * Describes the calling device: platform, app and library versions, push channel and token, plus a
 * nested properties object. It is filled through setters and can be duplicated with the copy
 * constructor. RegisterDeviceParams and UpdateDeviceParams both hold one of these.
 */
package ee.talrolor.smartid.dto.jsonrpc.param;

import ee.talrolor.smartid.dto.jsonrpc.RegisterDeviceProperties;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCParams;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RegisterDeviceData extends RPCParams {

    private static final long serialVersionUID = 7924097363691310714L;
    /**
     * This is the only platform constant declared. setPlatform still takes any String.
     */
    public static final String PLATFORM_ANDROID = "Android";

    /**
     * With SOURCE retention, the compiler drops this annotation. It has no elements and no runtime
     * effect, so it only marks the setPlatform parameter in source.
     */
    @Retention (RetentionPolicy.SOURCE)
    public @interface DevicePlatform {
    }

    private String platform;
    private String pushNotificationChannel;
    private String appVersion;
    private String serviceLibraryVersion;
    private String tseVersion;
    private String appPackageName;
    private String pushNotificationToken;
    private RegisterDeviceProperties properties;

    /**
     * Declaring the copy constructor removes Java's implicit no-argument constructor, so this
     * explicit empty one keeps new RegisterDeviceData() available. Every field starts as null.
     */
    public RegisterDeviceData() {
    }

    /**
     * Only properties, pushNotificationChannel and pushNotificationToken have getters. The other
     * fields are read only by toString and the copy constructor.
     */
    public RegisterDeviceProperties getProperties() {
        return properties;
    }

    public String getPushNotificationChannel() {
        return pushNotificationChannel;
    }

    public String getPushNotificationToken() {
        return pushNotificationToken;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setPlatform(@DevicePlatform String platform) {
        this.platform = platform;
    }

    public void setProperties(RegisterDeviceProperties properties) {
        this.properties = properties;
    }

    public void setPushNotificationChannel(String pushNotificationChannel) {
        this.pushNotificationChannel = pushNotificationChannel;
    }

    public void setPushNotificationToken(String pushNotificationToken) {
        this.pushNotificationToken = pushNotificationToken;
    }

    public void setServiceLibraryVersion(String serviceLibraryVersion) {
        this.serviceLibraryVersion = serviceLibraryVersion;
    }

    public void setTseVersion(String tseVersion) {
        this.tseVersion = tseVersion;
    }

    @Override
    public String toString() {
        return "RegisterDeviceData{" +
                 "platform='" + platform + '\'' +
                ", pushNotificationChannel='" + pushNotificationChannel + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", serviceLibraryVersion='" + serviceLibraryVersion + '\'' +
                ", tseVersion='" + tseVersion + '\'' +
                ", appPackageName='" + appPackageName + '\'' +
                ", pushNotificationToken='" + pushNotificationToken + '\'' +
                ", properties=" + properties +
                "} " + super.toString();
    }

    /**
     * Copies the eight fields declared in this class. The Strings are shared, which is harmless
     * because Strings cannot change. properties is rebuilt through the RegisterDeviceProperties
     * copy constructor, so changing the copy's properties leaves the source's properties
     * untouched. A null properties value stays null. Nothing held by RPCParams is copied here.
     */
    public RegisterDeviceData(final RegisterDeviceData other) {
        this.platform = other.platform;
        this.pushNotificationChannel = other.pushNotificationChannel;
        this.appVersion = other.appVersion;
        this.serviceLibraryVersion = other.serviceLibraryVersion;
        this.tseVersion = other.tseVersion;
        this.appPackageName = other.appPackageName;
        this.pushNotificationToken = other.pushNotificationToken;
        this.properties = other.properties != null ? new RegisterDeviceProperties(other.properties) : null;
    }
}
