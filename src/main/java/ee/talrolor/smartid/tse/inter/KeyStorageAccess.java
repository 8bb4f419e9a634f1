/*
 * Declares persistence for keys, key states and key state metadata. Starting a key state operation
 * returns the state and its meta as a pair, and finish and rollback take an operation id together
 * with key and account ids. Freshness tokens are read through consumeFreshnessToken and replaced
 * through updateFreshnessToken. Every method except the five getters declares StorageException.
 */
package ee.talrolor.smartid.tse.inter;

import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.tse.dto.Key;
import ee.talrolor.smartid.tse.dto.KeyState;
import ee.talrolor.smartid.tse.dto.KeyStateMeta;

import androidx.core.util.Pair;

/**
 * Key storage functions access
 */

public interface KeyStorageAccess {

    /**
     * operation is an int code. The remaining arguments are context and payload strings such as
     * time zone, location, PIN and expected code, passed in this fixed positional order.
     */
    Pair<KeyState, KeyStateMeta> startKeyStateOperation(String keyStateId, String keyStateMetaId, int operation,
                                                     String timeZone, String geoLoc, String geoLocAccuracy,
                                                     String challengePayload, String signedSZPayload,
                                                     String pin, String displayText, String expectedCode, String keyId) throws StorageException;

    void finishKeyStateOperation(String operationId, String keyId, String accountUUID,
                                 String freshnessToken, String signatureAlgorithm,
                                 String signatureEncoding) throws StorageException;

    void rollbackKeyStateOperation(String operationID, String keyId, String accountUUID, String cryptoProfile) throws StorageException;

    void updateKeyStateMeta(KeyStateMeta meta) throws StorageException;

    void initializeKeyState(String keyStateId, String keyStateMetaId, String keyId, String accountUUID, String cryptoProfile)
            throws StorageException;

    void initializeKey(String initializeKeyStateOperation, Key key) throws StorageException;

    void deleteKeyAndRelatedObjects(String keyId) throws StorageException;

    String consumeFreshnessToken(String initializeKeyStateOperation) throws StorageException;

    void updateFreshnessToken(String keyId, String newFreshnessToken) throws StorageException;

    /**
     * The lookups declare no checked exception, so callers need no StorageException handling for
     * them.
     */
    KeyState getKeyStateByKeyId(String keyId);

    KeyState getKeyStateById(String keyId);

    Key getKey(String keyId);

    KeyStateMeta getKeyStateMetaByKeyStateId(String keyStateId);

    KeyStateMeta getKeyStateMetaById(String keyId);
}
