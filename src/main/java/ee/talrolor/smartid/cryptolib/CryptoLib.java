/*
 * Single entry point for the library's cryptographic, encoding, key, random, signing and storage
 * operations, implementing six operation interfaces by forwarding each call to a pluggable
 * delegate. Instances come only from newInstance, and each delegate must be installed through its
 * setter or through setAndroidDefaults before use. Any call whose delegate is still null throws
 * CryptoRuntimeException with code 101 and a message naming that delegate. setAndroidDefaults
 * builds one implementation per interface and shares a single encoding implementation among them.
 * The class also publishes fixed names and sizes for JWE headers, keys and random-number tests.
 */
package ee.talrolor.smartid.cryptolib;

import android.content.Context;

import ee.talrolor.smartid.cryptolib.dto.ClientShare;
import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.dto.DiffieHellmanGroup;
import ee.talrolor.smartid.cryptolib.dto.DiffieHellmanKeyPair;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.cryptolib.dto.TestResult;
import ee.talrolor.smartid.cryptolib.dto.ValuePair;
import ee.talrolor.smartid.cryptolib.impl.CryptoOpImpl;
import ee.talrolor.smartid.cryptolib.impl.EncodingOpImpl;
import ee.talrolor.smartid.cryptolib.impl.KeyGenerationOpImpl;
import ee.talrolor.smartid.cryptolib.impl.RandomGenerationOpImpl;
import ee.talrolor.smartid.cryptolib.impl.SigningOpImpl;
import ee.talrolor.smartid.cryptolib.impl.StorageOpImpl;
import ee.talrolor.smartid.cryptolib.inter.CryptoOp;
import ee.talrolor.smartid.cryptolib.inter.EncodingOp;
import ee.talrolor.smartid.cryptolib.inter.KeyGenerationOp;
import ee.talrolor.smartid.cryptolib.inter.RandomGenerationOp;
import ee.talrolor.smartid.cryptolib.inter.SigningOp;
import ee.talrolor.smartid.cryptolib.inter.StorageOp;

import com.nimbusds.jose.JWEObject;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.SecureRandom;

/**
 * Final, with a private constructor and a clone that always throws, so every instance comes from
 * newInstance.
 */
public final class CryptoLib
        implements CryptoOp, EncodingOp, KeyGenerationOp, RandomGenerationOp, SigningOp, StorageOp
{
    /**
     * Charset.forName with UTF-8 cannot fail, because every Java platform must support that
     * charset.
     */
    public static final    Charset DEFAULT_ENCODING                 = Charset.forName( "UTF-8" );
    /**
     * JWE algorithm and content-encoding names, spelled as they appear in JOSE headers.
     */
    public static final    String  JWE_ALGORITHM_NAME_RSA_OAEP      = "RSA-OAEP";
    public static final    String  JWE_ENCODING_NAME_A128CBC_HS256  = "A128CBC-HS256";
    /**
     * Fixed purpose and audience strings; they are exact literals, so any change alters the value
     * that is written or compared.
     */
    public static final    String  JWE_PURPOSE_VALUE_DH             = "DH";
    public static final    String  JWE_PURPOSE_VALUE_CLIENT_SIGNATURE_SHARE = "CLIENTSIGNATURESHARE";
    public static final    String  JWE_PURPOSE_VALUE_CLIENT_2ND_PART = "CLIENT2NDPART";
    public static final    String  JWE_AUDIENCE_VALUE_SERVER        = "SERVER";
    public static final    String  JWE_AUDIENCE_VALUE_CLIENT        = "CLIENT";
    /**
     * The two X_LEN values are the two N_LEN values divided by eight (2048/8 = 256, 3072/8 = 384),
     * so each pairs with one N_LEN counted in bytes.
     */
    public static final    int     JWE_I2OSP_X_LEN_256              = 256;
    public static final    int     JWE_I2OSP_X_LEN_384              = 384;
    public static final    int     N_LEN_2048                       = 2048;
    public static final    int     N_LEN_3072                       = 3072;
    /**
     * Names of the four FIPS 140-1 statistical randomness tests.
     */
    public static final    String  CSPRNG_QUALITY_TEST_MONOBIT      = "FIPS 140-1 Monobit test";
    public static final    String  CSPRNG_QUALITY_TEST_POKER        = "FIPS 140-1 Poker test";
    public static final    String  CSPRNG_QUALITY_TEST_RUNS         = "FIPS 140-1 Runs test";
    public static final    String  CSPRNG_QUALITY_TEST_LONG_RUNS    = "FIPS 140-1 Long Runs test";
    /**
     * One delegate per implemented interface; each stays null until its setter or
     * setAndroidDefaults runs, and every forwarding method checks only its own delegate.
     */
    private                CryptoOp             cryptoOp;
    private                RandomGenerationOp   randomGenerationOp;
    private                EncodingOp           encodingOp;
    private                KeyGenerationOp      keyGenerationOp;
    private                SigningOp            signingOp;
    private                StorageOp            storageOp;

    /**
     * Private so that instances come only from newInstance; all delegates start out null.
     */
    private
    CryptoLib()
    {
    }

    public static
    CryptoLib newInstance()
    {
        // Returns an empty facade; chain setAndroidDefaults(context) or the individual setters
        // before calling any operation, or every call throws code 101.
        return new CryptoLib();
    }

    @Override
    public
    byte[] calculateConcatKDFWithSHA256( DiffieHellmanKeyPair dhKeyPair, BigInteger partnerPublicKey )
    {
        // Hands the local key pair and the partner's public value unchanged to the key generation
        // delegate.
        if ( keyGenerationOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "keyGenerationOpImpl == null" );
        }
        return keyGenerationOp.calculateConcatKDFWithSHA256( dhKeyPair, partnerPublicKey );
    }

    @Override
    protected final
    Object clone() throws CloneNotSupportedException
    {
        // Always throws, so an instance and its delegates can never be copied through clone.
        throw new CloneNotSupportedException();
    }

    @Override
    public
    byte[] decodeBytesFromBase64( final String base64UrlEncoded )
    {
        // Like every forwarding method, this fails fast with code 101 and has no fallback to
        // another delegate.
        if ( encodingOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "encodingOpImpl == null" );
        }
        return encodingOp.decodeBytesFromBase64( base64UrlEncoded );
    }

    @Override
    public
    BigInteger decodeDecimalFromBase64( final String base64UrlEncoded )
            {
        // Uses the same encoding delegate as decodeBytesFromBase64; only the result type differs,
        // a BigInteger instead of raw bytes.
        if ( encodingOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "encodingOpImpl == null" );
        }
        return encodingOp.decodeDecimalFromBase64( base64UrlEncoded );
    }

    @Override
    public
    JWEObject decryptFromTEKEncryptedJWE( final String jwe,
                                    final byte[] tek,
                                    final String audience,
                                    final String expectedFrom,
                                    final String kid )
    {
        // JWE decryption goes to the crypto delegate with the TEK, audience, expected sender and
        // key id passed through unchanged.
        if ( cryptoOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "cryptoOpImpl == null" );
        }
        return cryptoOp.decryptFromTEKEncryptedJWE( jwe, tek, audience, expectedFrom, kid );
    }

    @Override
    public
    BigInteger decryptKey( ClientShare clientShare, String smartIdServerResponseCode )
    {
        // Passes the client share and the server response code to the crypto delegate.
        if ( cryptoOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "cryptoOpImpl == null" );
        }
        return cryptoOp.decryptKey( clientShare, smartIdServerResponseCode );
    }

    @Override
    public
    String digestAndEncodeToBase64( final byte[] bytes, final String hashFunction )
    {
        // The three digestAndEncodeToBase64 overloads, for byte arrays, arbitrary objects and
        // streams, all go to the same encoding delegate with the hash function name as given.
        if ( encodingOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "encodingOpImpl == null" );
        }
        return encodingOp.digestAndEncodeToBase64( bytes, hashFunction );
    }

    @Override
    public
    String digestAndEncodeToBase64( final Object object, final String hashFunction )
    {
        if ( encodingOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "encodingOpImpl == null" );
        }
        return encodingOp.digestAndEncodeToBase64( object, hashFunction );
    }

    @Override
    public
    String encodeBytesToBase64( final byte[] bytesToEncode )
    {
        // Base64 encoding of bytes and of BigIntegers share the encoding delegate, the same one
        // that setAndroidDefaults also gives to the crypto, signing and key implementations.
        if ( encodingOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "encodingOpImpl == null" );
        }
        return encodingOp.encodeBytesToBase64( bytesToEncode );
    }

    @Override
    public
    String encodeDecimalToBase64( final BigInteger decimalToEncode )
    {
        if ( encodingOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "encodingOpImpl == null" );
        }
        return encodingOp.encodeDecimalToBase64( decimalToEncode );
    }

    @Override
    public
    byte[] encodeI2OSP( final BigInteger x, final int xLen )
    {
        // xLen is passed on as is; the JWE_I2OSP_X_LEN constants above are the two sizes this
        // class defines for it.
        if ( encodingOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "encodingOpImpl == null" );
        }
        return encodingOp.encodeI2OSP( x, xLen );
    }

    @Override
    public
    byte[] encodePositiveBigIntegerAsBytes( final BigInteger decimal )
    {
        // The positive-integer encoding is also delegated; this method does not check the sign of
        // the value.
        if ( encodingOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "encodingOpImpl == null" );
        }
        return encodingOp.encodePositiveBigIntegerAsBytes( decimal );
    }

    @Override
    public
    ClientShare encryptKey( BigInteger key, String pin, int rounds )
    {
        // The PIN and round count go straight to the crypto delegate, which returns a ClientShare,
        // the same type that decryptKey and sign accept.
        if ( cryptoOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "cryptoOpImpl == null" );
        }
        return cryptoOp.encryptKey( key, pin, rounds );
    }

    @Override
    public
    String encryptToKTKEncryptedJWE( final String plaintext,
                                     final String verificationCode,
                                     final String audience,
                                     final String purpose,
                                     final String alg,
                                     final String enc,
                                     final String kty,
                                     final int rounds )
    {
        // All eight arguments are forwarded in declaration order; most are Strings, so swapping
        // two here would still compile yet send the wrong values.
        if ( cryptoOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "cryptoOpImpl == null" );
        }
        return cryptoOp.encryptToKTKEncryptedJWE( plaintext,
                                                  verificationCode,
                                                  audience,
                                                  purpose,
                                                  alg,
                                                  enc,
                                                  kty,
                                                  rounds );
    }

    @Override
    public
    String encryptToTEKEncryptedJWE( final String plaintext,
                                     final byte[] tek,
                                     final String audience,
                                     final String sender,
                                     final String kid )
    {
        // Same crypto delegate as the TEK decryption method; plaintext, TEK, audience, sender and
        // key id pass through unchanged.
        if ( cryptoOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "cryptoOpImpl == null" );
        }
        return cryptoOp.encryptToTEKEncryptedJWE( plaintext, tek, audience, sender, kid );
    }

    @Override
    public
    DiffieHellmanKeyPair generateDiffieHellmanKeyPair( DiffieHellmanGroup dhGroup )
    {
        // The DH group choice is left entirely to the key generation delegate.
        if ( keyGenerationOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "keyGenerationOpImpl == null" );
        }
        return keyGenerationOp.generateDiffieHellmanKeyPair( dhGroup );
    }

    @Override
    public
    String[] generatePQAndCreateKeyShare( int pLen, BigInteger dhPrivate )
    {
        // pLen and the DH private value are forwarded to the key generation delegate; the returned
        // array comes back from it untouched.
        if ( keyGenerationOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "keyGenerationOpImpl == null" );
        }
        return keyGenerationOp.generatePQAndCreateKeyShare( pLen, dhPrivate );
    }

    @Override
    public
    byte[] generateRandomNonce()
    {
        // Nonce generation and getRandom both use the random delegate, the same instance
        // setAndroidDefaults gives to key generation.
        if ( randomGenerationOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "randomGenerationOpImpl == null" );
        }
        return randomGenerationOp.generateRandomNonce();
    }

    @Override
    public
    String generateVerificationCode( String jws )
    {
        // Verification codes come from the signing delegate, not the crypto one.
        if ( signingOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "signingOpImpl == null" );
        }
        return signingOp.generateVerificationCode( jws );
    }

    @Override
    public
    SecureRandom getRandom()
    {
        // Hands back whatever SecureRandom the random delegate returns.
        if ( randomGenerationOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "randomGenerationOpImpl == null" );
        }
        return randomGenerationOp.getRandom();
    }

    public
    String getVersion()
    {
        // A fixed literal; it needs no delegate, so it works even before setAndroidDefaults.
        return "10.3.3_RELEASE";
    }

    @Override
    public
    boolean isSignedJWS( final String jws )
    {
        // Returns the crypto delegate's answer; a missing crypto delegate throws rather than
        // returning false.
        if ( cryptoOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "cryptoOpImpl == null" );
        }
        return cryptoOp.isSignedJWS( jws );
    }

    @Override
    public
    byte[] padToSize( final byte[] bytesToPad, final int sizeToPadTo )
    {
        // Padding is left entirely to the encoding delegate, including what happens when the input
        // is already longer than sizeToPadTo.
        if ( encodingOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "encodingOpImpl == null" );
        }
        return encodingOp.padToSize( bytesToPad, sizeToPadTo );
    }

    @Override
    public
    String parseAndExtractHeaderFromJWS( final String jws )
    {
        // JWS header and payload extraction use the encoding delegate, not the crypto one, even
        // though both take a JWS.
        if ( encodingOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "encodingOpImpl == null" );
        }
        return encodingOp.parseAndExtractHeaderFromJWS( jws );
    }

    @Override
    public
    String parseAndExtractPayloadFromJWS( final String jws )
    {
        if ( encodingOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "encodingOpImpl == null" );
        }
        return encodingOp.parseAndExtractPayloadFromJWS( jws );
    }

    @Override
    public
    String readKeyIdFromJOSEJWE( final JWEObject nimbusJoseEncryption )
    {
        // Takes an already parsed Nimbus JWEObject and asks the crypto delegate for its key id.
        if ( cryptoOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "cryptoOpImpl == null" );
        }
        return cryptoOp.readKeyIdFromJOSEJWE( nimbusJoseEncryption );
    }

    @Override
    public
    void removeData( String key ) throws StorageException
    {
        // The storage methods throw CryptoRuntimeException with the message storeImpl == null, not
        // the StorageException they declare, when no storage delegate is set.
        if ( storageOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "storeImpl == null" );
        }
        storageOp.removeData( key );
    }

    @Override
    public
    <T> T retrieveData( final String dataType, final Type typeOfT ) throws CryptoRuntimeException
    {
        if ( storageOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "storeImpl == null" );
        }
        // T is inferred at the call site and is not checked here, so a stored value of another
        // type fails with ClassCastException only where the caller assigns the result.
        return storageOp.retrieveData( dataType, typeOfT );
    }

    public
    CryptoLib setAndroidDefaults( Context context )
    {
        EncodingOpImpl         encodingOpImpl;
        RandomGenerationOpImpl  randomGeneration;
        CryptoOpImpl            cryptoOpImpl;
        StorageOpImpl           storageOpImpl;
        SigningOpImpl           signingOpImpl;
        KeyGenerationOpImpl     keyOperationOpImpl;
        // Encoding and random implementations are built first because the rest take them as
        // constructor arguments: crypto needs encoding, signing needs encoding and crypto, and key
        // generation needs encoding and random. Storage needs only the context.
        encodingOpImpl = new       EncodingOpImpl();
        randomGeneration = new     RandomGenerationOpImpl();
        cryptoOpImpl = new         CryptoOpImpl( encodingOpImpl );
        storageOpImpl = new        StorageOpImpl( context );
        signingOpImpl = new        SigningOpImpl( encodingOpImpl, cryptoOpImpl );
        keyOperationOpImpl = new   KeyGenerationOpImpl( encodingOpImpl, randomGeneration );
        // The setters only assign fields, so their order here does not matter; calling this again
        // replaces every delegate with fresh instances.
        setRandomGenerationOpImpl( randomGeneration );
        setEncodingOpImpl( encodingOpImpl );
        setSigningOpImpl( signingOpImpl );
        setStorageOpImpl( storageOpImpl );
        setKeyGenerationOpImpl( keyOperationOpImpl );
        setCryptoOpImpl( cryptoOpImpl );
        // Returning this allows newInstance().setAndroidDefaults(context) in a single expression.
        return this;
    }

    public
    void setCryptoOpImpl( CryptoOp cryptoOpImpl )
    {
        // Setters accept null, which makes the matching forwarding methods throw code 101 again;
        // each replaces one delegate without touching the others.
        this.cryptoOp = cryptoOpImpl;
    }

    public
    void setEncodingOpImpl( EncodingOp encodingOpImpl )
    {
        this.encodingOp = encodingOpImpl;
    }

    public
    void setKeyGenerationOpImpl( KeyGenerationOp keyOperationOpImpl )
    {
        this.keyGenerationOp = keyOperationOpImpl;
    }

    public
    void setRandomGenerationOpImpl( RandomGenerationOp randomGenerationOpImpl )
    {
        randomGenerationOp = randomGenerationOpImpl;
    }

    public
    void setSigningOpImpl( SigningOp signingOpImpl )
    {
        signingOp = signingOpImpl;
    }

    public
    void setStorageOpImpl( StorageOp storageOpImpl )
    {
        storageOp = storageOpImpl;
    }

    @Override
    public
    String sign( ClientShare clientShare,
                 String jwtPayloadHeader,
                 int rounds,
                 String audience,
                 String sender,
                 String kid )
    {
        // Forwards the client share, JWT payload header, round count, audience, sender and key id
        // to the signing delegate, which setAndroidDefaults builds with the same encoding and
        // crypto instances it installs here.
        if ( signingOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "signingOpImpl == null" );
        }
        return signingOp.sign( clientShare, jwtPayloadHeader, rounds, audience, sender, kid );
    }

    @Override
    public
    void storeData( final String dataType, final Object object ) throws StorageException
    {
        if ( storageOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "storeImpl == null" );
        }
        // Storing goes to the same storage delegate that retrieveData and removeData read from and
        // delete in.
        storageOp.storeData( dataType, object );
    }

    @Override
    public
    TestResult[] testCSPRNGQuality( int numBits )
    {
        // numBits is passed unchanged, and the delegate's TestResult array is returned as is.
        if ( randomGenerationOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "randomGenerationOpImpl == null" );
        }
        return randomGenerationOp.testCSPRNGQuality( numBits );
    }

    @Override
    public
    boolean verifyKTKSignedJWS( final String jws,
                                final String expectedSender,
                                final String expectedAudience,
                                final String expectedPurpose,
                                final String expectedAlgorithm,
                                final String expectedKeyId )
    {
        // Returns the delegate's boolean; a failed verification is not turned into an exception
        // here.
        if ( cryptoOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "cryptoOpImpl == null" );
        }
        return cryptoOp.verifyKTKSignedJWS( jws,
                                            expectedSender,
                                            expectedAudience,
                                            expectedPurpose,
                                            expectedAlgorithm,
                                            expectedKeyId );
    }

    @Override
    public
    boolean verifyKTKSignedJWSAndCheckForRequiredContentValues( String jws,
                                                                String expectedSender,
                                                                String expectedAudience,
                                                                String expectedPurpose,
                                                                String expectedAlgorithm,
                                                                String expectedKeyId,
                                                                ValuePair<String,String>[] expectedValues )
    {
        if ( cryptoOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "cryptoOpImpl == null" );
        }
        // Same expectations as verifyKTKSignedJWS plus the expectedValues pairs, all handed to the
        // crypto delegate untouched.
        return cryptoOp.verifyKTKSignedJWSAndCheckForRequiredContentValues( jws,
                                                                            expectedSender,
                                                                            expectedAudience,
                                                                            expectedPurpose,
                                                                            expectedAlgorithm,
                                                                            expectedKeyId,
                                                                            expectedValues );
    }

    @Override
    public
    String digestAndEncodeToBase64( final InputStream is, final String hashFunction )
    {
        // This method neither reads nor closes the stream; any reading and closing is left to the
        // encoding delegate.
        if ( encodingOp == null )
        {
            throw new CryptoRuntimeException( 101,
                                              "encodingOpImpl == null" );
        }
        return encodingOp.digestAndEncodeToBase64( is, hashFunction );
    }
}
