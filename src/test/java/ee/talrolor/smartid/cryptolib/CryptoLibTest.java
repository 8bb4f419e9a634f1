package ee.talrolor.smartid.cryptolib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import ee.talrolor.smartid.cryptolib.dto.ClientShare;
import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.impl.CryptoOpImpl;
import ee.talrolor.smartid.cryptolib.impl.EncodingOpImpl;
import ee.talrolor.smartid.cryptolib.impl.SigningOpImpl;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cryptolib built as SmartIdTSE builds it (newInstance().setAndroidDefaults) and called as the
 * tse package calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoLibTest {

    private final CryptoLib lib = CryptoLib.newInstance().setAndroidDefaults(RuntimeEnvironment.getApplication());

    /** KeyManager.encryptKeyPart: the share is stored under the PIN, padded to the key size in bytes. */
    @Test
    public void keyShareDecryptsOnlyUnderItsPin() {
        BigInteger share = new BigInteger(2040, lib.getRandom());
        ClientShare stored = lib.encryptKey(share, "12345", 256);

        assertEquals(share, lib.decryptKey(stored, "12345"));
        assertNotEquals(share, lib.decryptKey(stored, "12346"));
    }

    /** SZPayload encrypts with the key id twice; OneTimePasswordSZPayload decrypts with it for "CLIENT". */
    @Test
    public void tekJweDecryptsWithItsKeyAndIsRefusedForWrongKeyIdOrAudience() {
        byte[] tek = new byte[32];
        lib.getRandom().nextBytes(tek);
        String jwe = lib.encryptToTEKEncryptedJWE("{\"otp\":\"42\"}", tek, "kid-1", "kid-1", "CLIENT");

        assertEquals("{\"otp\":\"42\"}", lib.decryptFromTEKEncryptedJWE(jwe, tek, "kid-1", "kid-1", "CLIENT").getPayload().toString());
        assertRefused(129, jwe, tek, "kid-2", null, "CLIENT");
        assertRefused(129, jwe, tek, null, "kid-2", "CLIENT");
        assertRefused(130, jwe, tek, "kid-1", "kid-1", "SERVER");
        byte[] otherTek = tek.clone();
        otherTek[0] ^= 1;
        assertRefused(104, jwe, otherTek, "kid-1", "kid-1", "CLIENT");
    }

    private void assertRefused(int code, String jwe, byte[] tek, String kid, String uuid, String aud) {
        try {
            lib.decryptFromTEKEncryptedJWE(jwe, tek, kid, uuid, aud);
            fail("decrypted with kid=" + kid + " uuid=" + uuid + " aud=" + aud);
        } catch (CryptoRuntimeException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    /** KeyStateManager.confirmTransaction signs the Base64 hash with the PIN-encrypted share. */
    @Test
    public void signaturePaddingMatchesJdkSha256WithRsa() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        BigInteger n = ((RSAPublicKey) kp.getPublic()).getModulus();
        BigInteger e = ((RSAPublicKey) kp.getPublic()).getPublicExponent();
        byte[] data = "transaction to sign".getBytes(StandardCharsets.UTF_8);
        String hash = lib.encodeBytesToBase64(MessageDigest.getInstance("SHA-256").digest(data));

        Signature jdk = Signature.getInstance("SHA256withRSA");
        jdk.initSign(kp.getPrivate());
        jdk.update(data);
        byte[] expected = jdk.sign();

        for (String algo : new String[]{"SHA256", "SHA-256"}) {
            // the padded message is what the JDK signature opens to under the public key
            byte[] padded = new SigningOpImpl(new EncodingOpImpl(), new CryptoOpImpl(new EncodingOpImpl()))
                    .createPaddedMessage(hash, 2048, algo);
            assertArrayEquals(algo, lib.encodeI2OSP(new BigInteger(1, expected).modPow(e, n), 256), padded);

            // the whole share is d here, so the client signature is the full RSA signature
            ClientShare share = lib.encryptKey(((RSAPrivateKey) kp.getPrivate()).getPrivateExponent(), "12345", 256);
            String sig = lib.sign(share, lib.encodeDecimalToBase64(n), 2048, "12345", hash, algo);
            assertArrayEquals(algo, expected, lib.encodeI2OSP(lib.decodeDecimalFromBase64(sig), 256));
        }
    }
}
