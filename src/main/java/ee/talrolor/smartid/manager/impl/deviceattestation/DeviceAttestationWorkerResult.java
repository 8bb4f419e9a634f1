/*
 * Holds the outcome of an attestation worker run: a typed attestation object plus an optional
 * Throwable explaining a failure. The private constructor limits subclasses to the nested
 * SafetyNet and SafetyDetect classes. Each of these stores its own attestation type and also
 * exposes it as the common DeviceAttestation through getDeviceAttestation.
 */
package ee.talrolor.smartid.manager.impl.deviceattestation;

import androidx.annotation.NonNull;

import ee.talrolor.smartid.dto.deviceattestation.DeviceAttestation;
import ee.talrolor.smartid.dto.deviceattestation.SafetyDetectAttestation;
import ee.talrolor.smartid.dto.deviceattestation.SafetyNetAttestation;

import kotlin.jvm.internal.Intrinsics;

public abstract class DeviceAttestationWorkerResult {
    /**
     * In the validators here, this is non-null only when payload parsing or a validation check
     * threw. It stays null for empty input and for completed checks, even failed ones.
     */
    private final Throwable throwable;

    private DeviceAttestationWorkerResult(final Throwable throwable) {
        this.throwable = throwable;
    }

    public final Throwable getThrowable() {
        return this.throwable;
    }

    @NonNull
    public abstract DeviceAttestation getDeviceAttestation();


    public static final class SafetyNet extends DeviceAttestationWorkerResult {

        @NonNull
        private final SafetyNetAttestation attestation;

        public SafetyNet(@NonNull final SafetyNetAttestation attestation, final Throwable throwable) {
            super(throwable);
            Intrinsics.checkNotNullParameter(attestation, "attestation");
            this.attestation = attestation;
        }

        @NonNull
        public final SafetyNetAttestation getAttestation() {
            return this.attestation;
        }

        @NonNull
        @Override
        public DeviceAttestation getDeviceAttestation() {
            // Returns the same object as getAttestation, typed as the common base class.
            return this.attestation;
        }
    }

    public static final class SafetyDetect extends DeviceAttestationWorkerResult {
        @NonNull
        private final SafetyDetectAttestation attestation;

        public SafetyDetect(@NonNull final SafetyDetectAttestation attestation, final Throwable exception) {
            super(exception);
            Intrinsics.checkNotNullParameter(attestation, "attestation");
            this.attestation = attestation;
        }

        @NonNull
        public final SafetyDetectAttestation getAttestation() {
            return this.attestation;
        }

        @NonNull
        @Override
        public DeviceAttestation getDeviceAttestation() {
            // Same object as getAttestation, typed as DeviceAttestation so callers need not know
            // which system produced it.
            return this.attestation;
        }
    }
}
