/*
 * Supplies what service state handling reads: the context, storage ids, app and device details,
 * timing settings, PRNG test settings and preferred KTK public keys per account.
 */
package ee.talrolor.smartid.tse.inter;

import android.content.Context;

import ee.talrolor.smartid.tse.dto.KTKPublicKey;

/**
 * Resource access required by Service state locking
 * <p/>
 */
public interface ResourceAccess {

    Context getApplicationContext();

    String getFreshnessTokenId(String keyId);

    String getKeyStateIdByKeyId(String keyId);

    String getKeyStateMetaIdByKeyStateId(String keyStateId);

    String getPasswordStorageId();

    boolean isDeviceRegistrationDone();

    String getAppInstanceStorageId();

    String getAppVersion();

    String getPlatform();

    String getDeviceFingerPrint();

    String getLibraryVersion();

    String loadString(String key);

    String getEncryptedKeysStorageId();

    void setHammerTimeEventTimestamp();

    long getLastHammerTimeEventTimestamp();

    long getMinInteractiveRequestDelay();

    /**
     * Takes the retry iteration count, so the delay returned can differ from one attempt to the
     * next.
     */
    long getAutomaticRequestRetryDelay(int iterationCount);

    /**
     * The loop count and the suppress-failure flag are the two PRNG test settings offered here.
     */
    int getPRNGTestLoopCount();

    boolean getPRNGTestSuppressFailure();

    String getLastPRNGTestResultStorageId();

    KTKPublicKey getPreferredSZKTKPublicKey(String accountUUID);

    long getRefreshCloneDetectionInterval();
}
