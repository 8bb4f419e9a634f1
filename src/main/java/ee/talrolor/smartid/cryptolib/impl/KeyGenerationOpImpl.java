/*
 * Generates Diffie-Hellman key pairs and derives a 32-byte key from their shared secret with a
 * SHA-256 concatenation KDF. It also builds RSA parameters whose private exponent is split into
 * two random shares. The RSA path runs generatePQAndCreateKeyShare, then generateRsaComponents,
 * then generateRsaPrimes, which draws p and q from generateProbablePrimeFromAuxiliaryPrimes; that
 * method makes three probable primes and hands them to findPrimeFromAuxiliaryPrimes, and the
 * callers retry whenever null comes back. Randomness comes from the injected RandomGenerationOp
 * and byte or Base64 encoding from the injected EncodingOp, the only state the instance holds.
 */
package ee.talrolor.smartid.cryptolib.impl;

import ee.talrolor.smartid.cryptolib.CryptoLib;
import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.dto.DiffieHellmanGroup;
import ee.talrolor.smartid.cryptolib.dto.DiffieHellmanKeyPair;
import ee.talrolor.smartid.cryptolib.inter.EncodingOp;
import ee.talrolor.smartid.cryptolib.inter.KeyGenerationOp;
import ee.talrolor.smartid.cryptolib.inter.RandomGenerationOp;
import ee.talrolor.smartid.cryptolib.util.Util;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.agreement.kdf.ConcatenationKDFGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.math.Primes;
import org.bouncycastle.util.BigIntegers;

public final class KeyGenerationOpImpl implements KeyGenerationOp {

    /**
     * Its bytes in CryptoLib.DEFAULT_ENCODING are the KDF's other-info input, so changing this
     * string changes every derived key.
     */
    private static final String APPLICATION_RELATED_DATA = "A128CBC-HS256CLIENTSERVER";
    private final EncodingOp encodingOp;
    private final RandomGenerationOp randomOp;

    /**
     * Both collaborators are mandatory; a null one fails with code 101 at construction instead of
     * later inside a generation call.
     */
    public KeyGenerationOpImpl(EncodingOp encodingOp, RandomGenerationOp randomOp) {

        if (encodingOp == null) {

            throw new CryptoRuntimeException(101,
                    "EncodingOpImpl is required!");
        }

        if (randomOp == null) {

            throw new CryptoRuntimeException(101,
                    "RandomGenerationOp is required!");
        }

        this.encodingOp = encodingOp;
        this.randomOp = randomOp;
    }

    /**
     * Fills the caller's buffer with fresh random bytes on each try and reads it as an unsigned
     * big-endian number in [0, 2^(8*length)). It redraws while the value equals 0, pMinus1 or p,
     * and the buffer is overwritten, so afterwards it holds the last draw.
     */
    private BigInteger generateRandomExcluding(byte[] randomBytes, BigInteger pMinus1,
                                               BigInteger p) {

        BigInteger randomInt = null;
        SecureRandom rnd = randomOp.getRandom();

        while (randomInt == null ||
               BigInteger.ZERO.compareTo(randomInt) == 0 ||
               pMinus1.compareTo(randomInt) == 0 ||
               p.compareTo(randomInt) == 0) {

            rnd.nextBytes(randomBytes);
            randomInt = new BigInteger(1, randomBytes);
        }

        return randomInt;
    }

    /**
     * Trial division by small primes rejects most composites cheaply before the Miller-Rabin test
     * with mrIterations rounds runs.
     */
    private boolean isProbablePrime(BigInteger candidate, int mrIterations) {

        return !Primes.hasAnySmallFactors(candidate) &&
               Primes.isMRProbablePrime(candidate, randomOp.getRandom(), mrIterations);
    }

    /**
     * Searches for a probable prime x below 2^(nlen/2) with p1 dividing x - 1, p2 dividing x + 1
     * and gcd(x - 1, e) = 1, starting from a random y. Returns {x, y}, or null when the auxiliary
     * primes are too long, not coprime, or the search runs out of attempts; callers then retry
     * with new auxiliary primes.
     */
    private BigInteger[] findPrimeFromAuxiliaryPrimes(BigInteger xP1, BigInteger xP2, int nlen,
                                                      BigInteger e, int mrIterations) {

        BigInteger two = new BigInteger("2");

        // This decimal divided by tenPow1065 scales 2^(n2 - 1) to the lower bound of y named in
        // the comment below, using integer arithmetic only.
        BigInteger sqrtOfTwoMul10pow1064BiggerThanRoot =
                new BigInteger("1414213562373095048801688724209698078569671875376948073176679737990732478462107038850387534327641572735013846230912297024924836055850737212644121497099935831413222665927505592755799950501152782060571470109559971605970274534596862014728517418640889198609552329230484308714321450839762603627995251407989687253396546331808829640620615258352395054745750287759961729835575220337531857011354374603408498847160386899970699004815030544027790316454247823068492936918621580578463111596668713013015618568987237235288509264861249497715421833420428568606014682472077143585487415565706967765372022648544701585880162075847492265722600208558446652145839889394437092659180031138824646815708263010059485870400318648034219489727829064104507263688131373985525611732204024509122770022694112757362728049573810896750401836986836845072579936472906076299694138047565482372899718032680247442062926912485905218100445984215059112024944134172853147810580360337107730918286931471017111168391658172688941975871658215212822951848847208969463386289156288276595263514054226765323969461751129160240871");

        BigInteger tenPow1065 = new BigInteger("10").pow(1065);

        int nbits = xP1.bitLength() + xP2.bitLength();

        // the auxiliary primes must be small enough compared to nlen / 2
        int n2 = nlen / 2;
        // 32 - numberOfLeadingZeros(n2 - 1) is ceil(log2(n2)): for nlen 2048, n2 = 1024 gives 10
        // and lowerBound 1024 - 10 - 6 = 1008; for 3072 it gives 1536 - 11 - 6 = 1519. The
        // GenerationParams lengths sum to roughly 416 + 160 + 416 = 992 or 640 + 192 + 640 = 1472
        // bits.
        int lowerBound = n2 - (32 - Integer.numberOfLeadingZeros(n2 - 1)) - 6;

        if (nbits > lowerBound) {

            return null;
        }

        BigInteger p1 = xP1;
        BigInteger p2 = xP2;

        // GCD(2p1, p2) must be 1
        if (!p1.multiply(two).gcd(p2).equals(BigInteger.ONE)) {

            // Without gcd(2p1, p2) = 1 the two modInverse calls below would throw
            // ArithmeticException instead of returning.
            return null;
        }

        // R = ((p2^-1 mod 2p1) * p2) - (((2p1)^-1 mod p2) * 2p1)
        BigInteger invert2p1p2 = p2.modInverse(p1.multiply(two));
        invert2p1p2 = invert2p1p2.multiply(p2);

        BigInteger invertp2modp1 = p1.multiply(two).modInverse(p2);
        invertp2modp1 = invertp2modp1.multiply(p1.multiply(two));

        BigInteger temp = invert2p1p2.subtract(invertp2modp1);

        // R must be 1 mod 2p1 and -1 mod p2, so that every x congruent to R modulo 2p1p2 has p1
        // dividing x - 1 and p2 dividing x + 1; if not, no candidate can work and null is
        // returned.
        if (temp.mod(p1.multiply(two)).compareTo(BigInteger.ONE) != 0 ||
            temp.add(BigInteger.ONE).mod(p2).compareTo(BigInteger.ZERO) != 0) {

            return null;
        }

        BigInteger y;
        BigInteger x;
        while (true) {
            // random y in [sqrt(2) * 2^(nlen/2 - 1), 2^(nlen/2) - 1]
            y = BigIntegers.createRandomInRange(two.pow(n2 - 1).multiply(
                    sqrtOfTwoMul10pow1064BiggerThanRoot).divide(tenPow1065),
                    two.pow(n2).subtract(BigInteger.ONE),
                    randomOp.getRandom());

            // x = y + ((R - y) mod 2p1p2)
            x = y.add(temp.subtract(y).mod(two.multiply(p1).multiply(p2)));

            // x is the smallest value at or above y that is congruent to R modulo 2p1p2, so this
            // check holds whenever R passed; if it failed, a new y would be drawn.
            if (x.subtract(BigInteger.ONE).mod(p1).compareTo(BigInteger.ZERO) == 0 &&
                x.add(BigInteger.ONE).mod(p2).compareTo(BigInteger.ZERO) == 0) {

                // Counts rejected candidates during this walk; the limit nlen * 5 / 2 is 5120 for
                // 2048 and 7680 for 3072. If x reaches 2^(nlen/2) first, the for loop ends and the
                // outer loop draws a fresh y instead of returning.
                int iterationCounter = 0;

                // step x by 2p1p2 while it stays below 2^(nlen/2)
                for (; x.compareTo(two.pow(n2)) == -1;
                    x = x.add(two.multiply(p1).multiply(p2))) {

                    // GCD(x - 1, e) must be 1 and x must be a probable prime
                    if (e.gcd(x.subtract(BigInteger.ONE)).compareTo(BigInteger.ONE) == 0 &&
                        isProbablePrime(x, mrIterations)) {

                        // y is returned too so that generateRsaPrimes can compare the random
                        // starting points of p and q.
                        return new BigInteger[]{x, y};
                    }

                    iterationCounter++;

                    // give up after 5 * nlen / 2 attempts
                    if (iterationCounter >= nlen * 5 / 2) {

                        return null;
                    }
                }
            }
        }
    }

    /**
     * Generates a probable prime of the given bit length by searching upwards
     * from a random odd number.
     *
     * @param xLen bit length of the random starting point
     * @param mrIterations number of Miller-Rabin rounds
     * @return the probable prime
     */
    BigInteger generateProbablePrime(int xLen, int mrIterations) {

        BigInteger two = new BigInteger("2");
        // new BigInteger(xLen, rnd) is uniform in [0, 2^xLen - 1], so the start may have fewer
        // than xLen bits, and stepping upward can carry the result past 2^xLen.
        BigInteger xP1Prim =
                new BigInteger(xLen,
                        randomOp.getRandom());
        xP1Prim = xP1Prim.setBit(0); // make xP1Prim to be a odd number

        // Starting odd and adding 2 keeps every candidate odd; the loop stops at the first one
        // that passes isProbablePrime.
        while (!isProbablePrime(xP1Prim, mrIterations)) {

            xP1Prim = xP1Prim.add(two);
        }

        return xP1Prim;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DiffieHellmanKeyPair generateDiffieHellmanKeyPair(DiffieHellmanGroup group) {

        Util.throwIfNull(group, "Parameter group can't be null!");

        // The public key depends on the private key, being g raised to it modulo p.
        BigInteger privateKey = generatePrivateKey(group);
        BigInteger publicKey = computePublicKey(group, privateKey);

        return DiffieHellmanKeyPair.createKeyPair(privateKey, publicKey, group);
    }

    BigInteger generatePrivateKey(DiffieHellmanGroup group) {

        Util.throwIfNull(group, "Parameter group can't be null!");

        BigInteger privateKey = BigInteger.ZERO;

        // Starting at ZERO forces at least one draw, and rejection sampling keeps only values in
        // [1, p). Example p = 23 (5 bits): draws cover 0 to 31, and 0 or 23 to 31 are drawn again.
        while (privateKey.compareTo(BigInteger.ZERO) != 1 ||
               privateKey.compareTo(group.getPrime()) != -1) {

            privateKey = new BigInteger(group.getPrime().bitLength(),
                    randomOp.getRandom());
        }

        // random number in range [1; p)
        return privateKey;
    }

    BigInteger computePublicKey(DiffieHellmanGroup group, BigInteger privateKey) {

        Util.throwIfNull(group, "Parameter \"group\" can't be null!");
        Util.throwIfNull(privateKey, "Parameter \"privateKey\" can't be null!");

        // The same [1, p) range that generatePrivateKey produces is enforced for caller-supplied
        // keys, with both ends reported as code 125.
        if (privateKey.compareTo(BigInteger.ZERO) != 1) {

            throw new CryptoRuntimeException(125,
                    "Invalid private key, must be in range [1; p)");
        }

        if (privateKey.compareTo(group.getPrime()) != -1) {

            throw new CryptoRuntimeException(125,
                    "Invalid private key, must be in range [1; p)");
        }

        BigInteger p = group.getPrime();
        BigInteger g = group.getGenerator();
        return g.modPow(privateKey, p);
    }

    /**
     * @throws CryptoRuntimeException
     *             if <code>clientKeyPair</code> parameter or any of its nested object is <code>null</code>.
     * @throws CryptoRuntimeException
     *             if <code>serverPublicKey</code> parameter is <code>null</code>.
     */
    BigInteger computeSharedSecret(DiffieHellmanKeyPair clientKeyPair, BigInteger serverPublicKey) {

        Util.throwIfNull(clientKeyPair, "Parameter \"clientKeyPair\" can't be null!");
        Util.throwIfNull(clientKeyPair.getPrivateKey(), "Parameter \"clientKeyPair\" can't be null!");
        Util.throwIfNull(clientKeyPair.getGroup(), "Parameter \"clientKeyPair group\" can't be null!");
        Util.throwIfNull(clientKeyPair.getGroup().getPrime(), "Parameter \"clientKeyPair group prime\" can't be null!");
        Util.throwIfNull(serverPublicKey, "Parameter \"serverPublicKey\" can't be null!");

        BigInteger p = clientKeyPair.getGroup().getPrime();
        BigInteger clientPrivateKey = clientKeyPair.getPrivateKey();
        // Raising the server's g^b to the client's a gives g^(ab) mod p, the same value the server
        // computes from the client's public key.
        return serverPublicKey.modPow(clientPrivateKey, p);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] calculateConcatKDFWithSHA256(DiffieHellmanKeyPair clientKeyPair, BigInteger serverPublicKey) {

        Util.throwIfNull(clientKeyPair, "Parameter \"clientKeyPair\" can't be null!");
        Util.throwIfNull(clientKeyPair.getPrivateKey(), "Parameter \"clientKeyPair\" can't be null!");
        Util.throwIfNull(clientKeyPair.getGroup(), "Parameter \"clientKeyPair group\" can't be null!");
        Util.throwIfNull(clientKeyPair.getGroup().getPrime(), "Parameter \"clientKeyPair group prime\" can't be null!");
        Util.throwIfNull(serverPublicKey, "Parameter \"serverPublicKey\" can't be null!");

        BigInteger sharedSecret = computeSharedSecret(clientKeyPair, serverPublicKey); // Z

        ConcatenationKDFGenerator kd = new
                ConcatenationKDFGenerator(new SHA256Digest());

        // Z is the shared secret's unsigned big-endian bytes, with any leading sign byte removed.
        byte[] Z = encodingOp.encodePositiveBigIntegerAsBytes(sharedSecret);

        KDFParameters conc = new KDFParameters(Z, APPLICATION_RELATED_DATA.getBytes(CryptoLib.DEFAULT_ENCODING));
        try {

            kd.init(conc);
        } catch (IllegalArgumentException e) {

            throw new CryptoRuntimeException(120,
                    e.getMessage());
        }

        // 32 bytes is one SHA-256 output, so a single hashing round of the generator fills the
        // result.
        byte[] result = new byte[32];

        try {

            // Every failure here, of any type, is reported as code 120 with the library's message.
            kd.generateBytes(result, 0, result.length);
        } catch (DataLengthException e) {

            throw new CryptoRuntimeException(120,
                    e.getMessage());
        } catch (IllegalArgumentException e) {

            throw new CryptoRuntimeException(120,
                    e.getMessage());
        } catch (Throwable t) {

            throw new CryptoRuntimeException(120,
                    t.getMessage());
        }

        return result;
    }

    String[] encodeKeyShare(BigInteger sharedSecret, BigInteger pMinus1, BigInteger p) {

        // The buffer is sharedSecret.bitLength() / 8 bytes long, e.g. 256 for a 2048-bit value,
        // which keeps x1 below 2^2048.
        BigInteger x1 = generateRandomExcluding(new byte[sharedSecret.bitLength() / 8], pMinus1, p);

        // x2 makes x1 + x2 congruent to pMinus1 modulo p, and mod keeps it non-negative: p = 13,
        // pMinus1 = 10, x1 = 12 gives x2 = 11, and 23 mod 13 = 10. From
        // generatePQAndCreateKeyShare the arguments are n, d and phi, so the shares sum to d
        // modulo phi and the third string is n.
        BigInteger x2 = pMinus1.subtract(x1).mod(p);

        return new String[]{
                encodingOp.encodeDecimalToBase64(x1),
                encodingOp.encodeDecimalToBase64(x2),
                encodingOp.encodeDecimalToBase64(sharedSecret)
        };
    }

    public BigInteger[] generateProbablePrimeFromAuxiliaryPrimes(GenerationParams params) {

        BigInteger xP1Prim = generateProbablePrime(params.xP1PrimLen, params.mrIterations);
        BigInteger xP1PrimPrim = generateProbablePrime(params.xP1PrimPrimLen, params.mrIterations);
        BigInteger xP2 = generateProbablePrime(params.xP2Len, params.mrIterations);

        // The first auxiliary value is the product of two primes; a null result from the search is
        // passed back for the caller to retry.
        return findPrimeFromAuxiliaryPrimes(xP1Prim.multiply(xP1PrimPrim), xP2, params.nlen, params.e, params.mrIterations);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] generatePQAndCreateKeyShare(int nlen, BigInteger e) {

        Util.throwIfNull(e, "Parameter e can't be null!");

        BigInteger[] rsaParams = generateRsaComponents(nlen, e);

        // rsaParams is {n, d, phi}, so the share splits d and returns n alongside it.
        return encodeKeyShare(rsaParams[0], rsaParams[1], rsaParams[2]);
    }

    /**
     * Prevents cloning.
     */
    @Override
    protected final Object clone() throws CloneNotSupportedException {

        throw new CloneNotSupportedException();
    }

    BigInteger[] generateRsaPrimes(int nlen, BigInteger e) {

        Util.throwIfNull(e, "The public verification exponent e can't be null!");

        // Size and exponent are checked before GenerationParams is built; code 107 marks an
        // unsupported size and 109 a bad e.
        if (nlen != 2048 && nlen != 3072) {

            throw new CryptoRuntimeException(107,
                    "Only 2048 and 3072 are supported!");
        }
        // e must be odd with 2^16 < e < 2^256; 65537 passes, while 3 and 65535 fail the lower
        // bound.
        if (e.mod(new BigInteger("2")).equals(BigInteger.ZERO)) {

            throw new CryptoRuntimeException(109,
                    "e has to be odd!");
        }
        // e > 2^16
        if (e.compareTo(new BigInteger("2").pow(16)) != 1) {

            throw new CryptoRuntimeException(109,
                    "e can't be \u2264 2^16!");
        }

        // e < 2^256
        if (e.compareTo(new BigInteger("2").pow(256)) != -1) {

            throw new CryptoRuntimeException(109,
                    "e can't be \u22652^256!");
        }

        GenerationParams params = new GenerationParams(nlen, e);
        BigInteger[] pResult;
        // A null result only means that attempt failed, so new auxiliary primes are drawn until p
        // is found.
        do {
            pResult = generateProbablePrimeFromAuxiliaryPrimes(params);
        } while (pResult == null);
        BigInteger p = pResult[0];
        BigInteger pSeed = pResult[1];
        // dispose of possible important data
        pResult[0] = null;
        pResult[1] = null;

        // p stays fixed while q is drawn again until both distance conditions hold.
        while (true) {
            BigInteger[] qResult = generateProbablePrimeFromAuxiliaryPrimes(params);
            if (qResult != null) {
                BigInteger q = qResult[0];
                BigInteger qSeed = qResult[1];
                // dispose of possible important data
                qResult[0] = null;
                qResult[1] = null;
                // 2^(nlen/2 - 100) is 2^924 for nlen 2048 and 2^1436 for 3072.
                BigInteger diffSquered =
                        new BigInteger("2").pow((nlen / 2) - 100);
                // both the seeds and the primes must differ by more than 2^(nlen/2 - 100)
                boolean condition1 = pSeed.subtract(qSeed).abs().compareTo(
                        diffSquered) == 1;
                boolean condition2 = p.subtract(q).abs().compareTo(
                        diffSquered) == 1;

                if (condition1 && condition2) {
                    // params is zeroed only after both primes are accepted, because every q
                    // attempt still reads it.
                    params.clear();

                    return new BigInteger[]{p, q};
                }
            }
        }
    }

    BigInteger[] generateRsaComponents(int nlen, BigInteger e) {

        BigInteger[] rsaParams;
        BigInteger phy;
        BigInteger d;
        while (true) {

            // Each retry regenerates both primes. Every prime was chosen with gcd(x - 1, e) = 1,
            // so e is coprime to (p - 1)(q - 1) and the modInverse below returns instead of
            // throwing.
            rsaParams = generateRsaPrimes(nlen, e);

            // (p - 1)(q - 1)
            phy = rsaParams[0].subtract(BigInteger.ONE).multiply(rsaParams[1].subtract(BigInteger.ONE));

            // e^(-1) mod phy
            d = e.modInverse(phy);

            // d must be longer than nlen / 2 bits
            if (d.bitLength() > nlen / 2) {

                // A d of at most nlen/2 bits sends the loop back to generate new p and q.
                break;
            }
        }

        // The order {n, d, phi} is what encodeKeyShare's parameter positions rely on.
        return new BigInteger[]{rsaParams[0].multiply(rsaParams[1]), d, phy}; // n, d, phi
    }
    
    /**
     * Mutable holder of the per-size search settings, shared by every prime search within one
     * generateRsaPrimes call and cleared when it succeeds.
     */
    public static class GenerationParams {

        public int nlen;
        public BigInteger e;
        public int securityStrength;
        public int xP1PrimLen;
        public int xP1PrimPrimLen;
        public int xP2Len;
        public int mrIterations;

        public GenerationParams(int nlen, BigInteger e) {
            
            if (nlen != 2048 && nlen != 3072) {

                throw new CryptoRuntimeException(107,
                        "Only 2048 and 3072 are supported!");
            }
            this.nlen = nlen;
            this.e = e;

            this.securityStrength = securityStrengthFor(nlen);
            // For 2048 the auxiliary primes are 416, 160 and 416 bits, for 3072 they are 640, 192
            // and 640, which keeps their total below the bound checked in
            // findPrimeFromAuxiliaryPrimes.
            this.xP1PrimLen = (nlen == 2048) ? 416 : 640; // bitLength
            this.xP1PrimPrimLen = (nlen == 2048) ? 160 : 192; // bitLength
            this.xP2Len = (nlen == 2048) ? 416 : 640; // bitLength
            // More Miller-Rabin rounds are used for the larger modulus.
            this.mrIterations = (nlen == 2048) ? 56 : 64; // Miller-Rabin rounds
        }

        protected static int securityStrengthFor(int nlen) {
            // Any nlen other than 2048 gives 128, and the constructor only lets 2048 and 3072
            // through.
            return (nlen == 2048) ? 112 : 128;
        }
        
        /**
         * Leaves only zero and null values, so the object must not be passed to another prime
         * search afterwards.
         */
        public void clear() {
            
            nlen = 0;
            e = null;
            securityStrength = 0;
            xP1PrimLen = 0;
            xP1PrimPrimLen = 0;
            xP2Len = 0;
            mrIterations = 0;
        }
    }
}
