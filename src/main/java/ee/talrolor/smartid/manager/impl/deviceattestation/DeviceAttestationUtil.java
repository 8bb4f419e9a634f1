/*
 * Makes attestation nonces through one shared instance. Each call fills a new 32-byte array from
 * the crypto library random generator that ServiceAccess supplies, so every caller gets a fresh
 * array of its own.
 */
package ee.talrolor.smartid.manager.impl.deviceattestation;

import androidx.annotation.NonNull;

import ee.talrolor.smartid.inter.ServiceAccess;

/**
 * Helpers shared by the device attestation systems.
 */
public final class DeviceAttestationUtil {

    /**
     * The only instance, since the constructor is private.
     */
    @NonNull
    public static final DeviceAttestationUtil INSTANCE = new DeviceAttestationUtil();

    /**
     * 32 bytes, within the 16 to 66 bytes both attestation systems accept.
     */
    private static final int NONCE_LENGTH_BYTES = 32;

    private DeviceAttestationUtil() {
    }

    /**
     * Makes a nonce on the device itself rather than taking one from the server, so it proves
     * freshness to this device only (hence "unsafe").
     */
    @NonNull
    public byte[] generateUnsafeLocalAttestationNonceValue(@NonNull final ServiceAccess serviceAccess) {
        final byte[] nonce = new byte[NONCE_LENGTH_BYTES];
        serviceAccess.getCryptoLibRandomGenerationOp().getRandom().nextBytes(nonce);
        return nonce;
    }
}
