/*
 * Probes whether the Android Keystore can generate a 2048-bit RSA key pair, and whether the
 * private key ends up in secure hardware, then writes a status string into the shared capabilities
 * report. runAndSetResultsTo calls testRsaKeyGeneration. On API 28 and later that method first
 * tries a StrongBox-backed key, and it falls back to an ordinary Keystore key when that result is
 * not valid. Each attempt goes through initKeyGenerator, which uses the KeyGenParameterSpec path
 * on API 23 and later and the older KeyPairGeneratorSpec path below that. deleteKeys is called for
 * both test aliases after every run.
 */
package ee.talrolor.smartid.manager.impl;

import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.dto.HardwareKeyStoreCapabilitiesReport;
import ee.talrolor.smartid.inter.ServiceAccess;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.spec.RSAKeyGenParameterSpec;

class HardwareKeyStoreCapabilitiesRSATest extends HardwareKeyStoreCapabilitiesBaseTest {

    HardwareKeyStoreCapabilitiesRSATest(ServiceAccess serviceAccess) {
        super(serviceAccess);
    }

    /**
     * Returns a KeyGenerationResult instead of throwing. On success it carries the alias and
     * whether the private key is hardware-backed; on any failure it carries the Throwable in
     * error. The strongBox flag is set during initialization, so it reflects what was requested
     * even when generation later fails.
     */
    private KeyGenerationResult generateRsaKey(String keyAlias, boolean attemptStrongBox) {

        KeyGenerationResult keyGenerationResult = new KeyGenerationResult();

        try {
            // The AndroidKeyStore provider keeps the key inside the platform Keystore. The key
            // uses a 2048-bit modulus with public exponent F4, which is 65537.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            initKeyGenerator(keyAlias, attemptStrongBox, keyGenerationResult, kpg,
                    new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));

            KeyPair keyPair = kpg.generateKeyPair();
            // A null pair becomes an error result with alias left unset, rather than being
            // dereferenced below.
            if (keyPair == null) {
                keyGenerationResult.error = new IOException(serviceAccess.getApplicationContext().
                        getString(R.string.err_generated_key_pair_was_null));

                return keyGenerationResult;
            }

            keyGenerationResult.alias = keyAlias;
            keyGenerationResult.hardwareBacked = isPrivateKeyInHardware(keyPair.getPrivate());

            log.d("generateRSAKey success, attemptStrongBox: " + attemptStrongBox);
        } catch (Throwable error) {

            // A ProviderException on a StrongBox attempt is logged without its stack trace,
            // because the caller goes on to a non-StrongBox attempt when this result is not valid.
            // Other failures keep the full trace.
            if (attemptStrongBox && error instanceof ProviderException) {
                log.d("generateRSAKey failed with ProviderException, attemptStrongBox: true");
            } else {
                log.d("generateRSAKey failed, attemptStrongBox: " + attemptStrongBox, error);
            }

            keyGenerationResult.error = error;
        }

        return keyGenerationResult;
    }

    private String testRsaKeyGeneration() {

        try {
            // Below API 18 the AndroidKeyStore provider is not available, so the test reports
            // notSupported without touching the Keystore.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return "notSupported";
            }

            KeyGenerationResult keyGenerationResult = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                keyGenerationResult = generateRsaKey("SplitKeyHWRSAStrongBoxTestKey", true);
            }

            // keyGenerationResult is still null when StrongBox was not tried (below API 28), so
            // this branch covers both that case and a StrongBox attempt that failed.
            if (keyGenerationResult == null || !keyGenerationResult.isKeyValid()) {
                keyGenerationResult = generateRsaKey("SplitKeyHWRSATestKey", false);
            }

            return keyGenerationResult.getStatus();
        } catch (Throwable e) {
            log.e("testRSAKeyGeneration", e);
        } finally {
            // Runs on every exit path, including the early notSupported return, so both aliases
            // are passed to deleteKeys whichever attempt ran.
            deleteKeys("SplitKeyHWRSAStrongBoxTestKey", "SplitKeyHWRSATestKey");
        }

        // Reached only when a Throwable escaped the code above; generateRsaKey itself catches
        // everything it throws.
        return "failed";
    }

    private void initLegacyKeyGenerator(String keyAlias, KeyGenerationResult keyGenerationResult,
                                        KeyPairGenerator kpg, RSAKeyGenParameterSpec algSpec)
            throws InvalidAlgorithmParameterException {

        KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(serviceAccess.getApplicationContext());
        // KeyPairGeneratorSpec accepts the key size and exponent only from API 19; on API 18 the
        // provider's defaults apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            builder.setAlgorithmParameterSpec(algSpec);
        }

        setupKeyPairSpec(keyAlias, builder);

        kpg.initialize(builder.build());
        keyGenerationResult.strongBox = false;
    }

    private void initKeyGenerator(String keyAlias, boolean attemptStrongBox,
                                  KeyGenerationResult keyGenerationResult, KeyPairGenerator kpg,
                                  RSAKeyGenParameterSpec algSpec)
            throws InvalidAlgorithmParameterException {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            initModernKeyGenerator(keyAlias, attemptStrongBox, keyGenerationResult, kpg, algSpec);

        } else {
            initLegacyKeyGenerator(keyAlias, keyGenerationResult, kpg, algSpec);
        }
    }

    private void initModernKeyGenerator(String keyAlias, boolean attemptStrongBox,
                                        KeyGenerationResult keyGenerationResult,
                                        KeyPairGenerator kpg, RSAKeyGenParameterSpec algSpec)
            throws InvalidAlgorithmParameterException {

        // The key is limited to encryption and decryption, with PKCS#1 v1.5 padding and SHA-256 or
        // SHA-512 digests.
        int purposes = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT;

        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyAlias, purposes);

        builder.setAlgorithmParameterSpec(algSpec)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the key carries an attestation challenge, so its certificate chain can
            // attest to where the key was created.
            builder.setAttestationChallenge(sidBytes);
        }

        // StrongBox exists only from API 28. The flag is recorded before initialize, so a
        // StrongBox attempt that fails is still reported as one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && attemptStrongBox) {

            builder.setIsStrongBoxBacked(true);

            keyGenerationResult.strongBox = true;
        } else {
            keyGenerationResult.strongBox = false;
        }

        kpg.initialize(builder.build());
    }

    @Override
    public void runAndSetResultsTo(HardwareKeyStoreCapabilitiesReport hardwareKeyStoreCapabilitiesReport) {

        String testResult = testRsaKeyGeneration();

        hardwareKeyStoreCapabilitiesReport.setRSAKeyStoreTestResult(testResult);
    }

}
