package ee.talrolor.smartid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ee.talrolor.smartid.cryptolib.CryptoLib;
import ee.talrolor.smartid.dto.AccountState;
import ee.talrolor.smartid.dto.AccountWrapper;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.PersonalIdentifier;
import ee.talrolor.smartid.dto.jsonrpc.resp.CancelTransactionResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.DeleteAccountResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountsResp;
import ee.talrolor.smartid.dto.upgrade.v3.PreV3AndV3Transaction;
import ee.talrolor.smartid.dto.upgrade.v3.V3TransactionCachedHolder;
import ee.talrolor.smartid.dto.upgrade.v5.MDv2AccountState;
import ee.talrolor.smartid.dto.upgrade.v5.MDv2GovID;
import ee.talrolor.smartid.dto.upgrade.v5.MDv2IdentityData;
import ee.talrolor.smartid.inter.CancelTransactionListener;
import ee.talrolor.smartid.inter.DeleteAccountListener;
import ee.talrolor.smartid.inter.GetAccountsListener;
import ee.talrolor.smartid.inter.InitServiceListener;
import ee.talrolor.smartid.inter.ValidatePinListener;
import ee.talrolor.smartid.tse.dto.PinInfo;
import ee.talrolor.smartid.tse.dto.PinValidationError;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.ValidatePinResp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The client library through SmartIdService, called as the app calls it (Splash_Screen,
 * ChangePins): getInstance(context).initService(appName, listener), then the service methods with
 * their listeners. Callbacks arrive on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartIdServiceTest {

    private static final String TAG = "SecureID";
    private static final String FINGERPRINT = "4f2a9c61d0b7e385";

    private Context app;
    private CryptoLib store;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every device has an ANDROID_ID; the library keys its stored data by it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, FINGERPRINT);
        Host.newProcess();
        store = CryptoLib.newInstance().setAndroidDefaults(app);
    }

    @Test
    public void initServiceOnFreshInstallReadsSettingsUpgradesEmptyStoreAndInitialisesTse() {
        SmartIdService service = initService();

        assertTrue(service.isInitDone());
        assertEquals(Integer.valueOf(7), storedInt("ee.talrolor.smartid.APP_STORAGE_VERSION"));
        assertEquals(Integer.valueOf(5), storedInt("ee.talrolor.smartid.TAG_TSE_STORAGE_VERSION"));
    }

    @Test
    public void validatePinsReportsTheBrokenRuleOnlyForTheFailingPin() {
        SmartIdService service = initService();

        ValidatePinResp bad = validate(service, new PinInfo("pin1", "4747"), new PinInfo("pin2", "34567"));
        assertEquals(1, bad.getErrors().size());
        PinValidationError error = bad.getErrors().get(0);
        assertEquals("pin2", error.getReference());
        assertEquals(PinValidationError.ERROR_CODE_PIN_VALIDATION_FORBIDDEN_PATTERN, error.getErrorCode());
        assertEquals(app.getString(ee.talrolor.smartid.tse.R.string.err_forbidden_pin_pattern), error.getErrorMessage());

        for (String pin : new String[]{"5555", "123", "9876"}) {
            assertEquals(pin, 1, validate(service, new PinInfo("pin1", pin)).getErrors().size());
        }
        assertTrue(validate(service, new PinInfo("pin1", "4747"), new PinInfo("pin2", "38150")).getErrors().isEmpty());
    }

    @Test
    public void cancelTransactionRefusesEmptyUuidAndUnknownReason() {
        SmartIdService service = initService();

        assertEquals(50015L, cancel(service, "", SmartIdService.TRANSACTION_CANCEL_REASON_USER_REFUSED).getCode());
        assertEquals(50014L, cancel(service, "3f1c6a2e-5b7d-4e08-9a61-2c4b8d0e7f13", "BORED").getCode());
    }

    @Test
    public void deleteAccountRefusesMessageOverSixtyFourChars() {
        SmartIdService service = initService();
        AtomicReference<SmartIdError> failed = new AtomicReference<>();

        char[] message = new char[65];
        Arrays.fill(message, 'x');
        service.deleteAccount(TAG, "7a0d2c4e-1b3f-4a5c-8d6e-9f0a1b2c3d4e", SmartIdService.ACCOUNT_DELETE_REASON_USER_INITIATED,
                new String(message), new DeleteAccountListener() {
                    @Override
                    public void onDeleteAccountSuccess(String requestId, DeleteAccountResp resp) {
                        throw new AssertionError("deleted");
                    }

                    @Override
                    public void onDeleteAccountFailed(String requestId, SmartIdError error) {
                        failed.set(error);
                    }
                });

        assertEquals(50016L, await(failed).getCode());
    }

    /** A store left by the library at version 5 (MDv2 accounts, the V3 transaction cache). */
    @Test
    public void storeOfAnOlderVersionIsUpgradedToTheCurrentOne() throws Exception {
        String accountsId = "ee.talrolor.smartid.APP_ACCOUNT_STATES_ID_" + FINGERPRINT;
        String cacheId = "ee.talrolor.smartid.APP_TRANSACTION_CACHE_STORAGE_ID_" + FINGERPRINT;
        MDv2IdentityData identity = new MDv2IdentityData();
        identity.setSurname("TAMM");
        identity.setGivenName("MARI");
        identity.setGovID(new Gson().fromJson("{\"type\":\"PNO\",\"country\":\"EE\",\"value\":\"48803120012\"}", MDv2GovID.class));
        MDv2AccountState old = new MDv2AccountState("acc-1", MDv2AccountState.STATE_REGISTERED, SmartIdService.INITIATION_TYPE_IDENTITY_TOKEN);
        old.setAuthKeyReference("auth-ref");
        old.setIdentityDataFromRegistration(identity);
        HashMap<String, V3TransactionCachedHolder> cache = new HashMap<>();
        cache.put("tx-1", new V3TransactionCachedHolder(new Gson().fromJson("{\"transactionUUID\":\"tx-1\",\"ttlSec\":60}",
                PreV3AndV3Transaction.class)));
        store.storeData("ee.talrolor.smartid.APP_STORAGE_VERSION", 5);
        store.storeData("ee.talrolor.smartid.TAG_TSE_STORAGE_VERSION", 5);
        store.storeData(accountsId, new ArrayList<>(Arrays.asList(old)));
        store.storeData(cacheId, cache);

        SmartIdService service = initService();

        assertEquals(Integer.valueOf(7), storedInt("ee.talrolor.smartid.APP_STORAGE_VERSION"));
        ArrayList<AccountState> accounts = store.retrieveData(accountsId, new TypeToken<ArrayList<AccountState>>() {
        }.getType());
        assertEquals(1, accounts.size());
        assertEquals("auth-ref", accounts.get(0).getAuthKeyReference());
        assertEquals("MARI", accounts.get(0).getIdentityDataFromRegistration().getGivenName());
        PersonalIdentifier id = accounts.get(0).getIdentityDataFromRegistration().getId();
        assertEquals(PersonalIdentifier.PERSONAL_IDENTIFIER_SCHEME_ETSI_PNO, id.getScheme());
        assertEquals("EE", id.getIssuer());
        assertEquals("48803120012", id.getValue());
        assertNull(store.retrieveData(cacheId, new TypeToken<Object>() {
        }.getType()));

        AtomicReference<GetAccountsResp> listed = new AtomicReference<>();
        service.getAccounts(TAG, new GetAccountsListener() {
            @Override
            public void onGetAccountsSuccess(String requestId, GetAccountsResp resp) {
                listed.set(resp);
            }

            @Override
            public void onGetAccountsFailed(String requestId, SmartIdError error) {
                throw new AssertionError(error.toString());
            }
        });
        ArrayList<AccountWrapper> wrappers = await(listed).getAccounts();
        assertEquals(1, wrappers.size());
        assertEquals("acc-1", wrappers.get(0).getAccountUUID());
    }

    private SmartIdService initService() {
        SmartIdService service = SmartIdService.getInstance(app);
        AtomicReference<Object> result = new AtomicReference<>();
        service.initService(TAG, new InitServiceListener() {
            @Override
            public void onInitServiceSuccess(String requestId, SmartIdError[] unexpectedErrors) {
                result.set(unexpectedErrors);
            }

            @Override
            public void onInitServiceFailed(String requestId, SmartIdError error) {
                result.set(error);
            }
        });
        Object outcome = await(result);
        if (outcome instanceof SmartIdError) throw new AssertionError("initService failed: " + outcome);
        assertEquals(0, ((SmartIdError[]) outcome).length);
        return service;
    }

    private ValidatePinResp validate(SmartIdService service, PinInfo... pins) {
        AtomicReference<ValidatePinResp> result = new AtomicReference<>();
        service.validatePins(TAG, new ArrayList<>(Arrays.asList(pins)), new ValidatePinListener() {
            @Override
            public void onValidatePinSuccess(String requestId, ValidatePinResp resp) {
                result.set(resp);
            }

            @Override
            public void onValidatePinFailed(String requestId, SmartIdError error) {
                throw new AssertionError(error.toString());
            }
        });
        return await(result);
    }

    private SmartIdError cancel(SmartIdService service, String transactionUUID, String reason) {
        AtomicReference<SmartIdError> failed = new AtomicReference<>();
        service.cancelTransaction(TAG, transactionUUID, reason, new CancelTransactionListener() {
            @Override
            public void onCancelTransactionSuccess(String requestId, CancelTransactionResp resp) {
                throw new AssertionError("cancelled");
            }

            @Override
            public void onCancelTransactionFailed(String requestId, SmartIdError error) {
                failed.set(error);
            }
        });
        return await(failed);
    }

    private Integer storedInt(String id) {
        return store.retrieveData(id, new TypeToken<Integer>() {
        }.getType());
    }

    /** Runs the main looper until the listener has answered (at most 20 s). */
    private static <T> T await(AtomicReference<T> result) {
        long end = System.currentTimeMillis() + 20000;
        while (result.get() == null) {
            assertTrue("no callback within 20 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return result.get();
    }
}
