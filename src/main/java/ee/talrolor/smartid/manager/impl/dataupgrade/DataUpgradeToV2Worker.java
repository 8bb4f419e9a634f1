/*
 * Converts each account's old key-state records to the V2 key-state and key-state-meta records.
 * onUpgradeToV2 reads the account list stored under the device's accounts key. For every account
 * and every key type in SmartIdService.ACCOUNT_KEY_TYPES, upgradeKeyFromAnAccount reads the old
 * state, writes an idle V2 state, cancels the old alarm if needed, and deletes the old record.
 * Active sign and clone-detection states are then overwritten with active V2 states by
 * startV2KeyStateOperation, which reads back the idle state just written. After all accounts, a
 * null is written under the post-boot key-state check key.
 */
package ee.talrolor.smartid.manager.impl.dataupgrade;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import ee.talrolor.smartid.SmartIdService;
import ee.talrolor.smartid.cryptolib.dto.StorageException;
import ee.talrolor.smartid.cryptolib.inter.StorageOp;
import ee.talrolor.smartid.dto.jsonrpc.Transaction;
import ee.talrolor.smartid.dto.upgrade.v2.PreV2AndV2AccountWrapper;
import ee.talrolor.smartid.dto.upgrade.v2.PreV2AndV2Key;
import ee.talrolor.smartid.dto.upgrade.v2.PreV2KeyState;
import ee.talrolor.smartid.dto.upgrade.v2.V2KeyState;
import ee.talrolor.smartid.dto.upgrade.v2.V2KeyStateMeta;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.util.Log;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public final class DataUpgradeToV2Worker {
    private final Log log;

    public DataUpgradeToV2Worker() {
        Log logInstance = Log.getInstance(DataUpgradeToV2Worker.class);
        Intrinsics.checkNotNullExpressionValue(logInstance, "getInstance(DataUpgradeToV2Worker::class.java)");
        this.log = logInstance;
    }

    /**
     * The flags come from ServiceAlarmCreatorManager and are not fixed here.
     */
    private final int alarmPendingIntentFlags(ServiceAccess serviceAccess) {
        return serviceAccess.getServiceAlarmCreatorManager().createAlarmManagerPendingIntentFlags();
    }

    /**
     * The key-data id orders its parts as keyType, UUID, fingerprint, while the old key-state id
     * orders them UUID, fingerprint, keyType. Each order must match the one the records were
     * stored with.
     */
    private final void upgradeKeyFromAnAccount(ServiceAccess serviceAccess, PreV2AndV2AccountWrapper account, String keyType) throws StorageException {
        String format = String.format(Locale.US, "ee.talrolor.smartid.APP_KEY_DATA_%1$s_%2$s_%3$s", Arrays.copyOf(new Object[]{keyType, account.getAccountUUID(), serviceAccess.getDeviceFingerprintManager().getDeviceFingerPrint()}, 3));
        Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(locale, format, *args)");
        Type preV2AndV2key_ = new PreV2AndV2KeyType().getType();
        // Only the key's existence is checked; its content is not used. With no key, nothing is
        // converted or removed.
        if (((PreV2AndV2Key) serviceAccess.getCryptoLibStorageOp().retrieveData(format, preV2AndV2key_)) == null) {
            this.log.w("onUpgradeToV2 - Key was null ..");
            return;
        }
        String format2 = String.format(Locale.US, "ee.talrolor.smartid.APP_KEY_STATE_DATA_%1$s_%2$s_%3$s", Arrays.copyOf(new Object[]{account.getAccountUUID(), serviceAccess.getDeviceFingerprintManager().getDeviceFingerPrint(), keyType}, 3));
        Intrinsics.checkNotNullExpressionValue(format2, "java.lang.String.format(locale, format, *args)");
        Type preV2KeyState_ = new PreV2KeyStateType().getType();
        PreV2KeyState keyState = (PreV2KeyState) serviceAccess.getCryptoLibStorageOp().retrieveData(format2, preV2KeyState_);
        // Without an old state, no V2 records are written and nothing is deleted.
        if (keyState == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("onUpgradeToV2 - keyState for ");
            sb.append(format2);
            sb.append(" was null ..");
            this.log.d(sb.toString());
            return;
        }
        // The branches are tested in order: not active; then active but not auto-resolvable; then
        // active cancel; then the remaining active states. An auto-resolvable cancel therefore
        // lands in the third branch. Every branch first writes an idle V2 state.
        if (!keyState.isInActiveState()) {
            String accountUUID = account.getAccountUUID();
            Intrinsics.checkNotNullExpressionValue(accountUUID, "account.accountUUID");
            String oneTimePassword = keyState.getOneTimePassword();
            Intrinsics.checkNotNullExpressionValue(oneTimePassword, "keyStatePreV2.oneTimePassword");
            storeIdleKeyState(serviceAccess, accountUUID, keyType, oneTimePassword);
            this.log.d("onUpgradeToV2 - converted an idle KeyState");
        } else if (keyState.isInActiveState() && !keyState.isAutoResolvable()) {
            String accountUUID2 = account.getAccountUUID();
            Intrinsics.checkNotNullExpressionValue(accountUUID2, "account.accountUUID");
            String oneTimePassword2 = keyState.getOneTimePassword();
            Intrinsics.checkNotNullExpressionValue(oneTimePassword2, "keyStatePreV2.oneTimePassword");
            storeIdleKeyState(serviceAccess, accountUUID2, keyType, oneTimePassword2);
            // The action is the prefix plus the old key-state id, with that id also passed as the
            // extra. AlarmManager.cancel matches on the Intent's action and target component, not
            // its extras, so the action must equal the one the alarm was set with.
            clearAlarmFor(serviceAccess, Intrinsics.stringPlus("ee.talrolor.smartid.ACTION_SOLVE_KEY_STATE_", format2), format2);
            this.log.d("onUpgradeToV2 - converted an non-autoresolvable KeyState");
        } else if (keyState.isInActiveState() && keyState.isActiveCancel()) {
            String accountUUID3 = account.getAccountUUID();
            Intrinsics.checkNotNullExpressionValue(accountUUID3, "account.accountUUID");
            String oneTimePassword3 = keyState.getOneTimePassword();
            Intrinsics.checkNotNullExpressionValue(oneTimePassword3, "keyStatePreV2.oneTimePassword");
            storeIdleKeyState(serviceAccess, accountUUID3, keyType, oneTimePassword3);
            clearAlarmFor(serviceAccess, Intrinsics.stringPlus("ee.talrolor.smartid.ACTION_SOLVE_KEY_STATE_", format2), format2);
            this.log.d("onUpgradeToV2 - converted an active cancel KeyState");
        } else if (keyState.isInActiveState()) {
            String accountUUID4 = account.getAccountUUID();
            Intrinsics.checkNotNullExpressionValue(accountUUID4, "account.accountUUID");
            String oneTimePassword4 = keyState.getOneTimePassword();
            Intrinsics.checkNotNullExpressionValue(oneTimePassword4, "keyStatePreV2.oneTimePassword");
            // Must run before startV2KeyStateOperation. That method reads this idle state back and
            // takes its one-time password; without it, the checkNotNull there throws.
            storeIdleKeyState(serviceAccess, accountUUID4, keyType, oneTimePassword4);
            String accountUUID5 = account.getAccountUUID();
            Intrinsics.checkNotNullExpressionValue(accountUUID5, "account.accountUUID");
            startV2KeyStateOperation(serviceAccess, accountUUID5, keyType, keyState);
            clearAlarmFor(serviceAccess, Intrinsics.stringPlus("ee.talrolor.smartid.ACTION_SOLVE_KEY_STATE_", format2), format2);
            this.log.d("onUpgradeToV2 - converted an active sign / cloneDetection KeyState");
        }
        // The old record is removed only after conversion. If removal fails, it is logged at debug
        // level and the V2 records stay written.
        try {
            serviceAccess.getCryptoLibStorageOp().removeData(format2);
        } catch (StorageException e) {
            this.log.d("onUpgradeToV2", e);
        }
    }

    /**
     * "alarm" is the Context.ALARM_SERVICE name. When the service is null, the error is logged and
     * no alarm is cancelled.
     */
    private final void clearAlarmFor(ServiceAccess serviceAccess, String action, String keyStateId) {
        AlarmManager alarmManager = (AlarmManager) serviceAccess.getApplicationContext().getSystemService("alarm");
        if (alarmManager == null) {
            Log.getInstance(SmartIdService.class).e("clearAlarmFor: Unable to access alarmManager");
            return;
        }
        alarmManager.cancel(createServiceAlarmIntent(serviceAccess, action, keyStateId));
        this.log.d("clearAlarmFor - cleared an alarm for " + action);
    }

    /**
     * Replaces the idle V2 state for this key with an active sign or clone-detection state. Both
     * new records are built from the old state plus the idle state's one-time password.
     */
    private final void startV2KeyStateOperation(ServiceAccess serviceAccess, String accountUUID, String keyType, PreV2KeyState keyStatePreV2) throws StorageException {
        Locale locale = Locale.US;
        String keyStateId = String.format(locale, "ee.talrolor.smartid.APP_KEY_STATE_%1$s_%2$s_%3$s", Arrays.copyOf(new Object[]{accountUUID, serviceAccess.getDeviceFingerprintManager().getDeviceFingerPrint(), keyType}, 3));
        Intrinsics.checkNotNullExpressionValue(keyStateId, "java.lang.String.format(locale, format, *args)");
        String keyStateMetaId = String.format(locale, "ee.talrolor.smartid.APP_KEY_STATE_META_%1$s_%2$s_%3$s", Arrays.copyOf(new Object[]{accountUUID, serviceAccess.getDeviceFingerprintManager().getDeviceFingerPrint(), keyType}, 3));
        Intrinsics.checkNotNullExpressionValue(keyStateMetaId, "java.lang.String.format(locale, format, *args)");
        Type type = new V2KeyStateType().getType();
        // This reads the idle state that storeIdleKeyState wrote moments before under the same id.
        V2KeyState keyState = (V2KeyState) serviceAccess.getCryptoLibStorageOp().retrieveData(keyStateId, type);
        V2KeyStateMeta keyStateMeta = null;
        // Old type 1 is a signature operation, anything else is treated as clone detection
        int operation = keyStatePreV2.getType() == 1 ? 1 : 3;
        if (operation != 1) {
            if (operation != 3) {
                keyState = null;
            } else {
                String nonceOld = keyStatePreV2.getRetransmitNonce();
                Intrinsics.checkNotNull(keyState);
                // Clone detection carries over only the old retransmit nonce and the idle state's
                // one-time password.
                keyState = V2KeyState.forCloneDetection(keyStateId, accountUUID, keyType, nonceOld, keyState.getOneTimePassword());
                keyStateMeta = V2KeyStateMeta.forActive(keyStateMetaId, keyType, accountUUID);
            }
        } else {
            String shareBase64 = keyStatePreV2.getSignatureShare();
            String shareEnc = keyStatePreV2.getSignatureShareEncoding();
            Transaction transaction = keyStatePreV2.getTransaction();
            String nonceOld2 = keyStatePreV2.getRetransmitNonce();
            Intrinsics.checkNotNull(keyState);
            // Sign carries over the signature share, its encoding, the transaction and the
            // retransmit nonce.
            keyState = V2KeyState.forSign(keyStateId, keyType, shareBase64, shareEnc, transaction, nonceOld2, keyState.getOneTimePassword());
            keyStateMeta = V2KeyStateMeta.forActive(keyStateMetaId, keyType, accountUUID);
        }
        // Both writes use the same ids as storeIdleKeyState, so they overwrite the idle records.
        serviceAccess.getCryptoLibStorageOp().storeData(keyStateId, keyState);
        serviceAccess.getCryptoLibStorageOp().storeData(keyStateMetaId, keyStateMeta);
    }

    /**
     * Writes a fresh idle V2 state keeping only the one-time password, plus an idle meta record.
     * Both ids use the order UUID, fingerprint, keyType.
     */
    private final void storeIdleKeyState(ServiceAccess serviceAccess, String accountUUID, String keyType, String oneTimePassword) throws StorageException {
        Locale locale = Locale.US;
        String keyStateId = String.format(locale, "ee.talrolor.smartid.APP_KEY_STATE_%1$s_%2$s_%3$s", Arrays.copyOf(new Object[]{accountUUID, serviceAccess.getDeviceFingerprintManager().getDeviceFingerPrint(), keyType}, 3));
        Intrinsics.checkNotNullExpressionValue(keyStateId, "java.lang.String.format(locale, format, *args)");
        String keyStateMetaId = String.format(locale, "ee.talrolor.smartid.APP_KEY_STATE_META_%1$s_%2$s_%3$s", Arrays.copyOf(new Object[]{accountUUID, serviceAccess.getDeviceFingerprintManager().getDeviceFingerPrint(), keyType}, 3));
        Intrinsics.checkNotNullExpressionValue(keyStateMetaId, "java.lang.String.format(locale, format, *args)");
        serviceAccess.getCryptoLibStorageOp().storeData(keyStateId, V2KeyState.forIdle(keyStateId, accountUUID, keyType, oneTimePassword));
        serviceAccess.getCryptoLibStorageOp().storeData(keyStateMetaId, V2KeyStateMeta.forIdle(keyStateMetaId, accountUUID, keyType));
    }

    /**
     * Visits every account paired with every key type. The first StorageException stops all
     * remaining accounts and key types.
     */
    private final void upgradeKeysForAccounts(ServiceAccess serviceAccess, ArrayList<PreV2AndV2AccountWrapper> accountWrapperList) throws StorageException {
        for (PreV2AndV2AccountWrapper account : accountWrapperList) {
            String[] ACCOUNT_KEY_TYPES = SmartIdService.ACCOUNT_KEY_TYPES;
            Intrinsics.checkNotNullExpressionValue(ACCOUNT_KEY_TYPES, "ACCOUNT_KEY_TYPES");
            int length = ACCOUNT_KEY_TYPES.length;
            int keyTypeIndex = 0;
            while (keyTypeIndex < length) {
                String keyType = ACCOUNT_KEY_TYPES[keyTypeIndex];
                keyTypeIndex++;
                Intrinsics.checkNotNullExpressionValue(account, "account");
                Intrinsics.checkNotNullExpressionValue(keyType, "keyType");
                upgradeKeyFromAnAccount(serviceAccess, account, keyType);
            }
        }
    }

    private final PendingIntent createServiceAlarmIntent(ServiceAccess serviceAccess, String actionToPass, String targetIdToPass) {
        Intent alarmIntent = new Intent(serviceAccess.getApplicationContext(), SmartIdService.ServiceAlarmReceiver.class);
        alarmIntent.setAction(actionToPass);
        alarmIntent.putExtra("ee.talrolor.smartid.EXTRA_ALARM_TARGET_ID", targetIdToPass);
        // Request code 0, the alarm receiver class and the action together must reproduce the
        // PendingIntent used when the alarm was set, or cancel has no effect.
        PendingIntent createServiceAlarmIntent = PendingIntent.getBroadcast(serviceAccess.getApplicationContext(), 0, alarmIntent, alarmPendingIntentFlags(serviceAccess));
        Intrinsics.checkNotNullExpressionValue(createServiceAlarmIntent, "getBroadcast(access.appl…ndingIntentFlags(access))");
        return createServiceAlarmIntent;
    }

    /**
     * Writes null under the fingerprint-based post-boot check key. A storage failure here is
     * logged and does not fail the upgrade.
     */
    private final void markKeyStateCheckDone(ServiceAccess serviceAccess) {
        try {
            StorageOp cryptoLibStorageOp = serviceAccess.getCryptoLibStorageOp();
            String format = String.format(Locale.US, "ee.talrolor.smartid.PREF_IS_POST_BOOT_KEY_STATE_CHECK_DONE_DIGEST_%1$s", Arrays.copyOf(new Object[]{serviceAccess.getDeviceFingerprintManager().getDeviceFingerPrint()}, 1));
            Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(locale, format, *args)");
            cryptoLibStorageOp.storeData(format, null);
        } catch (StorageException e) {
            this.log.d("onUpgradeToV2", e);
        }
    }

    public final void onUpgradeToV2(ServiceAccess serviceAccess) throws StorageException {
        Intrinsics.checkNotNullParameter(serviceAccess, "serviceAccess");
        this.log.d("onUpgradeToV2 started");
        // This is the same accounts key that the V1 step rewrote, now read as
        // PreV2AndV2AccountWrapper items.
        String key = String.format(Locale.US, "ee.talrolor.smartid.APP_ACCOUNTS_DATA_%1$s", Arrays.copyOf(new Object[]{serviceAccess.getDeviceFingerprintManager().getDeviceFingerPrint()}, 1));
        Intrinsics.checkNotNullExpressionValue(key, "java.lang.String.format(locale, format, *args)");
        Type type = new PreV2AndV2AccountWrapperListType().getType();
        ArrayList<PreV2AndV2AccountWrapper> accountWrapperList = (ArrayList<PreV2AndV2AccountWrapper>) ((ArrayList) serviceAccess.getCryptoLibStorageOp().retrieveData(key, type));
        // With no accounts, it returns before markKeyStateCheckDone, so the check key is not
        // written.
        if (accountWrapperList == null || accountWrapperList.size() == 0) {
            this.log.d("onUpgradeToV2 - no need, no accounts found ..");
            return;
        }
        upgradeKeysForAccounts(serviceAccess, accountWrapperList);
        markKeyStateCheckDone(serviceAccess);
        this.log.d("onUpgradeToV2 done");
    }
}
