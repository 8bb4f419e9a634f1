/*
 * Pairs a hardware key store capabilities report with two version strings, the service version and
 * the device API version, in an immutable serializable holder. The constructor sets all three
 * values once, and the getters only read them back.
 */
package ee.talrolor.smartid.dto;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * Wrapper for a {@link HardwareKeyStoreCapabilitiesReport} with version information
 */
public class HardwareKeyStoreCapabilitiesReportWrapper implements Serializable {
    private static final long serialVersionUID = -1120512125477938629L;

    /**
     * This field is serialized with the wrapper, so the report class must stay Serializable, as it
     * is now.
     */
    private final HardwareKeyStoreCapabilitiesReport report;
    private final String serviceVersion;
    private final String deviceApiVersion;

    @SuppressWarnings("WeakerAccess")
    public HardwareKeyStoreCapabilitiesReportWrapper(@NonNull HardwareKeyStoreCapabilitiesReport report,
                                                     @NonNull String serviceVersion,
                                                     @NonNull String deviceApiVersion) {
        this.report = report;
        this.serviceVersion = serviceVersion;
        this.deviceApiVersion = deviceApiVersion;
    }

    @NonNull
    public String getDeviceApiVersion() {
        return deviceApiVersion;
    }

    @Nullable
    public HardwareKeyStoreCapabilitiesReport getReport() {
        return report;
    }

    @NonNull
    public String getServiceVersion() {
        return serviceVersion;
    }

    @Override
    public String toString() {
        // Nests the report's own toString output, which lists each key store and attestation
        // result field.
        return "HardwareKeyStoreCapabilitiesReportWrapper{" +
                "report=" + report +
                ", serviceVersion='" + serviceVersion + '\'' +
                ", deviceApiVersion='" + deviceApiVersion + '\'' +
                '}';
    }
}
