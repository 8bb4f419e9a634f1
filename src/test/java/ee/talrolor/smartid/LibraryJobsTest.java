/*
 * Calls the client library's public jobs through SmartIdService and checks both the listener
 * answers and what the service recorded. Each call passes a proxy listener from listener(), which
 * stores every callback's last argument under the callback's name in calls. await() runs the app
 * until the matching Success or Failed entry arrives and takes it out of the map. Most jobs need
 * init() first, and many also need register(), which generates and encrypts keys, fetches a
 * registration token and adds the account. setUp gives each test a fresh service process and a
 * fixed ANDROID_ID, and tearDown stops it.
 */
package ee.talrolor.smartid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.lang.reflect.Proxy;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import com.google.gson.JsonElement;
import com.nimbusds.jose.JWSObject;

import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.deviceattestation.SafetyNetAttestation;
import ee.talrolor.smartid.dto.jsonrpc.resp.AddAccountResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.EncryptKeysResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAppInstanceUUIDResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetDeviceAttestationResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetDeviceFingerprintResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetKeyPinLengthResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetRPRequestResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetRegistrationTokenResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetSecureRandomResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetTransactionResp;
import ee.talrolor.smartid.inter.AddAccountListener;
import ee.talrolor.smartid.inter.EncryptKeysListener;
import ee.talrolor.smartid.inter.GenerateKeysListener;
import ee.talrolor.smartid.inter.GetAppInstanceUUIDListener;
import ee.talrolor.smartid.inter.GetDeviceAttestationListener;
import ee.talrolor.smartid.inter.GetDeviceFingerprintListener;
import ee.talrolor.smartid.inter.GetKeyPinLengthListener;
import ee.talrolor.smartid.inter.GetRPRequestListener;
import ee.talrolor.smartid.inter.GetRegistrationTokenListener;
import ee.talrolor.smartid.inter.GetSecureRandomListener;
import ee.talrolor.smartid.inter.GetTransactionListener;
import ee.talrolor.smartid.inter.InitServiceListener;
import ee.talrolor.smartid.inter.VerifyTransactionVerificationCodeListener;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.GenerateKeysResp;
import stubs.Host;
import stubs.SmartIdStandIn;
import stubs.StandIns;

/**
 * The client library's public jobs that the app itself doesn't call, run through
 * SmartIdService against the service stand-in, and the library's alarm receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
    /**
     * PIN1 has four digits and PIN2 five; getKeyPinLength is expected to report those lengths.
     */
    private static final String TAG = "LibraryJobsTest", PIN1 = "1357", PIN2 = "24680", KEYTOKEN = SmartIdService.INITIATION_TYPE_KEY_TOKEN,
            ALG = SmartIdService.REGISTRATION_TOKEN_ALGORITHM_MODULI_WITH_NONCE_SHA256,
            ANDROID_ID = "5b8e0c2f7a1d4936";

    private final Host host = new Host();
    /**
     * Callback name to last argument; a concurrent map, so callbacks can write while await reads
     * and removes.
     */
    private final Map<String, Object> calls = new ConcurrentHashMap<>();
    private Application app;
    private SmartIdService service;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        // Every device has an ANDROID_ID; the library's device fingerprint comes from it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        Host.newProcess();
        // Only obtains the instance; initService is not called until a test calls init().
        service = SmartIdService.getInstance(app);
    }

    @After
    public void tearDown() {
        StandIns.stop();
    }

    @Test
    public void methodBeforeInitServiceFailsWithItsMessage() {
        assertFalse(service.isInitDone());
        // Before initService the call throws at once instead of answering through the listener.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> service.getSecureRandom(TAG, listener(GetSecureRandomListener.class)));
        assertEquals("Service not initialized. Did you call SmartIdService.initService() first?", e.getMessage());
    }

    @Test
    public void fingerprintAndAppInstanceUUIDStayTheSame() {
        init();
        String accountUUID = register();
        String[] fingerprints = new String[2], uuids = new String[2];
        for (int i = 0; i < 2; i++) {
            service.getDeviceFingerprint(TAG, listener(GetDeviceFingerprintListener.class));
            // await removes each answer, so the second round waits for a new one rather than
            // reading the first again.
            fingerprints[i] = this.<GetDeviceFingerprintResp>await("onGetDeviceFingerprintSuccess").getDeviceFingerprint();
            service.getAppInstanceUUID(TAG, listener(GetAppInstanceUUIDListener.class));
            uuids[i] = this.<GetAppInstanceUUIDResp>await("onGetAppInstanceUUIDSuccess").getAppInstanceUUID();
        }
        assertEquals(ANDROID_ID, fingerprints[0]);
        assertEquals(fingerprints[0], fingerprints[1]);
        // The app instance UUID must equal what the service recorded for the registering device.
        assertEquals(StandIns.service().account(accountUUID).device.appInstanceUUID, uuids[0]);
        assertEquals(uuids[0], uuids[1]);
    }

    @Test
    public void secureRandomGivesBytesOfTheAskedLength() {
        init();
        service.getSecureRandom(TAG, listener(GetSecureRandomListener.class));
        SecureRandom random = this.<GetSecureRandomResp>await("onGetSecureRandomSuccess").getSecureRandom();
        byte[] a = new byte[48], b = new byte[48];
        random.nextBytes(a);
        random.nextBytes(b);
        // Two 48-byte draws from the returned SecureRandom must differ.
        assertFalse(Arrays.equals(a, b));
    }

    @Test
    public void registrationTokenComesFromTheServiceNonce() {
        init();
        String[] refs = encryptedKeys();
        service.getRegistrationToken(TAG, SmartIdService.INITIATION_TYPE_IDENTITY_TOKEN, ALG, refs[0], refs[1],
                listener(GetRegistrationTokenListener.class));
        // The identity-token initiation type with key references is refused with code 1020, while
        // the key-token type below succeeds.
        assertEquals(1020L, this.<SmartIdError>await("onGetRegistrationTokenFailed").getCode());
        service.getRegistrationToken(TAG, KEYTOKEN, ALG, refs[0], refs[1], listener(GetRegistrationTokenListener.class));
        GetRegistrationTokenResp token = await("onGetRegistrationTokenSuccess");
        assertNotNull(token.getNonce());
        assertNotNull(token.getToken());
        assertEquals(300, token.getTimeToLiveSec());
        // the service registers the keys' account with that token
        service.addAccount(TAG, KEYTOKEN, ALG, token.getToken(), null, refs[0], refs[1], listener(AddAccountListener.class));
        AddAccountResp account = await("onAddAccountSuccess");
        assertNotNull(StandIns.service().account(account.getAccountUUID()));
    }

    @Test
    public void keyPinLengthOfARegisteredKey() {
        init();
        String accountUUID = register();
        service.getKeyPinLength(TAG, accountUUID, SmartIdService.ACCOUNT_KEY_TYPE_AUTHENTICATION, null, listener(GetKeyPinLengthListener.class));
        // Each key type reports the length of the PIN it was encrypted with: 4 for PIN1 and 5 for
        // PIN2.
        assertEquals(PIN1.length(), this.<GetKeyPinLengthResp>await("onGetKeyPinLengthSuccess").getKeyPinLength());
        service.getKeyPinLength(TAG, accountUUID, SmartIdService.ACCOUNT_KEY_TYPE_SIGNATURE, null, listener(GetKeyPinLengthListener.class));
        assertEquals(PIN2.length(), this.<GetKeyPinLengthResp>await("onGetKeyPinLengthSuccess").getKeyPinLength());
        // no key for an account not on this device
        service.getKeyPinLength(TAG, "0d4f6a2b-8c1e-4b7a-9e3d-5f2a1c6b8e90", SmartIdService.ACCOUNT_KEY_TYPE_AUTHENTICATION, null,
                listener(GetKeyPinLengthListener.class));
        // An account UUID this device never registered fails with the library's "no such keys"
        // message.
        assertEquals(app.getString(R.string.err_no_such_keys_found_regenerate_keys),
                this.<SmartIdError>await("onGetKeyPinLengthFailed").getMessage());
    }

    @Test
    public void rpRequestOfAPendingRequest() {
        init();
        String accountUUID = register();
        SmartIdStandIn.RpRequest r = StandIns.service().createRpRequest(accountUUID, SmartIdService.RP_REQUEST_TYPE_AUTHENTICATION, "Acme Bank", "Log in");
        // The library fetches the RP request by its UUID and account, and the answer must repeat
        // the name, type and account the service was given.
        service.getRPRequest(TAG, r.uuid, accountUUID, listener(GetRPRequestListener.class));
        GetRPRequestResp resp = await("onGetRPRequestSuccess");
        assertEquals(r.uuid, resp.getRpRequestUUID());
        assertEquals("Acme Bank", resp.getRpName());
        assertEquals("AUTHENTICATION", resp.getRequestType());
        assertEquals(accountUUID, resp.getAccountUUID());
    }

    @Test
    public void removeExpiredTransactionsAlarmRemovesAnExpiredTransaction() {
        init();
        String accountUUID = register();
        SmartIdStandIn.Transaction t = StandIns.service().createTransaction(accountUUID, SmartIdService.ACCOUNT_KEY_TYPE_AUTHENTICATION, "Acme Bank",
                "verificationCodeChoice", "Log in");
        // Two seconds to live, so running 2500 below passes the end before the alarm is fired.
        t.ttlSec = 2;
        service.getTransaction(TAG, t.uuid, listener(GetTransactionListener.class));
        // The first offered code is kept to verify after the alarm.
        String code = this.<GetTransactionResp>await("onGetTransactionSuccess").getVerificationCodes()[0];
        // the transaction's time to live is over when the alarm the library set goes off
        host.runFor(2500);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The library's own removal alarm is found by its intent action and fired; orElseThrow
        // fails the test if the library never scheduled it.
        alarms.fireAlarm(alarms.getScheduledAlarms().stream().filter(a -> "ee.talrolor.smartid.ACTION_REMOVE_EXPIRED_TRANSACTIONS"
                .equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().orElseThrow());
        // Gives the fired alarm's receiver time to remove the transaction before the verification
        // call.
        host.runFor(1000);
        service.verifyTransactionVerificationCode(TAG, t.uuid, code, listener(VerifyTransactionVerificationCodeListener.class));
        // Verifying after removal fails with code 1006.
        assertEquals(1006L, this.<SmartIdError>await("onVerifyTransactionVerificationCodeFailed").getCode());
    }

    @Test
    public void deviceAttestationAfterInitReachesTheServiceAndACallersCarriesItsNonce() throws Exception {
        init();
        SmartIdStandIn.Device device = StandIns.service().account(register()).device;
        // the attestation made after initService went to the service with the device's data
        JsonElement sent = device.deviceData.getAsJsonObject("properties").get("safetyNetAttestationResult");
        // The attestation sent during registration is a JWS whose payload names this app's
        // package.
        assertEquals(app.getPackageName(), JWSObject.parse(sent.getAsString()).getPayload().toJSONObject().get("apkPackageName"));
        byte[] nonce = new byte[24];
        new SecureRandom().nextBytes(nonce);
        service.getDeviceAttestation(TAG, nonce, listener(GetDeviceAttestationListener.class));
        SafetyNetAttestation attestation = (SafetyNetAttestation) this.<GetDeviceAttestationResp>await("onGetDeviceAttestationSuccess").getAttestation();
        assertTrue(attestation.isLocalBinaryValidationSuccessful());
        // The nonce in the attestation payload must be the standard Base64 of the 24 bytes passed
        // in.
        assertEquals(Base64.getEncoder().encodeToString(nonce), attestation.getPayloadParsed().getNonce());
        // an empty nonce is refused
        service.getDeviceAttestation(TAG, new byte[0], listener(GetDeviceAttestationListener.class));
        // An empty nonce is refused with code 50013.
        assertEquals(50013L, this.<SmartIdError>await("onGetDeviceAttestationFailed").getCode());
    }

    @Test
    public void bootCompletedBroadcastSetsTheCloneDetectionAlarmAgain() throws Exception {
        init();
        register();
        // the phone restarts: its alarms are gone, the app's process is new, and the system tells the app
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        // All scheduled alarms are cancelled first, so any clone-detection alarm found afterwards
        // must have been set by the boot broadcast.
        alarms.getScheduledAlarms().forEach(a -> alarmManager.cancel(a.operation));
        Host.newProcess();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver may take a while, so the wait allows up to 60000.
        assertTrue(host.runUntil(() -> alarms.getScheduledAlarms().stream().anyMatch(a -> "ee.talrolor.smartid.ACTION_REFRESH_CLONE_DETECTION"
                .equals(shadowOf(a.operation).getSavedIntent().getAction())), 60000));
    }

    // ---- the caller's side ----

    private void init() {
        // Blocks until initService answers; any other answer for initService fails the test.
        service.initService(TAG, listener(InitServiceListener.class));
        await("onInitServiceSuccess");
    }

    /** Keys generated and encrypted with PIN1 / PIN2, as the app does before addAccount. */
    private String[] encryptedKeys() {
        // 2 asks for two key references: the first is encrypted with PIN1 as the authentication
        // key, the second with PIN2 as the signing key.
        service.generateKeys(TAG, 2, listener(GenerateKeysListener.class));
        GenerateKeysResp keys = await("onGenerateKeysSuccess");
        service.encryptKeys(TAG, keys.getKeyRefs().get(0), PIN1, keys.getKeyRefs().get(1), PIN2, listener(EncryptKeysListener.class));
        EncryptKeysResp encrypted = await("onEncryptKeysSuccess");
        // The authentication reference comes first and the signing reference second, the order
        // getRegistrationToken and addAccount are given them.
        return new String[]{encrypted.getAuthKeyReference(), encrypted.getSignKeyReference()};
    }

    /** A registered account: keys, a registration token, addAccount. */
    private String register() {
        String[] refs = encryptedKeys();
        service.getRegistrationToken(TAG, KEYTOKEN, ALG, refs[0], refs[1], listener(GetRegistrationTokenListener.class));
        GetRegistrationTokenResp token = await("onGetRegistrationTokenSuccess");
        service.addAccount(TAG, KEYTOKEN, ALG, token.getToken(), null, refs[0], refs[1], listener(AddAccountListener.class));
        // The key-token initiation type is used because its token is the one addAccount accepts
        // with these key references.
        return this.<AddAccountResp>await("onAddAccountSuccess").getAccountUUID();
    }

    /** A listener that records each callback's last argument under the callback's name. */
    private <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            // Object's methods are answered locally: equals by identity, hashCode by identity
            // hash, and anything else, such as toString, with the interface's simple name.
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode")
                        ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            // ConcurrentHashMap rejects null values, so a null last argument is stored as the
            // string "null".
            calls.put(m.getName(), args[args.length - 1] == null ? "null" : args[args.length - 1]);
            return null;
        }));
    }

    /** Runs the app until the call answers; an answer other than the callback fails the test. */
    @SuppressWarnings("unchecked")
    private <R> R await(String callback) {
        // Strips the ending to get the call's prefix, e.g. "onGetKeyPinLengthSuccess" becomes
        // "onGetKeyPinLength".
        String call = callback.replaceAll("(Success|Failed)$", "");
        // Waits for any non-Progress answer of this call, so a Failed answer ends the wait just as
        // a Success does.
        host.runUntil(() -> calls.keySet().stream().anyMatch(k -> k.startsWith(call) && !k.endsWith("Progress")), 120000);
        for (String k : calls.keySet()) {
            // Any other final answer of the same call, such as Failed when Success was awaited,
            // fails with its argument.
            if (!k.equals(callback) && k.startsWith(call) && !k.endsWith("Progress")) throw new AssertionError(k + ": " + calls.get(k));
        }
        assertTrue("no " + callback + " in time", calls.containsKey(callback));
        // Removing the answer lets the next await of the same callback wait for a new one.
        return (R) calls.remove(callback);
    }
}
