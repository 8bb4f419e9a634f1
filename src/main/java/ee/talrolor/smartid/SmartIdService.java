package ee.talrolor.smartid;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import ee.talrolor.smartid.cryptolib.CryptoLib;
import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.cryptolib.inter.CryptoOp;
import ee.talrolor.smartid.cryptolib.inter.EncodingOp;
import ee.talrolor.smartid.cryptolib.inter.RandomGenerationOp;
import ee.talrolor.smartid.cryptolib.inter.StorageOp;
import ee.talrolor.smartid.dto.AccountState;
import ee.talrolor.smartid.dto.AccountWrapper;
import ee.talrolor.smartid.dto.InvalidLogConfigurationException;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.UnknownKeyTypeException;
import ee.talrolor.smartid.dto.jsonrpc.Transaction;
import ee.talrolor.smartid.dto.jsonrpc.resp.AddAccountResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.CheckLocalPendingStateResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.EncryptKeysResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetKeyPinLengthResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetSecureRandomResp;
import ee.talrolor.smartid.inter.AddAccountListener;
import ee.talrolor.smartid.inter.CancelRPRequestListener;
import ee.talrolor.smartid.inter.CancelTransactionListener;
import ee.talrolor.smartid.inter.CheckLocalPendingStateListener;
import ee.talrolor.smartid.inter.ConfirmRPRequestListener;
import ee.talrolor.smartid.inter.ConfirmTransactionListener;
import ee.talrolor.smartid.inter.CreateTransactionForRPRequestListener;
import ee.talrolor.smartid.inter.DataUpgradeManager;
import ee.talrolor.smartid.inter.DeleteAccountListener;
import ee.talrolor.smartid.inter.EncryptKeysListener;
import ee.talrolor.smartid.inter.ErrorContextAccess;
import ee.talrolor.smartid.inter.GenerateKeysListener;
import ee.talrolor.smartid.inter.GetAccountStatusListener;
import ee.talrolor.smartid.inter.GetAccountsListener;
import ee.talrolor.smartid.inter.GetAppInstanceUUIDListener;
import ee.talrolor.smartid.inter.GetDeviceAttestationListener;
import ee.talrolor.smartid.inter.GetDeviceFingerprintListener;
import ee.talrolor.smartid.inter.GetKeyPinLengthListener;
import ee.talrolor.smartid.inter.GetPRNGTestResultListener;
import ee.talrolor.smartid.inter.GetPendingOperationListener;
import ee.talrolor.smartid.inter.GetRPRequestListener;
import ee.talrolor.smartid.inter.GetRegistrationTokenListener;
import ee.talrolor.smartid.inter.GetSecureRandomListener;
import ee.talrolor.smartid.inter.GetServicePropertiesListener;
import ee.talrolor.smartid.inter.GetTransactionListener;
import ee.talrolor.smartid.inter.InitServiceListener;
import ee.talrolor.smartid.inter.ListenerAccess;
import ee.talrolor.smartid.inter.MapperAccess;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.inter.ServiceListener;
import ee.talrolor.smartid.inter.SetPushNotificationTokenListener;
import ee.talrolor.smartid.inter.SystemEventListener;
import ee.talrolor.smartid.inter.ValidatePinListener;
import ee.talrolor.smartid.inter.VerifyTransactionVerificationCodeListener;
import ee.talrolor.smartid.manager.impl.AccountCreationManagerImpl;
import ee.talrolor.smartid.manager.impl.AccountStorageManagerImpl;
import ee.talrolor.smartid.manager.impl.AccountViewMapperImpl;
import ee.talrolor.smartid.manager.impl.CallbackManagerImpl;
import ee.talrolor.smartid.manager.impl.CodeLineNumberManagerImpl;
import ee.talrolor.smartid.manager.impl.DeleteAccountManagerImpl;
import ee.talrolor.smartid.manager.impl.DeviceCredentialManagerImpl;
import ee.talrolor.smartid.manager.impl.DeviceFingerprintManagerImpl;
import ee.talrolor.smartid.manager.impl.DevicePropertiesManagerImpl;
import ee.talrolor.smartid.manager.impl.GetAccountStatusManagerImpl;
import ee.talrolor.smartid.manager.impl.HardwareKeyStoreCapabilitiesTesterImpl;
import ee.talrolor.smartid.manager.impl.LevenshteinDistanceManagerImpl;
import ee.talrolor.smartid.manager.impl.LogManagerImpl;
import ee.talrolor.smartid.manager.impl.LuhnChecksumManagerImpl;
import ee.talrolor.smartid.manager.impl.PRNGTestManagerImpl;
import ee.talrolor.smartid.manager.impl.PostInitManagerImpl;
import ee.talrolor.smartid.manager.impl.PropertiesSourceImpl;
import ee.talrolor.smartid.manager.impl.PushNotificationConfigurationManagerImpl;
import ee.talrolor.smartid.manager.impl.RegistrationTokenManagerImpl;
import ee.talrolor.smartid.manager.impl.ServiceAlarmCreatorManagerImpl;
import ee.talrolor.smartid.manager.impl.ServiceAlarmHandlerManagerImpl;
import ee.talrolor.smartid.manager.impl.ServicePropertiesManagerImpl;
import ee.talrolor.smartid.manager.impl.TSEErrorToServiceErrorMapperImpl;
import ee.talrolor.smartid.manager.impl.TSEListenerToServiceListenerMapperImpl;
import ee.talrolor.smartid.manager.impl.TechnicalErrorCodeManagerImpl;
import ee.talrolor.smartid.manager.impl.TransactionAndRPRequestManagerImpl;
import ee.talrolor.smartid.manager.impl.TransactionCacheManagerImpl;
import ee.talrolor.smartid.manager.impl.TransactionRespMapperImpl;
import ee.talrolor.smartid.manager.impl.ValueValidatorImpl;
import ee.talrolor.smartid.manager.impl.VerificationCodeEvaluatorImpl;
import ee.talrolor.smartid.manager.impl.VerificationCodeGeneratorImpl;
import ee.talrolor.smartid.manager.impl.VersionManagerImpl;
import ee.talrolor.smartid.manager.impl.dataupgrade.DataUpgradeManagerImpl;
import ee.talrolor.smartid.manager.impl.deviceattestation.DeviceAttestationManagerImpl;
import ee.talrolor.smartid.manager.impl.deviceattestation.SafetyDetectDeviceAttestationWorkerImpl;
import ee.talrolor.smartid.manager.impl.deviceattestation.SafetyNetDeviceAttestationWorkerImpl;
import ee.talrolor.smartid.manager.impl.properties.PropertiesManagerImpl;
import ee.talrolor.smartid.manager.impl.updatedevice.UpdateDeviceManagerImpl;
import ee.talrolor.smartid.manager.inter.AccountCreationManager;
import ee.talrolor.smartid.manager.inter.AccountStorageManager;
import ee.talrolor.smartid.manager.inter.AccountViewMapper;
import ee.talrolor.smartid.manager.inter.CallbackManager;
import ee.talrolor.smartid.manager.inter.CodeLineNumberManager;
import ee.talrolor.smartid.manager.inter.DeleteAccountManager;
import ee.talrolor.smartid.manager.inter.DeviceCredentialManager;
import ee.talrolor.smartid.manager.inter.DeviceFingerprintManager;
import ee.talrolor.smartid.manager.inter.DevicePropertiesManager;
import ee.talrolor.smartid.manager.inter.GetAccountStatusManager;
import ee.talrolor.smartid.manager.inter.HardwareKeyStoreCapabilitiesTester;
import ee.talrolor.smartid.manager.inter.LevenshteinDistanceManager;
import ee.talrolor.smartid.manager.inter.LogManager;
import ee.talrolor.smartid.manager.inter.LuhnChecksumManager;
import ee.talrolor.smartid.manager.inter.PRNGTestManager;
import ee.talrolor.smartid.manager.inter.PostInitManager;
import ee.talrolor.smartid.manager.inter.PropertiesSource;
import ee.talrolor.smartid.manager.inter.PushNotificationConfigurationManager;
import ee.talrolor.smartid.manager.inter.RegistrationTokenManager;
import ee.talrolor.smartid.manager.inter.ServiceAlarmCreatorManager;
import ee.talrolor.smartid.manager.inter.ServiceAlarmHandlerManager;
import ee.talrolor.smartid.manager.inter.ServicePropertiesManager;
import ee.talrolor.smartid.manager.inter.TSEErrorToServiceErrorMapper;
import ee.talrolor.smartid.manager.inter.TSEListenerToServiceListenerMapper;
import ee.talrolor.smartid.manager.inter.TechnicalErrorCodeManager;
import ee.talrolor.smartid.manager.inter.TransactionAndRPRequestManager;
import ee.talrolor.smartid.manager.inter.TransactionCacheManager;
import ee.talrolor.smartid.manager.inter.TransactionRespMapper;
import ee.talrolor.smartid.manager.inter.ValueValidator;
import ee.talrolor.smartid.manager.inter.VerificationCodeEvaluator;
import ee.talrolor.smartid.manager.inter.VerificationCodeGenerator;
import ee.talrolor.smartid.manager.inter.VersionManager;
import ee.talrolor.smartid.manager.inter.deviceattestation.DeviceAttestationManager;
import ee.talrolor.smartid.manager.inter.deviceattestation.SafetyDetectDeviceAttestationWorker;
import ee.talrolor.smartid.manager.inter.deviceattestation.SafetyNetDeviceAttestationWorker;
import ee.talrolor.smartid.manager.inter.properties.PropertiesManager;
import ee.talrolor.smartid.manager.inter.updatedevice.UpdateDeviceManager;
import ee.talrolor.smartid.mapper.impl.GetAccountStatusMapperImpl;
import ee.talrolor.smartid.mapper.inter.GetAccountStatusMapper;
import ee.talrolor.smartid.network.SmartIdAPI;
import ee.talrolor.smartid.tse.SmartIdTSE;
import ee.talrolor.smartid.tse.dto.InitTSEException;
import ee.talrolor.smartid.tse.dto.InitializationNotCompletedException;
import ee.talrolor.smartid.tse.dto.NoSuchKeysException;
import ee.talrolor.smartid.tse.dto.PinInfo;
import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.tse.dto.Triple;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.EncryptKeyResp;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.SubmitClientSecondPartResp;
import ee.talrolor.smartid.tse.inter.AlarmAccess;
import ee.talrolor.smartid.tse.inter.EncryptKeyListener;
import ee.talrolor.smartid.tse.inter.SubmitClientSecondPartListener;
import ee.talrolor.smartid.tse.inter.WallClock;
import ee.talrolor.smartid.util.Log;
import ee.talrolor.smartid.util.TransactionFinder;
import ee.talrolor.smartid.util.Util;
import ee.talrolor.smartid.util.inter.LogDestination;

import androidx.core.util.Pair;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

import okhttp3.OkHttpClient;

/**
 * The class provides access to the SmartID authentication/signing/management functionality
 */
public final class SmartIdService {

    private static final Log log = Log.getInstance(SmartIdService.class);

    /**
     * The application wide service instance
     */
    private static volatile SmartIdService instance;

    /**
     * Public exponent used for key generation
     */
    private static final BigInteger publicExponent = new BigInteger("65537");

    /**
     * Acquired wake lock timeout - 120 seconds
     */
    private static final long ACQUIRE_WAKELOCK_TIMEOUT_MS = 120000L;
    /**
     * a tag that can be used to acquire/release the service wake lock, if there is a need
     */
    private static final String WAKELOCK_KEY_FOR_SMARTIDSERVICE = "ee.talrolor.smartid:WAKELOCK_KEY_FOR_SMARTIDSERVICE";
    /**
     * Wake lock timeout of the alarm receiver - 300 seconds
     */
    private static final long ALARM_WAKELOCK_TIMEOUT_MS = 300000L;
    /**
     * Tag of the wake lock held by the alarm receiver
     */
    private static final String WAKELOCK_KEY_ALARM_BROADCAST_RECEIVER = "ee.talrolor.smartid:WAKELOCK_KEY_ALARM_BROADCAST_RECEIVER";

    /**
     * These formats and the ids below it are read and written as storage keys. Changing their text
     * changes the ids used, and data already stored under the old ids would no longer be found.
     */
    private static final String APP_KEY_DATA_ID_FORMAT = "ee.talrolor.smartid.APP_KEY_DATA_%1$s_%2$s_%3$s";
    private static final String ACCOUNT_STATES_ID_FORMAT = "ee.talrolor.smartid.APP_ACCOUNT_STATES_ID_%1$s";
    /**
     * Used as written by getHardwareKeyStoreCapabilitiesReportStorageId; stored reports are found
     * only under this exact text.
     */
    private static final String HARDWARE_KEY_STORE_CAPABILITIES_REPORT_STORAGE_ID =
            "APP_HARDWARE_EKY_STORE_CAPABILITIES_REPORT_STORAGE_ID_%1$s";
    private static final String PUSH_DATA_CURRENT_ID_FORMAT = "APP_PUSH_DATA_%1$s";
    private static final String PUSH_DATA_SENT_ID_FORMAT = "APP_PUSH_DATA_SENT_%1$s";
    private static final String SAFETY_DETECT_RESULT_HASH_ID = "APP_SAFETY_DETECT_RESULT_HASH_%1$s";
    private static final String SAFETY_NET_RESULT_HASH_ID = "APP_SAFETY_NET_RESULT_HASH_%1$s";
    private static final String TRANSACTION_CACHE_STORAGE_ID_FORMAT =
            "ee.talrolor.smartid.APP_TRANSACTION_CACHE_STORAGE_ID_%1$s";
    private static final String UPDATE_DEVICE_HASH_ID = "APP_UPDATE_DEVICE_HASH_%1$s";
    /**
     * Read by getStoredStorageVersion and hasStoredStorageVersion, written by storeStorageVersion.
     */
    private static final String STORAGE_VERSION_ID = "ee.talrolor.smartid.APP_STORAGE_VERSION";
    private static final String STORAGE_VERSION_TSE_ID = "ee.talrolor.smartid.TAG_TSE_STORAGE_VERSION";
    /**
     * Written by storeTseStorageVersion only when nothing is stored under STORAGE_VERSION_TSE_ID
     * yet.
     */
    private static final int REQUIRED_TSE_STORAGE_VERSION = 5;
    /**
     * Tag under which this service registers itself as the TSE system event listener during init.
     */
    private static final String LISTENER_TAG_SMARTIDSERVICE_SYSTEM_EVENT_LISTENER =
            "ee.talrolor.smartid.TAG_SMARTIDSERVICE_SYSTEM_EVENT_LISTENER";
    /**
     * Ends with '_'; the alarm action, another '_' and the target id are appended to build an init
     * tag.
     */
    private static final String TAG_INIT_SERVICE_FROM_ALARM = "ee.talrolor.smartid.TAG_INIT_SERVICE_FROM_ALARM_";
    /**
     * Prefixes of local pending state reference ids. joinTagParts builds them and
     * dispatchLocalPendingState recognizes them with startsWith. Changing one breaks reference ids
     * that callers already hold.
     */
    private static final String LOCAL_PENDING_STATE_TYPE_CONFIRM_TRANSACTION = "confirm_transaction";
    private static final String LOCAL_PENDING_STATE_TYPE_ADD_ACCOUNT = "add_account";
    /**
     * Compared with the submitClientSecondPart states of AccountState and must equal the value
     * stored there.
     */
    private static final String STATE_SUBMIT_CLIENT_SECOND_PART_CONFIRMED = "STATE_SUBMIT_CLIENT_SECOND_PART_CONFIRMED";
    /**
     * Also compared with TSE error codes in onSubmitClientSecondPartFailed.
     */
    private static final long ERROR_LOCAL_PENDING_STATE_NOT_FOUND = 1030L;
    /**
     * runInitService reports a failing step with the code set just before that step.
     */
    private static final long ERROR_CODE_INIT_SERVICE_READING_PROPERTIES = 1014L;
    private static final long ERROR_CODE_INIT_SERVICE_INVALID_LOG_CONFIGURATION = 50004L;
    private static final long ERROR_CODE_INIT_SERVICE_UPGRADE_STORAGE = 1024L;
    private static final long ERROR_CODE_INIT_SERVICE_INVALID_TSE_INITIALIZATION = 1032L;
    /**
     * Key in TSEError extras that carries the key id of a failed submitClientSecondPart.
     */
    private static final String EXTRA_KEY_ID = "ee.talrolor.smartid.EXTRA_KEY_ID";
    /**
     * Read by the alarm receiver as the alarm target id. An intent without it yields null.
     */
    private static final String EXTRA_ALARM_TARGET_ID = "ee.talrolor.smartid.EXTRA_ALARM_TARGET_ID";
    /**
     * Alarm actions the receiver handles itself before the alarm handlers are told.
     */
    private static final String ACTION_REMOVE_EXPIRED_TRANSACTIONS = "ee.talrolor.smartid.ACTION_REMOVE_EXPIRED_TRANSACTIONS";
    private static final String ACTION_RETRY_UPDATE_DEVICE = "ee.talrolor.smartid.ACTION_RETRY_UPDATE_DEVICE";
    /**
     * Returned by ServiceAccess.getPlatform.
     */
    private static final String PLATFORM = "Android";
    /**
     * Equals STORAGE_VERSION_NEW_TRANSACTION_INTERACTION_OBJECTS, the highest step value below.
     */
    private static final int REQUIRED_SERVICE_STORAGE_VERSION = 7;
    /**
     * Storage version steps, exposed one by one through ServiceAccess getters.
     */
    private static final int STORAGE_VERSION_UPDATED_ACCOUNTS = 1;
    private static final int STORAGE_VERSION_NEW_STATE_MACHINE = 2;
    private static final int STORAGE_VERSION_NEW_TRANSACTION_CACHE = 3;
    private static final int STORAGE_VERSION_TSE_COMPONENT_EXTRACTION = 4;
    private static final int STORAGE_VERSION_MDv2 = 5;
    private static final int STORAGE_VERSION_NEW_PERSONAL_IDENTIFIERS = 6;
    private static final int STORAGE_VERSION_NEW_TRANSACTION_INTERACTION_OBJECTS = 7;

    /**
     * Registration token algorithm value - MODULI-WITH-NONCE-SHA256
     */
    public static final String REGISTRATION_TOKEN_ALGORITHM_MODULI_WITH_NONCE_SHA256 =
            "MODULI-WITH-NONCE-SHA256";

    /**
     * Registration missing approval - PKI account key verifier
     */
    public static final String REGISTRATION_MISSING_APPROVAL_KEY_VERIFIER = "KEY_VERIFIER";

    /**
     * Registration missing approval - Legal Guardian
     */
    public static final String REGISTRATION_MISSING_APPROVAL_LEGAL_GUARDIAN = "LEGAL_GUARDIAN";

    /**
     * Registration missing approval - Registration Authority
     */
    public static final String REGISTRATION_MISSING_APPROVAL_RA = "RA";

    /**
     * Registration missing approval - Registration Authority Bank
     */
    public static final String REGISTRATION_MISSING_APPROVAL_RA_BANK = "RA_BANK";

    /**
     * Registration missing approval - Registration Authority Portal
     */
    public static final String REGISTRATION_MISSING_APPROVAL_RA_PORTAL = "RA_PORTAL";

    /**
     * Registration missing approval - Registration Authority Other
     */
    public static final String REGISTRATION_MISSING_APPROVAL_OTHER = "RA";

    /**
     * Registration result code - CA refused to create a new certificate
     */
    public static final String REGISTRATION_RESULT_CODE_CA_REFUSED = "CA_REFUSED";

    /**
     * Registration result code - Key locked
     */
    public static final String REGISTRATION_RESULT_CODE_KEY_LOCKED = "KEY_LOCKED";

    /**
     * Registration result code - OK, indicates successful registration
     */
    public static final String REGISTRATION_RESULT_CODE_OK = "OK";

    /**
     * Registration result code - Poor key
     */
    public static final String REGISTRATION_RESULT_CODE_POOR_KEY = "POOR_KEY";

    /**
     * Registration result code - Failure due to timeout
     */
    public static final String REGISTRATION_RESULT_CODE_TIMEOUT = "TIMEOUT";

    /**
     * Registration result code - other; equals REGISTRATION_RESULT_CODE_CA_REFUSED
     */
    public static final String REGISTRATION_RESULT_CODE_OTHER = REGISTRATION_RESULT_CODE_CA_REFUSED;

    /**
     * Registration state - certification phase
     */
    public static final String REGISTRATION_STATE_CERTIFICATION = "CERTIFICATION";

    /**
     * Registration state - registration complete
     */
    public static final String REGISTRATION_STATE_COMPLETE = "COMPLETE";

    /**
     * Registration state - document created
     */
    public static final String REGISTRATION_STATE_DOCUMENT_CREATED = "DOCUMENT_CREATED";

    /**
     * Registration state - CSRs created
     */
    public static final String REGISTRATION_STATE_CSRS_CREATED = "CSRS_CREATED";

    /**
     * Registration state - waiting for approval
     */
    public static final String REGISTRATION_STATE_WAITING_APPROVAL = "WAITING_APPROVAL";

    /**
     * Registration timeout - while waiting for the CA
     */
    public static final String REGISTRATION_TIMEOUT_SOURCE_CA = "CA";

    /**
     * Registration timeout - while waiting for the approval
     */
    public static final String REGISTRATION_TIMEOUT_SOURCE_APPROVAL = "APPROVAL";

    /**
     * Registration timeout - while waiting for the CSR
     */
    public static final String REGISTRATION_TIMEOUT_SOURCE_CSR = "CSR";

    /**
     * Registration timeout - other; equals REGISTRATION_TIMEOUT_SOURCE_CA
     */
    public static final String REGISTRATION_TIMEOUT_SOURCE_OTHER = "CA";

    /**
     * Certificate type - QUALIFIED
     */
    public static final String CERTIFICATE_TYPE_QUALIFIED = "QUALIFIED";

    /**
     * Certificate type - ADVANCED
     */
    public static final String CERTIFICATE_TYPE_ADVANCED = "ADVANCED";

    /**
     * Key pair is not a QSCD key pair
     */
    public static final int IS_NOT_QSCD_KEYPAIR = 0;

    /**
     * Key pair is a QSCD key pair
     */
    public static final int IS_QSCD_KEYPAIR = 1;

    /**
     * Personal identifier type - PRIVATE
     */
    public static final String PERSONAL_IDENTIFIER_SCHEME_PRIVATE = "PRIVATE";

    /**
     * Personal identifier type - ETSI_PNO
     */
    public static final String PERSONAL_IDENTIFIER_SCHEME_ETSI_PNO = "ETSI_PNO";

    /**
     * Personal identifier type - ETSI_PAS
     */
    public static final String PERSONAL_IDENTIFIER_SCHEME_ETSI_PAS = "ETSI_PAS";

    /**
     * Personal identifier type - ETSI_IDC
     */
    public static final String PERSONAL_IDENTIFIER_SCHEME_ETSI_IDC = "ETSI_IDC";

    /**
     * Type of authentication obtained by initiation - IDENTITYTOKEN
     */
    public static final String INITIATION_TYPE_IDENTITY_TOKEN = "IDENTITYTOKEN";

    /**
     * Type of authentication obtained by initiation - KEYTOKEN
     */
    public static final String INITIATION_TYPE_KEY_TOKEN = "KEYTOKEN";

    /**
     * The unknown type of authentication obtained by initiation
     */
    public static final String INITIATION_TYPE_UNKNOWN = "";

    /**
     * Hash algorithm - SHA-1
     */
    public static final String HASH_ALGORITHM_SHA1 = "SHA-1";

    /**
     * Status of the account - ENABLED
     */
    public static final String ACCOUNT_STATUS_ENABLED = "ENABLED";

    /**
     * Status of the account - DISABLED
     */
    public static final String ACCOUNT_STATUS_DISABLED = "DISABLED";

    /**
     * Status of the key - OK
     */
    public static final String ACCOUNT_KEY_STATUS_OK = "OK";

    /**
     * Status of the key - in preparation
     */
    public static final String ACCOUNT_KEY_STATUS_IN_PREPARATION = "IN_PREPARATION";

    /**
     * Status of the key - expired
     */
    public static final String ACCOUNT_KEY_STATUS_EXPIRED = "EXPIRED";

    /**
     * Status of the key - locked
     */
    public static final String ACCOUNT_KEY_STATUS_LOCKED = "LOCKED";

    /**
     * Status of the key - revoked
     */
    public static final String ACCOUNT_KEY_STATUS_REVOKED = "REVOKED";

    /**
     * Account key type - authentication
     */
    public static final String ACCOUNT_KEY_TYPE_AUTHENTICATION = "AUTHENTICATION";

    /**
     * Account key type - signature
     */
    public static final String ACCOUNT_KEY_TYPE_SIGNATURE = "SIGNATURE";

    /**
     * Reason for account deletion - user initiated
     */
    public static final String ACCOUNT_DELETE_REASON_USER_INITIATED = "USER_INITIATED";

    /**
     * Reason for account deletion - submitClientSecondPart failed
     */
    public static final String ACCOUNT_DELETE_REASON_CLIENT_2ND_PART_FAILED =
            "SUBMITCLIENT2NDPART_FAILED";

    /**
     * Transaction source - from CSR
     */
    public static final String TRANSACTION_SOURCE_CSR = "CSR";

    /**
     * Transaction source  - from relying party.
     */
    public static final String TRANSACTION_SOURCE_RELYING_PARTY = "RELYING_PARTY";

    /**
     * Transaction type - authentication of a user
     */
    public static final String TRANSACTION_TYPE_AUTHENTICATION = "AUTHENTICATION";

    /**
     * Transaction type - signing data
     */
    public static final String TRANSACTION_TYPE_SIGNATURE = "SIGNATURE";

    /**
     * Transaction interaction type - displaying text and requesting the user to enter PIN.
     */
    public static final String TRANSACTION_INTERACTION_TYPE_DISPLAY_TEXT_AND_PIN =
            "displayTextAndPIN";

    /**
     * Transaction interaction type - verification code choice.
     */
    public static final String TRANSACTION_INTERACTION_TYPE_VERIFICATION_CODE_CHOICE =
            "verificationCodeChoice";

    /**
     * Transaction interaction type - showing a confirmation message text and asking the user to
     * confirm it
     */
    public static final String TRANSACTION_INTERACTION_TYPE_CONFIRMATION_MESSAGE =
            "confirmationMessage";
    /**
     * Listed last in TRANSACTION_INTERACTION_TYPES. Its refusal uses the value
     * "USER_REFUSED_CONFIRMATIONMESSAGE_WITH_VC_CHOICE", both as result code and as cancel reason.
     */
    public static final String TRANSACTION_INTERACTION_TYPE_CONFIRMATION_MESSAGE_AND_VERIFICATION_CODE_CHOICE =
            "confirmationMessageAndVerificationCodeChoice";

    /**
     * Transaction state - running
     */
    public static final String TRANSACTION_STATE_RUNNING = "RUNNING";

    /**
     * Transaction state - complete
     */
    public static final String TRANSACTION_STATE_COMPLETE = "COMPLETE";

    /**
     * Value is unknown
     */
    public static final String TRANSACTION_RESULT_CODE_UNKNOWN = Transaction.TRANSACTION_RESULT_CODE_UNKNOWN;

    /**
     * Transaction result code - OK
     */
    public static final String TRANSACTION_RESULT_CODE_OK = "OK";

    /**
     * Transaction result code - TIMEOUT
     */
    public static final String TRANSACTION_RESULT_CODE_TIMEOUT = "TIMEOUT";

    /**
     * Transaction result code - USER_REFUSED
     */
    public static final String TRANSACTION_RESULT_CODE_USER_REFUSED = "USER_REFUSED";

    /**
     * Transaction result code - SERVER_CANCELLED
     */
    public static final String TRANSACTION_RESULT_CODE_SERVER_CANCELLED = "SERVER_CANCELLED";

    /**
     * Transaction result code - WRONG_VC
     */
    public static final String TRANSACTION_RESULT_CODE_WRONG_VC = "WRONG_VC";

    /**
     * Transaction result code - USER_REFUSED_DISPLAYTEXTANDPIN
     */
    public static final String TRANSACTION_RESULT_CODE_USER_REFUSED_DISPLAY_TEXT_AND_PIN =
            "USER_REFUSED_DISPLAYTEXTANDPIN";

    /**
     * Transaction result code - USER_REFUSED_VC_CHOICE
     */
    public static final String TRANSACTION_RESULT_CODE_USER_REFUSED_VC_CHOICE =
            "USER_REFUSED_VC_CHOICE";

    /**
     * Transaction result code - USER_REFUSED_CONFIRMATIONMESSAGE
     */
    public static final String TRANSACTION_RESULT_CODE_USER_REFUSED_CONFIRMATION_MESSAGE =
            "USER_REFUSED_CONFIRMATIONMESSAGE";

    /**
     * Transaction result code - USER_REFUSED_CONFIRMATIONMESSAGE_WITH_VC_CHOICE
     */
    public static final String TRANSACTION_RESULT_CODE_USER_REFUSED_CONFIRMATION_MESSAGE_WITH_VC_CHOICE =
            "USER_REFUSED_CONFIRMATIONMESSAGE_WITH_VC_CHOICE";

    /**
     * Transaction result code - USER_REFUSED_CERT_CHOICE
     */
    public static final String TRANSACTION_RESULT_CODE_USER_REFUSED_CERT_CHOICE =
            "USER_REFUSED_CERT_CHOICE";

    /**
     * Reasons to cancel a transaction - cancelled because of wrong verification code
     */
    public static final String TRANSACTION_CANCEL_REASON_WRONG_VERIFICATION_CODE = "WRONG_VC";

    /**
     * Reasons to cancel a transaction - cancelled because of user refusal
     */
    public static final String TRANSACTION_CANCEL_REASON_USER_REFUSED = "USER_REFUSED";

    /**
     * Reasons to cancel a transaction - cancelled because of user refusal of interaction type
     * DISPLAY_TEXT_AND_PIN
     */
    public static final String TRANSACTION_CANCEL_REASON_USER_REFUSED_DISPLAY_TEXT_AND_PIN =
            "USER_REFUSED_DISPLAYTEXTANDPIN";

    /**
     * Reasons to cancel a transaction - cancelled because of user refusal of interaction type
     * VERIFICATION_CODE_CHOICE
     */
    public static final String TRANSACTION_CANCEL_REASON_USER_REFUSED_VERIFICATION_CODE_CHOICE =
            "USER_REFUSED_VC_CHOICE";

    /**
     * Reasons to cancel a transaction - cancelled because of user refusal of interaction type
     * CONFIRMATION_MESSAGE
     */
    public static final String TRANSACTION_CANCEL_REASON_USER_REFUSED_CONFIRMATION_MESSAGE =
            "USER_REFUSED_CONFIRMATIONMESSAGE";

    /**
     * Reasons to cancel a transaction - cancelled because of user refusal of interaction type
     * CONFIRMATION_MESSAGE_AND_VERIFICATION_CODE_CHOICE
     */
    public static final String TRANSACTION_CANCEL_REASON_USER_REFUSED_CONFIRMATION_MESSAGE_AND_VERIFICATION_CODE_CHOICE =
            "USER_REFUSED_CONFIRMATIONMESSAGE_WITH_VC_CHOICE";

    /**
     * Reason for the relying party requests - authentication
     */
    public static final String RP_REQUEST_TYPE_AUTHENTICATION = "AUTHENTICATION";

    /**
     * Reason for the relying party requests - signing
     */
    public static final String RP_REQUEST_TYPE_SIGNING = "SIGNING";

    /**
     * Reason for the relying party requests - get signing certificate
     */
    public static final String RP_REQUEST_TYPE_GET_SIGNING_CERTIFICATE = "GET_SIGNING_CERTIFICATE";

    /**
     * List of relying party request types
     */
    public static final String[] RP_REQUEST_TYPES = {
            RP_REQUEST_TYPE_AUTHENTICATION, RP_REQUEST_TYPE_SIGNING,
            RP_REQUEST_TYPE_GET_SIGNING_CERTIFICATE};

    /**
     * List of transaction types
     */
    public static final String[] TRANSACTION_TYPES = {
            TRANSACTION_TYPE_AUTHENTICATION, TRANSACTION_TYPE_SIGNATURE};

    /**
     * List of account key types
     */
    public static final String[] ACCOUNT_KEY_TYPES = {
            ACCOUNT_KEY_TYPE_AUTHENTICATION, ACCOUNT_KEY_TYPE_SIGNATURE};

    /**
     * List of account delete reasons
     */
    public static final String[] ACCOUNT_DELETE_REASONS = {
            ACCOUNT_DELETE_REASON_USER_INITIATED, ACCOUNT_DELETE_REASON_CLIENT_2ND_PART_FAILED};

    /**
     * List of transaction interaction types
     */
    public static final String[] TRANSACTION_INTERACTION_TYPES = {
            TRANSACTION_INTERACTION_TYPE_DISPLAY_TEXT_AND_PIN,
            TRANSACTION_INTERACTION_TYPE_VERIFICATION_CODE_CHOICE,
            TRANSACTION_INTERACTION_TYPE_CONFIRMATION_MESSAGE,
            TRANSACTION_INTERACTION_TYPE_CONFIRMATION_MESSAGE_AND_VERIFICATION_CODE_CHOICE};

    /**
     * List of transaction states
     */
    public static final String[] TRANSACTION_STATES = {
            TRANSACTION_STATE_RUNNING, TRANSACTION_STATE_COMPLETE};

    /**
     * List of transaction result codes
     */
    public static final String[] TRANSACTION_RESULT_CODES = {
            TRANSACTION_RESULT_CODE_UNKNOWN, TRANSACTION_RESULT_CODE_OK,
            TRANSACTION_RESULT_CODE_TIMEOUT, TRANSACTION_RESULT_CODE_USER_REFUSED,
            TRANSACTION_RESULT_CODE_SERVER_CANCELLED, TRANSACTION_RESULT_CODE_WRONG_VC,
            TRANSACTION_RESULT_CODE_USER_REFUSED_DISPLAY_TEXT_AND_PIN,
            TRANSACTION_RESULT_CODE_USER_REFUSED_VC_CHOICE,
            TRANSACTION_RESULT_CODE_USER_REFUSED_CONFIRMATION_MESSAGE,
            TRANSACTION_RESULT_CODE_USER_REFUSED_CONFIRMATION_MESSAGE_WITH_VC_CHOICE,
            TRANSACTION_RESULT_CODE_USER_REFUSED_CERT_CHOICE};

    /**
     * List of reasons to cancel a transaction
     */
    public static final String[] TRANSACTION_CANCEL_REASONS = {
            TRANSACTION_CANCEL_REASON_WRONG_VERIFICATION_CODE,
            TRANSACTION_CANCEL_REASON_USER_REFUSED_DISPLAY_TEXT_AND_PIN,
            TRANSACTION_CANCEL_REASON_USER_REFUSED_VERIFICATION_CODE_CHOICE,
            TRANSACTION_CANCEL_REASON_USER_REFUSED_CONFIRMATION_MESSAGE,
            TRANSACTION_CANCEL_REASON_USER_REFUSED_CONFIRMATION_MESSAGE_AND_VERIFICATION_CODE_CHOICE,
            TRANSACTION_CANCEL_REASON_USER_REFUSED};

    /**
     * Lock object guarding the initialization
     */
    private final Object initLock = new Object();

    /**
     * This is a container holding all listeners that have registered with the service asking for
     * events
     */
    private final WeakHashMap<String, ServiceListener> listeners
            = new WeakHashMap<String, ServiceListener>();

    /**
     * An object for handling all alarm related business logic
     */
    private final ServiceAlarmCreatorManager serviceAlarmCreatorManager;

    /**
     * An object for handling all alarm handlers
     */
    private final ServiceAlarmHandlerManager serviceAlarmHandlerManager;

    /**
     * An object for providing access to the listeners of the service
     */
    private final ListenerAccess listenerAccess;

    /**
     * Object for providing access to the current time
     */
    private final WallClock wallClock;

    /**
     * The cryptoLib instance
     */
    private final CryptoLib cryptoLib;

    /**
     * Application context to use
     */
    private final Context context;

    /**
     * An object for handling all transaction cache related business logic
     */
    private final TransactionCacheManager transactionCacheManager;

    /**
     * The service access that provides access to functionality from different classes of the public
     * api component
     */
    private final ServiceAccess serviceAccess;

    /**
     * The application wide SmartIdTSE object
     */
    private final SmartIdTSE tse;

    /**
     * An object for handling all device fingerprint related business logic
     */
    private final DeviceFingerprintManager deviceFingerprintManager;

    /**
     * An object for handling all device properties related business logic
     */
    private final DevicePropertiesManager devicePropertiesManager;

    /**
     * An object for handling all properties source related business logic
     */
    private final PropertiesSource propertiesSource;

    /**
     * An object for handling all properties manager related business logic
     */
    private final PropertiesManager propertiesManager;

    /**
     * An object for handling all luhn checksum related business logic
     */
    private final LuhnChecksumManager luhnChecksumManager;

    /**
     * An object for handling all code line number related business logic
     */
    private final CodeLineNumberManager codeLineNumberManager;

    /**
     * An object for handling all technical error code related business logic
     */
    private final TechnicalErrorCodeManager technicalErrorCodeManager;

    /**
     * An object for handling all prng test related business logic
     */
    private final PRNGTestManager prngTestManager;

    /**
     * An object for handling all device credential related business logic
     */
    private final DeviceCredentialManager deviceCredentialManager;

    /**
     * An object for handling all Service Properties related business logic
     */
    private final ServicePropertiesManager servicePropertiesManager;

    /**
     * An object for handling all log related business logic
     */
    private final LogManager logManager;

    /**
     * An object for handling all SmartID version related business logic
     */
    private final VersionManager versionManager;

    /**
     * An object for handling all value validation related business logic
     */
    private final ValueValidator valueValidator;

    /**
     * An object for handling all registration token related business logic
     */
    private final RegistrationTokenManager registrationTokenManager;

    /**
     * An object for handling all callback related business logic
     */
    private final CallbackManager callbackManager;

    /**
     * An object for handling all push notification configuration related business logic
     */
    private final PushNotificationConfigurationManager pushNotificationConfigurationManager;

    /**
     * An object for handling all device update related business logic
     */
    private final UpdateDeviceManager updateDeviceManager;

    /**
     * An object for handling all hardware keystore capabilities related business logic
     */
    private final HardwareKeyStoreCapabilitiesTester hardwareKeyStoreCapabilitiesTester;

    /**
     * An object for handling all delete account related business logic
     */
    private final DeleteAccountManager deleteAccountManager;

    /**
     * An object for handling all verification code evaluation related business logic
     */
    private final VerificationCodeEvaluator verificationCodeEvaluator;

    /**
     * An object for handling all Levenshtein distance related business logic
     */
    final LevenshteinDistanceManager levenshteinDistanceManager;

    /**
     * An object for handling all device attestation related business logic
     */
    private final DeviceAttestationManager deviceAttestationManager;

    /**
     * An object for handling all SafetyNet device attestation related business logic
     */
    private final SafetyNetDeviceAttestationWorker safetyNetDeviceAttestationWorker;

    /**
     * An object for handling all data upgrade related business logic
     */
    final DataUpgradeManager dataUpgradeManager;

    /**
     * An object for handling all SafetyDetect device attestation related business logic
     */
    private final SafetyDetectDeviceAttestationWorker safetyDetectDeviceAttestationWorker;

    /**
     * An object for providing access to all Mapper component objects
     */
    final MapperAccess mapperAccess;

    /**
     * Mapper for account status responses.
     */
    final GetAccountStatusMapper getAccountStatusMapper;

    /**
     * Mapper for account views.
     */
    private final AccountViewMapper accountViewMapper;

    /**
     * Mapper for transaction responses.
     */
    private final TransactionRespMapper transactionRespMapper;

    /**
     * An object for mapping TSE Listeners to Service Listeners.
     */
    private final TSEListenerToServiceListenerMapper tseListenerToServiceListenerMapper;

    /**
     * An object for mapping TSE Errors to Service Errors.
     */
    private final TSEErrorToServiceErrorMapperImpl tseErrorToServiceErrorMapper;

    /**
     * The API interface
     */
    private SmartIdAPI smartIdApi;

    /**
     * An object for handling account status related business logic
     */
    private GetAccountStatusManager accountStatusManager;

    /**
     * An object for handling account creation related business logic
     */
    private AccountCreationManager accountCreationManager;

    /**
     * An object for handling all account storage related business logic
     */
    private AccountStorageManager accountStorageManager;

    /**
     * An object for handling all transaction and RP request business logic
     */
    private TransactionAndRPRequestManager transactionAndRPRequestManager;

    /**
     * An object for handling all verification code generation related business logic
     */
    private VerificationCodeGenerator verificationCodeGenerator;

    /**
     * An object for handling all Post Init Service related business logic
     */
    private PostInitManager postInitManager;

    /**
     * flag to indicate init has been done (will be set to true only when a successful init is
     * complete)
     */
    private volatile boolean initDone;

    /**
     * acquired wake lock
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Initialize service with application context
     *
     * @param ctx - application context
     */
    private SmartIdService(final Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("Context can't be null!");
        }
        // Only the application context is kept, because this singleton lives as long as the
        // process. Holding a shorter-lived context here would keep it reachable for that whole
        // time.
        context = ctx.getApplicationContext();

        // serviceAccess is created first because nearly every manager below takes it. Its getters
        // read the service fields at call time. Fields assigned only in runInitService stay null
        // through it until init reaches them: accountStorageManager, smartIdApi,
        // accountStatusManager, accountCreationManager, transactionAndRPRequestManager,
        // verificationCodeGenerator and postInitManager.
        serviceAccess = new SmartIdServiceAccess();

        serviceAlarmCreatorManager = new ServiceAlarmCreatorManagerImpl();
        serviceAlarmHandlerManager = new ServiceAlarmHandlerManagerImpl();
        listenerAccess = new SmartIdListenerAccess();
        final AlarmAccess serviceAlarmAccess = new SmartIdServiceAlarmAccess();
        wallClock = new SmartIdServiceWallClock();

        // cryptoLib must exist before transactionCacheManager, which receives it.
        cryptoLib = CryptoLib.newInstance().setAndroidDefaults(context);
        transactionCacheManager = new TransactionCacheManagerImpl(cryptoLib, serviceAccess, wallClock,
                serviceAlarmAccess);
        // The TSE receives the same wall clock and alarm access as the transaction cache, so both
        // schedule through this service.
        tse = SmartIdTSE.getInstance(context, serviceAccess, serviceAlarmAccess, wallClock,
                Log.getInstance(SmartIdTSE.class));
        deviceFingerprintManager = new DeviceFingerprintManagerImpl(serviceAccess, listenerAccess);
        devicePropertiesManager = new DevicePropertiesManagerImpl(serviceAccess);
        propertiesSource = new PropertiesSourceImpl(serviceAccess);
        propertiesManager = new PropertiesManagerImpl(serviceAccess);
        luhnChecksumManager = new LuhnChecksumManagerImpl();
        codeLineNumberManager = new CodeLineNumberManagerImpl();
        technicalErrorCodeManager = new TechnicalErrorCodeManagerImpl(serviceAccess);
        prngTestManager = new PRNGTestManagerImpl(serviceAccess);
        deviceCredentialManager = new DeviceCredentialManagerImpl(serviceAccess);
        servicePropertiesManager = new ServicePropertiesManagerImpl(serviceAccess);
        logManager = new LogManagerImpl(serviceAccess);
        versionManager = new VersionManagerImpl(serviceAccess);

        valueValidator = new ValueValidatorImpl(serviceAccess);

        registrationTokenManager = new RegistrationTokenManagerImpl(serviceAccess);

        callbackManager = new CallbackManagerImpl(serviceAccess);

        pushNotificationConfigurationManager = new PushNotificationConfigurationManagerImpl(
                serviceAccess);
        updateDeviceManager = new UpdateDeviceManagerImpl(serviceAccess);
        hardwareKeyStoreCapabilitiesTester = new HardwareKeyStoreCapabilitiesTesterImpl(serviceAccess);
        deleteAccountManager = new DeleteAccountManagerImpl(serviceAccess);
        verificationCodeEvaluator = new VerificationCodeEvaluatorImpl(serviceAccess);
        levenshteinDistanceManager = new LevenshteinDistanceManagerImpl();
        deviceAttestationManager = new DeviceAttestationManagerImpl(serviceAccess);
        safetyNetDeviceAttestationWorker = new SafetyNetDeviceAttestationWorkerImpl(serviceAccess);
        dataUpgradeManager = new DataUpgradeManagerImpl(serviceAccess);
        safetyDetectDeviceAttestationWorker = new SafetyDetectDeviceAttestationWorkerImpl(serviceAccess);

        mapperAccess = new ServiceMapperAccess();
        getAccountStatusMapper = new GetAccountStatusMapperImpl();
        accountViewMapper = new AccountViewMapperImpl(serviceAccess);
        transactionRespMapper = new TransactionRespMapperImpl(serviceAccess);
        tseListenerToServiceListenerMapper = new TSEListenerToServiceListenerMapperImpl(serviceAccess, listenerAccess);
        tseErrorToServiceErrorMapper = new TSEErrorToServiceErrorMapperImpl(serviceAccess);
    }

    /**
     * Constructs the key id/tag for given accountUUID and keyType
     *
     * @param accountUUID - account uuid
     * @param keyType     - key type
     * @return the constructed key id/tag for given accountUUID and keyType
     */
    private String buildKeyId(final String accountUUID, String keyType) {
        // The id embeds the device fingerprint, so the same account and key type give a different
        // id under a different fingerprint. Example: keyType "AUTHENTICATION", accountUUID "u1"
        // and fingerprint "fp" give "ee.talrolor.smartid.APP_KEY_DATA_AUTHENTICATION_u1_fp". The key
        // type comes before the account UUID.
        return String.format(APP_KEY_DATA_ID_FORMAT, keyType, accountUUID,
                deviceFingerprintManager.getDeviceFingerPrint());
    }

    /**
     * Join different string parts with '_' (underscore)
     *
     * @param prefix - string before first '_' (underscore)
     * @param part1  - string between first and second '_' (underscore)
     * @param part2  - string after second '_' (underscore)
     * @return the joined string
     */
    private String joinTagParts(final String prefix, final String part1, final String part2) {
        // Example: ("add_account", "a1", "s1") gives "add_account_a1_s1". The parts are not
        // escaped, and both local pending state prefixes contain '_' themselves. These strings are
        // therefore matched by rebuilding them and comparing whole values, never by splitting.
        return prefix + "_" + part1 + "_" + part2;
    }

    /**
     * Notifies all registered system event listeners with given error
     *
     * @param error - error to notify the listeners with
     */
    private void notifySystemEventListeners(final SmartIdError error) {
        log.d("notifySystemEventsListeners called, error: " + error);

        // lock listeners hashmap for reading
        synchronized (listeners) {
            // Listeners are called while the listeners monitor is held. Only SystemEventListener
            // entries are called, and they stay registered. A throwable from one listener is
            // logged so the rest are still notified.
            if (listeners.size() > 0) {
                for (String tag : listeners.keySet()) {
                    final ServiceListener listener = listeners.get(tag);
                    try {
                        if (listener instanceof SystemEventListener) {
                            log.d("notifySystemEventsListeners - notifying listener " + tag);
                            ((SystemEventListener) listener)
                                    .onSystemErrorEvent(tag, error);
                        }
                    } catch (Throwable t) {
                        log.e("notifySystemEventsListeners", t);
                    }
                }
            }
        }
    }

    /**
     * Notifies the UI with given error
     *
     * @param checkLocalPendingStateListener the listener to notify UI through
     * @param tag                            - unique tag
     * @param keyType                        the unrecognized key type
     */
    private void reportUnknownKeyType(
            final CheckLocalPendingStateListener checkLocalPendingStateListener,
            final String tag, String keyType) {
        // The listener is called directly; with a null listener the error is dropped.
        if (checkLocalPendingStateListener != null) {
            checkLocalPendingStateListener.onCheckLocalPendingStateFailed(tag, SmartIdError.from(
                    serviceAccess, new UnknownKeyTypeException(
                            context.getString(R.string.err_unknown_key_type, keyType)),
                    getErrorComponentId(), getErrorClassId()));
        }
    }

    /**
     * @see #encryptKeys(String, String, String, String, String, EncryptKeysListener)
     */
    private void encryptKeyForSign(final EncryptKeyResp authEncryptKeyResp, final String tag,
                                   final String signKeyRef, final String signPin) {
        log.d("encryptKeySignInternal");
        // The TSE call is tagged with the caller's tag plus a suffix, while the result is looked
        // up under the plain tag registered in encryptKeys.
        tse.encryptKey(tag + signKeyRef, signKeyRef, signPin, propertiesManager.getPropAccountRegistrationSZId(),
                new EncryptKeyListener() {

                    @Override
                    public void onEncryptKeyFailed(String encryptTag, TSEError error) {
                        log.e("encryptKeySignInternal - onEncryptKeyFailed:"
                                + error);

                        // A failure in either step notifies the caller's listener and removes it,
                        // so the chain ends with a single failure callback.
                        final EncryptKeysListener encryptKeysListener = lookupListener(tag, true,
                                EncryptKeysListener.class);

                        if (encryptKeysListener != null) {
                            encryptKeysListener.onEncryptKeysFailed(tag,
                                    tseErrorToServiceErrorMapper.map(error));
                        }
                    }

                    @Override
                    public void onEncryptKeySuccess(final String encryptTag,
                                                    final EncryptKeyResp signEncryptKeyResp) {
                        log.d("encryptKeySignInternal - onEncryptKeySuccess"
                                + " - " + signEncryptKeyResp.getKeyReference());

                        final EncryptKeysListener encryptKeysListener = lookupListener(tag, true,
                                EncryptKeysListener.class);

                        if (encryptKeysListener != null) {
                            encryptKeysListener.onEncryptKeysSuccess(tag,
                                    new EncryptKeysResp(
                                            tag,
                                            authEncryptKeyResp.getKeyReference(),
                                            signEncryptKeyResp.getKeyReference()));
                        }
                    }
                });
    }

    /**
     * Executes finishing of service initialization by notifying the ui
     *
     * @param tag             - unique tag
     * @param smartIdError    - if failed then error to report
     */
    private void finishInitService(
            final String tag, final SmartIdError smartIdError) {
        // The listener is fetched without forgetting and removed explicitly before its callback,
        // so it is called at most once. If no InitServiceListener is under tag, nothing is
        // notified. That happens with an empty tag, a listener of another type, or one already
        // removed.
        try {
            final InitServiceListener initServiceListener = lookupListener(
                    tag, false, InitServiceListener.class);
            if (initServiceListener != null && smartIdError != null) {
                // unregistering this listener
                removeListener(tag);
                initServiceListener.onInitServiceFailed(tag, smartIdError);
            } else if (initServiceListener != null) {
                // unregistering this listener
                removeListener(tag);
                initServiceListener.onInitServiceSuccess(
                        tag,
                        new SmartIdError[0]);
            }
        } catch (Throwable t) {
            log.e("initService notifyUI", t);
        } finally {
            log.d("initService - wakelock released");
            // The wake lock is always released, even when no listener was found or the callback
            // threw. This pairs with the acquire in initService; without it the lock is held until
            // its 120 s timeout.
            Util.releaseWakeLock(getWakeLock());
        }
    }

    /**
     * Notifies the ui about account successfully added
     *
     * @param tag          - unique tag
     * @param addAccountResp - account
     */
    private void notifyAddAccountSuccess(
            final String tag, final AddAccountResp addAccountResp) {
        final AddAccountListener addAccountListener = lookupListener(
                tag, true, AddAccountListener.class);
        if (addAccountListener != null) {
            // The listener is removed when found, so a second result for the same tag is dropped.
            // The other notify helpers here behave the same way.
            addAccountListener.onAddAccountSuccess(tag, addAccountResp);
        }
    }

    /**
     * Notifies the UI about the found local pending state
     *
     * @param checkLocalPendingStateResp - resp to report
     * @param tag                        - unique tag
     */
    private void notifyCheckLocalPendingStateSuccess(
            final String tag, CheckLocalPendingStateResp checkLocalPendingStateResp) {
        final CheckLocalPendingStateListener checkLocalPendingStateListener =
                lookupListener(
                        tag, true, CheckLocalPendingStateListener.class);
        if (checkLocalPendingStateListener != null) {
            checkLocalPendingStateListener.onCheckLocalPendingStateSuccess(
                    tag, checkLocalPendingStateResp);
        }
    }

    /**
     * Notifies callers about secure random success
     *
     * @param randomResp - reference to the response object
     * @param tag        - unique tag of the operation
     */
    private void notifySecureRandomSuccess(final String tag, final GetSecureRandomResp randomResp) {
        final GetSecureRandomListener trueRandomListener = lookupListener(tag,
                true, GetSecureRandomListener.class);
        if (trueRandomListener != null) {
            trueRandomListener.onGetSecureRandomSuccess(tag, randomResp);
        }
    }

    /**
     * Propagates TSE system event to all listeners
     *
     * @param tag   - unique tag of the operation
     * @param error the error data
     */
    private void onTseSystemEvent(final String tag, TSEError error) {
        // TSE system errors are mapped to service errors and sent to every system event listener;
        // the tag is not used.
        notifySystemErrorToUi(tseErrorToServiceErrorMapper.map(error));
    }

    /**
     * Dispatches depending on the pending state type
     *
     * @param localPendingState - local pending state
     * @param tag               - unique tag
     * @param serviceListener   - service listener
     */
    private void dispatchLocalPendingState(String localPendingState, final String tag,
                                           final ServiceListener serviceListener) {
        // The prefix decides the flow. Neither prefix starts with the other, so the order of the
        // two checks does not matter. A null or empty referenceId, or one with another prefix, is
        // reported as error 1030 to the listener under tag, which is then removed.
        if (!TextUtils.isEmpty(localPendingState)
                && localPendingState.startsWith(LOCAL_PENDING_STATE_TYPE_CONFIRM_TRANSACTION)) {
            retryLocalPendingStateForConfirmTransaction(localPendingState, tag, serviceListener);
        } else if (!TextUtils.isEmpty(localPendingState)
                && localPendingState.startsWith(LOCAL_PENDING_STATE_TYPE_ADD_ACCOUNT)) {
            retryLocalPendingStateForAddAccount(localPendingState, tag);
        } else {
            callbackManager.notifyErrorToUI(tag,
                    lookupListener(
                            tag, true, ServiceListener.class), SmartIdError.from(serviceAccess,
                            ERROR_LOCAL_PENDING_STATE_NOT_FOUND,
                            context.getString(R.string.err_local_pending_state_not_found),
                            getErrorComponentId(), getErrorClassId()));
        }
    }

    /**
     * Reports of successful pin length fetching
     *
     * @param tag         - unique tag
     * @param accountUUID account UUID
     * @param keyType     type of a key
     * @param pinLength   the pin length fetched
     * @param extras      extra data passed back with the response
     */
    private void notifyKeyPinLengthSuccess(final String tag, final String accountUUID,
                                           final String keyType, final int pinLength,
                                           final Bundle extras) {
        final GetKeyPinLengthListener listener
                = lookupListener(tag, true, GetKeyPinLengthListener.class);
        if (listener != null) {
            listener.onGetKeyPinLengthSuccess(tag, new GetKeyPinLengthResp(
                    tag, accountUUID, keyType, pinLength, extras));
        }
    }

    /**
     * Fetches key pin length
     *
     * @param accountUUID account UUID
     * @param keyType     type of a key
     * @param tag         - unique tag
     * @param extras      extra data passed back with the response
     */
    private void fetchKeyPinLength(final String accountUUID, final String keyType,
                                   final String tag, final Bundle extras) {
        try {
            // This runs on a worker thread; the TSE read happens there and the result is posted
            // through notifyUI. Only NoSuchKeysException becomes an error for the listener. On
            // both paths, the listener registered in getKeyPinLength is removed once found.
            final int pinLength = tse.getKeyPinLength(buildKeyId(accountUUID, keyType));
            callbackManager.notifyUI(
                    () -> notifyKeyPinLengthSuccess(tag, accountUUID, keyType, pinLength, extras));
        } catch (NoSuchKeysException e) {
            log.e("getKeyPinLength", e);
            callbackManager.notifyErrorToUI(tag,
                    lookupListener(
                            tag, true, GetKeyPinLengthListener.class), SmartIdError.from(
                            serviceAccess, e, getErrorComponentId(), getErrorClassId()));
        }
    }

    /**
     * @see #encryptKeys(String, String, String, String, String, EncryptKeysListener)
     */
    private void encryptKeyForAuth(
            final String tag, final String authKeyRef, final String authPin,
            final String signKeyRef, final String signPin) {
        log.d("encryptKeyAuthInternal");

        tse.encryptKey(
                tag + authKeyRef, authKeyRef, authPin,
                propertiesManager.getPropAccountRegistrationSZId(),
                new EncryptKeyListener() {

                    @Override
                    public void onEncryptKeyFailed(String encryptTag, TSEError error) {
                        log.e("encryptKeyAuthInternal - onEncryptKeyFailed:"
                                + error);

                        final EncryptKeysListener encryptKeysListener = lookupListener(
                                tag, true, EncryptKeysListener.class);

                        if (encryptKeysListener != null) {
                            encryptKeysListener.onEncryptKeysFailed(tag,
                                    tseErrorToServiceErrorMapper.map(error));
                        }
                    }

                    @Override
                    public void onEncryptKeySuccess(
                            final String encryptTag, final EncryptKeyResp encryptKeyAuthResp) {
                        log.d("encryptKeyAuthInternal"
                                + " - onEncryptKeySuccess" + " - " + encryptKeyAuthResp.getKeyReference());
                        // The sign key step starts only after the auth key step succeeds. The auth
                        // response is carried along so the final result holds both key references.
                        encryptKeyForSign(
                                encryptKeyAuthResp, tag, signKeyRef, signPin);
                    }
                });
    }

    /**
     * Sets the init done flag
     *
     * @param done - boolean isDone
     */
    private void setInitDone(final boolean done) {
        // initDone is volatile, so this write is visible to other threads even without initLock.
        initDone = done;
    }

    /**
     * Store storage version of smartId service
     *
     * @param storageVersion - the version of the storage to store
     * @throws StorageException - exception if cryptoLib is not able to store data
     */
    private void storeStorageVersion(final int storageVersion) throws StorageException {
        cryptoLib.storeData(STORAGE_VERSION_ID, storageVersion);
    }

    /**
     * Fetches the application storage version
     *
     * @return the storage version, 0 if not stored
     */
    private int getStoredStorageVersion() {
        final Integer appVersion = (Integer) cryptoLib.retrieveData(STORAGE_VERSION_ID,
                new TypeToken<Integer>() {
                }.getType());
        return appVersion == null ? 0 : appVersion.intValue();
    }

    /**
     * Finds key id/tag by given pending state type and tag
     *
     * @param referenceId - reference id
     * @return - found KeyId, can be null
     */
    private String findKeyIdForConfirmTransaction(String referenceId) {
        // Returns null when there are no accounts, no key types, or no matching pair. The caller
        // reports each of these as local pending state not found.
        final ArrayList<String> allAccountUUIDs = serviceAccess.getAccountUUIDs();

        if (allAccountUUIDs == null || allAccountUUIDs.size() == 0) {
            return null;
        }

        final String[] allKeyTypes = serviceAccess.getKeyTypes();

        if (allKeyTypes == null || allKeyTypes.length == 0) {
            return null;
        }

        // The reference id is never parsed. Each account UUID and key type pair is rebuilt as
        // "confirm_transaction_<accountUUID>_<keyType>" and compared whole. Example:
        // "confirm_transaction_u1_SIGNATURE" matches account u1 with SIGNATURE and yields
        // buildKeyId("u1", "SIGNATURE"). This costs one comparison per account and key type.
        for (String accountUUID : allAccountUUIDs) {
            for (String keyType : allKeyTypes) {
                final String candidateLocalPendingState
                        = joinTagParts(LOCAL_PENDING_STATE_TYPE_CONFIRM_TRANSACTION,
                        accountUUID, keyType);

                if (TextUtils.equals(candidateLocalPendingState, referenceId)) {
                    return buildKeyId(accountUUID, keyType);
                }
            }
        }

        return null;
    }

    /**
     * Reports system errors to the notifySystemEventListeners method via callback
     *
     * @param error - error to propagate
     */
    private void notifySystemErrorToUi(final SmartIdError error) {
        // System errors reach listeners through callbackManager.notifyUI rather than on the
        // reporting thread, the same path the other results take.
        callbackManager.notifyUI(() -> notifySystemEventListeners(error));
    }

    /**
     * Retries local pending state for add account (submitClientSecondPart)
     *
     * @param referenceId - referenceId
     * @param tag         - transaction tag
     */
    private void retryLocalPendingStateForAddAccount(final String referenceId, final String tag) {
        log.d("retryLocalPendingStateForSubmitClientSecondPart"
                + " - tag: " + tag + ", referenceId: " + referenceId);

        // The lock from getAccountStateUpdateLock() is held for the whole check-and-store, so the
        // state cannot change between reading it and storing the added listener tag.
        // findAccountStateByTag takes that lock again; a thread may re-enter a monitor it already
        // holds.
        synchronized (accountStorageManager.getAccountStateUpdateLock()) {

            final AccountState accountState = findAccountStateByTag(referenceId);

            if (accountState == null) {
                callbackManager.notifyErrorToUI(tag,
                        lookupListener(tag, true, ServiceListener.class), SmartIdError.from(
                                serviceAccess, ERROR_LOCAL_PENDING_STATE_NOT_FOUND,
                                context.getString(R.string.err_local_pending_state_not_found),
                                getErrorComponentId(), getErrorClassId()));
                return;
            }

            // When both keys are confirmed, the result is rebuilt from the stored state and
            // delivered at once, with no TSE call.
            if (TextUtils.equals(
                    accountState.getAuthSubmitClientSecondPartState(),
                    STATE_SUBMIT_CLIENT_SECOND_PART_CONFIRMED)
                    && TextUtils.equals(
                    accountState.getSignSubmitClientSecondPartState(),
                    STATE_SUBMIT_CLIENT_SECOND_PART_CONFIRMED)) {
                // both keys are confirmed, we have all the data required to
                // send a response

                final AddAccountResp addAccountResp = new AddAccountResp(
                        tag, accountState.getAccountUUID(),
                        accountState.getAuthCSRTransactionUUID(),
                        accountState.getSignCSRTransactionUUID(),
                        accountState.getIdentityDataFromRegistration(),
                        AccountWrapper.toWrapperList(accountStorageManager
                                .loadAccountsFromStorage()),
                        accountState.getInitiationType());

                callbackManager.notifyUI(() -> notifyAddAccountSuccess(tag, addAccountResp));
            } else {
                // The caller's tag is added to the state and stored before any retry starts. A
                // failed store is only logged, and the retries still run.
                accountState.addSubmitClientSecondPartListenerTag(tag);

                try {
                    accountStorageManager.storeAccountToStorage(accountState);
                } catch (StorageException e) {
                    log.e("retryLocalPendingStateForSubmitClientSecondPart", e);
                }

                // Only unconfirmed keys are retried. Each TSE call is tagged with the caller's tag
                // plus that key's reference. The callbacks only log and do not notify the listener
                // under tag.
                if (!TextUtils.equals(
                        accountState.getAuthSubmitClientSecondPartState(),
                        STATE_SUBMIT_CLIENT_SECOND_PART_CONFIRMED)) {
                    tse.retryLocalPendingState(
                            tag + accountState.getAuthKeyReference(),
                            buildKeyId(accountState.getAccountUUID(), ACCOUNT_KEY_TYPE_AUTHENTICATION),
                            new SubmitClientSecondPartListener() {

                                @Override
                                public void onSubmitClientSecondPartFailed(
                                        String tag, TSEError error) {
                                    log.d("retryLocalPendingState ACCOUNT_KEY_TYPE_AUTHENTICATION"
                                            + " onSubmitClientSecondPartFailed: " + error);
                                }

                                @Override
                                public void onSubmitClientSecondPartSuccess(
                                        String tag, SubmitClientSecondPartResp submitClientSecondPartResp) {
                                    log.d("retryLocalPendingState ACCOUNT_KEY_TYPE_AUTHENTICATION"
                                            + " onSubmitClientSecondPartSuccess: "
                                            + submitClientSecondPartResp);
                                }
                            });
                }

                if (!TextUtils.equals(
                        accountState.getSignSubmitClientSecondPartState(),
                        STATE_SUBMIT_CLIENT_SECOND_PART_CONFIRMED)) {
                    tse.retryLocalPendingState(
                            tag + accountState.getSignKeyReference(),
                            buildKeyId(accountState.getAccountUUID(), ACCOUNT_KEY_TYPE_SIGNATURE),
                            new SubmitClientSecondPartListener() {

                                @Override
                                public void onSubmitClientSecondPartFailed(
                                        String tag, TSEError error) {
                                    log.d("retryLocalPendingState ACCOUNT_KEY_TYPE_SIGNATURE"
                                            + " onSubmitClientSecondPartFailed: " + error);
                                }

                                @Override
                                public void onSubmitClientSecondPartSuccess(
                                        String tag, SubmitClientSecondPartResp submitClientSecondPartResp) {
                                    log.d("retryLocalPendingState ACCOUNT_KEY_TYPE_SIGNATURE"
                                            + " onSubmitClientSecondPartSuccess: "
                                            + submitClientSecondPartResp);
                                }
                            });
                }
            }
        }
    }

    /**
     * Retries local pending state for confirm transaction
     *
     * @param referenceId     - reference id
     * @param tag             - transaction tag
     * @param serviceListener - transaction listener
     */
    private void retryLocalPendingStateForConfirmTransaction(
            String referenceId, final String tag,
            final ServiceListener serviceListener) {
        log.d("retryLocalPendingStateForConfirmTransaction - referenceId: " + referenceId);

        String keyIdToUse = findKeyIdForConfirmTransaction(referenceId);

        // A null or empty key id is reported as not found. Otherwise the TSE reports through the
        // caller's listener, mapped to its TSE counterpart.
        if (keyIdToUse == null || TextUtils.isEmpty(keyIdToUse)) {
            callbackManager.notifyErrorToUI(tag,
                    lookupListener(tag, true, ServiceListener.class), SmartIdError.from(serviceAccess,
                            ERROR_LOCAL_PENDING_STATE_NOT_FOUND,
                            context.getString(R.string.err_local_pending_state_not_found),
                            getErrorComponentId(), getErrorClassId()));
        } else {
            tse.retryLocalPendingState(tag, keyIdToUse, tseListenerToServiceListenerMapper.map(serviceListener));
        }
    }

    /**
     * Fetches add account state by its key reference information
     *
     * @param authKeyReference - authKeyReference
     * @param signKeyReference - signKeyReference
     * @param tag              - unique tag
     */
    private void checkAddAccountState(
            String authKeyReference, final String signKeyReference, final String tag) {
        // A null or empty key reference means no add-account state can match. The caller then gets
        // a success of type "none" with no reference id.
        if (TextUtils.isEmpty(authKeyReference) || TextUtils.isEmpty(signKeyReference)) {
            callbackManager.notifyUI(() -> notifyNoPendingOperation(tag));
        } else {
            AccountState accountState = null;
            final ArrayList<AccountState> accounts = accountStorageManager.loadAccountsFromStorage();
            // Accounts are searched from the newest backwards. When several accounts hold the same
            // pair of key references, the last one stored wins.
            if (accounts.size() > 0) {
                // iterate in reverse order, to check the account keyReferences
                // starting from the last ones
                for (int i = accounts.size() - 1; i >= 0; i--) {
                    if (TextUtils.equals(
                            accounts.get(i).getAuthKeyReference(), authKeyReference)
                            && TextUtils.equals(accounts.get(i).getSignKeyReference(), signKeyReference)) {
                        accountState = accounts.get(i);
                        break;
                    }
                }
            }
            // localPendingState "add_account_<authKeyRef>_<signKeyRef>" is the reference id that
            // findAccountStateByTag recognizes when retryLocalPendingState passes it back.
            // Example: refs "a1" and "s1" give "add_account_a1_s1".
            if (accountState != null) {
                // accountState found, return it to ui
                final String localPendingState = joinTagParts(
                        LOCAL_PENDING_STATE_TYPE_ADD_ACCOUNT, authKeyReference, signKeyReference);

                // The type "addAccount" here is not the same string as the "add_account" prefix
                // inside the reference id.
                final CheckLocalPendingStateResp checkLocalPendingStateResp =
                        new CheckLocalPendingStateResp(
                                tag,
                                localPendingState,
                                "addAccount");

                callbackManager.notifyUI(
                        () -> notifyCheckLocalPendingStateSuccess(tag, checkLocalPendingStateResp));
            } else {
                callbackManager.notifyUI(() -> notifyNoPendingAddAccount(tag));
            }
        }
    }

    /**
     * Notifies the ui that there is no pending operation
     *
     * @param tag - unique tag
     */
    private void notifyNoPendingOperation(final String tag) {
        final CheckLocalPendingStateListener listener
                = lookupListener(tag, true, CheckLocalPendingStateListener.class);
        if (listener != null) {
            // A null reference id with type "none" tells the caller that nothing is pending.
            listener.onCheckLocalPendingStateSuccess(tag,
                    new CheckLocalPendingStateResp(
                            tag,
                            null,
                            "none"));
        }
    }

    /**
     * Notifies the ui that there is no pending add account
     *
     * @param tag - unique tag
     */
    private void notifyNoPendingAddAccount(final String tag) {
        final CheckLocalPendingStateListener listener
                = lookupListener(tag, true, CheckLocalPendingStateListener.class);
        if (listener != null) {
            // Sends the same response as notifyNoPendingOperation.
            listener.onCheckLocalPendingStateSuccess(tag,
                    new CheckLocalPendingStateResp(
                            tag,
                            null,
                            "none"));
        }
    }

    /**
     * Returns an instance of the application wide service, creates one if needed
     *
     * @param ctx - application context
     * @return - the service with reference to application context
     */
    public static SmartIdService getInstance(final Context ctx) {
        // Double-checked locking, which relies on instance being volatile so no thread sees a
        // partly constructed service. ctx is used only by the call that creates the instance, and
        // later calls ignore it. A null ctx on that first call throws IllegalArgumentException
        // from the constructor.
        if (instance == null) {
            synchronized (SmartIdService.class) {
                if (instance == null) {
                    instance = new SmartIdService(ctx);
                }
            }
        }
        return instance;
    }

    private PowerManager.WakeLock getWakeLock() {
        // Created on first use and reused for every acquire and release in this service. Null when
        // the PowerManager service is unavailable.
        if (wakeLock == null) {
            final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm != null ? pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY_FOR_SMARTIDSERVICE) : null;
        }
        return wakeLock;
    }

    /**
     * Executes the work needed for successful initialization of the service
     *
     * @param tag - unique tag
     */
    private void runInitService(final String tag) {
        // the init thread needs a looper of its own
        Looper.prepare();
        // lock initialization related work
        synchronized (initLock) {
            // The whole init runs under initLock. Two initService calls therefore run one after
            // the other, each on its own thread, and each repeats every step below.
            log.d("initService - thread start");
            long errorCode = 0;
            SmartIdError smartIdError = null;
            // The flag is cleared first, so a repeated init leaves the service reported as not
            // initialized until this run succeeds. A failed rerun leaves it false.
            setInitDone(false);
            Throwable error = null;
            // errorCode is set before each step, so a throw from that step is reported in the
            // finally block with that step's code. 0 means the failure is reported without a
            // specific code. Example: an exception from dataUpgradeManager.handleUpgrade() is
            // reported as 1024, and one from tse.createAPI as 0.
            try {
                // read service properties
                log.d("initService - reading service.properties file ..");
                errorCode = ERROR_CODE_INIT_SERVICE_READING_PROPERTIES;
                propertiesManager.parseProperties();

                // init and validate the log subsystem, throw exception if nok
                errorCode = ERROR_CODE_INIT_SERVICE_INVALID_LOG_CONFIGURATION;
                logManager.validateLogConfigurationAndThrowIfNotValid();

                // failures in this step are reported without a specific error code
                errorCode = 0;

                // init account storage manager
                log.d("initService - creating the AccountStorageManager ..");
                // This is assigned before the storage upgrade runs.
                // ServiceAccess.getStoredAccountManager and getAccountUUIDs read this field, so
                // code reached through serviceAccess during handleUpgrade would otherwise find it
                // null.
                accountStorageManager = AccountStorageManagerImpl.getInstance(
                        serviceAccess, listenerAccess, cryptoLib);

                // handle upgrade of the smartIdService storage
                log.d("initService - upgrading SmartIdService storage ..");
                errorCode = ERROR_CODE_INIT_SERVICE_UPGRADE_STORAGE;
                dataUpgradeManager.handleUpgrade();

                // init the TSE, throw exception if not ok
                log.d("initService - initializing TSE ..");
                errorCode = ERROR_CODE_INIT_SERVICE_INVALID_TSE_INITIALIZATION;
                try {
                    final Integer currentTseStorageVersion
                            = (Integer) cryptoLib.retrieveData(STORAGE_VERSION_TSE_ID, new TypeToken<Integer>() {
                    }.getType());
                    // The TSE storage version is written only when none is stored yet, and always
                    // before initializeTSE runs. An existing value is left unchanged.
                    if (currentTseStorageVersion == null) {
                        storeTseStorageVersion();
                    }
                    // The service registers as TSE system event listener only after initializeTSE
                    // returns. An InitTSEException skips the registration.
                    tse.initializeTSE();
                    // subscribe SmartIdService as a tse systemEventListener
                    tse.setListener(
                            LISTENER_TAG_SMARTIDSERVICE_SYSTEM_EVENT_LISTENER,
                            (ee.talrolor.smartid.tse.inter.SystemEventListener) SmartIdService.this::onTseSystemEvent);
                } catch (InitTSEException e) {
                    log.e("initService - initializing TSE", e);
                    // For a TSE init failure, the TSE's own error code replaces the generic 1032.
                    errorCode = e.getErrorCode();
                    throw e;
                }

                // failures past this point are reported without a specific error code
                errorCode = 0;

                // create API interface
                log.d("initService - creating the API interface ..");
                // The API exists only after the TSE is initialized. Every manager below that
                // receives smartIdApi or tse is created after it.
                smartIdApi = tse.createAPI(SmartIdAPI.class);

                // create the status manager
                log.d("initService - creating the GetAccountStatusManager ..");
                accountStatusManager = GetAccountStatusManagerImpl.getInstance(
                        smartIdApi, tse, serviceAccess, listenerAccess);

                // create the account creation manager
                log.d("initService - creating the AccountCreationManager ..");
                accountCreationManager = AccountCreationManagerImpl.getInstance(
                        smartIdApi, tse, serviceAccess, listenerAccess);

                // create the transaction request manager
                log.d("initService - creating the TransactionAndRPRequestManager ..");
                transactionAndRPRequestManager = new TransactionAndRPRequestManagerImpl(serviceAccess);

                // create the verification code generator
                log.d("initService - creating the VerificationCodeGenerator ..");
                verificationCodeGenerator = VerificationCodeGeneratorImpl.getInstance(
                        serviceAccess, tse, cryptoLib);

                // create the post init manager
                log.d("initService - creating the PostInitManager ..");
                postInitManager = new PostInitManagerImpl(serviceAccess);

                // init success
                setInitDone(true);
                log.d("initService - done");

                // Post-init tasks run after initDone is already true, so requireInit passes inside
                // them. An Error thrown by these tasks is only logged and does not turn the init
                // into a failure.
                try {
                    postInitManager.executePostInitServiceTasks();
                } catch (Error e) {
                    log.e("initService - executePostInitServiceTasks",
                            e);
                }
            } catch (IOException e) {
                error = e;
            } catch (CryptoRuntimeException e) {
                error = e;
            } catch (SecurityException e) {
                error = e;
            } catch (Exception e) {
                error = e;
            } catch (Throwable t) {
                error = t;
            } finally {
                // error is set by whichever catch ran. All the catches do the same thing; Java
                // only requires the narrower types to come before Exception and Throwable. The
                // SmartIdError carries the errorCode of the failing step and the throwable's
                // message.
                if (error != null) {
                    log.e("initService - errorCode: " + errorCode, error);
                    smartIdError = SmartIdError.from((ErrorContextAccess) serviceAccess, errorCode,
                            error.getMessage(), (String) null, (Bundle) null, getErrorComponentId(),
                            getErrorClassId());
                }
                // This is copied to an effectively final local so the lambda can capture it. The
                // finally block also runs on success, with null here, and that selects
                // onInitServiceSuccess in finishInitService.
                final SmartIdError smartIdErrorFinal = smartIdError;

                // init and config work done, let the ui/client know
                callbackManager.notifyUI(() -> finishInitService(tag, smartIdErrorFinal));

                log.d("initService - thread end");
            }
        }
    }

    /**
     * Checks if stored application storage version exists
     *
     * @return boolean has stored storage version
     */
    private boolean hasStoredStorageVersion() {
        // The same read as getStoredStorageVersion, but null is kept apart from 0.
        Integer appVersion = (Integer) cryptoLib.retrieveData(STORAGE_VERSION_ID, new TypeToken<Integer>() {
        }.getType());
        return appVersion != null;
    }

    /**
     * Store TSE storage version
     *
     * @throws StorageException - if cryptoLib fails to store data
     */
    private void storeTseStorageVersion() throws StorageException {
        // Always writes REQUIRED_TSE_STORAGE_VERSION (5). runInitService calls it only when no TSE
        // version is stored.
        cryptoLib.storeData(STORAGE_VERSION_TSE_ID, REQUIRED_TSE_STORAGE_VERSION);
    }

    /**
     * Checks if initialization is done, throws exception if not
     */
    private void requireInit() {
        // initDone also stays false after a failed init, so this throws then as well.
        // InitializationNotCompletedException is thrown without a throws clause, so callers need
        // not declare it.
        if (!isInitDone()) {
            log.e("throwIfNoInit: Init not yet done!");
            throw new InitializationNotCompletedException(
                    "Service not initialized. Did you call SmartIdService.initService() first?");
        }
    }

    /**
     * Gets the delay before the next automatic request retry
     *
     * @param attempt - retry attempt
     * @return delay in milliseconds
     */
    @SuppressLint("Range")
    private long getRetryDelay(int attempt) {
        // The delay comes entirely from the TSE; this service adds nothing to it.
        return tse.getAutomaticRequestRetryDelay(attempt);
    }

    /**
     * Fetches the account state by given add account tag
     *
     * @param tag - tag
     * @return account state, can be null
     */
    private AccountState findAccountStateByTag(String tag) {
        // lock for reading and modifying
        synchronized (accountStorageManager.getAccountStateUpdateLock()) {
            ArrayList<AccountState> accounts = accountStorageManager.loadAccountsFromStorage();

            if (accounts.size() == 0) {
                return null;
            } else {
                AccountState accountState = null;

                // Accounts without both key references are skipped, since checkAddAccountState
                // never issues a tag for them. The first match in storage order is returned.
                // Returns null when storage is empty or nothing matches.
                for (AccountState current : accounts) {
                    if (current.getAuthKeyReference() != null
                            && current.getSignKeyReference() != null
                            && !TextUtils.isEmpty(current.getAuthKeyReference())
                            && !TextUtils.isEmpty(current.getSignKeyReference())
                            && TextUtils.equals(tag, joinTagParts(
                            LOCAL_PENDING_STATE_TYPE_ADD_ACCOUNT,
                            current.getAuthKeyReference(), current.getSignKeyReference()))) {
                        accountState = current;
                        break;
                    }
                }

                return accountState;
            }
        }
    }

    /**
     * Gets listener for a given tag and class
     *
     * @param tag           - unique tag
     * @param forgetListener - flag to indicate if the listener is needed once and can be forgotten
     * @param type          the type/class to cast the listener to
     * @param <T>           the type of the generic type parameter
     * @return the listener for that tag, will return null or the requested listener
     */
    @SuppressWarnings("unchecked")
    private <T extends ServiceListener> T lookupListener(
            final String tag, boolean forgetListener, Class<T> type) {
        log.d("getListener: " + tag + ", "
                + "forgetListener: " + forgetListener);
        T l = null;
        if (!TextUtils.isEmpty(tag) && type != null) {
            // read listener from container
            synchronized (listeners) {
                // An entry of another type is neither returned nor removed, even with
                // forgetListener set. With forgetListener, the read and the removal happen under
                // one lock, so only one caller obtains a one-shot listener. The result is null for
                // an empty tag, a null type or no entry.
                if (listeners.get(tag) != null && type.isInstance(listeners.get(tag))) {
                    l = forgetListener ? (T) listeners.remove(tag)
                            : (T) listeners.get(tag);
                }
            }
        }
        return l;
    }

    /**
     * Starts the account creation process.
     *
     * @param tag              - caller (client) defined unique tag, must be unique as will be
     *                         returned with result in listener
     * @param personalCode     - user PID
     * @param initiationType   - initiation type
     * @param countryCode      - user country
     * @param accountName      - default account name/label to use for new account
     * @param registrationToken - authentication token from certificate creation
     * @param extraDataVersion  - extra data version
     * @param addAccountListener - caller (client) defined listener implementation for result/error handling
     */
    public void addAccount(
            final String tag,
            final String personalCode,
            final String initiationType,
            final String countryCode,
            final String accountName,
            final String registrationToken,
            final String extraDataVersion,
            final AddAccountListener addAccountListener) {
        requireInit();
        // This method registers no listener itself; listener handling is left to
        // accountCreationManager. The other delegating methods below work the same way.
        accountCreationManager.addAccount(tag,
                personalCode,
                initiationType,
                countryCode,
                accountName,
                registrationToken,
                extraDataVersion,
                addAccountListener);
    }

    /**
     * Adds log destination
     *
     * @param logDestination - the destination to log to
     * @throws InvalidLogConfigurationException thrown in case log destination is invalid
     */
    public void addLogDestination(final LogDestination logDestination)
            throws InvalidLogConfigurationException {
        // Works before initService; log destinations do not depend on init.
        logManager.addLogDestination(logDestination);
    }

    /**
     * Registers a system event listener. This method can be used to register a system event
     * listener before calling the initService method.
     *
     * @param tag - the tag associated with the listener that must be non-null
     * @param systemEventListener - system event listener, can be null value - in this case will
     *                           remove the previously set listener
     */
    public void addSystemEventListener(final String tag,
                                       final SystemEventListener systemEventListener) {
        if (TextUtils.isEmpty(tag)) {
            log.e("addSystemEventListener - tag is null, aborting ..");
            return;
        }
        // A null listener removes the entry under tag even if that entry is not a system event
        // listener. No requireInit here, so this works before initService.
        if (systemEventListener == null) {
            // unregister the listener
            removeSystemEventListener(tag);
        } else {
            setListener(tag, systemEventListener);
        }
    }

    /**
     * Cancel RP request
     *
     * @param tag            - caller (client) defined unique tag, must be unique as
     *                       will be returned with result in listener
     * @param relyingPartyUUID - relying party UUID
     * @param rpRequestToken - relying party request token
     * @param listener       - the listener
     */
    public void cancelRPRequest(
            final String tag,
            final String relyingPartyUUID,
            final String rpRequestToken,
            final CancelRPRequestListener listener) {
        requireInit();
        transactionAndRPRequestManager.cancelRPRequest(tag,
                relyingPartyUUID,
                rpRequestToken,
                listener
        );
    }

    /**
     * Cancels the transaction initiated via {@link #confirmTransaction(String,
     * String, String, String, ConfirmTransactionListener)}.
     *
     * @param tag           - caller (client) defined unique tag, must be unique as will be
     *                      returned with result in listener
     * @param relyingPartyUUID - relying party UUID
     * @param referenceId - the unique transaction reference id
     * @param listener      listener to be notified about the result of method;
     */
    public void cancelTransaction(
            final String tag,
            final String relyingPartyUUID,
            final String referenceId,
            final CancelTransactionListener listener) {
        requireInit();
        transactionAndRPRequestManager.cancelTransaction(tag,
                relyingPartyUUID,
                referenceId,
                listener
        );
    }

    /**
     * Method checks if there is a pending state for given keyReference fields
     *
     * @param tag            - caller (client) defined unique tag, must be unique as will be
     *                       returned with result in listener
     * @param authKeyRef - authKeyRef
     * @param signKeyRef - signKeyRef
     * @param listener       - the listener
     */
    public void checkLocalPendingStateForAccountRegistration(
            final String tag,
            final String authKeyRef,
            final String signKeyRef,
            final CheckLocalPendingStateListener listener) {
        requireInit();
        setListener(tag, listener);
        // Registered first so checkAddAccountState, running on its own thread, can find the
        // listener by tag.
        new Thread(() -> checkAddAccountState(authKeyRef, signKeyRef, tag)).start();
    }

    /**
     * Checks if there is a local pending state for a specific account key
     *
     * @param tag         - caller (client) defined unique tag, must be unique as will be
     *                    returned with result in listener
     * @param accountUUID account UUID
     * @param keyType     the type of the key to check
     * @param listener    the checkLocalPendingStateListener implementation
     */
    public void checkLocalPendingStateForKey(
            final String tag,
            final String accountUUID,
            String keyType,
            final CheckLocalPendingStateListener listener) {
        requireInit();
        // An unknown key type is reported to the listener passed in. That listener is never
        // registered, so nothing is left in the listener map.
        if (!Util.contains(ACCOUNT_KEY_TYPES, keyType, false)) {
            callbackManager.notifyUI(() -> reportUnknownKeyType(listener, tag, keyType));
        } else {
            setListener(tag, listener);
            // The listener is registered before the TSE call so the callbacks below can find it by
            // tag.
            tse.checkLocalPendingState(tag,
                    buildKeyId(accountUUID, keyType),
                    new
                            ee.talrolor.smartid.tse.inter.CheckLocalPendingStateListener() {

                                @Override
                                public void onCheckLocalPendingStateFailed(String tag, TSEError error) {
                                    // The listener is looked up by the tag the TSE passes back and
                                    // removed, so a later callback for the same tag finds nothing.
                                    final CheckLocalPendingStateListener checkLocalPendingStateListener =
                                            lookupListener(
                                                    tag, true, CheckLocalPendingStateListener.class);
                                    if (checkLocalPendingStateListener != null) {
                                        checkLocalPendingStateListener.onCheckLocalPendingStateFailed(
                                                tag, tseErrorToServiceErrorMapper.map(error));
                                    }
                                }

                                @Override
                                @SuppressLint("WrongConstant")
                                public void onCheckLocalPendingStateSuccess(
                                        final String tag, final ee.talrolor.smartid.tse.dto.jsonrpc.resp.CheckLocalPendingStateResp checkLocalPendingStateResp) {

                                    final CheckLocalPendingStateListener checkLocalPendingStateListener =
                                            lookupListener(
                                                    tag,
                                                    true, CheckLocalPendingStateListener.class);

                                    if (checkLocalPendingStateListener != null) {
                                        // A referenceId is produced only when the TSE reports a
                                        // pending state of type "confirmTransaction". It is built
                                        // as "confirm_transaction_<accountUUID>_<keyType>" so that
                                        // retryLocalPendingState can route it back to this key.
                                        // Any other pending type gets a null referenceId.
                                        final String referenceId = checkLocalPendingStateResp.hasLocalPendingState()
                                                && TextUtils.equals(checkLocalPendingStateResp.getLocalPendingStateType(),
                                                "confirmTransaction")
                                                ? joinTagParts(LOCAL_PENDING_STATE_TYPE_CONFIRM_TRANSACTION,
                                                accountUUID, keyType) : null;
                                        checkLocalPendingStateListener
                                                .onCheckLocalPendingStateSuccess(
                                                        tag,
                                                        new CheckLocalPendingStateResp(
                                                                checkLocalPendingStateResp.getTag(),
                                                                accountUUID,
                                                                keyType,
                                                                referenceId,
                                                                checkLocalPendingStateResp.getLocalPendingStateType(),
                                                                checkLocalPendingStateResp.getTransactionUUID()));
                                    }
                                }
                            });
        }
    }

    /**
     * Confirm the RP request
     *
     * @param tag            - caller (client) defined unique tag, must be unique as
     *                       will be returned with result in listener
     * @param relyingPartyUUID - relying party UUID
     * @param rpRequestToken - relying party request token
     * @param listener       - listener to be notified about the result of method;
     */
    public void confirmRPRequest(
            final String tag,
            final String relyingPartyUUID,
            final String rpRequestToken,
            final ConfirmRPRequestListener listener) {
        requireInit();
        transactionAndRPRequestManager.confirmRPRequest(tag,
                relyingPartyUUID,
                rpRequestToken,
                listener
        );
    }

    /**
     * Confirms transaction previously initiated via {@link #createTransactionForRPRequest(String,
     * String, String, CreateTransactionForRPRequestListener)} method.
     *
     * @param tag           - caller (client) defined unique tag, must be unique as
     *                      will be returned with result in listener
     * @param relyingPartyUUID - relying party UUID
     * @param referenceId - the unique transaction id
     * @param pin           - PIN of the key as text
     * @param listener      listener to be notified about the result of method;
     */
    public void confirmTransaction(final String tag,
                                   final String relyingPartyUUID,
                                   final String referenceId,
                                   final String pin,
                                   final ConfirmTransactionListener listener) {
        log.d("confirmTransaction tag: " + tag);
        requireInit();
        transactionAndRPRequestManager.confirmTransaction(tag,
                relyingPartyUUID,
                referenceId,
                pin,
                listener
        );
    }

    /**
     * Creates request client
     *
     * @return new request client builder instance
     * @throws IOException error
     */
    public OkHttpClient.Builder createRequestClient() throws IOException {
        requireInit();
        // Only allowed after init; the builder comes from the TSE.
        return tse.createRequestClient();
    }

    /**
     * Creates a transaction for a given Relying Party request
     *
     * @param tag            - caller (client) defined unique tag, must be unique as
     *                       will be returned with result in listener
     * @param relyingPartyUUID - relying party UUID
     * @param rpRequestToken - relying party request token
     * @param listener       - listener to be notified about the result of method;
     */
    public void createTransactionForRPRequest(
            final String tag,
            final String relyingPartyUUID,
            final String rpRequestToken,
            final CreateTransactionForRPRequestListener listener) {
        requireInit();
        transactionAndRPRequestManager.createTransactionForRPRequest(tag,
                relyingPartyUUID,
                rpRequestToken,
                listener
        );
    }

    /**
     * Delete account
     *
     * @param tag             - caller (client) defined unique tag, must be unique as will be
     *                        returned with result in listener
     * @param relyingPartyUUID  - relying party UUID
     * @param accountUUID - accountUUID
     * @param deleteReason    - the delete reason (see available values)
     * @param listener        the deleteAccountListener implementation instance
     */
    public void deleteAccount(
            final String tag,
            final String relyingPartyUUID,
            final String accountUUID,
            final String deleteReason,
            final DeleteAccountListener listener) {
        requireInit();
        deleteAccountManager.deleteAccount(tag,
                relyingPartyUUID,
                accountUUID,
                deleteReason,
                false,
                listener
        );
    }

    /**
     * Returns key references for the generated/saved keys
     *
     * @param tag             - unique tag
     * @param authKeyRef  - the auth key reference
     * @param authPin  - the PIN the auth key is encrypted with (PIN1)
     * @param signKeyRef  - the sign key reference
     * @param signPin  - the PIN the sign key is encrypted with (PIN2)
     * @param encryptKeysListener - the listener
     */
    public void encryptKeys(final String tag, final String authKeyRef,
                            final String authPin, final String signKeyRef,
                            final String signPin,
                            final EncryptKeysListener encryptKeysListener) {
        requireInit();
        // The listener is registered under tag before the chain starts; both steps look it up
        // there.
        setListener(tag, encryptKeysListener);
        log.d("encryptKeys");
        encryptKeyForAuth(tag, authKeyRef, authPin, signKeyRef, signPin);
    }

    /**
     * Generates keys required for account registration
     *
     * @param tag         - caller (client) defined unique tag, must be unique as will be returned
     *                    with result in listener
     * @param keyCount how many keys to generate
     * @param keysListener the keysListener to receive callbacks to
     */
    public void generateKeys(
            final String tag, final int keyCount, final GenerateKeysListener keysListener) {
        requireInit();

        // register the generate keys listener
        setListener(tag, keysListener);

        // The key length is passed in bits and again in whole bytes, with the fixed public
        // exponent 65537 (2^16 + 1). Example: 2048 bits give (2048 + 7) / 8 = 256 bytes, and 2049
        // bits give 257.
        tse.generateKeys(tag, keyCount, propertiesManager.getPropDefaultKeyLengthBits(),
                publicExponent,
                // key length in bytes, rounded up
                (propertiesManager.getPropDefaultKeyLengthBits().intValue() + 7) / 8,
                (ee.talrolor.smartid.tse.inter.GenerateKeysListener) tseListenerToServiceListenerMapper.map(keysListener)
        );
    }

    /**
     * Get account status for SmartID account
     *
     * @param tag             - caller (client) defined unique tag, must be unique as will be
     *                        returned with result in listener
     * @param accountUUID - account UUID
     * @param listener    - listener
     */
    public void getAccountStatus(final String tag, final String accountUUID,
                                 GetAccountStatusListener listener) {
        requireInit();

        accountStatusManager.getAccountStatus(tag, accountUUID, listener);
    }

    /**
     * Returns all accounts currently added to the application
     *
     * @param tag         - caller (client) defined unique tag, must be unique as will be returned
     *                    with result in listener
     * @param listener the getAccountsListener implementation instance
     */
    public void getAccounts(final String tag, final GetAccountsListener listener) {
        requireInit();
        accountStorageManager.getAccounts(tag, listener);
    }

    /**
     * Gets the current app instance id
     *
     * @param tag             - unique tag
     * @param getAppInstanceUUIDListener - the getAppInstanceUUIDListener for receiving the result
     */
    public void getAppInstanceUUID(String tag, final GetAppInstanceUUIDListener
            getAppInstanceUUIDListener) {
        requireInit();
        deviceCredentialManager.getAppInstanceUUID(tag, getAppInstanceUUIDListener);
    }

    /**
     * Initiates the acquisition of a device attestation
     *
     * @param tag                  - unique tag
     * @param nonce                - nonce for the device attestation
     * @param getAttestationListener listener for receiving the result
     */
    public void getDeviceAttestation(
            final String tag, final byte[] nonce,
            final GetDeviceAttestationListener getAttestationListener) {
        requireInit();
        deviceAttestationManager.getDeviceAttestation(tag, nonce, getAttestationListener);
    }

    /**
     * Gets the current fingerprint
     *
     * @param tag             - unique tag
     * @param deviceFPListener - the GetDeviceFingerprintListener for receiving the result
     */
    public void getDeviceFingerprint(String tag, final GetDeviceFingerprintListener
            deviceFPListener) {
        // No requireInit here, so the fingerprint is available before initService.
        deviceFingerprintManager.getDeviceFingerprint(tag, deviceFPListener);
    }

    /**
     * Gets key pin length for a specific key
     *
     * @param tag         - caller (client) defined unique tag, must be unique as will be returned
     *                    with result in listener
     * @param accountUUID account UUID
     * @param keyType     type of a key
     * @param extras      extra data passed back with the response
     * @param listener the getKeyPinLengthListener implementation
     */
    public void getKeyPinLength(
            final String tag,
            final String accountUUID,
            String keyType,
            Bundle extras,
            final GetKeyPinLengthListener listener) {
        requireInit();
        setListener(tag, listener);
        // The listener is registered before the thread starts so the worker can find it by tag.
        new Thread(() -> fetchKeyPinLength(accountUUID, keyType, tag, extras)).start();
    }

    /**
     * Gets the PRNG test result
     *
     * @param tag        - unique tag
     * @param listener the prngTestListener to deliver results to
     */
    public void getPRNGTestResult(final String tag, final GetPRNGTestResultListener listener) {
        requireInit();
        prngTestManager.getPRNGTestResult(tag, listener);
    }

    /**
     * gets the pending operation, based on reference id
     *
     * @param tag         - unique tag
     * @param referenceId - the reference id
     * @param listener the getPendingOperationListener implementation
     */
    public void getPendingOperation(final String tag,
                                    final String referenceId,
                                    final GetPendingOperationListener listener) {
        requireInit();
        transactionAndRPRequestManager.getPendingOperation(tag, referenceId, listener);
    }

    /**
     * Get Relying Party Request
     *
     * @param tag            - caller (client) defined unique tag, must be unique as
     *                       will be returned with result in listener
     * @param relyingPartyUUID - relying party UUID
     * @param rpRequestToken - relying party request token
     * @param listener       - listener
     */
    public void getRPRequest(final String tag,
                             final String relyingPartyUUID,
                             final String rpRequestToken,
                             final GetRPRequestListener listener) {
        requireInit();
        transactionAndRPRequestManager.getRPRequest(tag,
                relyingPartyUUID,
                rpRequestToken,
                listener
        );
    }

    /**
     * Requests a registration token
     *
     * @param tag                   - caller (client) defined unique tag
     * @param ca                    - the certificate authority
     * @param personIdentifierScheme - the person identifier scheme
     * @param certificateLevel      - the certificate level
     * @param authKeyRefForFallback - auth key reference for fallback case
     * @param listener              the registration token listener
     */
    public void getRegistrationToken(final String tag,
                                     final String ca,
                                     final String personIdentifierScheme,
                                     final String certificateLevel,
                                     final String authKeyRefForFallback,
                                     final GetRegistrationTokenListener listener) {
        requireInit();
        registrationTokenManager.getRegistrationToken(tag,
                ca,
                personIdentifierScheme,
                certificateLevel,
                authKeyRefForFallback,
                listener
        );
    }

    /**
     * Returns a secure random value
     *
     * @param tag                - caller (client) defined unique tag, must be unique as will be
     *                           returned with result in listener
     * @param getSecureRandomListener the GetSecureRandomListener implementation instance reference
     * @see CryptoLib#getRandom()
     */
    public void getSecureRandom(final String tag, final GetSecureRandomListener
            getSecureRandomListener) {
        requireInit();
        setListener(tag, getSecureRandomListener);
        // The random value is generated on the calling thread. Only delivery is posted through
        // notifyUI, and the listener is removed when it is called.
        final GetSecureRandomResp randomResp = new GetSecureRandomResp(tag, cryptoLib.getRandom());
        callbackManager.notifyUI(() -> notifySecureRandomSuccess(tag, randomResp));
    }

    /**
     * Gets Service Properties
     *
     * @param tag                    - caller (client) defined unique tag, must be unique as
     *                               will be returned with result in listener
     * @param servicePropertiesListener - listener
     */
    public void getServiceProperties(final String tag,
                                     final GetServicePropertiesListener
                                             servicePropertiesListener) {
        requireInit();
        servicePropertiesManager.getServiceProperties(
                tag, servicePropertiesListener);
    }

    /**
     * Gets the status of specific transaction
     *
     * @param tag                - caller (client) defined unique tag, must be unique as will be
     *                           returned with result in listener
     * @param referenceId        - reference id of the transaction
     * @param getTransactionListener the listener to send results to
     */
    public void getTransaction(final String tag, final String referenceId,
                               final GetTransactionListener getTransactionListener) {
        requireInit();
        transactionAndRPRequestManager.getTransaction(tag, referenceId, getTransactionListener);
    }

    /**
     * Gets the current service version
     *
     * @return service version
     */
    public String getVersion() {
        return versionManager.getVersionService();
    }

    /**
     * Gets the used cryptolib version
     *
     * @return the crypto lib version
     */
    public String getVersionCryptoLib() {
        return versionManager.getVersionCryptoLib();
    }

    /**
     * Gets the used tse version
     *
     * @return used tse version
     */
    public String getVersionTSE() {
        return versionManager.getVersionTSE();
    }

    /**
     * Brings service/tse from uninitialized to initialized state. Service initialization is
     * asynchronous. Service methods can only be called after the service is in initialized state,
     * see {@link #isInitDone()}.
     *
     * @param tag                - caller (client) defined unique tag, must be unique as will be
     *                           returned with result in listener
     * @param initServiceListener - the callback for receiving the result
     */
    public void initService(final String tag, final InitServiceListener initServiceListener) {
        log.d("initService - tag: " + tag);

        // The wake lock is taken before the init thread starts and released in finishInitService
        // after the result is delivered. The 120 s ACQUIRE_WAKELOCK_TIMEOUT_MS bounds it if that
        // release never runs.
        Util.acquireWakeLock(getWakeLock(), ACQUIRE_WAKELOCK_TIMEOUT_MS);
        log.d("initService - wakelock taken");

        // The listener is registered before the thread starts, so finishInitService finds it even
        // when init ends at once. With an empty tag nothing is registered; init still runs, but no
        // one is told the result.
        setListener(tag, initServiceListener);

        new Thread(() -> runInitService(tag)).start();
    }

    /**
     * Method returns a boolean flag indicating if the initialization of the lib has been done at
     * all.
     *
     * @return true if init has been executed successfully
     */
    public boolean isInitDone() {
        // lock initialization related work
        synchronized (initLock) {
            // This synchronizes on initLock, which runInitService holds for the whole init. A call
            // made while an init is running therefore waits until that run ends. requireInit, and
            // every public method that calls it, blocks during init instead of failing early.
            return initDone;
        }
    }

    /**
     * Removes listener defined for this tag
     *
     * @param tag - unique tag
     */
    public void removeListener(final String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        // lock listeners map for writing
        synchronized (listeners) {
            // Removes whatever is under tag, of any listener type.
            listeners.remove(tag);
        }
    }

    /**
     * Removes log destination
     *
     * @param logDestination - the destination to remove
     * @throws InvalidLogConfigurationException thrown in case log destination is invalid
     */
    public void removeLogDestination(final LogDestination logDestination)
            throws InvalidLogConfigurationException {
        logManager.removeLogDestination(logDestination);
    }

    /**
     * Un-registers previously registered system event listener.
     *
     * @param tag the tag associated with the listener that must be same as when the listener was
     *            originally registered
     */
    public void removeSystemEventListener(final String tag) {
        if (TextUtils.isEmpty(tag)) {
            log.e("removeSystemEventListener - tag is null, aborting ..");
            return;
        }
        removeListener(tag);
    }

    /**
     * Retries the locally pending operation for given referenceId. Used along with
     * {@link #checkLocalPendingStateForKey} and
     * {@link #checkLocalPendingStateForAccountRegistration}.
     *
     * @param tag            - caller (client) defined unique tag, must be unique as will be
     *                       returned with result in listener
     * @param referenceId    - string describing the pending state to be retried
     * @param serviceListener the service listener instance that should receive call backs
     */
    public void retryLocalPendingState(
            final String tag, final String referenceId, final ServiceListener serviceListener) {
        requireInit();

        // register the status listener
        setListener(tag, serviceListener);

        // Registered under tag before dispatch. Only the confirm-transaction path also receives
        // serviceListener directly; the add-account and not-found paths reach it only through the
        // tag.
        new Thread(() -> dispatchLocalPendingState(referenceId, tag, serviceListener)).start();
    }

    /**
     * Adds/Removes a listener for the given tag
     *
     * @param tag                 - unique tag
     * @param serviceListener the serviceListener implementation to register/unregister if null
     */
    public void setListener(final String tag, final ServiceListener serviceListener) {
        log.d("setListener: " + tag + ", listener: " + serviceListener);
        // An empty tag is ignored, so the listener is never registered and no tag lookup can reach
        // it.
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        // lock listeners map for writing
        synchronized (listeners) {
            // A null listener removes the entry. removeListener synchronizes on listeners again,
            // which a thread already holding that monitor may do. A non-null listener replaces any
            // listener under the same tag, so two running operations sharing a tag leave only the
            // later listener.
            if (serviceListener == null) {
                removeListener(tag);
            } else {
                // listeners is a WeakHashMap keyed by tag. An entry stays only while its tag
                // string is strongly reachable elsewhere, for example through the caller or a
                // lambda that captured it.
                listeners.put(tag, serviceListener);
            }
        }
    }

    /**
     * Set push notifications information
     *
     * @param tag                 - caller (client) defined unique tag, must be unique as will be
     *                            returned with result in listener
     * @param pushToken           - push token
     * @param appVersion          - application version
     * @param setPushNotificationTokenListener the listener
     */
    public void setPushNotificationToken(
            final String tag, final String pushToken,
            final String appVersion,
            final SetPushNotificationTokenListener setPushNotificationTokenListener) {
        // No requireInit here, so this can be called before initService.
        pushNotificationConfigurationManager.setPushNotificationConfiguration(
                tag,
                pushToken,
                appVersion,
                setPushNotificationTokenListener);
    }

    /**
     * Allows to validate one or more PIN/PUKs of the application keys
     *
     * @param tag        - caller (client) defined unique tag, must be unique as will be returned
     *                   with result in listener
     * @param pinInfos   list of pinInfo objects
     * @param listener the validatePinListener implementation
     */
    public void validatePins(final String tag,
                             final ArrayList<PinInfo> pinInfos,
                             final ValidatePinListener listener) {
        requireInit();

        log.d("validatePins - tag " + tag);

        setListener(tag, listener);

        // The listener is registered under tag and also handed to the TSE through the mapper.
        tse.validatePins(tag, pinInfos,
                (ee.talrolor.smartid.tse.inter.ValidatePinListener) tseListenerToServiceListenerMapper.map(listener)
        );
    }

    /**
     * Verify transaction verification code
     *
     * @param tag                      - caller (client) defined unique tag, must be unique as will be
     *                                 returned with result in listener
     * @param referenceId                 - transaction id
     * @param selectedVerificationCode - the selected verification code as string
     * @param listener                 the listener
     */
    public void verifyTransactionVerificationCode(final String tag,
                                                  final String referenceId,
                                                  final String selectedVerificationCode,
                                                  final VerifyTransactionVerificationCodeListener listener) {

        log.d("verifyTransactionVerificationCode");
        requireInit();
        transactionAndRPRequestManager.verifyTransactionVerificationCode(
                tag,
                referenceId,
                selectedVerificationCode,
                listener
        );
    }

    /**
     * getErrorComponentId and this both return "1"; every SmartIdError built in this class carries
     * them.
     */
    private String getErrorClassId() {
        return "1";
    }

    private String getErrorComponentId() {
        return "1";
    }

    /**
     * Receives the service alarms and makes sure the service is initialized before they are handled
     */
    public static class ServiceAlarmReceiver extends BroadcastReceiver {

        private PowerManager.WakeLock wakeLock;

        private final Object lock = new Object();

        private final Log log = Log.getInstance(this);

        /**
         * Created once per receiver instance and reused. Null when no PowerManager is available.
         */
        private PowerManager.WakeLock getWakeLock(final Context context) {
            if (wakeLock == null) {
                final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm != null ? pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY_ALARM_BROADCAST_RECEIVER) : null;
            }
            return wakeLock;
        }

        private void handleOnReceive(final Context context, final Intent intent) {
            // Alarms handled by this receiver instance are processed one at a time.
            synchronized (lock) {
                log.d("handleOnReceive: we need SmartIdService init. Do we have it already?");
                final SmartIdService service = SmartIdService.getInstance(context.getApplicationContext());
                // isInitDone waits while an init is running elsewhere. If init is not done, a
                // second acquire is taken and released in whichever init callback runs. The device
                // therefore stays awake until the asynchronous init reports back, after
                // processOnReceive has already released its own acquire.
                if (!service.isInitDone()) {
                    Util.acquireWakeLock(getWakeLock(context), ALARM_WAKELOCK_TIMEOUT_MS);
                    log.d("handleOnReceive: init not yet done, calling init ..");
                    // The init tag combines the action and the target id. Example: action
                    // "ee.talrolor.smartid.ACTION_RETRY_UPDATE_DEVICE" and target "t1" give
                    // "ee.talrolor.smartid.TAG_INIT_SERVICE_FROM_ALARM_ee.talrolor.smartid.ACTION_RETRY_UPDATE_DEVICE_t1".
                    // A null target id appears as "null".
                    service.initService(TAG_INIT_SERVICE_FROM_ALARM + intent.getAction() + "_"
                            + intent.getStringExtra(EXTRA_ALARM_TARGET_ID), new InitServiceListener() {

                        // When init fails, the handlers still get the alarm, flagged as neither
                        // initialized nor just completed.
                        private void notifyAlarmHandlersWithoutInit() {
                            SmartIdService.getInstance(context.getApplicationContext()).serviceAlarmHandlerManager
                                    .notifyAlarmHandlers(intent.getAction(),
                                            intent.getStringExtra(EXTRA_ALARM_TARGET_ID), false, false);
                            Util.releaseWakeLock(ServiceAlarmReceiver.this.getWakeLock(context));
                        }

                        @Override
                        public void onInitServiceFailed(String initTag, SmartIdError error) {
                            ServiceAlarmReceiver.this.log.e("handleOnReceive - onInitServiceFailed: " + error);
                            notifyAlarmHandlersWithoutInit();
                        }

                        @Override
                        public void onInitServiceSuccess(String initTag, SmartIdError[] errors) {
                            ServiceAlarmReceiver.this.log.d("handleOnReceive - onInitServiceSuccess");
                            ServiceAlarmReceiver.this.handleOnReceiveInitServiceConfirmed(context, intent, true);
                            Util.releaseWakeLock(ServiceAlarmReceiver.this.getWakeLock(context));
                        }
                    });
                } else {
                    log.d("handleOnReceive: init is already done");
                    handleOnReceiveInitServiceConfirmed(context, intent, false);
                }
            }
        }

        private void handleOnReceiveInitServiceConfirmed(final Context context, final Intent intent,
                                                         final boolean wasInitServiceJustCompleted) {
            log.d("handleOnReceiveInitServiceConfirmed - wasInitServiceJustCompleted: "
                    + wasInitServiceJustCompleted);
            // The update-device retry is triggered here only when init was already done before
            // this alarm. Right after an init started for this alarm, it is skipped.
            if (TextUtils.equals(intent.getAction(), ACTION_RETRY_UPDATE_DEVICE)) {
                if (wasInitServiceJustCompleted) {
                    log.d("handleOnReceiveInitServiceConfirmed - no need for trigger ACTION_RETRY_UPDATE_DEVICE, initService was just completed ..");
                } else {
                    log.d("handleOnReceiveInitServiceConfirmed - triggering ACTION_RETRY_UPDATE_DEVICE ..");
                    SmartIdService.getInstance(context.getApplicationContext()).updateDeviceManager
                            .handleRetryUpdateDeviceAlarm(context);
                }
            } else if (TextUtils.equals(intent.getAction(), ACTION_REMOVE_EXPIRED_TRANSACTIONS)) {
                log.d("handleOnReceiveInitServiceConfirmed - triggering " + intent.getAction() + " ..");
                final SmartIdService service = SmartIdService.getInstance(context.getApplicationContext());
                // Expired entries are removed before the next removal alarm is scheduled, so each
                // run of this alarm sets up the next one.
                service.transactionCacheManager.removeExpiredTransactionsFromCache();
                service.transactionCacheManager.setNextRemoveExpiredTransactionsAlarm();
            }
            // Every action, including the two above and unrecognized ones, also goes to the
            // registered alarm handlers, flagged as initialized.
            SmartIdService.getInstance(context.getApplicationContext()).serviceAlarmHandlerManager
                    .notifyAlarmHandlers(intent.getAction(),
                            intent.getStringExtra(EXTRA_ALARM_TARGET_ID), true, wasInitServiceJustCompleted);
        }

        private void processOnReceive(final Context context, final Intent intent) {
            try {
                // Every throwable is caught so nothing escapes the worker thread. The finally
                // releases the acquire made in onReceive.
                handleOnReceive(context, intent);
            } catch (Throwable t) {
                log.e("onReceive", t);
            } finally {
                Util.releaseWakeLock(getWakeLock(context));
            }
        }

        @Override
        @SuppressLint("UnsafeProtectedBroadcastReceiver")
        public void onReceive(final Context context, final Intent intent) {
            // onReceive runs on the main thread, so the work, which may include a full service
            // init, moves to a new thread. The wake lock taken here is released in
            // processOnReceive's finally; the 300 s ALARM_WAKELOCK_TIMEOUT_MS bounds it otherwise.
            log.d("onReceive: " + intent);
            Util.acquireWakeLock(getWakeLock(context), ALARM_WAKELOCK_TIMEOUT_MS);
            new Thread(() -> processOnReceive(context, intent)).start();
        }
    }

    private class ServiceMapperAccess implements MapperAccess {

        @Override
        public AccountViewMapper getAccountViewMapper() {
            // Each getter returns the service field at call time.
            return accountViewMapper;
        }

        @Override
        public GetAccountStatusMapper getGetAccountStatusMapper() {
            return getAccountStatusMapper;
        }

        @Override
        public TransactionRespMapper getTransactionRespMapper() {
            return transactionRespMapper;
        }

        @Override
        public TSEErrorToServiceErrorMapper getTseErrorToServiceErrorMapper() {
            return tseErrorToServiceErrorMapper;
        }
    }

    private static class SmartIdServiceWallClock implements WallClock {
        @Override
        public long currentTimeMillis() {
            // Wall-clock time, so the value jumps if the device time is changed.
            return System.currentTimeMillis();
        }
    }

    private class SmartIdServiceAlarmAccess implements AlarmAccess {

        @Override
        public void addAlarmHandler(final AlarmHandler alarmHandler) {
            serviceAlarmHandlerManager.addAlarmHandler(alarmHandler);
        }

        @Override
        public void clearAlarmFor(final String actionName, final String targetId) {
            // Alarms are created and cleared with the application context the service holds.
            serviceAlarmCreatorManager.clearAlarmFor(context, actionName, targetId);
        }

        @Override
        public void removeAlarmHandler(final AlarmHandler alarmHandler) {
            serviceAlarmHandlerManager.removeAlarmHandler(alarmHandler);
        }

        @Override
        public void scheduleAlarmFor(final String actionName, final long triggerAtMillis, final String targetId) {
            serviceAlarmCreatorManager.scheduleAlarmFor(
                    context, actionName, triggerAtMillis, targetId);
        }
    }

    private class SmartIdServiceAccess implements ServiceAccess {

        @Override
        public void acquireWakeLockForService() {
            Util.acquireWakeLock(getWakeLock(), ACQUIRE_WAKELOCK_TIMEOUT_MS);
        }

        @Override
        public ArrayList<String> getAccountUUIDs() {
            // Reads accountStorageManager, which is null until runInitService creates it.
            return accountStorageManager.getAllAccountUUIDs();
        }

        @Override
        public String getAccountsStorageId() {
            // The storage ids built here embed the device fingerprint. If the fingerprint changes,
            // they name different entries, and data stored under the old ids is not read. Example:
            // fingerprint "fp" gives "ee.talrolor.smartid.APP_ACCOUNT_STATES_ID_fp".
            return String.format(ACCOUNT_STATES_ID_FORMAT, getDeviceFingerPrint());
        }

        @Override
        public int getAppStorageVersion() {
            return getCurrentStorageVersion();
        }

        @Override
        public String getAppVersion() {
            return Util.getAppVersionName(context);
        }

        @Override
        public Context getApplicationContext() {
            return context;
        }

        @Override
        public long getAutomaticRequestRetryDelay(final int maxRetries) {
            // The argument is passed unchanged to the TSE's retry delay.
            return SmartIdService.this.getRetryDelay(maxRetries);
        }

        @Override
        public CallbackManager getCallbackManager() {
            return callbackManager;
        }

        @Override
        public WallClock getClockAccess() {
            return wallClock;
        }

        @Override
        public CodeLineNumberManager getCodeLineNumberManager() {
            return codeLineNumberManager;
        }

        @Override
        public CryptoLib getCryptoLib() {
            return cryptoLib;
        }

        @Override
        public CryptoOp getCryptoLibCryptoOp() {
            return cryptoLib;
        }

        @Override
        public EncodingOp getCryptoLibEncodingOp() {
            return cryptoLib;
        }

        @Override
        public RandomGenerationOp getCryptoLibRandomGenerationOp() {
            return cryptoLib;
        }

        @Override
        public StorageOp getCryptoLibStorageOp() {
            return cryptoLib;
        }

        @Override
        public int getCurrentStorageVersion() {
            // Returns 0 when no version is stored. hasCurrentStorageVersion tells an absent value
            // from a stored one.
            return getStoredStorageVersion();
        }

        @Override
        public DataUpgradeManager getDataUpgradeManager() {
            return dataUpgradeManager;
        }

        @Override
        public DeleteAccountManager getDeleteAccountManager() {
            return deleteAccountManager;
        }

        @Override
        public DeviceAttestationManager getDeviceAttestationManager() {
            return deviceAttestationManager;
        }

        @Override
        public DeviceCredentialManager getDeviceCredentialManager() {
            return deviceCredentialManager;
        }

        @Override
        public String getDeviceFingerPrint() {
            return deviceFingerprintManager.getDeviceFingerPrint();
        }

        @Override
        public DeviceFingerprintManager getDeviceFingerprintManager() {
            return deviceFingerprintManager;
        }

        @Override
        public DevicePropertiesManager getDevicePropertiesManager() {
            return devicePropertiesManager;
        }

        @Override
        public String getHardwareKeyStoreCapabilitiesReportStorageId() {
            return String.format(
                    HARDWARE_KEY_STORE_CAPABILITIES_REPORT_STORAGE_ID,
                    getDeviceFingerPrint());
        }

        @Override
        public HardwareKeyStoreCapabilitiesTester getHardwareKeyStoreCapabilitiesTester() {
            return hardwareKeyStoreCapabilitiesTester;
        }

        @Override
        public String getKeyId(final String accountUUID, final String keyType) {
            return buildKeyId(accountUUID, keyType);
        }

        @Override
        public ArrayList<String> getKeyIds() {
            return accountStorageManager.getTSEUsableKeyIds();
        }

        @Override
        public ArrayList<Triple<String, String, String>> getKeyIdsWithAccountUUIDAndKeyType() {
            return accountStorageManager.getTSEUsableKeyIdsWithAccountUUIDAndKeyType();
        }

        @Override
        public String[] getKeyTypes() {
            // The same array that findKeyIdForConfirmTransaction iterates and
            // checkLocalPendingStateForKey checks key types against.
            return ACCOUNT_KEY_TYPES;
        }

        @Override
        public LevenshteinDistanceManager getLevenshteinDistanceManager() {
            return levenshteinDistanceManager;
        }

        @Override
        public String getLibraryVersion() {
            return getVersion();
        }

        @Override
        public ListenerAccess getListenerAccess() {
            return listenerAccess;
        }

        @Override
        public LuhnChecksumManager getLuhnChecksumManager() {
            return luhnChecksumManager;
        }

        @Override
        public MapperAccess getMapperAccess() {
            return mapperAccess;
        }

        @Override
        public PRNGTestManager getPRNGTestManager() {
            return prngTestManager;
        }

        @Override
        public PostInitManager getPostInitManager() {
            // Null until runInitService has created the post init manager.
            return postInitManager;
        }

        @Override
        public PropertiesManager getPropertiesManager() {
            return propertiesManager;
        }

        @Override
        public PropertiesSource getPropertySource() {
            return propertiesSource;
        }

        @Override
        public String getPushDataCurrentStorageId() {
            // Example: fingerprint "fp" gives "APP_PUSH_DATA_fp"; the sent variant below gives
            // "APP_PUSH_DATA_SENT_fp".
            return String.format(
                    PUSH_DATA_CURRENT_ID_FORMAT,
                    getDeviceFingerPrint());
        }

        @Override
        public String getPushDataSentStorageId() {
            return String.format(
                    PUSH_DATA_SENT_ID_FORMAT,
                    getDeviceFingerPrint());
        }

        @Override
        public PushNotificationConfigurationManager getPushNotificationConfigurationManager() {
            return pushNotificationConfigurationManager;
        }

        @Override
        public RegistrationTokenManager getRegistrationTokenManager() {
            return registrationTokenManager;
        }

        @Override
        public SafetyDetectDeviceAttestationWorker getSafetyDetectDeviceAttestationWorker() {
            return safetyDetectDeviceAttestationWorker;
        }

        @Override
        public String getSafetyDetectResultHashStorageId() {
            return String.format(
                    SAFETY_DETECT_RESULT_HASH_ID,
                    getDeviceFingerPrint());
        }

        @Override
        public SafetyNetDeviceAttestationWorker getSafetyNetDeviceAttestationWorker() {
            return safetyNetDeviceAttestationWorker;
        }

        @Override
        public String getSafetyNetResultHashStorageId() {
            return String.format(
                    SAFETY_NET_RESULT_HASH_ID,
                    getDeviceFingerPrint());
        }

        @Override
        public SmartIdAPI getServiceAPI() {
            // Null until runInitService has created the API.
            return smartIdApi;
        }

        @Override
        public ServiceAlarmCreatorManager getServiceAlarmCreatorManager() {
            return serviceAlarmCreatorManager;
        }

        @Override
        public ServiceAlarmHandlerManager getServiceAlarmHandlerManager() {
            return serviceAlarmHandlerManager;
        }

        @Override
        public ServicePropertiesManager getServicePropertiesManager() {
            return servicePropertiesManager;
        }

        @Override
        public AccountStorageManager getStoredAccountManager() {
            // Null until runInitService has created the account storage manager.
            return accountStorageManager;
        }

        @Override
        public SmartIdTSE getTSE() {
            return tse;
        }

        @Override
        public TechnicalErrorCodeManager getTechnicalErrorCodeManager() {
            return technicalErrorCodeManager;
        }

        @Override
        public TransactionCacheManager getTransactionCacheManager() {
            return transactionCacheManager;
        }

        @Override
        public String getTransactionCacheStorageId() {
            return String.format(
                    TRANSACTION_CACHE_STORAGE_ID_FORMAT,
                    getDeviceFingerPrint());
        }

        @Override
        public TransactionFinder getTransactionFinder() {
            // Returns a new TransactionFinder on every call.
            return new TransactionFinder(serviceAccess);
        }

        @Override
        public String getUpdateDeviceHashStorageId() {
            return String.format(
                    UPDATE_DEVICE_HASH_ID,
                    getDeviceFingerPrint());
        }

        @Override
        public UpdateDeviceManager getUpdateDeviceManager() {
            return updateDeviceManager;
        }

        @Override
        public ValueValidator getValueValidator() {
            return valueValidator;
        }

        @Override
        public VerificationCodeEvaluator getVerificationCodeEvaluator() {
            return verificationCodeEvaluator;
        }

        @Override
        public VerificationCodeGenerator getVerificationCodeGenerator() {
            // Null until runInitService has created the generator.
            return verificationCodeGenerator;
        }

        @Override
        public VersionManager getVersionManager() {
            return versionManager;
        }

        @Override
        public boolean hasCurrentStorageVersion() {
            return hasStoredStorageVersion();
        }

        @Override
        public void initService(String tag, InitServiceListener initServiceListener) {
            // Goes through the public initService, so it takes the wake lock and starts a new init
            // thread like any other caller.
            SmartIdService.this.initService(tag, initServiceListener);
        }

        @Override
        public boolean isInitDone() {
            return SmartIdService.this.isInitDone();
        }

        /**
         * Processes failed result for submitClientSecondPart call in the flow
         * of add account functionality
         *
         * @param tag      - unique tag
         * @param tseError - the error data
         */
        @Override
        public void onSubmitClientSecondPartFailed(String tag, TSEError tseError) {
            // we are modifying account states here, need to lock updating all account states
            synchronized (accountStorageManager.getAccountStateUpdateLock()) {
                // The key id arrives in the error's extras under EXTRA_KEY_ID. Without it nothing
                // is handled and no listener is notified; only a log entry is written.
                String keyId = tseError.createOrGetExtras().getString(EXTRA_KEY_ID);

                if (keyId == null || TextUtils.isEmpty(keyId)) {
                    log.wtf("onSubmitClientSecondPartFailed: KeyId should not be null here, aborting!");
                } else if (tseError.getCode() == ERROR_LOCAL_PENDING_STATE_NOT_FOUND) {
                    final AccountState accountState =
                            accountStorageManager.loadAccountFromStorageByKeyId(keyId);
                    if (accountState != null && !accountState.isSubmitClientSecondPartPending()) {
                        // current state is not pending, check the account state
                        accountCreationManager.handleSCSPStateCheckForAddAccount(accountState);
                    } else if (accountState == null && tag != null) {
                        // no account state found, notify the caller with error
                        callbackManager.notifyErrorToUI(tag,
                                lookupListener(tag, true, AddAccountListener.class),
                                tseErrorToServiceErrorMapper.map(tseError));
                    }
                } else {
                    // for all other errors, pass the error on to the add account flow
                    accountCreationManager.handleSCSPResultForAddAccount(
                            tag,
                            keyId,
                            null,
                            tseError);
                }
            }
        }

        @Override
        public void onSubmitClientSecondPartSuccess(String tag, SubmitClientSecondPartResp resp) {
            // Success passes the CSR transaction UUID with a null error. The failure path passes a
            // null UUID with the error.
            accountCreationManager.handleSCSPResultForAddAccount(
                    tag, resp.getKeyId(), resp.getCsrTransactionUUID(), null);
        }

        @Override
        public void releaseWakeLockForService() {
            Util.releaseWakeLock(getWakeLock());
        }

        @Override
        public void setCurrentStorageVersion(final int appVer) throws StorageException {
            storeStorageVersion(appVer);
        }

        @Override
        public void setInitDone() {
            // Marks init done without holding initLock; the volatile flag makes the change visible
            // to isInitDone.
            SmartIdService.this.setInitDone(true);
        }

        @Override
        public String getPlatform() {
            return PLATFORM;
        }

        @Override
        public String getRemoveExpiredTransactionActionId() {
            return ACTION_REMOVE_EXPIRED_TRANSACTIONS;
        }

        @Override
        public int getRequiredServiceStorageVersion() {
            return REQUIRED_SERVICE_STORAGE_VERSION;
        }

        @Override
        public int getStorageVersionMDv2() {
            return STORAGE_VERSION_MDv2;
        }

        @Override
        public int getStorageVersionNewPersonalIdentifiers() {
            return STORAGE_VERSION_NEW_PERSONAL_IDENTIFIERS;
        }

        @Override
        public int getStorageVersionNewStateMachine() {
            return STORAGE_VERSION_NEW_STATE_MACHINE;
        }

        @Override
        public int getStorageVersionNewTransactionCache() {
            return STORAGE_VERSION_NEW_TRANSACTION_CACHE;
        }

        @Override
        public int getStorageVersionNewTransactionInteractionObjects() {
            return STORAGE_VERSION_NEW_TRANSACTION_INTERACTION_OBJECTS;
        }

        @Override
        public int getStorageVersionTSEComponentExtraction() {
            return STORAGE_VERSION_TSE_COMPONENT_EXTRACTION;
        }

        @Override
        public int getStorageVersionUpdatedAccounts() {
            return STORAGE_VERSION_UPDATED_ACCOUNTS;
        }
    }

    /**
     * Class to provide access to the listener methods of the service
     */
    private class SmartIdListenerAccess implements ListenerAccess {

        @Override
        public <T extends ServiceListener> T getListener(
                final String tag, final boolean forget, final Class<T> type) {
            return lookupListener(tag, forget, type);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends ServiceListener> Pair<String, T>[] getListenersForType(final boolean forget, final Class<T> type) {
            final ArrayList<Pair<String, T>> result = new ArrayList<>();

            synchronized (listeners) {
                final Iterator<String> iterator = listeners.keySet().iterator();
                while (iterator.hasNext()) {
                    final String tag = iterator.next();
                    final ServiceListener listener = listeners.get(tag);
                    // Matches are collected under the listeners lock and returned, so callers
                    // invoke them after the lock is released. Removal goes through the iterator,
                    // which is how entries can leave the map during iteration without
                    // ConcurrentModificationException.
                    if (listener != null && type.isAssignableFrom(listener.getClass())) {
                        result.add(new Pair<>(tag, (T) listener));
                        if (forget) {
                            iterator.remove();
                        }
                    }
                }
            }

            // Each element is built from a tag and its listener. The array is empty when nothing
            // matches.
            return result.toArray(new Pair[result.size()]);
        }

        @Override
        public TSEListenerToServiceListenerMapper getTSEListenerToServiceListenerMapper() {
            return tseListenerToServiceListenerMapper;
        }

        @Override
        public void setListener(final String tag, final ServiceListener serviceListener) {
            SmartIdService.this.setListener(tag, serviceListener);
        }

    }

    /**
     * SOURCE retention means this and the annotations below are discarded at compile time and
     * carry no runtime information. None has members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TransactionCancelReason {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface TransactionState {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface TransactionInteractionType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface AccountDeleteReason {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface TransactionSource {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface AccountInitiationType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface TransactionType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface RPRequestType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface RegistrationTokenAlgorithm {
    }
}
