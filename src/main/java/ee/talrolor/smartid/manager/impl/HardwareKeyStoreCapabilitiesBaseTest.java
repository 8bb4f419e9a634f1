/*
 * Shared base for keystore capability tests: it holds the log and ServiceAccess, deletes test
 * keys, fills a self-signed certificate spec for key pairs, and checks whether a key sits in
 * secure hardware. Subclasses generate keys, record the outcome in a KeyGenerationResult, read its
 * status string, then delete their aliases. KeyGenerationResult turns the outcome into
 * "notSupported", "failed", "strongBox", "tee" or "sw".
 */
package ee.talrolor.smartid.manager.impl;

import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyInfo;
import android.text.TextUtils;

import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.HardwareKeyStoreCapabilitiesTest;
import ee.talrolor.smartid.util.Log;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.security.auth.x500.X500Principal;

abstract class HardwareKeyStoreCapabilitiesBaseTest implements HardwareKeyStoreCapabilitiesTest {

    final Log log = Log.getInstance(this);

    final ServiceAccess serviceAccess;

    static final byte[] sidBytes = { 'S', 'I', 'D' };

    HardwareKeyStoreCapabilitiesBaseTest(ServiceAccess serviceAccess) {
        this.serviceAccess = serviceAccess;
    }

    //delete key from keystore
    private void deleteKey(String keyAlias) {
        // Every failure is logged and swallowed, so one failed delete does not stop deleteKeys
        // from trying the remaining aliases.
        try {
            log.d("deleteKey: " + keyAlias);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded before entries can be deleted; it takes null
            // since no stream or password applies.
            keyStore.load(null);
            keyStore.deleteEntry(keyAlias);
        } catch (Throwable t) {
            log.e("deleteKey", t);
        }
    }

    //setup key generation spec
    void setupKeyPairSpec(String alias, KeyPairGeneratorSpec.Builder builder) {

        builder.setAlias(alias);
        // The alias fills all four name parts; alias "X" gives "CN=X, OU=X, O=X, C=X".
        builder.setSubject(new X500Principal(String.format("CN=%s, OU=%s, O=%s, C=%s",
                alias, alias, alias, alias)));
        builder.setSerialNumber(BigInteger.ONE);

        // The certificate is valid from now until one year from now.
        Calendar start = Calendar.getInstance();
        builder.setStartDate(start.getTime());

        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);
        builder.setEndDate(end.getTime());
    }

    //delete Keys from keystore
    void deleteKeys(String... keyAliases) {
        for (String alias : keyAliases) {
            deleteKey(alias);
        }
    }

    boolean isPrivateKeyInHardware(PrivateKey privateKey)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        // KeyInfo needs API 23; earlier devices report false, which getStatus turns into "sw" for
        // a valid key.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //marshmallow
            return false;
        }
        KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(),
                "AndroidKeyStore");
        KeyInfo keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);
        return keyInfo.isInsideSecureHardware();
    }

    boolean isSecretKeyInHardware(SecretKey secretKey)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //marshmallow
            return false;
        }
        SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKey.getAlgorithm(),
                "AndroidKeyStore");
        // The cast is needed because SecretKeyFactory.getKeySpec returns KeySpec.
        KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(secretKey, KeyInfo.class);
        return keyInfo.isInsideSecureHardware();
    }

    //key gen result structure
    static class KeyGenerationResult {
        String alias = null;
        boolean hardwareBacked = false;
        boolean strongBox = false;
        Throwable error = null;

        /**
         * An error of NoSuchAlgorithmException gives "notSupported" and any other failure
         * "failed"; a valid key gives "strongBox" only when StrongBox was requested and the key is
         * hardware backed, otherwise "tee" or "sw".
         */
        String getStatus() {
            if (!isKeyValid()) {
                return (error instanceof NoSuchAlgorithmException)
                        ?"notSupported":"failed";
            } else if (strongBox && hardwareBacked) {
                return "strongBox";
            } else if (hardwareBacked) {
                return "tee";
            } else {
                return "sw";
            }
        }

        boolean isKeyValid() {
            // A key counts as valid only when an alias was recorded and no error was stored.
            return (!TextUtils.isEmpty(alias)) && (error == null);
        }
    }
}
