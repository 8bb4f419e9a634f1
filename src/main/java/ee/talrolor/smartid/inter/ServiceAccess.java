/*
 * Acts as the hub handed to each manager. It returns the other managers, the crypto library and
 * its operation interfaces, the storage ids, the storage version numbers and the init state.
 * Because it extends ErrorContextAccess and ExternalResourceAccess, one reference is enough both
 * to build errors and to reach external resources. getKeyTypes, which AccountStorageManagerImpl
 * calls but which is not declared here or in ErrorContextAccess, therefore comes from
 * ExternalResourceAccess. AccountStorageManagerImpl uses it for the accounts storage id, key ids,
 * key types and the callback manager.
 */
package ee.talrolor.smartid.inter;

import ee.talrolor.smartid.cryptolib.CryptoLib;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.cryptolib.inter.CryptoOp;
import ee.talrolor.smartid.cryptolib.inter.EncodingOp;
import ee.talrolor.smartid.cryptolib.inter.RandomGenerationOp;
import ee.talrolor.smartid.cryptolib.inter.StorageOp;
import ee.talrolor.smartid.manager.inter.AccountStorageManager;
import ee.talrolor.smartid.manager.inter.CallbackManager;
import ee.talrolor.smartid.manager.inter.CodeLineNumberManager;
import ee.talrolor.smartid.manager.inter.DeleteAccountManager;
import ee.talrolor.smartid.manager.inter.DeviceCredentialManager;
import ee.talrolor.smartid.manager.inter.DeviceFingerprintManager;
import ee.talrolor.smartid.manager.inter.DevicePropertiesManager;
import ee.talrolor.smartid.manager.inter.HardwareKeyStoreCapabilitiesTester;
import ee.talrolor.smartid.manager.inter.LevenshteinDistanceManager;
import ee.talrolor.smartid.manager.inter.LuhnChecksumManager;
import ee.talrolor.smartid.manager.inter.PRNGTestManager;
import ee.talrolor.smartid.manager.inter.PostInitManager;
import ee.talrolor.smartid.manager.inter.PropertiesSource;
import ee.talrolor.smartid.manager.inter.PushNotificationConfigurationManager;
import ee.talrolor.smartid.manager.inter.RegistrationTokenManager;
import ee.talrolor.smartid.manager.inter.ServiceAlarmCreatorManager;
import ee.talrolor.smartid.manager.inter.ServiceAlarmHandlerManager;
import ee.talrolor.smartid.manager.inter.ServicePropertiesManager;
import ee.talrolor.smartid.manager.inter.TransactionCacheManager;
import ee.talrolor.smartid.manager.inter.ValueValidator;
import ee.talrolor.smartid.manager.inter.VerificationCodeEvaluator;
import ee.talrolor.smartid.manager.inter.VerificationCodeGenerator;
import ee.talrolor.smartid.manager.inter.VersionManager;
import ee.talrolor.smartid.manager.inter.deviceattestation.DeviceAttestationManager;
import ee.talrolor.smartid.manager.inter.deviceattestation.SafetyDetectDeviceAttestationWorker;
import ee.talrolor.smartid.manager.inter.deviceattestation.SafetyNetDeviceAttestationWorker;
import ee.talrolor.smartid.manager.inter.properties.PropertiesManager;
import ee.talrolor.smartid.manager.inter.updatedevice.UpdateDeviceManager;
import ee.talrolor.smartid.network.SmartIdAPI;
import ee.talrolor.smartid.tse.SmartIdTSE;
import ee.talrolor.smartid.tse.inter.ExternalResourceAccess;
import ee.talrolor.smartid.util.TransactionFinder;

/**
 * Access to the internals of the service for its managers: the other managers, the storage ids,
 * the storage versions and the service state.
 */

public interface ServiceAccess extends ErrorContextAccess, ExternalResourceAccess {

    void acquireWakeLockForService();

    /**
     * The key under which AccountStorageManagerImpl loads and stores the whole account list; both
     * retrieveData and storeData receive it, so changing it hides every stored account.
     */
    String getAccountsStorageId();

    long getAutomaticRequestRetryDelay(int maxRetries);

    CallbackManager getCallbackManager();

    CodeLineNumberManager getCodeLineNumberManager();

    /**
     * getCryptoLib returns the library itself, while the four getters below return its crypto,
     * encoding, random generation and storage operation interfaces separately.
     */
    CryptoLib getCryptoLib();

    CryptoOp getCryptoLibCryptoOp();

    EncodingOp getCryptoLibEncodingOp();

    RandomGenerationOp getCryptoLibRandomGenerationOp();

    StorageOp getCryptoLibStorageOp();

    /**
     * Read together with hasCurrentStorageVersion and setCurrentStorageVersion; the setter can
     * throw StorageException, so recording a new version can fail and must be handled by its
     * caller.
     */
    int getCurrentStorageVersion();

    DataUpgradeManager getDataUpgradeManager();

    DeleteAccountManager getDeleteAccountManager();

    DeviceAttestationManager getDeviceAttestationManager();

    DeviceCredentialManager getDeviceCredentialManager();

    DeviceFingerprintManager getDeviceFingerprintManager();

    DevicePropertiesManager getDevicePropertiesManager();

    /**
     * Each storage id getter returns the key that one kind of data is kept under in the crypto
     * library, in the way getAccountsStorageId is used for the account list.
     */
    String getHardwareKeyStoreCapabilitiesReportStorageId();

    HardwareKeyStoreCapabilitiesTester getHardwareKeyStoreCapabilitiesTester();

    /**
     * AccountStorageManagerImpl never stores key ids and recomputes them from an account UUID and
     * a key type when it looks an account up by key id. The same pair must therefore always give
     * the same id, or stored keys can no longer be matched to their account.
     */
    String getKeyId(String accountUUID, String keyType);

    LevenshteinDistanceManager getLevenshteinDistanceManager();

    /**
     * AccountStorageManagerImpl receives its ListenerAccess through its constructor rather than
     * through this getter.
     */
    ListenerAccess getListenerAccess();

    LuhnChecksumManager getLuhnChecksumManager();

    MapperAccess getMapperAccess();

    PRNGTestManager getPRNGTestManager();

    PostInitManager getPostInitManager();

    PropertiesManager getPropertiesManager();

    PropertiesSource getPropertySource();

    String getPushDataCurrentStorageId();

    String getPushDataSentStorageId();

    PushNotificationConfigurationManager getPushNotificationConfigurationManager();

    RegistrationTokenManager getRegistrationTokenManager();

    SafetyDetectDeviceAttestationWorker getSafetyDetectDeviceAttestationWorker();

    String getSafetyDetectResultHashStorageId();

    SafetyNetDeviceAttestationWorker getSafetyNetDeviceAttestationWorker();

    String getSafetyNetResultHashStorageId();

    SmartIdAPI getServiceAPI();

    ServiceAlarmCreatorManager getServiceAlarmCreatorManager();

    ServiceAlarmHandlerManager getServiceAlarmHandlerManager();

    ServicePropertiesManager getServicePropertiesManager();

    /**
     * Returns the AccountStorageManager, which keeps every account state in one list under
     * getAccountsStorageId.
     */
    AccountStorageManager getStoredAccountManager();

    SmartIdTSE getTSE();

    TransactionCacheManager getTransactionCacheManager();

    String getTransactionCacheStorageId();

    TransactionFinder getTransactionFinder();

    String getUpdateDeviceHashStorageId();

    UpdateDeviceManager getUpdateDeviceManager();

    ValueValidator getValueValidator();

    VerificationCodeEvaluator getVerificationCodeEvaluator();

    VerificationCodeGenerator getVerificationCodeGenerator();

    VersionManager getVersionManager();

    boolean hasCurrentStorageVersion();

    /**
     * The listener is passed with a tag; isInitDone and setInitDone below hold whether
     * initialisation has completed.
     */
    void initService(String tag, InitServiceListener initServiceListener);

    boolean isInitDone();

    void releaseWakeLockForService();

    void setCurrentStorageVersion(int appVer) throws StorageException;

    void setInitDone();

    String getRemoveExpiredTransactionActionId();

    /**
     * The required version and the getStorageVersion getters that follow return version numbers
     * for the stored data format, comparable with getCurrentStorageVersion.
     */
    int getRequiredServiceStorageVersion();

    int getStorageVersionMDv2();

    int getStorageVersionNewPersonalIdentifiers();

    int getStorageVersionNewStateMachine();

    int getStorageVersionNewTransactionCache();

    int getStorageVersionNewTransactionInteractionObjects();

    int getStorageVersionTSEComponentExtraction();

    int getStorageVersionUpdatedAccounts();
}
