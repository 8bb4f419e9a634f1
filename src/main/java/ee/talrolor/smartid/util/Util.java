/*
 * Static helpers that return false, 0, null or a fallback on bad input rather than throwing,
 * logging failures through Log. They cover null- and empty-tolerant string and array comparison,
 * wake-lock handling, stack-trace and array formatting, random ranges, package lookups (version,
 * signing certificate digests) and SHA-1 hashing. The key-lock checks over ServiceAccountKeyStatus
 * build on one another: getKeyLockRemainingDuration and isKeyLocked both start from
 * isKeyLockedPermanently.
 */
package ee.talrolor.smartid.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.PowerManager;
import android.text.TextUtils;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.cryptolib.CryptoLib;
import ee.talrolor.smartid.dto.jsonrpc.ServiceAccountKeyStatus;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCResponse;
import ee.talrolor.smartid.tse.inter.Validatable;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.bouncycastle.crypto.digests.SHA1Digest;

import retrofit2.Response;

public class Util {
    private Util() {
    }

    /**
     * A null wake lock is only logged as a warning and nothing is acquired. Otherwise
     * acquire(timeout) holds it until release or until timeout milliseconds pass, with its state
     * logged before and after.
     */
    public static void acquireWakeLock(PowerManager.WakeLock wakeLock, long timeout) {
        if (wakeLock == null) {
            Log.getInstance(Util.class).w("wakeLock: trying to take a NULL wakelock!");
        } else {
            Log.getInstance(Util.class).d("acquireWakeLock (before): " + wakeLock);
            wakeLock.acquire(timeout);
            Log.getInstance(Util.class).d("acquireWakeLock (after): " + wakeLock);
        }

    }

    /**
     * The separator goes in only when sb already has content, so no leading separator appears;
     * e.g. "a" then "b" with ", " gives "a, b". A null sb or empty text leaves sb unchanged, and
     * an empty separator joins with nothing.
     */
    public static void append(StringBuilder sb, String text, String separator) {
        if (sb != null && !TextUtils.isEmpty(text)) {
            if (sb.length() > 0 && !TextUtils.isEmpty(separator)) {
                sb.append(separator);
            }

            sb.append(text);
        }

    }

    public static boolean arrayEqualsIgnoreOrder(String[] array1, String[] array2) {
        // The same reference, including both null, counts as equal; one null and one not is
        // unequal.
        boolean result = array1 == array2;
        if (!result) {
            if (array1 != null && array2 != null) {
                if (array1.length != array2.length) {
                    return false;
                } else {
                    String[] elements = array1;
                    int elementCount = array1.length;

                    // With equal lengths, this checks only that each element of array1 occurs
                    // somewhere in array2. Duplicate counts are not compared, so {"a","a","b"} and
                    // {"a","b","b"} give true.
                    for (int elementIndex = 0; elementIndex < elementCount; ++elementIndex) {
                        String arrayElement = elements[elementIndex];
                        boolean found = false;
                        String[] candidates = array2;
                        int candidateCount = array2.length;

                        for (int candidateIndex = 0; candidateIndex < candidateCount; ++candidateIndex) {
                            String arrayIterator = candidates[candidateIndex];
                            if (TextUtils.equals(arrayElement, arrayIterator)) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            return false;
                        }
                    }

                    return true;
                }
            } else {
                return false;
            }
        } else {
            return result;
        }
    }

    /**
     * Returns the full stack trace text, or null for a null throwable or if printing fails. The
     * finally block closes the PrintWriter even after the early return.
     */
    public static String toString(Throwable te) {
        PrintWriter pw;
        if (te == null) {
            pw = null;
        } else {
            pw = null;
            String stackTraceStr;
            try {
                StringWriter sw = new StringWriter();
                pw = new PrintWriter(sw);
                te.printStackTrace(pw);
                stackTraceStr = sw.toString();
                return stackTraceStr;
            } catch (Exception e) {
                Log.getInstance(Util.class).e("toString", e);
            } finally {
                closeClosable(pw);
            }

            stackTraceStr = null;
            return stackTraceStr;
        }

        return null;
    }

    public static void closeClosable(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * Substring test; false when either string is null or empty, so an empty textToFind never
     * matches.
     */
    public static boolean contains(String text, String textToFind) {
        return !TextUtils.isEmpty(text) && !TextUtils.isEmpty(textToFind) ? text.contains(textToFind) : false;
    }

    public static boolean containsIgnoreCase(String text, String textToFind) {
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(textToFind)) {
            return text.toLowerCase(Locale.ENGLISH).contains(textToFind.toLowerCase(Locale.ENGLISH));
        }

        return false;
    }

    public static boolean equalsIgnoreCase(String text1, String text2) {
        // TextUtils.equals treats two nulls as equal. Otherwise both must be non-empty and equal
        // after lowercasing with Locale.ENGLISH, which keeps the result independent of the device
        // locale; null against "" is false.
        if (!TextUtils.equals(text1, text2)) {
            return !TextUtils.isEmpty(text1) && !TextUtils.isEmpty(text2) ? text1.toLowerCase(Locale.ENGLISH).equals(text2.toLowerCase(Locale.ENGLISH)) : false;
        }

        return true;
    }

    public static int generateRandomIntegerFromRange(Random rnd, int minVal, int maxVal) {
        if (minVal < 0) {
            throw new IllegalArgumentException("generateRandomIntegerFromRange: Minimum value (" + minVal + ") has to be a 0 or a positive integer!");
        } else if (maxVal <= 0) {
            throw new IllegalArgumentException("generateRandomIntegerFromRange: Maximum value (" + maxVal + ") has to be a positive integer!");
        } else if (minVal > maxVal) {
            throw new IllegalArgumentException("generateRandomIntegerFromRange: Minimum value (" + minVal + ") can't be larger than the maximum value (" + maxVal + ")");
        } else {
            // nextInt(n) yields 0..n-1, so adding minVal gives minVal..maxVal inclusive; e.g. 3
            // and 5 give nextInt(3) + 3, i.e. 3, 4 or 5. With minVal 0 and maxVal
            // Integer.MAX_VALUE the bound overflows to Integer.MIN_VALUE and nextInt throws
            // IllegalArgumentException.
            return rnd.nextInt(maxVal - minVal + 1) + minVal;
        }
    }

    public static String generateUUID() {
        return ee.talrolor.smartid.tse.util.Util.generateUUID();
    }

    @SuppressLint("PackageManagerGetSignatures")
    public static String[] getApkCertificateDigestSha256Base64(Context context, CryptoLib cryptoLib) {
        // Stays null when context or cryptoLib is null. A failed package lookup and a package
        // without signatures also return null.
        String[] certificateDigestSha256Base64Array = null;
        if (context != null && cryptoLib != null) {
            PackageManager packageManager = context.getPackageManager();

            PackageInfo packageInfo;
            try {
                // Flag 64 is PackageManager.GET_SIGNATURES, which makes packageInfo.signatures
                // filled in.
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 64);
            } catch (PackageManager.NameNotFoundException e) {
                Log.getInstance(Util.class).e("getApkCertificateDigestSha256Base64", e);
                return null;
            }

            Signature[] signatures = packageInfo.signatures;
            if (signatures != null && signatures.length >= 1) {
                ArrayList<String> certificateDigestSha256Base64List = new ArrayList<>();
                Signature[] signatureArray = signatures;
                int signatureCount = signatures.length;

                // cryptoLib SHA-256 hashes and Base64-encodes each non-null signature's bytes. A
                // signature that fails is logged and skipped, so the result can be shorter than
                // signatures or even empty.
                for (int signatureIndex = 0; signatureIndex < signatureCount; ++signatureIndex) {
                    Signature signature = signatureArray[signatureIndex];
                    if (signature != null) {
                        try {
                            String certificateDigestSha256Base64 = cryptoLib.digestAndEncodeToBase64(signature.toByteArray(), "SHA-256");
                            certificateDigestSha256Base64List.add(certificateDigestSha256Base64);
                        } catch (Exception e) {
                            Log.getInstance(Util.class).e("getApkCertificateDigestSha256Base64", e);
                        }
                    }
                }

                certificateDigestSha256Base64Array = new String[certificateDigestSha256Base64List.size()];
                return certificateDigestSha256Base64List.toArray(certificateDigestSha256Base64Array);
            } else {
                return null;
            }
        } else {
            return certificateDigestSha256Base64Array;
        }
    }

    public static String getApkDigestSha256(Context context, CryptoLib cryptoLib) {
        return ee.talrolor.smartid.tse.util.Util.getApkDigestSha256(context, cryptoLib);
    }

    public static int getAppVersionCode(Context context) {
        // Returns 0 for a null context or when the package lookup fails.
        int appVersionCode = 0;
        if (context == null) {
            return appVersionCode;
        } else {
            try {
                appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.getInstance(Util.class).e("getAppVersionCode", e);
            }

            return appVersionCode;
        }
    }

    /**
     * A null context gives null. A failed lookup or an empty versionName falls back to the text_na
     * string resource.
     */
    public static String getAppVersionName(Context context) {
        if (context == null) {
            return null;
        } else {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (!TextUtils.isEmpty(pInfo.versionName)) {
                    return pInfo.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.getInstance(Util.class).e("getAppVersionName", e);
                return context.getString(R.string.text_na);
            }

            return context.getString(R.string.text_na);
        }
    }

    /**
     * Counts bytes of the UTF-8 encoding, not chars: "é" is 1 char but 2 bytes. Null or empty
     * gives 0, and if UTF-8 were unsupported it falls back to the char count.
     */
    public static int getByteCountInUTF8(String text) {
        if (text != null && !TextUtils.isEmpty(text)) {
            try {
                return text.getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException e) {
                Log.getInstance(Util.class).e("getByteCountInUTF8", e);
                return text.length();
            }
        } else {
            return 0;
        }
    }

    /**
     * Uses BouncyCastle's SHA1Digest, giving getDigestSize() bytes (20); a null data array throws
     * NullPointerException at data.length.
     */
    public static byte[] getSHA1DigestOf(byte[]data){
        SHA1Digest digestDevice = new SHA1Digest();
        digestDevice.update(data, 0, data.length);
        byte[] result = new byte[digestDevice.getDigestSize()];
        digestDevice.doFinal(result, 0);
        return result;
    }

    /**
     * -1 marks a permanent lock. While isKeyLocked holds, the result is lock start +
     * lockDurationSec*1000 + 1 - now, floored at 0; e.g. locked at 10000 ms for 30 s, now 25000
     * gives 15001. The +1 matches isKeyLocked's inclusive end, so at now 40000 1 ms remains.
     * Missing lock info counts as 0 s, and a null keyStatus yields 0.
     */
    public static long getKeyLockRemainingDuration(ServiceAccountKeyStatus keyStatus, long keyLockedTimeMillis, long currentTimeMillis) {
        if (isKeyLockedPermanently(keyStatus)) {
            return -1L;
        } else {
            return isKeyLocked(keyStatus, keyLockedTimeMillis, currentTimeMillis) ? Math.max(0L, keyLockedTimeMillis + (keyStatus.getLockInfo() != null ? keyStatus.getLockInfo().getLockDurationSec() : 0) * 1000L + 1L - currentTimeMillis) : 0L;
        }
    }

    /**
     * Matches "false" case-insensitively; any other text, including null or empty, gives false, so
     * this is not the negation of isBooleanTrueStringCaseInsensitive.
     */
    public static boolean isBooleanFalseStringCaseInsensitive(String booleanAsString) {
        return !TextUtils.isEmpty(booleanAsString) && booleanAsString.equalsIgnoreCase("false");
    }

    public static boolean isBooleanTrueStringCaseInsensitive(String booleanAsString) {
        return !TextUtils.isEmpty(booleanAsString) && booleanAsString.equalsIgnoreCase("true");
    }

    /**
     * A permanent lock always counts as locked. A timed lock needs status LOCKED, a non-negative
     * lock start and lock start + duration >= now; e.g. 10000 ms + 30 s is locked at now 40000 but
     * not at 40001. A negative keyLockedTimeMillis means not locked.
     */
    public static boolean isKeyLocked(ServiceAccountKeyStatus keyStatus, long keyLockedTimeMillis, long currentTimeMillis) {
        if (keyStatus == null) {
            return false;
        } else {
            return isKeyLockedPermanently(keyStatus) ? true : TextUtils.equals(keyStatus.getStatus(), "LOCKED") && keyLockedTimeMillis >= 0L && keyLockedTimeMillis + (keyStatus.getLockInfo() != null ? keyStatus.getLockInfo().getLockDurationSec() : 0) * 1000L >= currentTimeMillis;
        }
    }

    /**
     * REVOKED or EXPIRED is always permanent. LOCKED is permanent only when lock info exists and
     * pinAttemptsLeftInTotal is 0 or less. Any other status, or LOCKED without lock info, is not
     * permanent.
     */
    public static boolean isKeyLockedPermanently(ServiceAccountKeyStatus keyStatus) {
        if (keyStatus == null) {
            return false;
        } else {
            return !TextUtils.equals(keyStatus.getStatus(), "REVOKED") && !TextUtils.equals(keyStatus.getStatus(), "EXPIRED") ? TextUtils.equals(keyStatus.getStatus(), "LOCKED") && keyStatus.getLockInfo() != null && keyStatus.getLockInfo().getPinAttemptsLeftInTotal() <= 0 : true;
        }
    }

    /**
     * Releases only a held lock, logging before and after. A null or unheld lock is logged as a
     * warning; the IOException is thrown and caught so the log carries the caller's stack trace.
     * Any exception from release is logged, not rethrown.
     */
    public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                Log.getInstance(Util.class).d("releaseWakeLock (before): " + wakeLock);
                wakeLock.release();
                Log.getInstance(Util.class).d("releaseWakeLock (after): " + wakeLock);
            } else {
                try {
                    throw new IOException("releaseWakeLock: trying to release a NULL wakelock!");
                } catch (IOException ioe) {
                    Log.getInstance(Util.class).w("releaseWakeLock: trying to release a NULL wakelock!", ioe);
                }
            }
        } catch (Exception e) {
            Log.getInstance(Util.class).e("releaseWakeLock", e);
        }

    }

    /**
     * True only when the response, its body and the body's result are all non-null and the result
     * reports itself valid through Validatable.isValid.
     */
    public static <T extends Validatable> boolean validateResponse(Response<RPCResponse<T>> response) {
        return response != null && response.body() != null && response.body().getResult() != null && response.body().getResult().isValid();
    }

    /**
     * Matches substrings of each element, not whole values: {"AUTHENTICATION"} contains "AUTH".
     * With ignoreCase true an element matches if the case-insensitive or the case-sensitive test
     * passes; with false only the case-sensitive test runs. A null or empty array or textToFind
     * gives false.
     */
    public static boolean contains(String[] stringArray, String textToFind, boolean ignoreCase) {
        if (stringArray != null && stringArray.length != 0 && !TextUtils.isEmpty(textToFind)) {
            String[] texts = stringArray;
            int textCount = stringArray.length;

            for (int textIndex = 0; textIndex < textCount; ++textIndex) {
                String tmpText = texts[textIndex];
                if (ignoreCase && containsIgnoreCase(tmpText, textToFind) || contains(tmpText, textToFind)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * append skips null and empty elements, so {"a", null, "b"} becomes "[a, b]". A null or empty
     * array gives "[]".
     */
    public static String toString(String[] stringArray) {
        if (stringArray != null && stringArray.length != 0) {
            StringBuilder sb = new StringBuilder();
            String[] texts = stringArray;
            int textCount = stringArray.length;

            for (int textIndex = 0; textIndex < textCount; ++textIndex) {
                String s = texts[textIndex];
                append(sb, s, ", ");
            }

            sb.insert(0, "[");
            sb.append("]");
            return sb.toString();
        } else {
            return "[]";
        }
    }
}
