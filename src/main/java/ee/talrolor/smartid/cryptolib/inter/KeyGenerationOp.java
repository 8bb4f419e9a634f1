package ee.talrolor.smartid.cryptolib.inter;

import ee.talrolor.smartid.cryptolib.dto.DiffieHellmanGroup;
import ee.talrolor.smartid.cryptolib.dto.DiffieHellmanKeyPair;

import java.math.BigInteger;

/**
 * Defines interface to key generation operations.
 */
public interface KeyGenerationOp {
    /**
     * Derives a key from DH shared secret using Concatenation Key Derivation Function (KDF) based on SHA256.
     *
     * @return Derived key
     */
    byte[] calculateConcatKDFWithSHA256(DiffieHellmanKeyPair recipientKey, BigInteger senderPrivateKey);

    /**
     * Generates Diffie-Hellman key pair based on 'dhGroup'.
     *
     * @param dhGroup Diffie-Hellman group.
     *
     * @return Diffie-Hellman key pair
     */
    DiffieHellmanKeyPair generateDiffieHellmanKeyPair(DiffieHellmanGroup dhGroup);

    /**
     * Generates random primes 'p' and 'q' with given bit size and creates
     * an RSA key share based on them.
     *
     * @param bitSize Size of 'p' and 'q'.
     * @param exponent Public key exponent
     *
     * @return Generated key share values
     */
    String[] generatePQAndCreateKeyShare(int bitSize, BigInteger exponent);
}
