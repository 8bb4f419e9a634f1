/*
 * Parses and checks the device attestation settings from a Properties source.
 * parseDeviceAttestationProperties reads the allowed system list, the automatic request mode, the
 * SafetyNet API key and the SafetyDetect app id, in that order, into fields. It then cross-checks
 * them in validateDeviceAttestationPropertiesSets. Every failure becomes an IOException with a
 * localized message that names the property and the source. The public entry point rethrows that
 * exception unchecked.
 */
package ee.talrolor.smartid.manager.impl.properties;

import android.text.TextUtils;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.properties.PropertiesManagerDeviceAttestation;
import ee.talrolor.smartid.util.Log;
import ee.talrolor.smartid.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

final public class PropertiesManagerDeviceAttestationImpl implements PropertiesManagerDeviceAttestation {
    private final ServiceAccess serviceAccess;
    private final Log log = Log.getInstance(this);
    /**
     * All four fields stay null until parseDeviceAttestationProperties assigns them, and the
     * getters return them as they are.
     */
    private String automaticRequestMode;
    private List<String> allowedAttestationSystems;

    private String safetyNetApiKey;
    private String safetyDetectAppId;

    public PropertiesManagerDeviceAttestationImpl(ServiceAccess serviceAccess) {
        this.serviceAccess = serviceAccess;
    }

    /**
     * A missing property returns null, and a whitespace-only value trims to an empty string.
     * hasSafetyNetApiKey treats both as absent.
     */
    public final String parsePropSafetyNetAPIKey(Properties properties) throws IOException {
        final String propValue = properties.getProperty("safetyNetAPIKey");
        return propValue != null ? propValue.trim() : propValue;
    }

    public final String parsePropSafetyDetectAppIdKey(Properties properties) throws IOException {
        final String propValue = properties.getProperty("safetyDetectAppId");
        return propValue != null ? propValue.trim() : propValue;
    }

    /**
     * Example: "safetynet,safetydetect" gives both entries. "safetynet," gives ["safetynet", ""],
     * and the empty entry fails in validateSystemList.
     */
    public final ArrayList<String> parsePropDeviceAttestationAllowedAttestationSystemList(Properties properties) throws IOException {
        List<String> systemList;
        try {
            final String rawSystemList = properties.getProperty("allowedDeviceAttestationSystems");
            if (TextUtils.isEmpty(rawSystemList)) {
                throw new IOException("The rawList should not be empty!");
            }

            // Trailing empty entries are kept so that they fail validation
            systemList = Arrays.asList(rawSystemList.trim().split(",", -1));
            if (systemList.isEmpty()) {
                throw new IOException("The rawSystemList should not be empty!");
            }
        } catch (IOException e) {
            // This wraps the two checks above into a localized message, with the original
            // exception kept as the cause.
            throw new IOException (serviceAccess.getApplicationContext().getString(R.string.err_no_device_attestation_allowed_system_list, "allowedDeviceAttestationSystems",
                    serviceAccess.getPropertySource().getPropertiesSourceName()), e);
        }

        // This sits outside the try, so an invalid entry's IOException propagates without the
        // wrapping above.
        return validateSystemList(systemList);
    }

    /**
     * Matching ignores case and returns the lowercase constant; for example, " InitOnly " becomes
     * "initonly". Any other value, or a missing one, throws the wrapped IOException.
     */
    public final String parsePropDeviceAttestationAutomaticRequestMode(Properties properties) throws IOException {
        try {
            final String rawReplyMode = properties.getProperty("deviceAttestationAutomaticRequestMode");
            if (TextUtils.isEmpty(rawReplyMode)) {
                throw new IOException("The rawMode should not be empty!");
            }

            String trimmed = rawReplyMode.trim();

            if (Util.equalsIgnoreCase(trimmed, "disable")) {
                return "disable";
            } else if (Util.equalsIgnoreCase(trimmed, "initonly")) {
                return "initonly";
            } else {
                throw new IOException("Unknown mode: " + trimmed);
            }
        } catch (IOException e) {
            throw new IOException(serviceAccess.getApplicationContext().getString(R.string.err_no_device_attestation_automatic_request_mode_setting, "deviceAttestationAutomaticRequestMode",
                    serviceAccess.getPropertySource().getPropertiesSourceName()), e);
        }
    }

    /**
     * Matching is exact and case-sensitive, and entries are not trimmed, so "safetynet,
     * safetydetect" is rejected on " safetydetect".
     */
    private boolean isSupportedSystem(String system) {
        return isSafetyNet(system) || isSafetyDetect(system);
    }

    private boolean isSafetyNet(String system) {
        return TextUtils.equals(system, "safetynet");
    }

    private boolean isSafetyDetect(String system) {
        return TextUtils.equals(system, "safetydetect");
    }

    private boolean allowsSafetyNet() {
        return allowedAttestationSystems.contains("safetynet");
    }

    private boolean hasSafetyNetApiKey() {
        return !TextUtils.isEmpty(safetyNetApiKey);
    }

    private boolean allowsSafetyDetect() {
        return allowedAttestationSystems.contains("safetydetect");
    }

    private boolean hasSafetyDetectAppId() {
        return !TextUtils.isEmpty(safetyDetectAppId);
    }

    /**
     * Keeps order and duplicates. The first unsupported entry aborts the whole list.
     */
    private ArrayList<String> validateSystemList(List<String> systemList) throws IOException {
        ArrayList<String> safeSystemList = new ArrayList<>();
        for (String system : systemList) {
            if (!isSupportedSystem(system)) {
                throwInvalidSystem(system);
            }

            safeSystemList.add(system);
        }

        return safeSystemList;
    }

    private void throwInvalidSystem(String system) throws IOException {
        throw new IOException(serviceAccess.getApplicationContext().getString(R.string.err_device_attestation_allowed_system_list_invalid_value,
                system, "allowedDeviceAttestationSystems", serviceAccess.getPropertySource().getPropertiesSourceName()));
    }

    private void throwSafetyNetApiKeyNotAllowed() throws IOException {
        throw new IOException(serviceAccess.getApplicationContext().getString(R.string.err_safety_net_api_key_should_not_be_present,
                "allowedDeviceAttestationSystems", "safetyNetAPIKey",
                serviceAccess.getPropertySource().getPropertiesSourceName()));
    }

    private void throwSafetyDetectAppIdNotAllowed() throws IOException {
        throw new IOException(serviceAccess.getApplicationContext().getString(R.string.err_safety_net_app_id_should_not_be_present,
                "allowedDeviceAttestationSystems", "safetyDetectAppId",
                serviceAccess.getPropertySource().getPropertiesSourceName()));
    }

    /**
     * This is the reverse of validateSystem: a key or app id that is set for a system not in the
     * list is an error.
     */
    private void validateUnusedProperties() throws IOException {
        if (!allowsSafetyNet() && hasSafetyNetApiKey()) {
            throwSafetyNetApiKeyNotAllowed();
        }

        if (!allowsSafetyDetect() && hasSafetyDetectAppId()) {
            throwSafetyDetectAppIdNotAllowed();
        }
    }

    private void validateSystem(String system) throws IOException {
        if (isSafetyNet(system)) {
            validateSafetyNetApiKey();
        } else if (isSafetyDetect(system)) {
            validateSafetyDetectAppId();
        } else {
            throwInvalidSystem(system);
        }
    }

    private void validateSafetyNetApiKey() throws IOException {
        if (TextUtils.isEmpty(getPropSafetyNetAPIKey())) {
            throw new IOException(serviceAccess.getApplicationContext().getString(R.string.err_no_safety_net_api_key,
                    "safetyNetAPIKey", serviceAccess.getPropertySource().getPropertiesSourceName(),
                    "allowedDeviceAttestationSystems"));
        }
    }

    private void validateSafetyDetectAppId() throws IOException {
        if (TextUtils.isEmpty(getSafetyDetectAppId())) {
            throw new IOException(serviceAccess.getApplicationContext().getString(R.string.err_no_safety_net_app_id,
                    "safetyDetectAppId", serviceAccess.getPropertySource().getPropertiesSourceName(),
                    "allowedDeviceAttestationSystems"));
        }
    }

    /**
     * Requires allowedAttestationSystems to be set already. Example: list ["safetydetect"] with a
     * safetyNetAPIKey present passes the per-system loop only if safetyDetectAppId is set, then
     * fails in validateUnusedProperties.
     */
    public final void validateDeviceAttestationPropertiesSets() throws IOException {
        for (String system : allowedAttestationSystems) {
            validateSystem(system);
        }

        validateUnusedProperties();
    }

    @Override
    public List<String> getPropDeviceAttestationAllowedAttestationSystemList() {
        return allowedAttestationSystems;
    }

    @Override
    public String getPropDeviceAttestationAutomaticRequestMode() {
        return automaticRequestMode;
    }

    @Override
    public String getPropSafetyNetAPIKey() {
        return safetyNetApiKey;
    }

    @Override
    public String getSafetyDetectAppId() {
        return safetyDetectAppId;
    }

    public final ServiceAccess getServiceAccess() {
        return serviceAccess;
    }

    @Override
    public void parseDeviceAttestationProperties(Properties properties) {
        try {
            allowedAttestationSystems = parsePropDeviceAttestationAllowedAttestationSystemList(properties);
            log.d("parseProperties - propDeviceAttestationAllowedAttestationSystemList: " + allowedAttestationSystems);

            automaticRequestMode = parsePropDeviceAttestationAutomaticRequestMode(properties);
            log.d("parseProperties - propSafetyNetAutomaticRequestMode: " + automaticRequestMode);

            safetyNetApiKey = parsePropSafetyNetAPIKey(properties);
            log.d("parseProperties - propSafetyNetAPIKey present: " + !TextUtils.isEmpty(safetyNetApiKey));

            safetyDetectAppId = parsePropSafetyDetectAppIdKey(properties);
            log.d("parseProperties - propSafetyDetectAppIdKey: " + safetyDetectAppId);

            validateDeviceAttestationPropertiesSets();
        } catch (IOException e) {
            // The checked IOException escapes this undeclared method unwrapped. Writing it as a
            // throw statement tells the compiler that the block ends here.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so this cast performs no check, and the original exception
        // object is the one thrown.
        throw (T) thrown;
    }
}
