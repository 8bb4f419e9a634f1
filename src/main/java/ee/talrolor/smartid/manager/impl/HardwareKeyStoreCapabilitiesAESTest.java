/*
 * Probes whether the device can create a 256-bit AES key for GCM in the Android Keystore,
 * preferring StrongBox, and writes a status string into the report. getAesTestResult returns
 * "notSupported" below API 23. On API 28+ it first tries a StrongBox key and falls back to an
 * ordinary keystore key if that result is not valid. The status comes from
 * KeyGenerationResult.getStatus, and both test aliases are deleted in the finally block.
 */
package ee.talrolor.smartid.manager.impl;

import android.annotation.SuppressLint;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.dto.HardwareKeyStoreCapabilitiesReport;
import ee.talrolor.smartid.inter.ServiceAccess;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.ProviderException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

class HardwareKeyStoreCapabilitiesAESTest extends HardwareKeyStoreCapabilitiesBaseTest {

    HardwareKeyStoreCapabilitiesAESTest(ServiceAccess serviceAccess) {
        super(serviceAccess);
    }

    @SuppressLint("TrulyRandom")
    private KeyGenerationResult generateAesKey(String keyAlias, boolean tryStrongBox) {

        KeyGenerationResult result = new KeyGenerationResult();
        try {
            KeyGenerator gen = KeyGenerator.getInstance("AES", "AndroidKeyStore");

            // Configure the key generation spec (GCM, no padding, 256 bit)
            initAesKeyGenerator(gen, keyAlias, tryStrongBox, result);

            SecretKey key = gen.generateKey();

            if (null != key) {
                result.alias = keyAlias;

                // Whether the key sits in secure hardware is read from its KeyInfo; below API 23
                // this is always false.
                result.hardwareBacked = isSecretKeyInHardware(key);

                log.d("generateAESKey success, attemptStrongBox: " + tryStrongBox);
            } else {
                result.error = new IOException(
                        serviceAccess
                                .getApplicationContext()
                                .getString(R.string.err_generated_key_was_null));
            }
        } catch (Throwable t) {
            // A ProviderException on a StrongBox attempt gets a short log line without the stack
            // trace, since the caller then retries without StrongBox.
            if (tryStrongBox && (t instanceof ProviderException)) {
                log.d("generateAESKey failed with ProviderException, attemptStrongBox: true");
            } else {
                log.d("generateAESKey failed, attemptStrongBox: " + tryStrongBox, t);
            }
            result.error = t;
        }

        return result;
    }

    private String getAesTestResult() {
        // Generate 256bit AES key

        String result = "failed";
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                //marshmallow
                return "notSupported";
            }

            KeyGenerationResult keyResult;

            // test if possible to generate hardware backed strongbox key
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                keyResult = generateAesKey("SplitKeyHWAESStrongBoxTestKey", true);
            } else {
                // Below API 28 there is no StrongBox attempt, so the null here forces the ordinary
                // key attempt.
                keyResult = null;
            }
            if ((null == keyResult) || !keyResult.isKeyValid()) {
                // try generate normal hardware backed key
                keyResult = generateAesKey("SplitKeyHWAESTestKey", false);
            }

            // For example, a StrongBox key reported inside secure hardware gives "strongBox",
            // while a fallback key in secure hardware gives "tee".
            result = keyResult.getStatus();
        } catch (Throwable t) {
            log.e("testAESKeyGeneration", t);
        } finally {
            // Runs even after the early "notSupported" return; deleting an alias that was never
            // created only logs the error.
            deleteKeys("SplitKeyHWAESStrongBoxTestKey",
                    "SplitKeyHWAESTestKey");
        }
        return result;
    }

    private void initAesKeyGenerator(KeyGenerator generator,
                                     String keyAlias,
                                     boolean tryStrongBox,
                                     KeyGenerationResult result)
            throws InvalidAlgorithmParameterException {

        KeyGenParameterSpec.Builder specBuilder = new KeyGenParameterSpec.Builder(
                keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);

        specBuilder
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);
        // The StrongBox request needs API 28; result.strongBox records that it was asked for, and
        // getStatus reports "strongBox" only if the key is also hardware backed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && tryStrongBox) {
            specBuilder.setIsStrongBoxBacked(true);
            result.strongBox = true;
        } else {
            result.strongBox = false;
        }

        // init can throw InvalidAlgorithmParameterException, which generateAesKey catches and
        // stores as the error.
        generator.init(specBuilder.build());
    }

    @Override
    public void runAndSetResultsTo(HardwareKeyStoreCapabilitiesReport reportToFill) {
        reportToFill.setAESKeyStoreTestResult(getAesTestResult());
    }
}
