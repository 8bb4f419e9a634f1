/*
 * Wraps hashing, Base64 and big-integer byte conversions behind EncodingOp, and parses JWS strings
 * with Nimbus JOSE. The three digest overloads converge: the object overload serializes into a
 * byte array and calls the byte-array overload, and each digest ends in encodeBytesToBase64.
 * encodeDecimalToBase64 and encodeI2OSP both build on encodePositiveBigIntegerAsBytes, and
 * encodeI2OSP then left-pads through padToSize. The class holds no state, and failures raised here
 * are CryptoRuntimeException with a numeric code (117, 118, 122 or 123).
 */
package ee.talrolor.smartid.cryptolib.impl;

import ee.talrolor.smartid.cryptolib.CryptoLib;
import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.inter.EncodingOp;
import ee.talrolor.smartid.cryptolib.util.Util;

import com.nimbusds.jose.Header;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Base64;

/**
 * The implementation of {@link EncodingOp}.
 */
public final class EncodingOpImpl implements EncodingOp {

    /**
     * {@inheritDoc}
     */
    @Override
    public String digestAndEncodeToBase64(InputStream inputStream, String algorithmName) {

        // The caller's stream is closed in the finally block whatever the outcome, so it cannot be
        // read again after this call.
        Util.throwIfNull(inputStream, "Parameter inputStream can't be null!");
        Util.throwIfEmpty(algorithmName, "Parameter algorithmName can't be null or empty!");

        DigestInputStream digestIS = null;
        MessageDigest md = null;
        try {

            md = MessageDigest.getInstance(algorithmName);
            digestIS = new DigestInputStream(inputStream, md);
            // The buffer size only changes how many reads are made, not the hash, since
            // DigestInputStream updates md with every byte read.
            byte[] buffer = new byte[2048];

            // reading the stream through feeds the digest
            while (digestIS.read(buffer) != -1) {
            }

        } catch (Exception e) {

            // Any failure, such as an unknown algorithm name or an I/O error mid-read, is reported
            // as code 123 carrying only the original message.
            throw new CryptoRuntimeException(123, e.getMessage());
        } finally {

            Util.closeClosable(digestIS);
            Util.closeClosable(inputStream);
        }

        // md is non-null here because every earlier failure has already thrown.
        return encodeBytesToBase64(md.digest());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String digestAndEncodeToBase64(byte[] inArray, String algorithmName) {

        Util.throwIfNull(inArray, "Parameter data can't be null!");
        Util.throwIfEmpty(algorithmName, "Parameter algorithmName can't be null or empty!");

        MessageDigest md = null;
        try {

            // An unknown algorithm name becomes code 123; an empty array is accepted and yields
            // the digest of zero bytes.
            md = MessageDigest.getInstance(algorithmName);
            md.update(inArray);
        } catch (Exception e) {

            throw new CryptoRuntimeException(123, e.getMessage());
        }

        return encodeBytesToBase64(md.digest());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String digestAndEncodeToBase64(Object o, String algorithmName) {

        if (o == null) {

            // Null is rejected with code 100 here rather than through Util as in the other
            // overloads.
            throw new CryptoRuntimeException(100, "Object o can't be null!");
        }
        Util.throwIfEmpty(algorithmName, "Parameter algorithmName can't be empty or null!");

        ByteArrayOutputStream bos = null;
        ObjectOutputStream out = null;
        String encodedData;

        try {

            bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            // Java serialization needs o and everything it references to be Serializable;
            // otherwise writeObject throws and the failure is reported as code 123.
            out.writeObject(o);
            // The bytes collected in bos are hashed via the byte-array overload; its
            // CryptoRuntimeException passes through the next catch unchanged instead of being
            // rewrapped as code 123.
            encodedData = digestAndEncodeToBase64(bos.toByteArray(), algorithmName);
        } catch (CryptoRuntimeException e) {

            throw e;
        } catch (Exception e) {

            throw new CryptoRuntimeException(123, e.getMessage());
        } finally {

            Util.closeClosable(bos);
            Util.closeClosable(out);
        }

        return encodedData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String encodeBytesToBase64(byte[] inArray) {

        Util.throwIfNull(inArray, "The value can't be null!");

        // Base64.encode returns ASCII bytes, which are turned into a String with
        // CryptoLib.DEFAULT_ENCODING; an empty array gives an empty string.
        return new String(Base64.encode(inArray), CryptoLib.DEFAULT_ENCODING);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] decodeBytesFromBase64(String base64Input) {

        // Empty input is rejected up front; malformed Base64 makes the decoder throw, and that
        // exception is not wrapped here.
        Util.throwIfEmpty(base64Input, "Input can't be null!");

        return Base64.decode(base64Input);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] encodePositiveBigIntegerAsBytes(BigInteger candidate) {

        Util.throwIfNull(candidate, "Candidate can't be null!");

        // toByteArray is minimal two's complement, so a positive value whose top bit is set gets
        // one leading 0x00 sign byte, e.g. 255 gives [0x00, 0xFF].
        byte[] inputAsByteArray = candidate.toByteArray();
        // Only that single sign byte is dropped, so 255 becomes [0xFF]; zero stays [0x00] because
        // the length guard keeps one-byte arrays.
        if (inputAsByteArray != null && inputAsByteArray.length > 1 &&
                inputAsByteArray[0] == (byte) 0) {

            inputAsByteArray = Arrays.copyOfRange(inputAsByteArray, 1, inputAsByteArray.length);
        }

        return inputAsByteArray;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String encodeDecimalToBase64(BigInteger candidate) {
        Util.throwIfNull(candidate, "Input can't be null!");

        return new String(Base64.encode(encodePositiveBigIntegerAsBytes(candidate)),
                CryptoLib.DEFAULT_ENCODING);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BigInteger decodeDecimalFromBase64(String base64Input) {
        Util.throwIfEmpty(base64Input, "Input can't be null!");

        // Signum 1 reads the bytes as an unsigned magnitude, undoing encodeDecimalToBase64 for
        // non-negative values: [0xFF] decodes to 255, not -1.
        return new BigInteger(1, Base64.decode(base64Input));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String parseAndExtractPayloadFromJWS(String jws) {

        Util.throwIfEmpty(jws, "The parameter jws can't be empty!");

        Payload res;
        try {

            // parse throws on malformed input, which the catch below turns into code 122.
            res = JWSObject.parse(jws).getPayload();

            if (res == null) {

                throw new CryptoRuntimeException(122, "Payload is missing!");
            }

            return res.toString();
        } catch (Exception e) {

            // Every exception, including the missing-payload one thrown above, ends as code 122
            // with the original message.
            throw new CryptoRuntimeException(122, e.getMessage());
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] padToSize(byte[] input, int expectedSize) {

        Util.throwIfNull(input, "The Input array can't be null!");
        if (expectedSize < 0) {

            throw new CryptoRuntimeException(118,
                    "The expectedSize value " + expectedSize + " can't be negative!");
        }

        int length = input.length;
        // Shorter input is left-padded with zero bytes, keeping its big-endian value: [0x01, 0x02]
        // with expectedSize 4 becomes [0x00, 0x00, 0x01, 0x02].
        if (length < expectedSize) {

            byte[] result = new byte[expectedSize - input.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = 0;
            }

            byte[] returnBytes = new byte[input.length + result.length];
            System.arraycopy(result, 0, returnBytes, 0, result.length);
            System.arraycopy(input, 0, returnBytes, result.length, input.length);

            return returnBytes;
        } else {

            if (length > expectedSize) {

                throw new CryptoRuntimeException(
                        117, "Input size " + length +
                        " is larger than expected size " + expectedSize);
            }
        }

        // When the length already equals expectedSize the same array instance is returned, not a
        // copy.
        return input;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] encodeI2OSP(BigInteger x, int xLen) {

        Util.throwIfNull(x, "The integer x can't be null!");
        // x must be non-negative and fit in xLen bytes, i.e. x < 256^xLen; for example xLen 2
        // accepts values up to 65535.
        if (x.compareTo(BigInteger.ZERO) == -1) {

            throw new CryptoRuntimeException(118,
                    "The integer x needs to be non-negative - " + x);
        }

        if (xLen < 0) {

            throw new CryptoRuntimeException(118,
                    "The length xLen of the resulting octet string can't be negative - " + xLen);
        }

        // For x > 0 this bound also keeps the stripped bytes from encodePositiveBigIntegerAsBytes
        // no longer than xLen, so padToSize will not raise code 117.
        if (x.compareTo(new BigInteger("256").pow(xLen)) >= 0) {

            throw new CryptoRuntimeException(117,
                    "Integer too large - " + x.bitLength() / 8 + " bytes > " + xLen + " bytes");
        }

        // Example: x = 258, xLen = 4 gives bytes [0x01, 0x02], padded to [0x00, 0x00, 0x01, 0x02].
        return padToSize(encodePositiveBigIntegerAsBytes(x), xLen);
    }

    /**
     * Prevents cloning.
     */
    @Override
    protected final Object clone() throws CloneNotSupportedException {

        throw new CloneNotSupportedException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String parseAndExtractHeaderFromJWS(String jws) {

        Util.throwIfEmpty(jws, "The parameter jws can't be empty!");

        Header res;
        try {

            // Same flow as parseAndExtractPayloadFromJWS, but returns the header's string form.
            res = JWSObject.parse(jws).getHeader();

            if (res == null) {

                throw new CryptoRuntimeException(122, "Payload is missing!");
            }

            return res.toString();
        } catch (Exception e) {

            // Parse errors and the null check above both end as code 122 with the original
            // message.
            throw new CryptoRuntimeException(122, e.getMessage());
        }
    }
}
