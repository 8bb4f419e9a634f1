/*
 * Central key handling. It keeps freshly generated key material in an in-memory map keyed by
 * random references, stores encrypted-key wrappers as one map through StorageOp, and delegates key
 * and key-state records to KeyStorageAccess. Each asynchronous operation first registers the
 * caller's listener under a tag, then runs its work on a new Thread or worker and reports through
 * listeners.notifyUI. The operations build on each other: encryptKey needs a reference from
 * generateKeys that is still in memory. generateDiffieHellmanKeyPair needs the wrapper that
 * encryptKey stores. validateKeyCreationResponse and initializeKeyAndKeyStates read that wrapper's
 * Diffie-Hellman pair. All wrapper-map access goes through one lock, and each stored wrapper gets
 * a removal alarm seven days out.
 */
package ee.talrolor.smartid.tse;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import ee.talrolor.smartid.cryptolib.dto.ClientShare;
import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.cryptolib.dto.TestResult;
import ee.talrolor.smartid.cryptolib.dto.ValuePair;
import ee.talrolor.smartid.cryptolib.inter.CryptoOp;
import ee.talrolor.smartid.cryptolib.inter.EncodingOp;
import ee.talrolor.smartid.cryptolib.inter.KeyGenerationOp;
import ee.talrolor.smartid.cryptolib.inter.RandomGenerationOp;
import ee.talrolor.smartid.cryptolib.inter.StorageOp;
import ee.talrolor.smartid.tse.dto.EncryptKeyWrapper;
import ee.talrolor.smartid.tse.dto.KTKPublicKey;
import ee.talrolor.smartid.tse.dto.Key;
import ee.talrolor.smartid.tse.dto.KeyMaterial;
import ee.talrolor.smartid.tse.dto.KeyState;
import ee.talrolor.smartid.tse.dto.KeyStateMeta;
import ee.talrolor.smartid.tse.dto.NoSuchKeysException;
import ee.talrolor.smartid.tse.dto.PinInfo;
import ee.talrolor.smartid.tse.dto.PinValidationError;
import ee.talrolor.smartid.tse.dto.PinValidationRule;
import ee.talrolor.smartid.tse.dto.PinValidationRuleIsContainedIn;
import ee.talrolor.smartid.tse.dto.PinValidationRuleRegExp;
import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.jsonrpc.KeyData;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.GenerateKeysResp;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ValidatePinResp;
import ee.talrolor.smartid.tse.inter.AlarmAccess;
import ee.talrolor.smartid.tse.inter.EncryptKeyListener;
import ee.talrolor.smartid.tse.inter.GenerateDiffieHellmanKeyPairListener;
import ee.talrolor.smartid.tse.inter.GenerateKeysListener;
import ee.talrolor.smartid.tse.inter.InitializeKeyAndKeyStatesListener;
import ee.talrolor.smartid.tse.inter.KeyManagerAccess;
import ee.talrolor.smartid.tse.inter.KeyMaterialApplier;
import ee.talrolor.smartid.tse.inter.KeyStorageAccess;
import ee.talrolor.smartid.tse.inter.ListenerAccess;
import ee.talrolor.smartid.tse.inter.ResourceAccess;
import ee.talrolor.smartid.tse.inter.ValidateKeyCreationResponseListener;
import ee.talrolor.smartid.tse.inter.ValidatePinListener;
import ee.talrolor.smartid.tse.inter.WallClock;
import ee.talrolor.smartid.tse.util.Log;
import ee.talrolor.smartid.tse.util.Util;

import androidx.core.util.Pair;

import com.google.gson.reflect.TypeToken;
import com.nimbusds.jose.JWEObject;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

final class KeyManager implements KeyManagerAccess {
    /**
     * The field is volatile so that a thread which sees a non-null instance in getInstance also
     * sees its fully built fields.
     */
    private static volatile KeyManager instance = null;
    /**
     * Holds the key material from generateKeys, keyed by a random hex reference. Access is guarded
     * by synchronizing on the map itself. Entries leave after the wrapper is stored or when the
     * ten-minute cleanup runs.
     */
    private final HashMap<String, KeyMaterial> generatedKeys = new HashMap<>();
    /**
     * These fields are package-private so the task and notifier classes in this package reach
     * listeners, storage, crypto, clock and resources through the manager.
     */
    final ListenerAccess listeners;
    final KeyStorageAccess keyStorage;
    final KeyGenerationOp keyGeneration;
    final EncodingOp encoding;
    final CryptoOp crypto;
    final WallClock clock;
    final ResourceAccess resources;
    private final AlarmAccess alarms;
    private final RandomGenerationOp randomGeneration;

    final Log log = Log.getInstance(this);
    /**
     * Guards every load-modify-store of the wrapper map, so concurrent tasks cannot overwrite each
     * other's changes.
     */
    private final Object lock = new Object();
    private final StorageOp storage;
    /**
     * The rules are static, so every instance shares them. validatePinWithRules applies them in
     * insertion order, and the first rule a PIN breaks decides the error.
     */
    private static final ArrayList<PinValidationRule> pinValidationRules = new ArrayList<>();

    static {
        // Patterns for a single repeated digit and for PINs of at most three digits.
        pinValidationRules.add(new PinValidationRuleRegExp("^([0-9])\\1*$"));
        // Examples of strings these patterns match: "7777" and "5" for the repeated digit, "123"
        // for the second. \d{0,3} also matches the empty string.
        pinValidationRules.add(new PinValidationRuleRegExp("^\\d{0,3}$"));
        // Ascending and descending digit sequences.
        pinValidationRules.add(new PinValidationRuleIsContainedIn("012345678901234567890"));
        // "4567" and "8901" are substrings of the ascending string, and "3210" and "1098" of the
        // descending one. The repeated cycle lets a run that wraps past 9 or 0 still be found.
        pinValidationRules.add(new PinValidationRuleIsContainedIn("987654321098765432109"));
    }

    /**
     * Returns the shared instance of KeyManager, creating it on first use.
     *
     * @return the shared instance of KeyManager.
     */
    public static KeyManager getInstance(
            ResourceAccess resources, ListenerAccess listeners, AlarmAccess alarms, KeyGenerationOp keyGeneration,
            RandomGenerationOp randomGeneration, StorageOp storage, EncodingOp encoding, CryptoOp crypto,
            WallClock clock) {
        // The outer check skips locking once the instance exists. Later calls ignore all their
        // arguments and return the first instance.
        if (instance == null) {
            synchronized (KeyStateManager.class) {
                if (instance == null) {
                    // The singleton builds its KeyStorage from the same crypto, storage, encoding,
                    // clock and resources passed here.
                    instance = new KeyManager(KeyStorage.getInstance(
                            crypto, storage, encoding,
                            clock, resources), resources, listeners, alarms,
                            keyGeneration, randomGeneration, storage, encoding, crypto, clock);
                }
            }
        }
        return instance;
    }

    /**
     * Bypasses the singleton and takes an injected KeyStorageAccess, so each call returns a
     * separate manager.
     */
    public static KeyManager createNewInstanceForTesting(
            KeyStorageAccess keyStorage, ResourceAccess resources, ListenerAccess listeners,
            AlarmAccess alarms, KeyGenerationOp keyGeneration, RandomGenerationOp randomGeneration,
            StorageOp storage, EncodingOp encoding, CryptoOp crypto, WallClock clock) {
        return new KeyManager(keyStorage, resources, listeners, alarms, keyGeneration,
                randomGeneration, storage, encoding, crypto, clock);
    }

    private KeyManager(
            KeyStorageAccess keyStorage, ResourceAccess resources, ListenerAccess listeners, AlarmAccess alarms,
            KeyGenerationOp keyGeneration, RandomGenerationOp randomGeneration, StorageOp storage,
            EncodingOp encoding, CryptoOp crypto, WallClock clock) {
        this.resources = resources;
        this.listeners = listeners;
        this.keyStorage = keyStorage;
        this.alarms = alarms;
        this.keyGeneration = keyGeneration;
        this.randomGeneration = randomGeneration;
        this.storage = storage;
        this.encoding = encoding;
        this.crypto = crypto;
        this.clock = clock;
    }

    @Override
    public void updateFreshnessToken(String rpSzId, String freshnessToken)
            throws StorageException {
        this.keyStorage.updateFreshnessToken(rpSzId, freshnessToken);
    }

    @Override
    public void updateKeyStateMeta(KeyStateMeta keyStateMeta)
            throws StorageException {
        this.keyStorage.updateKeyStateMeta(keyStateMeta);
    }

    /**
     * Loads the whole stored map, inserts or replaces the wrapper under its id, and writes the
     * whole map back. Holding lock prevents two updates from interleaving and losing one write.
     */
    final void updateEncryptedKey(EncryptKeyWrapper wrapper) throws StorageException {
        synchronized (lock) {
            // Null wrappers and empty ids raise an unchecked IllegalArgumentException, which
            // callers catching only StorageException will not catch.
            if (wrapper == null || TextUtils.isEmpty(wrapper.getId())) {
                throw new IllegalArgumentException("Key references or the key data can't be empty!");
            }
            log.d("updateEncryptedKey - id: " + wrapper.getId());

            HashMap<String, EncryptKeyWrapper> encryptedKeys = loadEncryptedKeys();

            encryptedKeys.put(wrapper.getId(), wrapper);

            storage.storeData(resources.getEncryptedKeysStorageId(), encryptedKeys);
        }
    }

    /**
     * Returns null for an empty id or an id not in the stored map. Every call reads the map from
     * storage again; nothing is cached.
     */
    @Override
    public EncryptKeyWrapper loadEncryptedKey(String id) {
        synchronized (lock) {
            if (TextUtils.isEmpty(id)) {
                return null;
            }

            HashMap<String, EncryptKeyWrapper> encryptedKeys = loadEncryptedKeys();

            return encryptedKeys.get(id);
        }
    }

    @Override
    public KeyState getKeyStateByKeyId(String keyId) {
        return this.keyStorage.getKeyStateByKeyId(keyId);
    }

    @Override
    public KeyState getKeyStateById(String id) {
        return this.keyStorage.getKeyStateById(id);
    }

    @Override
    public KeyStateMeta getKeyStateMetaById(String keyStateId) {
        return this.keyStorage.getKeyStateMetaById(keyStateId);
    }

    @Override
    public KeyStateMeta getKeyStateMetaByKeyStateId(String keyStateId) {
        return this.keyStorage.getKeyStateMetaByKeyStateId(keyStateId);
    }

    /**
     * Empty references are only logged. An unknown reference does nothing, because HashMap.remove
     * then returns null.
     */
    final void removeGeneratedKeyFromMemory(String keyReference) {
        if (TextUtils.isEmpty(keyReference)) {
            log.w("removeGeneratedKeyFromMemory: Empty reference is not allowed!");
            return;
        }
        synchronized (this.generatedKeys) {
            this.generatedKeys.remove(keyReference);
        }
    }

    private KeyMaterial getGeneratedKey(String keyReference) {
        synchronized (this.generatedKeys) {
            return this.generatedKeys.get(keyReference);
        }
    }

    /**
     * The action name is the fixed prefix plus the id, the same name setEncryptedKeyRemoveAlarm
     * schedules, so the matching alarm is cleared.
     */
    private void clearEncryptedKeyRemoveAlarm(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        log.d("clearEncryptedKeyRemoveAlarm: " + id);
        alarms.clearAlarmFor("ee.talrolor.smartid.ACTION_REMOVE_ENCRYPTED_KEYS_" + id, id);
    }

    /**
     * Runs after a PIN passed validation. It finds the generated material by reference, picks the
     * preferred KTK key for ktkSzId, and builds a PIN-based client share plus a KTK-encrypted JWE
     * of the second part. It then hands saving to EncryptKeyStorageTask on a new thread. Failures
     * before that thread starts are reported through listeners.notifyUI with code 1011, 1043 or
     * 1018.
     */
    final void encryptKeyInternal(final String tag, final String keyReference, final String pin, final String ktkSzId) {
        log.d("encryptKeyInternal - " + tag);
        final KeyMaterial generatedKeyMaterial = getGeneratedKey(keyReference);
        // Null means this reference was never produced by generateKeys, or its material was
        // already removed after storing or by the ten-minute cleanup.
        if (generatedKeyMaterial == null) {
            this.listeners.notifyUI(new Runnable() {
                @Override
                public void run() {
                    listeners.notifyError(
                            tag,
                            listeners.getListener(tag, true, EncryptKeyListener.class),
                            TSEError.from(
                                clock,
                                1011L,
                                resources.getApplicationContext().getString(
                                        R.string.err_no_such_keys_found_regenerate_keys_2)
                            )
                    );
                }
            });
            return;
        }

        final KTKPublicKey pref = resources.getPreferredSZKTKPublicKey(ktkSzId);
        if (pref == null) {
            this.listeners.notifyUI(new Runnable() {
                @Override
                public void run() {
                    listeners.notifyError(
                            tag,
                            listeners.getListener(tag, true, EncryptKeyListener.class),
                            TSEError.from(
                                clock,
                                1043L,
                                resources.getApplicationContext().getString(
                                        R.string.err_no_such_ktk_found)
                            )
                    );
                }
            });
            return;
        }
        // A null PIN is recorded as length -1 instead of failing here; for example "12345" gives
        // 5.
        final int pinLength = pin != null ? pin.length() : -1;
        // The wrapper gets the clock and the reference; its storage id comes from
        // EncryptKeyWrapper, not from this method.
        final EncryptKeyWrapper wrapper = new EncryptKeyWrapper(clock, keyReference);
        try {
            // D1Prime is kept as Base64 and decoded to a BigInteger before crypto.encryptKey
            // receives it with the PIN and the key size.
            BigInteger clientFirstParamBigInt = this.encoding.decodeDecimalFromBase64(
                    generatedKeyMaterial.getD1Prime());
            ClientShare kPrime = encryptKeyPart(clientFirstParamBigInt, pin, generatedKeyMaterial.getKeySize());

            // The Key holds the client share, N1, the PIN length and the preferred KTK's szId.
            // InitializeKeyTask and ValidateKeyCreationTask later use that szId to find the same
            // KTK key.
            final Key key = new Key(
                    kPrime,
                    generatedKeyMaterial.getN1(),
                    pinLength,
                    pref.getSzId() // The preferred KTK szId
            );

            // D1PrimePrime is encrypted into a JWE for the preferred KTK key, and the wrapper
            // records the "JWE" label next to it.
            String keyData = Util.encryptToKTKEncryptedJWE(pref, this.crypto,
                    generatedKeyMaterial.getD1PrimePrime(), "CLIENT2NDPART", generatedKeyMaterial.getKeySize());
            wrapper.setKeyData(key, keyData, "JWE");
        } catch (final CryptoRuntimeException e) {
            this.listeners.notifyUI(new Runnable() {
                @Override
                public void run() {
                    listeners.notifyError(
                            tag,
                            listeners.getListener(tag, true, EncryptKeyListener.class),
                            TSEError.from(
                                clock,
                                1018L,
                                resources.getApplicationContext().getString(
                                        R.string.err_failed_to_encrypt_the_server_part_of_the_private_key),
                                e)
                    );
                }
            });
            return;
        }
        // The Handler is created on the main looper so that EncryptKeyStorageTask can post its
        // result notifier to the main thread from its worker.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new EncryptKeyStorageTask(this, wrapper, keyReference, pref, handler, tag)).start();
    }

    private void storePRNGTestResult(TestResult[] prngTestResult) throws StorageException {
        storage.storeData(resources.getLastPRNGTestResultStorageId(), prngTestResult);
    }

    /**
     * Saves the wrapper and schedules its removal alarm under one hold of lock. updateEncryptedKey
     * takes the same lock again, which Java monitors allow because they are reentrant.
     */
    final void addEncryptedKey(EncryptKeyWrapper wrapper) throws StorageException {
        synchronized (lock) {
            if (wrapper == null || TextUtils.isEmpty(wrapper.getId())) {
                throw new IllegalArgumentException("Key references or the key data can't be empty!");
            }
            log.d("addEncryptedKey - id: " + wrapper.getId());

            updateEncryptedKey(wrapper);

            scheduleEncryptedKeyExpiry(wrapper.getId());
        }
    }

    // Schedules the removal alarm for the encrypted key after the expiration delay.
    void scheduleEncryptedKeyExpiry(String id) {
        // 604800000 ms is 7 × 24 × 60 × 60 × 1000, that is seven days.
        // removeAllExpiredEncryptedKeys uses the same value as its expiry limit, so the two must
        // stay equal.
        setEncryptedKeyRemoveAlarm(id, 604800000L);
    }

    /**
     * An empty id is skipped silently, so a wrapper without an id never gets an alarm.
     */
    private void setEncryptedKeyRemoveAlarm(String id, long timeDelay) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        log.d("setEncryptedKeyRemoveAlarm: " + id);
        alarms.scheduleAlarmFor("ee.talrolor.smartid.ACTION_REMOVE_ENCRYPTED_KEYS_" + id, timeDelay, id);
    }

    /**
     * Add the given key material to key manager's in memory map.
     *
     * @param ref to use as a map key for maintaining the list of key material.
     * @param keyMat key material to store under the given reference.
     */
    private void addGeneratedKeyToMemory(String ref, KeyMaterial keyMat) {
        // Invalid input is only logged. An existing entry under the same reference is replaced.
        if (TextUtils.isEmpty(ref) || keyMat == null) {
            log.w("addGeneratedKeyToMemory: Empty reference or key value is not allowed!");
            return;
        }
        synchronized (generatedKeys) {
            generatedKeys.put(ref, keyMat);
        }
    }

    /**
     * Turns each parameter array from key generation into in-memory KeyMaterial under a new
     * reference. It returns the references in the same order as the input list.
     */
    private ArrayList<String> generateKeyReferences(ArrayList<String[]> diffHellmanParams, int paramLength) {
        ArrayList<String> generatedKeyReferences = new ArrayList<>();
        // Null or empty input gives an empty list and leaves the input untouched.
        if (diffHellmanParams == null || diffHellmanParams.size() == 0) {
            return generatedKeyReferences;
        }

        String ref;
        SecureRandom random = this.randomGeneration.getRandom();
        // Create a unique random reference for each generated parameter set and keep the key material
        // made from those parameters in memory under that reference.
        for (String[] element : diffHellmanParams) {
            // 512 random bits printed in hex give a reference of at most 128 hex digits, fewer
            // when leading bits are zero. The loop draws again if a reference repeats within this
            // batch.
            ref = new BigInteger(512, random).toString(16);
            while (generatedKeyReferences.contains(ref)) {
                ref = new BigInteger(512, random).toString(16);
            }
            generatedKeyReferences.add(ref);

            // The first three entries of each array and paramLength, which is keyLengthBytes from
            // generateKeys, go into the KeyMaterial.
            addGeneratedKeyToMemory(ref, new KeyMaterial(element[0], element[1], element[2], paramLength));
        }
        // The caller's list is emptied after use, so the raw parameters are no longer reachable
        // through it.
        diffHellmanParams.clear();
        return generatedKeyReferences;
    }

    private Runnable createRemoveGeneratedKeysTask(ArrayList<String> keyRefs) {
        // The references are copied so that later changes to the caller's list do not change which
        // entries the delayed task removes.
        final ArrayList<String> refs = new ArrayList<>();
        if (keyRefs != null) {
            refs.addAll(keyRefs);
        }

        return new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < refs.size(); i++) {
                    removeGeneratedKeyFromMemory(refs.get(i));
                }
            }
        };
    }

    @Override
    public Pair<KeyState, KeyStateMeta> startKeyStateOperation(
            String keyId, String data, int offset, String dataNonce,
            String dataAAD, String sessionHash, String sessionHashType,
            String rpSzKeyId, String keyStateId, String keyStateMetaId,
            String previousDataHMACNonce, String previousDataHMAC)
            throws StorageException {
        // Key-state operations pass through unchanged to KeyStorageAccess.
        return this.keyStorage.startKeyStateOperation(
                keyId, data, offset, dataNonce, dataAAD, sessionHash, sessionHashType, rpSzKeyId, keyStateId,
                keyStateMetaId, previousDataHMACNonce, previousDataHMAC
        );
    }

    @Override
    public void finishKeyStateOperation(String keyStateId,
                                        String data, String nonce, String keyId, String dataHMAC, String hmacNonce)
            throws StorageException {
        this.keyStorage.finishKeyStateOperation(keyStateId, data, nonce, keyId, dataHMAC, hmacNonce);
    }

    @Override
    public void rollbackKeyStateOperation(String keyId, String keyStateId, String previousData, String previousHMAC)
            throws StorageException {
        this.keyStorage.rollbackKeyStateOperation(keyId, keyStateId, previousData, previousHMAC);
    }

    @Override
    public Key getKey(String keyId) {
        return this.keyStorage.getKey(keyId);
    }

    @Override
    public void initializeKey(String keyId, Key key)
            throws StorageException {
        this.keyStorage.initializeKey(keyId, key);
    }

    /**
     * Throws NoSuchKeysException with the regenerate-keys message when no wrapper exists. With a
     * null applier, the call only checks that the wrapper exists.
     */
    void applyKeyMaterial(String keyReference, KeyMaterialApplier applier) throws NoSuchKeysException {
        EncryptKeyWrapper wrapper = loadEncryptedKey(EncryptKeyWrapper.getId(keyReference));
        if (wrapper == null) {
            throw new NoSuchKeysException(resources.getApplicationContext().getString(
                    R.string.err_no_such_keys_found_regenerate_keys_2));
        }
        if (applier != null) {
            applier.applyN1(wrapper.getN1());
        }
    }

    @Override
    public String consumeFreshnessToken(String rpSzId) throws StorageException {
        return this.keyStorage.consumeFreshnessToken(rpSzId);
    }

    @Override
    public void initializeKeyState(String keyStateId, String keyId,
                                   String data, String nonce, String dataHMAC) throws StorageException {
        this.keyStorage.initializeKeyState(keyStateId, keyId, data, nonce, dataHMAC);
    }

    @Override
    public void deleteKeyAndRelatedObjects(String keyId) throws StorageException {
        this.keyStorage.deleteKeyAndRelatedObjects(keyId);
    }

    PinValidationError validatePin(PinInfo pinInfo) {
        return validatePinWithRules(pinInfo, pinValidationRules);
    }

    /**
     * Returns the error from the first rule the PIN fails. Returns null when every rule passes, or
     * when pinInfo or the rule list is null. Example: a PIN that fails the first default rule gets
     * that rule's error, and the other three rules are not checked.
     */
    PinValidationError validatePinWithRules(PinInfo pinInfo, ArrayList<PinValidationRule> pinRules) {
        if (pinInfo == null) {
            return null;
        } else if (pinRules == null) {
            return null;
        }
        for (PinValidationRule rule : pinRules) {
            if (!rule.isValid(pinInfo.getPin())) {
                return rule.createErrorFor(this.resources.getApplicationContext(), pinInfo);
            }
        }
        return null;
    }

    /**
     * Throws NoSuchKeysException with err_no_such_key_found when storage has no key for keyId;
     * otherwise it returns the key's stored PIN length.
     */
    public int getKeyPinLength(String keyId) throws NoSuchKeysException {
        Key key = getKey(keyId);
        if (key == null) {
            throw new NoSuchKeysException(
                    this.resources.getApplicationContext().getString(R.string.err_no_such_key_found));
        }
        return key.getKeyPinLength();
    }

    public TestResult[] getPRNGTestResult() {
        // Reads the array that storePRNGTestResult saved. The Gson TypeToken tells storage which
        // array type to rebuild.
        TestResult[] result = (TestResult[]) storage.retrieveData(resources.getLastPRNGTestResultStorageId(),
                new TypeToken<TestResult[]>() {
                }.getType()
        );
        return result;
    }

    /**
     * Registers the listener, then lets KeyGenerationManager do the work, wrapping each listener
     * call in a Runnable for listeners.notifyUI. On success: the parameter sets become in-memory
     * references, the PRNG test result is stored and reported, a ten-minute cleanup is scheduled,
     * and the references are delivered.
     */
    public void generateKeys(final String tag, final int keyCount, final int keyLengthBits,
                             final BigInteger publicExponent, final int keyLengthBytes, final WallClock clock, GenerateKeysListener listener) {
        listeners.setListener(tag, listener);
        new KeyGenerationManager().generateKeys(tag, keyCount, keyLengthBits, publicExponent, this.keyGeneration,
                this.randomGeneration, clock, listeners, this.resources,
                new KeyGenerationManager.KeyGenerationWorkerListener() {
                    @Override
                    public void onGenerateKeysFailed(final String tag, final Exception exception) {
                        listeners.notifyUI(new Runnable() {
                            @Override
                            public void run() {
                                listeners.notifyError(
                                        tag,
                                        listeners.getListener(tag, true, GenerateKeysListener.class),
                                        TSEError.from(
                                                resources.getApplicationContext(), clock, exception)
                                );
                            }
                        });
                    }

                    @Override
                    public void onGenerateKeysProgress(final String tag, final int done, final int total) {
                        listeners.notifyUI(new Runnable() {
                            @Override
                            public void run() {
                                // Progress and PRNG updates look up the listener with false, while
                                // the final success and error paths pass true.
                                GenerateKeysListener l = listeners.getListener(tag, false, GenerateKeysListener.class);
                                if (l != null) {
                                    l.onGenerateKeysProgress(tag, done, total);
                                }
                            }
                        });
                    }

                    @Override
                    public void onGenerateKeysSuccess(final String tag, ArrayList<String[]> diffHellmanParams,
                                                      final long timeElapsed, final TestResult[] prngTestResult) {
                        // keyLengthBytes is passed as the parameter length of every KeyMaterial
                        // created from this batch.
                        final ArrayList<String> generatedKeyReferences = generateKeyReferences(diffHellmanParams, keyLengthBytes);
                        // If storing the PRNG result fails, the failure is only logged and the
                        // PRNG update callback is skipped, but the references are still delivered.
                        try {
                            storePRNGTestResult(prngTestResult);
                            listeners.notifyUI(new Runnable() {
                                @Override
                                public void run() {
                                    GenerateKeysListener keyListener = listeners.getListener(tag, false, GenerateKeysListener.class);
                                    if (keyListener != null) {
                                        keyListener.onGenerateKeysPRNGTestUpdate(tag, prngTestResult);
                                    }
                                }
                            });
                        } catch (StorageException storageException) {
                            log.e("generateKeys", storageException);
                        }

                        // 600000 ms is ten minutes. After that, references not yet used by
                        // encryptKey have lost their material, and encryptKeyInternal reports code
                        // 1011 for them.
                        new Handler(Looper.getMainLooper()).postDelayed(
                                createRemoveGeneratedKeysTask(generatedKeyReferences),
                                600000L
                        );

                        // Notify the client about the generated key references.
                        listeners.notifyUI(new Runnable() {
                            @Override
                            public void run() {
                                GenerateKeysListener keyListener = listeners.getListener(tag, true, GenerateKeysListener.class);
                                if (keyListener != null) {
                                    keyListener.onGenerateKeysSuccess(tag, new GenerateKeysResp(tag,
                                            generatedKeyReferences, timeElapsed));
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * Registers the listener under tag and runs DhKeyPairTask on a new thread; its result comes
     * back through the DhKeyPair notifiers.
     */
    void generateDiffieHellmanKeyPair(final String tag, final String keyReference,
                                      GenerateDiffieHellmanKeyPairListener listener) {
        listeners.setListener(tag, listener);
        log.d("generateDiffieHellmanKeyPairForTSEKey - tag: " + tag + ", tseKeyReference: " + keyReference);
        new Thread(new DhKeyPairTask(this, keyReference, tag)).start();
    }

    /**
     * Validates the single PIN under a fixed internal tag, with EncryptKeyPinValidationListener
     * receiving the result; a valid PIN continues into encryptKeyInternal. The caller's
     * EncryptKeyListener stays registered under the caller's tag for the final result.
     */
    public void encryptKey(final String tag, final String keyReference, final String pin, final String ktkSzId,
                           EncryptKeyListener listener) {
        listeners.setListener(tag, listener);
        log.d("encryptKey - " + tag);
        ArrayList<PinInfo> pins = new ArrayList<>();
        pins.add(new PinInfo(keyReference, pin));
        validatePins("ee.talrolor.smartid.tse.TAG_SMART_ID_TSE_ENCRYPT_KEY_VALIDATE_PINS", pins,
                new EncryptKeyPinValidationListener(this, tag, keyReference, pin, ktkSzId));
    }

    /**
     * Registers the listener and checks the server's key-creation response on a new thread with
     * ValidateKeyCreationTask.
     */
    void validateKeyCreationResponse(String tag, String keyReference, KeyData responseData,
                                     ValidateKeyCreationResponseListener listener) {
        listeners.setListener(tag, listener);
        new Thread(new ValidateKeyCreationTask(this, responseData, tag, keyReference)).start();
    }

    /**
     * Checks the KTK-signed payload inside the decrypted JWE. The signature must verify against
     * the preferred KTK key, and the payload must contain the client and server Diffie-Hellman
     * public keys, both as Base64. Both callers pass the JWE key ID as derivedAESKeyEncoded.
     */
    final boolean verifyServerDhSignature(KTKPublicKey pref, String derivedAESKeyEncoded,
                                          BigInteger clientFirstParamBigInt, JWEObject jweEncryptedObject,
                                          KeyData keyData) throws CryptoRuntimeException {
        ValuePair[] requiredPairs = {
                new ValuePair("clientDhPublicKey", this.encoding.encodeDecimalToBase64(clientFirstParamBigInt)),
                new ValuePair("serverDhPublicKey", keyData.getServerDhPublicKey())
        };
        return this.crypto.verifyKTKSignedJWSAndCheckForRequiredContentValues(jweEncryptedObject.getPayload().toString(),
                pref.getPublicKey(), pref.getKeyId(), derivedAESKeyEncoded,
                "CLIENT",
                "DH",
                requiredPairs);
    }

    /**
     * Registers the listener and runs InitializeKeyTask on a new thread. Its constructor takes
     * keyId before keyData, an order different from this method's parameters.
     */
    void initializeKeyAndKeyStates(final String tag, final String keyStateData, final String keyReference,
                                   final String keyId, final String keyStateNonce,
                                   final KeyData keyData, InitializeKeyAndKeyStatesListener listener) {
        this.listeners.setListener(tag, listener);
        new Thread(new InitializeKeyTask(this, keyId, keyData, tag, keyReference, keyStateData,
                keyStateNonce)).start();
    }

    /**
     * A null or empty PIN list succeeds at once, without starting a thread, with a ValidatePinResp
     * whose error list is null. Otherwise ValidatePinsTask checks each PIN on a new thread.
     */
    public void validatePins(String tag, ArrayList<PinInfo> pins, ValidatePinListener listener) {
        this.log.d("validatePins - tag " + tag);
        this.listeners.setListener(tag, listener);
        if (pins == null || pins.size() == 0) {
            this.listeners.notifyUI(new Runnable() {
                @Override
                public void run() {
                    ValidatePinListener pinListener = listeners.getListener(
                            tag, true, ValidatePinListener.class);
                    if (pinListener != null) {
                        pinListener.onValidatePinSuccess(
                                tag, new ValidatePinResp(tag, null));
                    }
                }
            });
            return;
        }
        new Thread(new ValidatePinsTask(this, pins, tag)).start();
    }

    /**
     * Walks the stored wrappers under lock. Those past seven days are removed and their alarms
     * cleared; each remaining wrapper's alarm is set again with its remaining delay. The map is
     * then written back once.
     */
    public void removeAllExpiredEncryptedKeys() {
        synchronized (lock) {
            log.d("removeAllExpiredEncryptedKeys");

            HashMap<String, EncryptKeyWrapper> encryptedKeys = loadEncryptedKeys();

            Iterator<String> keys = encryptedKeys.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                EncryptKeyWrapper encryptedKeyData = encryptedKeys.get(key);
                if (encryptedKeyData != null
                        && encryptedKeyData.isExpired(clock, 604800000L)) {
                    log.d("removeAllExpiredEncryptedKeys - removing expired wrapper with id: " + encryptedKeyData.getId());
                    // Removing through the iterator keeps the key-set loop from throwing
                    // ConcurrentModificationException.
                    keys.remove();
                    clearEncryptedKeyRemoveAlarm(encryptedKeyData.getId());
                } else if (encryptedKeyData != null) {
                    log.d("removeAllExpiredEncryptedKeys updating the alarm for wrapper with id: " + encryptedKeyData.getId());
                    setEncryptedKeyRemoveAlarm(
                            encryptedKeyData.getId(),
                            encryptedKeyData.getRemainingExpirationDelay(clock,
                                    604800000L)
                    );
                }
            }

            // The write comes after the alarm changes, and a failure is only logged, not rethrown.
            try {
                this.storage.storeData(resources.getEncryptedKeysStorageId(), encryptedKeys);
            } catch (Exception e) {
                log.e("removeAllExpiredEncryptedKeys", e);
            }
        }
    }

    /**
     * An id that is not stored still causes the map to be rewritten and the alarm to be cleared. A
     * failed write is logged, and the alarm is cleared regardless.
     */
    @Override
    public void removeEncryptedKey(String id) {
        synchronized (lock) {
            if (TextUtils.isEmpty(id)) {
                return;
            }
            log.d("removeEncryptedKey - id: " + id);

            HashMap<String, EncryptKeyWrapper> encryptedKeys = loadEncryptedKeys();

            encryptedKeys.remove(id);

            try {
                this.storage.storeData(resources.getEncryptedKeysStorageId(), encryptedKeys);
            } catch (StorageException e) {
                log.e("removeEncryptedKey", e);
            }

            clearEncryptedKeyRemoveAlarm(id);
        }
    }

    /**
     * Reads the whole wrapper map from storage on every call and substitutes an empty map when
     * nothing is stored, so callers never get null. Every caller holds lock while using it.
     */
    private HashMap<String, EncryptKeyWrapper> loadEncryptedKeys() {
        HashMap<String, EncryptKeyWrapper> encryptedKeys = (HashMap<String, EncryptKeyWrapper>) storage.retrieveData(resources.getEncryptedKeysStorageId(),
                new TypeToken<HashMap<String, EncryptKeyWrapper>>() {
                }.getType()
        );
        if (encryptedKeys == null) {
            encryptedKeys = new HashMap<>();
        }
        return encryptedKeys;
    }

    /**
     * Passes straight through to crypto.encryptKey, which builds the client share from the decoded
     * value, the PIN and the key size.
     */
    private ClientShare encryptKeyPart(BigInteger clientFirstParamBigInt, String pin, int keySize) {
        return this.crypto.encryptKey(clientFirstParamBigInt, pin, keySize);
    }
}
