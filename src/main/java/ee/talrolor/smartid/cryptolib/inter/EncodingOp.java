package ee.talrolor.smartid.cryptolib.inter;

import java.io.InputStream;
import java.math.BigInteger;

/**
 * Defines interface to data encoding operations.
 */
public interface EncodingOp {
    /**
     * Method converts Base64 encoded octet string to nonnegative integer.
     *
     * @param osBytes Octet string in Base64 encoded string format.
     *
     * @return Nonnegative integer representation of octet string of bytes.
     */
    BigInteger decodeDecimalFromBase64(String osBytes);

    /**
     * Method decodes Base64 encoded octet string to bytes.
     *
     * @param osEncoded Octet string in Base64 encoded string format.
     *
     * @return Decoded bytes.
     */
    byte[] decodeBytesFromBase64(String osEncoded);

    /**
     * Method takes the input integer and returns an octet string of given length.
     *
     * @param input                  Input integer which is converted to
     *                               octets.
     * @param outputLengthInOctets Fixed length of octet stream to which OS should
     *                               be converted.
     *
     * @return Octet string in fixed length representation.
     */
    byte[] encodeI2OSP(BigInteger input, int outputLengthInOctets);

    /**
     * Encodes a (big) integer into the minimum number of octets.
     *
     * @param n Positive big integer to be converted to an octet string.
     *
     * @return Octet string of minimum length (possibly one octet).
     */
    byte[] encodePositiveBigIntegerAsBytes(BigInteger n);

    /**
     * Encodes given BigInteger in Base64.
     *
     * @param n Positive (or zero) big integer to be encoded in base 64.
     *
     * @return Base64 encoded big integer.
     */
    String encodeDecimalToBase64(BigInteger n);

    /**
     * Encodes given bytes in Base64.
     *
     * @param os Octet string to be encoded.
     *
     * @return Base64 encoded octet string.
     */
    String encodeBytesToBase64(byte[] os);

    /**
     * Reads header from JSON Web Signature (JWS).
     *
     * @param serializedJWS Serialized JSON Web Signature received as text.
     *
     * @return Decoded JWS header in JSON format
     */
    String parseAndExtractHeaderFromJWS(String serializedJWS);

    /**
     * Reads payload from JSON Web Signature (JWS).
     *
     * @param serializedJWS Serialized JSON Web Signature received as text.
     *
     * @return Decoded payload in JSON format.
     */
    String parseAndExtractPayloadFromJWS(String serializedJWS);

    /**
     * Digests given data using provided algorithm.
     *
     * @param dataToBeDigested Data which will be hashed
     * @param algorithm        Name of digest algorithm (SHA1, SHA256, etc)
     *
     * @return Encoded digest
     */
    String digestAndEncodeToBase64(byte[] dataToBeDigested, String algorithm);

    /**
     * Digests given data using provided algorithm.
     *
     * @param dataToBeDigested Data which will be hashed
     * @param algorithm        Name of digest algorithm (SHA1, SHA256, etc)
     *
     * @return Encoded digest
     */
    String digestAndEncodeToBase64(Object dataToBeDigested, String algorithm);

    /**
     * Digests given stream using provided algorithm and encodes
     * the result in base64.
     *
     * @param dataToBeDigested Stream which will be hashed
     * @param algorithm        Name of digest algorithm (SHA1, SHA256, etc)
     *
     * @return Base64 encoded digest
     */
    String digestAndEncodeToBase64(InputStream dataToBeDigested, String algorithm);

    /**
     * Method takes octet string and adds zeros before it in
     * order to extend its length to given size.
     *
     * @param input Octet string which will be expanded.
     * @param size  Final size of expanded octet stream.
     *
     * @return Expanded octet stream
     */
    byte[] padToSize(byte[] input, int size);
}
