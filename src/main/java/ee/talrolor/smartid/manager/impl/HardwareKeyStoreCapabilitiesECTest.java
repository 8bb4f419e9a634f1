/*
 * Probes the Android key store for EC signing key support and fills a shared report with the
 * results. runAndSetResultsTo first generates a P-256 key, trying StrongBox on API 28+ and falling
 * back to a plain key store key, and records the resulting status. On API 24+ it then loads that
 * key's attestation certificate chain, checks validity dates and signatures, and compares the root
 * with two embedded certificates. It then parses the leaf's attestation extension with Bouncy
 * Castle into security level, attested app details and verified boot state. The steps catch their
 * own exceptions and record text values or failure flags in the report, and the test keys are
 * deleted at the end.
 */
package ee.talrolor.smartid.manager.impl;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.ChecksSdkIntAtLeast;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.dto.HardwareKeyStoreCapabilitiesReport;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Relies on serviceAccess, log, deleteKeys, isPrivateKeyInHardware, sidBytes and
 * KeyGenerationResult from the base test; this class only adds the EC-specific generation and
 * attestation parsing.
 */
class HardwareKeyStoreCapabilitiesECTest extends
                                         HardwareKeyStoreCapabilitiesBaseTest {

    /**
     * Separate aliases let the StrongBox attempt and the fallback key exist side by side, and
     * cleanup deletes both by these names.
     */
    private static final String TEST_EC_KEY_ALIAS            = "SplitKeyHWECTestKey";
    private static final String TEST_EC_KEY_ALIAS_STRONG_BOX =
        "SplitKeyHWECStrongBoxTestKey";

    HardwareKeyStoreCapabilitiesECTest(ServiceAccess serviceAccess) {
        super(serviceAccess);
    }

    /**
     * Accepts either INTEGER or ENUMERATED at the index, since both are read the same way into an
     * int; intValue keeps only the low 32 bits of larger values. Any other type throws
     * IllegalArgumentException with a localized message, which every caller here catches.
     */
    private int readIntegerField(ASN1Sequence sequence, int index) {
        ASN1Encodable element = sequence.getObjectAt(index);
        if (element instanceof ASN1Integer) {
            return ((ASN1Integer) element).getValue().intValue();
        } else if (element instanceof ASN1Enumerated) {
            return ((ASN1Enumerated) element).getValue().intValue();
        } else {
            throw new IllegalArgumentException(
                serviceAccess.getApplicationContext().getString(R.string
                                                                    .err_get_integer_from_asin_failed,
                                                                element.getClass()
                                                                    .getName()));
        }
    }

    /**
     * Takes element i of the sequence as a nested sequence of explicitly tagged objects and maps
     * each tag number to its inner primitive. For example, an entry tagged [704] wrapping a
     * SEQUENCE ends up at key 704. A repeated tag keeps the last value, because SparseArray.put
     * replaces. A non-tagged entry throws ClassCastException, which callers turn into "failed".
     */
    private SparseArray<ASN1Primitive> readTagMap(int i, ASN1Sequence sequence) {
        SparseArray<ASN1Primitive> val = new SparseArray<>();
        ASN1Sequence t = (ASN1Sequence) sequence.getObjectAt(i);
        for (ASN1Encodable d : t.toArray()) {
            ASN1TaggedObject taggedObject = (ASN1TaggedObject) d;
            val.put(taggedObject.getTagNo(), taggedObject.getExplicitBaseObject().toASN1Primitive());
        }
        return val;
    }

    /**
     * Never throws. Failures are returned in res.error, and alias and hardwareBacked are set
     * only on success.
     */
    private KeyGenerationResult generateEcKey(String alias,
                                              boolean attemptStrongBox) {
        // Starts with default fields; on failure only error is set, so isKeyValid can tell the
        // caller to fall back.
        KeyGenerationResult res = new KeyGenerationResult();
        try {

            // The wrapper also sets res.strongBox before generation, so a failed attempt still
            // records whether StrongBox was requested.
            KeyPairGenerator keyPairGenerator =
                createKeyPairGenerator(alias, attemptStrongBox, res,
                                       new ECGenParameterSpec("secp256r1"));
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            if (keyPair == null) {
                res.error =
                    new IOException(serviceAccess.getApplicationContext()
                                        .getString(R.string
                                                       .err_generated_key_pair_was_null));
            } else {
                res.alias = alias;
                res.hardwareBacked = isPrivateKeyInHardware(keyPair.getPrivate());
                log.d("generateECKey success, attemptStrongBox: " + attemptStrongBox);
            }
        } catch (Throwable t) {
            // A ProviderException during a StrongBox attempt is logged without its stack trace;
            // every other failure is logged with the Throwable.
            if (attemptStrongBox && t instanceof ProviderException) {
                log.d("generateECKey failed with ProviderException, attemptStrongBox: true");
            } else {
                log.d("generateECKey failed, attemptStrongBox: " + attemptStrongBox, t);
            }
            res.error = t;
        }
        return res;

    }

    /**
     * Reads the tag 704 entry of an authorization list built by readTagMap; a missing entry yields
     * "empty".
     */
    private String getVerificationStatus(
        SparseArray<ASN1Primitive> verifiedBootDataArr) {
        ASN1Sequence verifiedBootDataSequence =
            (ASN1Sequence) verifiedBootDataArr.get(704);
        if (verifiedBootDataSequence == null) {
            return "empty";
        }

        // The third element (index 2) selects the status: for example 2 gives
        // "verificationUnverified". Out-of-range values also give "empty", so getVerifiedBootState
        // retries with the other list.
        final int verifiedBootState = readIntegerField(verifiedBootDataSequence, 2);
        switch (verifiedBootState) {
            case 0:
                return "verificationVerified";
            case 1:
                return "verificationSelfSigned";
            case 2:
                return "verificationUnverified";
            case 3:
                return "verificationFailed";
            default:
                return "empty";
        }
    }

    /**
     * Index 1 of the top-level attestation sequence is mapped as 0 → "sw", 1 → "tee", 2 →
     * "strongBox". Unknown values give "empty", while a read or cast error gives "failed".
     */
    private String getSecurityLevel(ASN1Sequence asn1Sequence) {
        try {
            final int attestationSecurityLevel = readIntegerField(asn1Sequence, 1);
            switch (attestationSecurityLevel) {
                case 0:
                    return "sw";
                case 1:
                    return "tee";
                case 2:
                    return "strongBox";
                default:
                    return "empty";
            }
        } catch (Throwable t) {
            return "failed";
        }
    }

    /**
     * Returns the status string from KeyGenerationResult, or "notSupported" below API 23. The
     * finally block still runs on that early return, so cleanup happens there too.
     */
    private String testEcKeyGeneration(boolean cleanup) {
        String val;
        try {
            if (!isAtLeastApi23()) {
                return "notSupported";
            }

            KeyGenerationResult keyGenResult = null;
            // StrongBox is tried only on API 28+, so keyGenResult stays null on older devices and
            // the fallback below always runs there.
            if (android.os.Build.VERSION.SDK_INT >= 28) {
                keyGenResult = generateEcKey(TEST_EC_KEY_ALIAS_STRONG_BOX, true);
            }

            // check result validity and re-initiate generate with fallback (on older devices or if strongbox generated key is invalid).
            if (keyGenResult == null || !keyGenResult.isKeyValid()) {
                keyGenResult = generateEcKey(TEST_EC_KEY_ALIAS, false);
            }

            // runAndSetResultsTo later compares this status with "strongBox", "sw" and "tee" to
            // pick which alias to attest.
            val = keyGenResult.getStatus();
        } catch (Throwable e) {
            log.e("testECKeyGeneration", e);
            val = "failed";
        } finally {
            // runAndSetResultsTo passes false so the generated key survives long enough for its
            // attestation chain to be read.
            if (cleanup) deleteKeys(TEST_EC_KEY_ALIAS_STRONG_BOX,
                                    TEST_EC_KEY_ALIAS);
        }
        return val;
    }

    /**
     * Thin pass-through to initKeyPairGenerator, which builds the spec and records strongBox in
     * generationResult.
     */
    private KeyPairGenerator createKeyPairGenerator(String alias,
                                                    boolean attemptStrongBox,
                                                    KeyGenerationResult generationResult,
                                                    ECGenParameterSpec ecGenParameterSpec) throws
        NoSuchAlgorithmException, NoSuchProviderException,
        InvalidAlgorithmParameterException {
        return initKeyPairGenerator(alias, attemptStrongBox, generationResult,
                                    ecGenParameterSpec);
    }

    /**
     * Takes the last chain element as the root. It is returned only when it is self-issued
     * (subject equals issuer) or when either principal is null; otherwise null is returned, which
     * getAttestationRoot reports as "empty". The caller guarantees at least two certificates, so
     * the index is never negative.
     */
    private X509Certificate getRootCertificate(
        X509Certificate[] attestationCertificateChain) {

        X509Certificate attestationRootCertificate =
            attestationCertificateChain[attestationCertificateChain.length -
                1];

        X500Principal subject =
            attestationRootCertificate.getSubjectX500Principal();
        X500Principal issuer =
            attestationRootCertificate.getIssuerX500Principal();
        if ((subject != null) && (issuer != null) && (!subject.equals(issuer))) {
            // chain is cut off - does not contain self-signed root certificate. We cannot validate
            // the root.
            return null;
        }
        return attestationRootCertificate;
    }

    private ASN1Sequence extractAttestationSequence(
        X509Certificate attestationCertificate) {
        ASN1Sequence asn1Sequence;
        try {
            // getExtensionValue returns the extension value still wrapped in a DER OCTET STRING,
            // so two decoding passes follow.
            byte[] attestationCertSignatureExtension =
                attestationCertificate.getExtensionValue("1.3.6.1.4.1.11129" +
                                                             ".2.1.17");
            if ((attestationCertSignatureExtension == null) ||
                (attestationCertSignatureExtension.length == 0)) {
                return null;
            }

            try (ASN1InputStream derInput =
                     new ASN1InputStream(attestationCertSignatureExtension)) {
                // The first pass unwraps the OCTET STRING; the second parses its contents as the
                // attestation SEQUENCE. Any decode or cast error is logged and gives null.
                attestationCertSignatureExtension =
                    ((ASN1OctetString) derInput.readObject()).getOctets();

                try (ASN1InputStream seqInput = new ASN1InputStream(attestationCertSignatureExtension)) {
                    asn1Sequence = (ASN1Sequence) seqInput.readObject();
                }
            }
        } catch (Throwable t) {
            log.e("extractAttestationSequence", t);
            return null;
        }
        return asn1Sequence;
    }

    /**
     * Looks for app info in the authorization list at index 7 first, then at index 6. If neither
     * has it, all three fields become "empty"; any exception makes all three "failed".
     */
    private void setAttestedAppDetails(
        HardwareKeyStoreCapabilitiesReport report,
        ASN1Sequence keyDescSeq) {
        try {
            // software enforced or tee enforced, doesn't matter which one.
            SparseArray<ASN1Primitive> attestationSecurityLevelMap =
                readTagMap(7, keyDescSeq);

            // setAttestedAppInfo may already have set name and version before returning false; the
            // next attempt or the "empty" values below overwrite them.
            if (setAttestedAppInfo(report, attestationSecurityLevelMap)) return;

            attestationSecurityLevelMap = readTagMap(6, keyDescSeq);
            if (setAttestedAppInfo(report, attestationSecurityLevelMap)) return;

            report.setAttestedAppPackageName("empty");
            report.setAttestedAppVersion("empty");
            report.setAttestedAppDigest("empty");
        } catch (Throwable t) {
            report.setAttestedAppPackageName("failed");
            report.setAttestedAppVersion("failed");
            report.setAttestedAppDigest("failed");
            log.e("testECKeyAttestationAndSetResults", t);
        }
    }

    /**
     * The annotation lets lint treat a true result as an API 23 check at call sites.
     */
    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.M)
    private boolean isAtLeastApi23() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The tag 709 entry is an octet string whose contents are a DER sequence. Element 0 is a set
     * of package entries, each holding a name octet string and a version integer; element 1 is a
     * set of signature digests. Only the first package entry is read. The method returns true only
     * once the digest field has been written; a missing piece returns false, and a wrong type
     * throws to the caller.
     */
    private boolean setAttestedAppInfo(HardwareKeyStoreCapabilitiesReport report, SparseArray<ASN1Primitive> attestationSecurityLevelMap) throws
        IOException {
        DEROctetString appMapOctetString = (DEROctetString) attestationSecurityLevelMap
            .get(709);
        if (appMapOctetString == null) return false;

        ASN1Sequence attestationAppIDSequence =
            (ASN1Sequence) ASN1Primitive.fromByteArray(appMapOctetString.getOctets());
        if ((attestationAppIDSequence == null) ||
            (attestationAppIDSequence.size() == 0)) {
            return false;
        }
        ASN1Set attestationPackageInfoSet = (ASN1Set) attestationAppIDSequence.getObjectAt(0);
        if (attestationPackageInfoSet == null) {
            return false;
        }
        // assuming one element of signature info set
        ASN1Sequence signedData = (ASN1Sequence) attestationPackageInfoSet.getObjectAt(0);
        if (signedData == null) {
            return false;
        }

        // The name bytes are decoded as UTF-8, and the version integer is converted through
        // longValue.
        ASN1OctetString octetString = (ASN1OctetString) signedData.getObjectAt(0);
        //noinspection CharsetObjectCanBeUsed,UnnecessaryBoxing
        report.setAttestedAppPackageName(new String(octetString.getOctets(),
                                                    "UTF-8"));
        ASN1Integer longBer = (ASN1Integer) signedData.getObjectAt(1);
        report.setAttestedAppVersion(String.valueOf(longBer.getValue().longValue()));
        // signature digests set
        ASN1Set attestationSignatureDigestSet =
            (ASN1Set) attestationAppIDSequence.getObjectAt(1);
        if (attestationSignatureDigestSet == null) {
            return false;
        }

        StringBuilder sb =
            new StringBuilder();

        // Each digest is Base64-encoded and added to the builder through Util.append with ";" as
        // the separator.
        for (ASN1Encodable signatureDigest : attestationSignatureDigestSet) {
            ASN1OctetString octetStringSignatureDigest = (ASN1OctetString) signatureDigest;
            String strSignatureDigest = Base64.toBase64String(octetStringSignatureDigest.getOctets());
            Util.append(sb, strSignatureDigest, ";");
        }

        report.setAttestedAppDigest(sb.toString());

        return true;
    }

    /**
     * Returns true when a check failed, after flagging the report, so the caller stops; it returns
     * false only when every check passed. Validity dates of every certificate are checked against
     * the current time before any signature.
     */
    private boolean verifyCertificateChain(
        HardwareKeyStoreCapabilitiesReport report,
        X509Certificate[] attestationCertificateChain) {
        for (X509Certificate cert : attestationCertificateChain) {
            try {
                cert.checkValidity();
            } catch (Throwable t) {
                log.e("testECKeyAttestationAndSetResults - checkValidity", t);
                report.setKeyAttestationFailedCheckValidity();
                return true;
            }
        }

        // Checking signatures of the chain
        X509Certificate parentCertificate =
            attestationCertificateChain[attestationCertificateChain.length - 1];
        // The walk starts at the last certificate, verified with its own key, then checks each
        // certificate with the key of the one after it. For a chain of three, the order is [2] by
        // [2], then [1] by [2], then [0] by [1].
        for (int j = attestationCertificateChain.length - 1; j >= 0; j--) {
            try {
                attestationCertificateChain[j].verify(parentCertificate.getPublicKey());
            } catch (Throwable t) {
                log.e("testECKeyAttestationAndSetResults - verify", t);
                report.setKeyAttestationFailedVerifySignature();
                return true;
            }
            parentCertificate = attestationCertificateChain[j];
        }
        return false;
    }

    private X509Certificate[] getX509CertificateChain(HardwareKeyStoreCapabilitiesReport report,
                                                      String keyAlias) throws
        KeyStoreException, CertificateException, IOException,
        NoSuchAlgorithmException {
        // load(null) is required before the AndroidKeyStore instance can be queried.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Certificate[] attestationCertificateChainRaw =
            keyStore.getCertificateChain(keyAlias);
        // Fewer than two certificates, or no chain at all, marks attestation failed and returns
        // null, so the caller stops without touching the chain.
        if ((attestationCertificateChainRaw == null) || (/* else only one cert */
            attestationCertificateChainRaw.length < 2)) {

            // at least two certificates in a chain is expected - the config is not good
            log.w("getX509CertificateChain: Chain length is smaller than 2 certificates - chain.length: " +
                      (attestationCertificateChainRaw != null ? attestationCertificateChainRaw.length : 0));
            report.setKeyAttestationFailed();
            return null;
        }
        // check whether the chain contains X.509 certificates. No alternative can be decoded - the data is not valid for our algo
        for (Certificate c : attestationCertificateChainRaw) {
            if (!TextUtils.equals(c.getType(), "X.509")) {
                log.w("getX509CertificateChain: Chain does not contain X.509 certificates");
                report.setKeyAttestationFailed();
                return null;
            }
        }
        CertificateFactory certificateFactory =
            CertificateFactory.getInstance("X.509");

        X509Certificate[] attestationCertificateChain =
            new X509Certificate[attestationCertificateChainRaw.length];

        // Each certificate is re-parsed from its encoding so the result is a plain X509Certificate
        // array for the checks that follow.
        for (int i = 0; i < attestationCertificateChainRaw.length; i++) {
            attestationCertificateChain[i] =
                (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(
                    attestationCertificateChainRaw[i].getEncoded()));
        }
        return attestationCertificateChain;
    }

    /**
     * A null root, meaning the chain was not self-issued at its end, yields "empty". Otherwise
     * only the to-be-signed part of the root is compared with the embedded certificates, so the
     * outer signature encoding does not affect the match. The first certificate gives "hwCA", the
     * second "swCA", and any other root is reported as its Util.getSHA1DigestOf digest in hex, two
     * characters per byte. A parse error gives "failed".
     */
    private String getAttestationRoot(
        X509Certificate attestationRootCertificate) {
        try {
            if (attestationRootCertificate == null) {
                // all other checks passed except if root is known
                log.d("getECKeyAttestationRoot: Failed to find the device root certificate");
                return "empty";
            }
            X509Certificate gse4 =
                (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(("-----BEGIN CERTIFICATE-----\nMIIFYDCCA0igAwIBAgIJAOj6GWMU0voYMA0GCSqGSIb3DQEBCwUAMBsxGTAXBgNVBAUTEGY5MjAwOWU4NTNiNmIwNDUwHhcNMTYwNTI2MTYyODUyWhcNMjYwNTI0MTYyODUyWjAbMRkwFwYDVQQFExBmOTIwMDllODUzYjZiMDQ1MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAr7bHgiuxpwHsK7Qui8xUFmOr75gvMsd/dTEDDJdSSxtf6An7xyqpRR90PL2abxM1dEqlXnf2tqw1Ne4Xwl5jlRfdnJLmN0pTy/4lj4/7tv0Sk3iiKkypnEUtR6WfMgH0QZfKHM1+di+y9TFRtv6y//0rb+T+W8a9nsNL/ggjnar86461qO0rOs2cXjp3kOG1FEJ5MVmFmBGtnrKpa73XpXyTqRxB/M0n1n/W9nGqC4FSYa04T6N5RIZGBN2z2MT5IKGbFlbC8UrW0DxW7AYImQQcHtGl/m00QLVWutHQoVJYnFPlXTcHYvASLu+RhhsbDmxMgJJ0mcDpvsC4PjvB+TxywElgS70vE0XmLD+OJtvsBslHZvPBKCOdT0MS+tgSOIfga+z1Z1g7+DVagf7quvmag8jfPioyKvxnK/EgsTUVi2ghzq8wm27ud/mIM7AY2qEORR8Go3TVB4HzWQgpZrt3i5MIlCaY504LzSRiigHCzAPlHws+W0rB5N+er5/2pJKnfBSDiCiFAVtCLOZ7gLiMm0jhO2B6tUXHI/+MRPjy02i59lINMRRev56GKtcd9qO/0kUJWdZTdA2XoS82ixPvZtXQpUpuL12ab+9EaDK8Z4RHJYYfCT3Q5vNAXaiWQ+8PTWm2QgBR/bkwSWc+NpUFgNPN9PvQi8WEg5UmAGMCAwEAAaOBpjCBozAdBgNVHQ4EFgQUNmHhAHyIBQlRi0RsR/8aTMnqTxIwHwYDVR0jBBgwFoAUNmHhAHyIBQlRi0RsR/8aTMnqTxIwDwYDVR0TAQH/BAUwAwEB/zAOBgNVHQ8BAf8EBAMCAYYwQAYDVR0fBDkwNzA1oDOgMYYvaHR0cHM6Ly9hbmRyb2lkLmdvb2dsZWFwaXMuY29tL2F0dGVzdGF0aW9uL2NybC8wDQYJKoZIhvcNAQELBQADggIBACDIw41L3KlXG0aMiS//cqrG+EShHUGo8HNsw30W1kJtjn6UBwRM6jnmiwfBPb8VA91chb2vssAtX2zbTvqBJ9+LBPGCdw/E53Rbf86qhxKaiAHOjpvAy5Y3m00mqC0w/Zwvju1twb4vhLaJ5NkUJYsUS7rmJKHHBnETLi8GFqiEsqTWpG/6ibYCv7rYDBJDcR9W62BW9jfIoBQcxUCUJouMPH25lLNcDc1ssqvC2v7iUgI9LeoM1sNovqPmQUiG9rHli1vXxzCyaMTjwftkJLkf6724DFhuKug2jITV0QkXvaJWF4nUaHOTNA4uJU9WDvZLI1j83A+/xnAJUucIv/zGJ1AMH2boHqF8CY16LpsYgBt6tKxxWH00XcyDCdW2KlBCeqbQPcsFmWyWugxdcekhYsAWyoSf818NUsZdBWBaR/OukXrNLfkQ79IyZohZbvabO/X+MVT3rriAoKc8oE2Uws6DF+60PV7/WIPjNvXySdqspImSN78mflxDqwLqRBYkA3I75qppLGG9rp7UCdRjxMl8ZDBld+7yvHVgt1cVzJx9xnyGCC23UaicMDSXYrB4I4WHXPGjxhZuCuPBLTdOLU8YRvMYdEvYebWHMpvwGCF6bAx3JBpIeOQ1wDB5y0USicV3YgYGmi+NZfhA4URSh77Yd6uuJOJENRaNVTzk\n-----END CERTIFICATE-----").getBytes("UTF-8")));

            if (Arrays.equals(gse4.getTBSCertificate(),
                              attestationRootCertificate.getTBSCertificate())) {
                return "hwCA";
            }
            final X509Certificate googleKeyAttestationCA = (X509Certificate) CertificateFactory
                .getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream((
                    "-----BEGIN CERTIFICATE-----\n" +
                        "MIICizCCAjKgAwIBAgIJAKIFntEOQ1tXMAoGCCqGSM49BAMCMIGYMQswCQYDVQQG\n" +
                        "EwJVUzETMBEGA1UECAwKQ2FsaWZvcm5pYTEWMBQGA1UEBwwNTW91bnRhaW4gVmll\n" +
                        "dzEVMBMGA1UECgwMR29vZ2xlLCBJbmMuMRAwDgYDVQQLDAdBbmRyb2lkMTMwMQYD\n" +
                        "VQQDDCpBbmRyb2lkIEtleXN0b3JlIFNvZnR3YXJlIEF0dGVzdGF0aW9uIFJvb3Qw\n" +
                        "HhcNMTYwMTExMDA0MzUwWhcNMzYwMTA2MDA0MzUwWjCBmDELMAkGA1UEBhMCVVMx\n" +
                        "EzARBgNVBAgMCkNhbGlmb3JuaWExFjAUBgNVBAcMDU1vdW50YWluIFZpZXcxFTAT\n" +
                        "BgNVBAoMDEdvb2dsZSwgSW5jLjEQMA4GA1UECwwHQW5kcm9pZDEzMDEGA1UEAwwq\n" +
                        "QW5kcm9pZCBLZXlzdG9yZSBTb2Z0d2FyZSBBdHRlc3RhdGlvbiBSb290MFkwEwYH\n" +
                        "KoZIzj0CAQYIKoZIzj0DAQcDQgAE7l1ex+HA220Dpn7mthvsTWpdamguD/9/SQ59\n" +
                        "dx9EIm29sa/6FsvHrcV30lacqrewLVQBXT5DKyqO107sSHVBpKNjMGEwHQYDVR0O\n" +
                        "BBYEFMit6XdMRcOjzw0WEOR5QzohWjDPMB8GA1UdIwQYMBaAFMit6XdMRcOjzw0W\n" +
                        "EOR5QzohWjDPMA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgKEMAoGCCqG\n" +
                        "SM49BAMCA0cAMEQCIDUho++LNEYenNVg8x1YiSBq3KNlQfYNns6KGYxmSGB7AiBN\n" +
                        "C/NR2TB8fVvaNTQdqEcbY6WFZTytTySn502vQX3xvw==\n" +
                        "-----END CERTIFICATE-----").getBytes("UTF-8")));
            if (Arrays.equals(googleKeyAttestationCA.getTBSCertificate(),
                              attestationRootCertificate.getTBSCertificate())) {
                return "swCA";
            }
            // not predefined trusted CA
            return new String(Hex.encode(Util.getSHA1DigestOf(attestationRootCertificate.getEncoded())));
        } catch (Throwable t) {
            return "failed";
        }
    }

    /**
     * Uses the same 7-then-6 order as setAttestedAppDetails, but retries only when the first list
     * gives "empty"; an exception in either read gives "failed".
     */
    private String getVerifiedBootState(ASN1Sequence asn1Sequence) {
        try {
            // software enforced or tee enforced, doesn't matter which one.
            String val = getVerificationStatus(readTagMap(7,
                                                          asn1Sequence));
            if (TextUtils.equals(val, "empty")) {
                // sw can be empty
                val =
                    getVerificationStatus(readTagMap(6, asn1Sequence));
            }
            return val;
        } catch (Throwable t) {
            log.d("getECKeyAttestedVerifiedBootState", t);
            return "failed";
        }
    }

    private KeyPairGenerator initKeyPairGenerator(String alias,
                                                  boolean attemptStrongBox,
                                                  KeyGenerationResult res,
                                                  ECGenParameterSpec ecGenParameterSpec) throws
        NoSuchAlgorithmException, NoSuchProviderException,
        InvalidAlgorithmParameterException {
        // The key is created inside AndroidKeyStore for signing and verifying with SHA-256 or
        // SHA-512, on the curve from the passed spec.
        KeyPairGenerator keyPairGenerator =
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC,
                                         "AndroidKeyStore");

        KeyGenParameterSpec.Builder keyPairSpec =
            new KeyGenParameterSpec.Builder(alias,
                                            KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(ecGenParameterSpec)
                .setDigests(KeyProperties.DIGEST_SHA256,
                            KeyProperties.DIGEST_SHA512);
        // dummy SID for device attestation:
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // On API 24+ the challenge from the base test makes the key store issue an attestation
            // certificate chain for this key, which testEcKeyAttestation reads later.
            keyPairSpec.setAttestationChallenge(
                HardwareKeyStoreCapabilitiesBaseTest.sidBytes);
        }

        // StrongBox is requested only on API 28+ and only when asked. res.strongBox records
        // whether it was actually requested, so it is false on older devices even when the caller
        // asked for StrongBox.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            attemptStrongBox) {
            keyPairSpec.setIsStrongBoxBacked(true);
            res.strongBox = true;
        } else {
            res.strongBox = false;
        }
        keyPairGenerator.initialize(keyPairSpec.build());
        return keyPairGenerator;
    }

    /**
     * Runs the steps in order: load chain, verify chain, classify root, parse leaf extension. An
     * early return leaves whatever flag the failing step set, any exception marks attestation
     * failed, and the finally block deletes the alias on every path.
     */
    private void testEcKeyAttestation(
        HardwareKeyStoreCapabilitiesReport report,
        String alias) {

        try {
            if (!isAtLeastApi24()) {
                report.setKeyAttestationNotSupported();
                return;
            }

            X509Certificate[] attestationCertificateChain =
                getX509CertificateChain(report, alias);

            if (attestationCertificateChain == null) {
                return;
            }

            if (verifyCertificateChain(report, attestationCertificateChain)) {
                return;
            }

            setAttestationRootResult(report, attestationCertificateChain);

            setAttestationResults(report,
                                  attestationCertificateChain);

            log.d("testECKeyAttestationAndSetResults done");
        } catch (Throwable t) {
            report.setKeyAttestationFailed();
        } finally {
            deleteKeys(alias);
        }
    }

    private void setAttestationResults(HardwareKeyStoreCapabilitiesReport report,
                                       X509Certificate[] attestationCertificateChain) {
        // Index 0 is the leaf, the certificate that carries the attestation extension for the
        // generated key.
        ASN1Sequence asn1Sequence =
            extractAttestationSequence(attestationCertificateChain[0]);

        // Without a parsable extension, all five attested fields are set to "failed" and none of
        // the field parsers run.
        if (asn1Sequence == null) {
            report.setAttestedKeymaster("failed");
            report.setAttestedAppPackageName("failed");
            report.setAttestedAppVersion("failed");
            report.setAttestedAppDigest("failed");
            report.setAttestedVerifiedBootState("failed");

            return;
        }

        report.setAttestedKeymaster(getSecurityLevel(asn1Sequence));
        setAttestedAppDetails(report, asn1Sequence);

        report.setAttestedVerifiedBootState(getVerifiedBootState(asn1Sequence));
    }

    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.N)
    private boolean isAtLeastApi24() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    private void setAttestationRootResult(
        HardwareKeyStoreCapabilitiesReport report,
        X509Certificate[] attestationCertificateChain) {

        // A null from getRootCertificate is handled by getAttestationRoot, which reports "empty".
        X509Certificate attestationRootCertificate =
            getRootCertificate(attestationCertificateChain);
        report.setAttestationRoot(getAttestationRoot(attestationRootCertificate));
    }

    @Override
    public void runAndSetResultsTo(HardwareKeyStoreCapabilitiesReport testReport) {
        // Generation runs with cleanup false so the key still exists for attestation. The status
        // then picks the alias: "strongBox" uses the StrongBox alias, "sw" or "tee" uses the plain
        // one, and any other status such as "failed" marks attestation failed.
        testReport.setECKeyStoreTestResult(testEcKeyGeneration(false));
        if (isAtLeastApi24()) {
            if (TextUtils.equals(testReport.getECKeyStoreTestResult(),
                                 "strongBox")) {
                testEcKeyAttestation(testReport,
                                     TEST_EC_KEY_ALIAS_STRONG_BOX);
            } else if (TextUtils.equals(testReport.getECKeyStoreTestResult(),
                                        "sw") ||
                TextUtils.equals(testReport.getECKeyStoreTestResult(),
                                 "tee")) {
                testEcKeyAttestation(testReport,
                                     TEST_EC_KEY_ALIAS);
            } else {
                // weird - it should be strongbox or sw/tee if api > 23 supported
                testReport.setKeyAttestationFailed();
            }
        } else {
            // no key attestation
            testReport.setKeyAttestationNotSupported();
        }
        // Deletes both aliases in every case, including when attestation was skipped and its own
        // cleanup never ran.
        deleteKeys(TEST_EC_KEY_ALIAS_STRONG_BOX, TEST_EC_KEY_ALIAS);
    }
}
