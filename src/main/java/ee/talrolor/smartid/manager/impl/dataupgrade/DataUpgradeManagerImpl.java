/*
 * Brings stored data from the current storage version up to the required one, one version at a
 * time. handleUpgrade reads both versions from ServiceAccess and hands them to
 * upgradeBetweenVersions. That method picks one of four cases: clean install, stepwise upgrade,
 * rejected downgrade, or nothing to do. In the stepwise case, each step calls upgradeToVersion,
 * which runs the worker for that target version. The new version is written to ServiceAccess after
 * every step, so if a later step throws, the steps already finished stay recorded.
 */
package ee.talrolor.smartid.manager.impl.dataupgrade;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.cryptolib.CryptoLib;
import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.inter.DataUpgradeManager;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.util.Log;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.Locale;

/**
 * Holds no upgrade state of its own; version numbers and the stored current version all come from
 * ServiceAccess.
 */
public final class DataUpgradeManagerImpl implements DataUpgradeManager {
    private final Log log;
    private final ServiceAccess serviceAccess;

    public DataUpgradeManagerImpl(ServiceAccess serviceAccess) {
        Intrinsics.checkNotNullParameter(serviceAccess, "serviceAccess");
        this.serviceAccess = serviceAccess;
        Log logInstance = Log.getInstance(DataUpgradeManagerImpl.class);
        Intrinsics.checkNotNullExpressionValue(logInstance, "getInstance(DataUpgradeManagerImpl::class.java)");
        this.log = logInstance;
    }

    /**
     * Compares versionTo against each version getter of ServiceAccess in turn, and the first match
     * wins. For example, if getStorageVersionMDv2() returned 5, a call with 5 would run
     * DataUpgradeToV5Worker.
     */
    private final void upgradeToVersion(int versionTo) throws StorageException {
        StringBuilder sb = new StringBuilder();
        sb.append("onUpgrade - versionTo: ");
        sb.append(versionTo);
        this.log.d(sb.toString());
        if (versionTo == this.serviceAccess.getStorageVersionUpdatedAccounts()) {
            DataUpgradeToV1Worker v1Worker = new DataUpgradeToV1Worker();
            CryptoLib cryptoLib = this.serviceAccess.getCryptoLib();
            Intrinsics.checkNotNullExpressionValue(cryptoLib, "serviceAccess.cryptoLib");
            // The fingerprint is read fresh for each worker; the V1 worker builds its storage key
            // from it.
            String deviceFingerPrint = this.serviceAccess.getDeviceFingerprintManager().getDeviceFingerPrint();
            Intrinsics.checkNotNullExpressionValue(deviceFingerPrint, "serviceAccess.deviceFing…Manager.deviceFingerPrint");
            v1Worker.onUpgradeToV1$splitkey_service_release(cryptoLib, deviceFingerPrint);
        } else if (versionTo == this.serviceAccess.getStorageVersionNewStateMachine()) {
            new DataUpgradeToV2Worker().onUpgradeToV2(this.serviceAccess);
        } else if (versionTo == this.serviceAccess.getStorageVersionNewTransactionCache()) {
            DataUpgradeToV3Worker v3Worker = new DataUpgradeToV3Worker();
            CryptoLib cryptoLib2 = this.serviceAccess.getCryptoLib();
            Intrinsics.checkNotNullExpressionValue(cryptoLib2, "serviceAccess.cryptoLib");
            String deviceFingerPrint2 = this.serviceAccess.getDeviceFingerprintManager().getDeviceFingerPrint();
            Intrinsics.checkNotNullExpressionValue(deviceFingerPrint2, "serviceAccess.deviceFing…Manager.deviceFingerPrint");
            v3Worker.onUpgradeToV3(cryptoLib2, deviceFingerPrint2);
        } else if (versionTo == this.serviceAccess.getStorageVersionTSEComponentExtraction()) {
            // This version needs no data change, but it still counts as a step, so its number is
            // stored afterwards.
            this.log.d("onUpgradeToV4 - noop");
        } else if (versionTo == this.serviceAccess.getStorageVersionMDv2()) {
            new DataUpgradeToV5Worker().onUpgradeToV5(this.serviceAccess);
        } else if (versionTo == this.serviceAccess.getStorageVersionNewPersonalIdentifiers()) {
            DataUpgradeToV6Worker v6Worker = new DataUpgradeToV6Worker();
            CryptoLib cryptoLib3 = this.serviceAccess.getCryptoLib();
            Intrinsics.checkNotNullExpressionValue(cryptoLib3, "serviceAccess.cryptoLib");
            String deviceFingerPrint3 = this.serviceAccess.getDeviceFingerprintManager().getDeviceFingerPrint();
            Intrinsics.checkNotNullExpressionValue(deviceFingerPrint3, "serviceAccess.deviceFing…Manager.deviceFingerPrint");
            v6Worker.onUpgradeToV6(cryptoLib3, deviceFingerPrint3);
        } else if (versionTo == this.serviceAccess.getStorageVersionNewTransactionInteractionObjects()) {
            DataUpgradeToV7Worker v7Worker = new DataUpgradeToV7Worker();
            CryptoLib cryptoLib4 = this.serviceAccess.getCryptoLib();
            Intrinsics.checkNotNullExpressionValue(cryptoLib4, "serviceAccess.cryptoLib");
            String deviceFingerPrint4 = this.serviceAccess.getDeviceFingerprintManager().getDeviceFingerPrint();
            Intrinsics.checkNotNullExpressionValue(deviceFingerPrint4, "serviceAccess.deviceFing…Manager.deviceFingerPrint");
            v7Worker.onUpgradeToV7(cryptoLib4, deviceFingerPrint4);
        } else {
            // Reached for any version that matches no getter. The throw happens before
            // setCurrentStorageVersion for this step, so the stored version stays at the previous
            // step.
            throw new StorageException(1, this.serviceAccess.getApplicationContext().getString(R.string.err_upgrade_to_x_not_supported, String.valueOf(versionTo)));
        }
    }

    /**
     * Assumes both arguments are storage version numbers; the required version is the target.
     */
    private final void upgradeBetweenVersions(int fromVersion, int toVersion) throws StorageException {
        // A clean install is recognised only when all three conditions hold: from is 0, the target
        // is the required version, and nothing is stored yet. It then jumps straight to the target
        // without running any worker. If 0 was explicitly stored, the stepwise branch runs from 0
        // instead.
        if (fromVersion == 0 && toVersion == this.serviceAccess.getRequiredServiceStorageVersion() && !this.serviceAccess.hasCurrentStorageVersion()) {
            StringBuilder sb = new StringBuilder();
            sb.append("handleUpgrade: this is a clean install, no need to upgrade, we are at version ");
            sb.append(toVersion);
            this.log.d(sb.toString());
            this.serviceAccess.setCurrentStorageVersion(toVersion);
        } else if (fromVersion < toVersion) {
            String format = String.format(Locale.US, "handleUpgrade: update loop from version %1$s to version %2$s", Arrays.copyOf(new Object[]{Integer.valueOf(fromVersion), Integer.valueOf(toVersion)}, 2));
            Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(locale, format, *args)");
            this.log.d(format);
            // Number of single-version steps: from 2 to 5 gives 3, running the steps for 3, 4 and
            // 5.
            int upgradeAttempts = toVersion - fromVersion;
            // Apply every intermediate version one step at a time, storing the version after each step
            if (1 <= upgradeAttempts) {
                int step = 1;
                while (true) {
                    int nextStep = step + 1;
                    // The step goes from 1 to upgradeAttempts, so the target climbs by exactly one
                    // each pass.
                    int toVersionInner = fromVersion + step;
                    Locale locale = Locale.US;
                    String format2 = String.format(locale, "handleUpgrade: starting sub-update from version %1$s to version %2$s", Arrays.copyOf(new Object[]{Integer.valueOf(toVersionInner - 1), Integer.valueOf(toVersionInner)}, 2));
                    Intrinsics.checkNotNullExpressionValue(format2, "java.lang.String.format(locale, format, *args)");
                    this.log.d(format2);
                    upgradeToVersion(toVersionInner);
                    // Written per step rather than once at the end, so a throw in the next step
                    // keeps this progress.
                    this.serviceAccess.setCurrentStorageVersion(toVersionInner);
                    String format3 = String.format(locale, "handleUpgrade: finished sub-update from version %1$s to version %2$s", Arrays.copyOf(new Object[]{Integer.valueOf(toVersionInner - 1), Integer.valueOf(toVersionInner)}, 2));
                    Intrinsics.checkNotNullExpressionValue(format3, "java.lang.String.format(locale, format, *args)");
                    this.log.d(format3);
                    // The loop has no other exit: it returns after the step that reaches
                    // toVersion.
                    if (step != upgradeAttempts) {
                        step = nextStep;
                    } else {
                        return;
                    }
                }
            }
        } else if (fromVersion != toVersion) {
            // A downgrade throws CryptoRuntimeException (code 132), which is unchecked, so callers
            // catching only StorageException will not catch it.
            String format4 = String.format(Locale.US, "handleUpgrade: toVersion %1$s lower than fromVersion %2$s", Arrays.copyOf(new Object[]{Integer.valueOf(toVersion), Integer.valueOf(fromVersion)}, 2));
            Intrinsics.checkNotNullExpressionValue(format4, "java.lang.String.format(locale, format, *args)");
            this.log.w(format4);
            throw new CryptoRuntimeException(132, this.serviceAccess.getApplicationContext().getString(R.string.err_storage_version_downgrade_is_not_supported_use_a_clean_install));
        } else {
            // Equal versions only log; nothing is written.
            StringBuilder sb2 = new StringBuilder();
            sb2.append("handleUpgrade: fromVersion and toVersion are the same, no need for upgrade, we are at version ");
            sb2.append(toVersion);
            this.log.d(sb2.toString());
        }
    }

    /**
     * Runs the whole upgrade from the stored version to the required version in one call.
     */
    @Override
    public void handleUpgrade() throws StorageException {
        upgradeBetweenVersions(this.serviceAccess.getCurrentStorageVersion(), this.serviceAccess.getRequiredServiceStorageVersion());
    }

    public final ServiceAccess getServiceAccess() {
        return this.serviceAccess;
    }
}
