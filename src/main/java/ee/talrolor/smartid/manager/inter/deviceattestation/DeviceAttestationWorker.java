/*
 * Declares starting an attestation whose result goes to the listener under the tag, and an
 * availability check.
 */
package ee.talrolor.smartid.manager.inter.deviceattestation;

/**
 * One device attestation system
 */

public interface DeviceAttestationWorker {

    void execute(String callbackListenerTag, byte[] nonce);

    boolean isAvailable();
}
