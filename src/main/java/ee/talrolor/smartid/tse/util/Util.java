/*
 * Static helpers used around the TSE code, with no state shared between calls. They tag key-split
 * requests with their trigger source in a Bundle, wrap wake-lock acquire and release with logging,
 * and check base URL and debug flag combinations. They also derive key-lock state and remaining
 * lock time from an AccountKeyStatus, and decode HTTP error bodies into RPCResponse. Most helpers
 * answer null or missing input with false, null or 0 instead of throwing. The lock helpers build
 * on each other: getKeyLockRemainingDuration calls isKeyLockedPermanently and isKeyLocked, and
 * isKeyLocked checks isKeyLockedPermanently first.
 */
package ee.talrolor.smartid.tse.util;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import ee.talrolor.smartid.cryptolib.CryptoLib;
import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.dto.TestResult;
import ee.talrolor.smartid.cryptolib.inter.CryptoOp;
import ee.talrolor.smartid.tse.R;
import ee.talrolor.smartid.tse.dto.KTKPublicKey;
import ee.talrolor.smartid.tse.dto.jsonrpc.AccountKeyStatus;
import ee.talrolor.smartid.tse.dto.jsonrpc.base.RPCResponse;
import ee.talrolor.smartid.tse.inter.Validatable;
import ee.talrolor.smartid.tse.network.TSEAPI;

import com.google.gson.JsonSyntaxException;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class Util {

    /**
     * The source is read from the trigger extra when that key is present, and is otherwise
     * "external". A positive counter overrides both. For example, extras holding "push" with civ
     * at 2 give "internal-blocking-retry". If the key is present with a null value, the result is
     * null unless the counter is positive.
     */
    static String getKeyTriggerSource(Bundle extras, AtomicInteger civ) {
        String source;

        if (extras != null && extras.containsKey("ee.talrolor.smartid.tse.EXTRA_X_SPLIT_KEY_TRIGGER"))
            source = extras.getString("ee.talrolor.smartid.tse.EXTRA_X_SPLIT_KEY_TRIGGER");
        else
            source = "external";

        // special source, key generated not by external event but automatically as unresolved retry
        if (civ != null && civ.intValue() > 0)
            source = "internal-blocking-retry";

        return source;
    }

    /**
     * Stores the source under the same key that getKeyTriggerSource reads, so the two round-trip.
     * A null bundle is returned as null and nothing is stored.
     */
    public static Bundle addXSplitKeyTriggerExtra(Bundle extras, String source) {
        // notify server about source of key split, external or internal retry
        if (extras != null)
            extras.putString("ee.talrolor.smartid.tse.EXTRA_X_SPLIT_KEY_TRIGGER", source);
        return extras;
    }

    /**
     * The argument is passed straight to acquire as a timeout in milliseconds, so the lock lets go
     * by itself after that time if releaseWakeLock is not called first. A null lock is only
     * logged.
     */
    public static void acquireWakeLock(PowerManager.WakeLock wakeLock, long tsRetransmitGap) {
        if (wakeLock == null) {
            Log.getInstance(Util.class).w("wakeLock: trying to take a NULL wakelock!");
            return;
        }

        Log.getInstance(Util.class).d("acquireWakeLock (before): " + wakeLock);
        wakeLock.acquire(tsRetransmitGap);
        Log.getInstance(Util.class).d("acquireWakeLock (after): " + wakeLock);
    }

    /**
     * A null or not-held lock throws an IOException only so a warning is logged with a stack
     * trace. Any exception from release is logged as an error, so this method never throws.
     */
    public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                Log.getInstance(Util.class).d("releaseWakeLock (before): " + wakeLock);
                wakeLock.release();
                Log.getInstance(Util.class).d("releaseWakeLock (after): " + wakeLock);
            } else
                throw new IOException("releaseWakeLock: trying to release a NULL wakelock!");
        } catch (IOException w) {
            // this is just a simple runtime exception for developer, nothing happens with application
            Log.getInstance(Util.class).w("releaseWakeLock: trying to release a NULL wakelock!", w);
        } catch (Exception e) {
            // this is just a simple runtime exception for developer, nothing happens with application
            Log.getInstance(Util.class).e("releaseWakeLock", e);
        }
    }

    public static boolean isHTTPSUrl(String url) {
        // https
        return !TextUtils.isEmpty(url) && url.toLowerCase(Locale.ENGLISH).startsWith("https://");
    }

    /**
     * Validate valid combination of base url and debug param
     * Debug param can only be used with a non-HTTPS base url
     *
     * @param ctx          - context for the error messages
     * @param baseUrl      - url
     * @param debugEnabled - true if debug param and false otherwise
     * @throws IOException exception
     */

    public static void validateBaseUrlParams(Context ctx, String baseUrl, boolean debugEnabled) throws IOException {
        // Together the two checks make HTTPS and debug mutually exclusive. HTTPS without debug
        // passes, and plain HTTP with debug passes. The other two combinations throw, each with
        // its own message resource.
        boolean validBaseUrl = Util.isHTTPSUrl(baseUrl);
        // a non-HTTPS base url is only allowed with debugging enabled
        if (!validBaseUrl && !debugEnabled) {
            throw new IOException(ctx.getString(R.string.err_invalid_base_url_1));
        }

        // an HTTPS base url is not allowed with debugging enabled
        if (validBaseUrl && debugEnabled) {
            throw new IOException(ctx.getString(R.string.err_invalid_base_url_2));
        }
    }

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Both strings are lower-cased with an English locale before the substring test. A null or
     * empty argument on either side gives false, so an empty str is never found, although
     * String.contains would report true.
     */
    public static boolean containsIgnoreCase(String what, String str) {
        return !TextUtils.isEmpty(what) && !TextUtils.isEmpty(str) && what.toLowerCase(Locale.ENGLISH).contains(str.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Case-sensitive counterpart of containsIgnoreCase. Unlike String.contains, an empty str gives
     * false.
     */
    public static boolean contains(String what, String str) {
        return !TextUtils.isEmpty(what) && !TextUtils.isEmpty(str) && what.contains(str);
    }

    /**
     * The chain of null checks lets callers pass a failed or bodyless Retrofit response. Only a
     * present result that reports itself valid gives true.
     */
    public static <T extends Validatable> boolean validateResponse(Response<RPCResponse<T>> resp) {
        return resp != null && resp.body() != null && resp.body().getResult() != null && resp.body().getResult().isValid();
    }

    /**
     * Returns the full printed stack trace, or null for a null throwable or if printing fails. The
     * writer is closed in the finally block either way.
     */
    public static String toString(Throwable throwable) {
        if (throwable == null)
            return null;

        String msg = null;
        PrintWriter pw = null;
        try {
            StringWriter sw = new StringWriter();
            pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            msg = sw.toString();
        } catch (Exception e) {
            Log.getInstance(Util.class).e("toString", e);
        } finally {
            closeClosable(pw);
        }
        return msg;
    }

    /**
     * Close failures are swallowed, so this can be called from finally blocks without hiding
     * another exception.
     */
    public static void closeClosable(Closeable closable) {
        if (closable == null) {
            return;
        }
        try {
            closable.close();
        } catch (Exception ignored) {
        }

    }

    /**
     * Returns -1 for a permanent lock, and 0 when the key is not locked or the lock info is
     * absent. Otherwise it returns the milliseconds left until the temporary lock ends.
     */
    public static long getKeyLockRemainingDuration(AccountKeyStatus keyStatus, long lockedAtMills, long currentTimeMills) {
        if (isKeyLockedPermanently(keyStatus))
            return -1;

        if (!isKeyLocked(keyStatus, lockedAtMills, currentTimeMills))
            return 0;

        if (keyStatus.getLockInfo() == null)
            return 0;

        // Example: locked at 10000 with a 30 s duration and now at 25000 gives 10000 + 30000 + 1 -
        // 25000 = 15001. The extra 1 keeps the result at 1 at the instant the lock ends, which
        // isKeyLocked still counts as locked. Math.max stops the result going negative.
        return Math.max(0, (lockedAtMills + keyStatus.getLockInfo().getLockDurationSec() * 1000L + 1) - currentTimeMills);
    }

    /**
     * REVOKED and EXPIRED are always permanent. LOCKED is permanent only when the lock info
     * reports zero or fewer PIN attempts left in total. Any other status, or a null status object,
     * is not permanent.
     */
    public static boolean isKeyLockedPermanently(AccountKeyStatus keyStatus) {
        if (keyStatus == null)
            return false;

        // locked or permanently locked?
        if (TextUtils.equals(keyStatus.getStatus(), "REVOKED") || TextUtils.equals(keyStatus.getStatus(), "EXPIRED"))
            return true;
        if (TextUtils.equals(keyStatus.getStatus(), "LOCKED")) {
            if (keyStatus.getLockInfo() == null)
                return false;
            else
                return keyStatus.getLockInfo().getPinAttemptsLeftInTotal() <= 0;
        }

        return false;
    }

    /**
     * A temporary lock counts only while lockedAtMills plus the lock duration is at or after the
     * current time, so the final millisecond still counts as locked. A negative lockedAtMills
     * means the lock time is unknown and is treated as unlocked.
     */
    public static boolean isKeyLocked(AccountKeyStatus keyStatus, long lockedAtMills, long currentTimeMills) {
        if (keyStatus == null)
            return false;

        // permanently locked?
        if (isKeyLockedPermanently(keyStatus))
            return true;

        // locked and the lock time range not yet expired?
        if (TextUtils.equals(keyStatus.getStatus(), "LOCKED")) { // blocked?
            if (lockedAtMills < 0)
                return false; // lock time unknown
            if (keyStatus.getLockInfo() == null)
                return false; // no lock info
            if (lockedAtMills + (keyStatus.getLockInfo().getLockDurationSec() * 1000L) >= currentTimeMills) // is lock time range expired?
                return true;
        }

        return false;
    }

    /**
     * Fixes RSA-OAEP key wrapping, A128CBC-HS256 content encryption and the "SERVER" value. The
     * caller's json, value and resp are passed through with the KTK public key and its key id.
     */
    public static String encryptToKTKEncryptedJWE(KTKPublicKey ktk, CryptoOp c, String json, String value, int resp) throws CryptoRuntimeException {
        return c.encryptToKTKEncryptedJWE(json, ktk.getPublicKey(), ktk.getKeyId(), "RSA-OAEP", "A128CBC-HS256", "SERVER", value, resp);
    }

    /**
     * A null or empty array counts as no failure. Otherwise the first result with a positive fail
     * count returns true at once.
     */
    public static boolean isOneOrMorePRNGTestsFailed(TestResult[] testResults) {
        if (testResults == null || testResults.length == 0)
            return false;

        for (TestResult t : testResults) {
            if (t.getFailCount() > 0)
                return true;
        }

        return false;
    }

    /**
     * Compares key sets and values, recursing into nested Bundles. Other values use their own
     * equals, so arrays stored in a bundle compare by identity.
     */
    public static boolean equals(Bundle left, Bundle right) {
        // only one of them is null
        if (left == null && right != null)
            return false;
        if (left != null && right == null)
            return false;
        // both null
        if (left == null)
            return true;
        // check the sizes
        if (left.size() != right.size())
            return false;
        // check if all keys are present
        Set<String> keys = new HashSet<String>();
        // Checking the union of both key sets, with each key required on both sides, catches a key
        // present on only one side even though the sizes already match.
        keys.addAll(left.keySet());
        keys.addAll(right.keySet());
        for (String key : keys) {
            if (!(left.containsKey(key) && right.containsKey(key)))
                return false;

            Object a = left.get(key);
            Object b = right.get(key);

            if (a instanceof Bundle && b instanceof Bundle) {
                if (!equals((Bundle) a, (Bundle) b))
                    return false;
            } else {
                if (a == null && b != null)
                    return false;
                if (a != null && b == null)
                    return false;
                if (a != null) {
                    // null-safe compare
                    if (!a.equals(b))
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * Hashes the whole file at the package code path with SHA-256 through the crypto library and
     * returns the digest in Base64. Any failure is logged and gives null.
     */
    public static String getApkDigestSha256(Context ctx, CryptoLib c) {
        if (ctx == null || c == null)
            return null;

        String path = ctx.getPackageCodePath(); // apk file path
        if (TextUtils.isEmpty(path))
            return null;

        String base64Digest = null;
        try {
            FileInputStream fisExcludePKCS7 = new FileInputStream(path);
            base64Digest = c.digestAndEncodeToBase64(fisExcludePKCS7, "SHA-256");
        } catch (Exception e) {
            Log.getInstance(Util.class).e("getApkDigestSha256", e);
        }
        return base64Digest;
    }

    /**
     * The body is consumed here, so callers cannot read it again. It is parsed with the API Gson
     * configuration. An unreadable, empty or malformed body gives null instead of an exception.
     */
    public static RPCResponse getErrorResponseIfAny(ResponseBody resp) {
        if (resp == null)
            return null;

        String responseString = null;
        try {
            responseString = resp.string();
        } catch (IOException io) {
            Log.getInstance(Util.class).e("getErrorResponseIfAny", io);
        }

        if (TextUtils.isEmpty(responseString))
            return null;

        RPCResponse rpcResponse = null;
        try {
            // decode response string to error object
            rpcResponse = TSEAPI.createGSONBuilderForAPIResponses().create().fromJson(responseString, RPCResponse.class);
        } catch (JsonSyntaxException e) {
            Log.getInstance(Util.class).e("getErrorResponseIfAny", e);
        } catch (Exception e) {
            Log.getInstance(Util.class).e("getErrorResponseIfAny", e);
        }

        return rpcResponse;
    }
}
