package ee.talrolor.smartid.cryptolib.util;

import android.text.TextUtils;

import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.dto.ValuePair;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigInteger;

/**
 * Helper class providing preflight checks and data transformations.
 */
public class Util {

    /**
     * Private constructor: this class holds only static helpers.
     */
    private Util() {
    }

    /**
     * Silently closes given closable.
     *
     * @param closeable closable instance to be closed, may be null
     */
    public static void closeClosable(Closeable closeable) {
        // Null is accepted, so a resource that may never have been opened can be passed without a
        // check.
        if (closeable == null) {
            return;
        }

        // An IOException from close is swallowed, so the caller never learns that closing failed.
        try {
            closeable.close();
        } catch (IOException e) {
            // Ignore.
        }
    }

    /**
     * Creates '0' and '1' character sequence from given boolean array
     *
     * @param array      - The array of booleans to be converted into String sequence.
     * @param startIndex - Inclusive array startIndex to start taking values from
     * @param length     - Number of values to take
     * @param breakOnEndIndexBeyondArrayEnd - if endIndex points after end of array - whether to return null or partial substring
     * @return - the String sequence of 0 and 1 characters.
     */
    public static String createStringSequenceFromBooleanArray(boolean[] array, int startIndex, int length, boolean breakOnEndIndexBeyondArrayEnd) {
        // Returns null rather than an empty string in these cases: a null or empty array, a start
        // at or past the end, or zero length.
        if (array == null) return null;
        if (array.length == 0) return null;
        int endIndex = startIndex + length;

        if (startIndex >= array.length) return null;
        if (endIndex == startIndex) return null;
        if (breakOnEndIndexBeyondArrayEnd && endIndex > array.length) return null;

        StringBuilder o = new StringBuilder();
        // With the flag false, the range is cut at the array end. For an array of 5, start 3 and
        // length 4, only indices 3 and 4 are read, giving two characters such as "10".
        for (int i = startIndex; i < endIndex && i < array.length; i++) {
            o.append(array[i] ? "1" : "0");
        }
        return o.toString();
    }

    /**
     * Every check in this class throws CryptoRuntimeException with code 100 and the caller's
     * message. TextUtils.isEmpty fails both null and "".
     */
    public static void throwIfEmpty(final String s, final String message) throws CryptoRuntimeException {
        if (TextUtils.isEmpty(s)) {
            throw new CryptoRuntimeException(100, message);
        }
    }

    /**
     * Checks if provided instance is null.
     *
     * @param o        - Instance which should not be null.
     * @param errorMsg - Error message in case provided instance is null.
     */
    public static void throwIfNull(BigInteger o, String errorMsg) throws CryptoRuntimeException {
        if (o == null) throw new CryptoRuntimeException(100, errorMsg);
    }

    public static void throwIfNull(final Type type, final String msg) throws CryptoRuntimeException {
        if (type == null)
            throw new CryptoRuntimeException(100, msg);
    }

    /**
     * Both null and zero-length arrays fail this check.
     */
    public static void throwIfEmpty(final byte[] bytes, final String msg) throws CryptoRuntimeException {
        if (bytes == null || bytes.length == 0)
            throw new CryptoRuntimeException(100, msg);
    }

    public static void throwIfNull(final Serializable serializable, final String msg) throws CryptoRuntimeException {
        if (serializable == null)
            throw new CryptoRuntimeException(100, msg);
    }

    public static void throwIfNull(final Closeable closeable, final String msg) throws CryptoRuntimeException {
        if (closeable == null)
            throw new CryptoRuntimeException(100, msg);
    }

    public static void throwIfEmpty(final ValuePair[] valuePairs, final String msg) throws CryptoRuntimeException {
        if (valuePairs == null || valuePairs.length == 0)
            throw new CryptoRuntimeException(100, msg);
    }
}
