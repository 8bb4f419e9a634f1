/*
 * Keeps the serializable registration record of one account: its UUID, registration state and
 * initiation type, plus, for each of the two key types, a CSR transaction UUID, key reference, key
 * UUID and second-part submission state. The by-key-type methods route "AUTHENTICATION" to the
 * auth fields and "SIGNATURE" to the sign fields; any other string is ignored on write and yields
 * null on read. Listener tags are collected with addSubmitClientSecondPartListenerTag and later
 * drained by notifyAndClearSubmitClientSecondPartListeners, which posts one callback per tag to a
 * Handler. Both submission states start as pending, and resetFailedSubmitClientSecondPartStates
 * moves failed ones back to pending for a retry.
 */
package ee.talrolor.smartid.dto;

import android.os.Handler;
import android.text.TextUtils;

import ee.talrolor.smartid.dto.jsonrpc.IdentityData;
import ee.talrolor.smartid.dto.jsonrpc.resp.AddAccountResp;
import ee.talrolor.smartid.inter.AddAccountListener;
import ee.talrolor.smartid.inter.ListenerAccess;
import ee.talrolor.smartid.tse.dto.TSEError;
import ee.talrolor.smartid.util.Log;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps serialized state for single account.
 */
public class AccountState implements Serializable {
    /**
     * Registration state values; AccountWrapper.toWrapperList keeps only accounts whose state
     * equals STATE_REGISTERED, so any other value hides the account from that list.
     */
    public static final String STATE_WAITING_FOR_SUBMIT_CLIENT_2ND_PART = "REGISTRATION_STATE_WAITING_FOR_SUBMIT_CLIENT_2ND_PART";
    public static final String STATE_REGISTERED = "REGISTRATION_STATE_ACCOUNT_REGISTERED";

    /**
     * Per-key submission states: PENDING is the constructor default, FAILED is turned back into
     * PENDING by resetFailedSubmitClientSecondPartStates, and CONFIRMED is left untouched by that
     * reset.
     */
    public static final String STATE_SUBMIT_CLIENT_SECOND_PART_CONFIRMED = "STATE_SUBMIT_CLIENT_SECOND_PART_CONFIRMED";
    public static final String STATE_SUBMIT_CLIENT_SECOND_PART_PENDING = "STATE_SUBMIT_CLIENT_SECOND_PART_PENDING";
    public static final String STATE_SUBMIT_CLIENT_SECOND_PART_FAILED = "STATE_SUBMIT_CLIENT_SECOND_PART_FAILED";

    /**
     * Fixed so that instances already serialized can still be read back; changing it makes the
     * runtime reject older stored data with an InvalidClassException.
     */
    private static final long serialVersionUID = 4_233_767_825_393_649_957L;

    private IdentityData identityDataFromRegistration;

    String initiationType;

    // UUID of account
    private String accountUUID;
    // Registration state of account, see REGISTRATION_STATE_XXXXXXX values
    private String registrationState;

    // CSR transaction UUID of auth key
    private String authCSRTransactionUUID;
    // ...Same for sign key
    private String signCSRTransactionUUID;

    // Key reference of auth key
    private String authKeyReference;
    // Key reference of sign key
    private String signKeyReference;

    // UUID of auth key
    private String authKeyUUID;
    // Same as authKeyUUID but for signing key
    private String signKeyUUID;

    // Client second part submitting state of authentication key
    private String authSubmitClientSecondPartState;
    // Client second part submitting state of signing key
    private String signSubmitClientSecondPartState;

    // List of tags of listeners which are waiting for notification
    // about submitClientSecondPart operation status
    private final List<String> submitClientSecondPartListenerTags = Collections.synchronizedList(new ArrayList<String>());

    // Error of the last failed submitClientSecondPart
    private TSEError lastSubmitClientSecondPartError;

    /**
     * Only the UUID, registration state and initiation type are set here; key data, CSR UUIDs and
     * identity data stay null until their setters run, and a new account reports
     * isSubmitClientSecondPartPending as true.
     */
    public AccountState(String accountUUID, @RegistrationState String registrationState, String initiationType) {
        this.accountUUID = accountUUID;
        this.registrationState = registrationState;
        this.initiationType = initiationType;

        // By default pending
        this.authSubmitClientSecondPartState = STATE_SUBMIT_CLIENT_SECOND_PART_PENDING;
        this.signSubmitClientSecondPartState = STATE_SUBMIT_CLIENT_SECOND_PART_PENDING;
    }

    public void addSubmitClientSecondPartListenerTag(String tag) {
        // Locks on the list itself, the same monitor the synchronized wrapper uses, so the
        // contains check and the add happen as one step and a tag is never stored twice even under
        // concurrent calls.
        synchronized(submitClientSecondPartListenerTags) {
            if (!submitClientSecondPartListenerTags.contains(tag)) {
                submitClientSecondPartListenerTags.add(tag);
            }
        }
    }

    public String getAccountUUID() {
        return accountUUID;
    }

    public String getAuthCSRTransactionUUID() {
        return authCSRTransactionUUID;
    }

    public String getAuthKeyReference() {
        return authKeyReference;
    }

    public String getAuthKeyUUID() {
        return authKeyUUID;
    }

    @SubmitClientSecondPartState
    public String getAuthSubmitClientSecondPartState() {
        return authSubmitClientSecondPartState;
    }

    public IdentityData getIdentityDataFromRegistration() {
        return identityDataFromRegistration;
    }

    public String getInitiationType() {
        return initiationType;
    }

    /**
     * Exact, case-sensitive match; TextUtils.equals accepts null, so a null or unknown key type
     * returns null rather than throwing.
     */
    public String getKeyUUIDByKeyType(String keyType) {
        if (TextUtils.equals(keyType, "AUTHENTICATION")) {
            return getAuthKeyUUID();
        } else if (TextUtils.equals(keyType, "SIGNATURE")) {
            return getSignKeyUUID();
        }

        return null;
    }

    public TSEError getLastSubmitClientSecondPartError() {
        return lastSubmitClientSecondPartError;
    }

    @RegistrationState
    public String getRegistrationState() {
        return registrationState;
    }

    public String getSignCSRTransactionUUID() {
        return signCSRTransactionUUID;
    }

    public String getSignKeyReference() {
        return signKeyReference;
    }

    public String getSignKeyUUID() {
        return signKeyUUID;
    }

    @SubmitClientSecondPartState
    public String getSignSubmitClientSecondPartState() {
        return signSubmitClientSecondPartState;
    }

    /**
     * True if at least one key is still pending, e.g. auth CONFIRMED and sign PENDING gives true;
     * a null state counts as not pending.
     */
    public boolean isSubmitClientSecondPartPending() {
        return
            TextUtils.equals(authSubmitClientSecondPartState, STATE_SUBMIT_CLIENT_SECOND_PART_PENDING)
            || TextUtils.equals(signSubmitClientSecondPartState, STATE_SUBMIT_CLIENT_SECOND_PART_PENDING);
    }

    public void notifyAndClearSubmitClientSecondPartListeners(
        final Handler handler, final ListenerAccess listenerAccess,
        final AddAccountResp resp, final SmartIdError error) {

        // The whole drain runs under the list's lock, so tags added concurrently wait until this
        // pass finishes and are kept for a later call.
        synchronized(submitClientSecondPartListenerTags) {
            if (submitClientSecondPartListenerTags.size() < 1) {
                return;
            }
            Log.getInstance(this).d("notifyAndClearSubmitClientSecondPartListeners called");

            Iterator<String> iter1 =
                submitClientSecondPartListenerTags.iterator();
            while (iter1.hasNext()) {
                final String tag = iter1.next();
                // Each tag is removed before its listener is looked up, so it is dropped even when
                // no listener is found, and every tag gets at most one notification.
                iter1.remove();

                final AddAccountListener listener =
                    listenerAccess.getListener(tag, true, AddAccountListener.class);
                if (listener != null) {
                    Log.getInstance(this).d("notifyAndClearSubmitClientSecondPartListeners: Notifying listener tag " + tag);
                    // The callback runs later on the Handler's thread, after this method has
                    // released the lock; the error argument decides the branch, so a non-null
                    // error means failure even when resp is also given.
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                if (error != null) {
                                    listener.onAddAccountFailed(tag, error);
                                } else {
                                    // Each listener gets its own AddAccountResp built from its tag
                                    // and the shared resp.
                                    AddAccountResp callResp = new AddAccountResp(tag, resp);
                                    listener.onAddAccountSuccess(tag, callResp);
                                }

                            } catch (Throwable t) {
                                // Catching here means a throwing listener only gets logged and
                                // does not disturb the Handler's other posted callbacks.
                                Log.getInstance(this).d("notifyAndClearSubmitClientSecondPartListeners", t);
                            }
                        }
                    });
                } else {
                    Log.getInstance(this).d("notifyAndClearSubmitClientSecondPartListeners: Listener-less tag " + tag);
                }
            }
        }
    }

    /**
     * Resets failed second part submitting states to PENDING.
     */
    public void resetFailedSubmitClientSecondPartStates() {
        // Only FAILED becomes PENDING; e.g. auth FAILED and sign CONFIRMED leaves auth PENDING and
        // sign CONFIRMED.
        if (TextUtils.equals(authSubmitClientSecondPartState, STATE_SUBMIT_CLIENT_SECOND_PART_FAILED)) {
            authSubmitClientSecondPartState = STATE_SUBMIT_CLIENT_SECOND_PART_PENDING;
        }
        if (TextUtils.equals(signSubmitClientSecondPartState, STATE_SUBMIT_CLIENT_SECOND_PART_FAILED)) {
            signSubmitClientSecondPartState = STATE_SUBMIT_CLIENT_SECOND_PART_PENDING;
        }
    }

    public void setAuthCSRTransactionUUID(String authCSRTransactionUUID) {
        this.authCSRTransactionUUID = authCSRTransactionUUID;
    }

    public void setAuthKeyReference(String authKeyReference) {
        this.authKeyReference = authKeyReference;
    }

    public void setAuthKeyUUID(String authKeyUUID) {
        this.authKeyUUID = authKeyUUID;
    }

    public void setAuthSubmitClientSecondPartState(@SubmitClientSecondPartState String state) {
        this.authSubmitClientSecondPartState = state;
    }

    /**
     * Unknown key types are silently ignored, so a misspelt type leaves both CSR UUIDs unchanged.
     */
    public void setCSRTransactionUUIDByKeyType(String keyType, String csrTransactionUUID) {
        if (TextUtils.equals(keyType, "AUTHENTICATION")) {
            setAuthCSRTransactionUUID(csrTransactionUUID);
        } else if (TextUtils.equals(keyType, "SIGNATURE")) {
            setSignCSRTransactionUUID(csrTransactionUUID);
        }
    }

    public void setIdentityDataFromRegistration(IdentityData identityDataFromRegistration) {
        this.identityDataFromRegistration = identityDataFromRegistration;
    }

    public void setInitiationType(String initiationType) {
        this.initiationType = initiationType;
    }

    /**
     * Same routing as getKeyUUIDByKeyType; any type other than the two exact strings is a no-op.
     */
    public void setKeyUUIDByKeyType(String keyType, String keyUUID) {
        if (TextUtils.equals(keyType, "AUTHENTICATION")) {
            setAuthKeyUUID(keyUUID);
        } else if (TextUtils.equals(keyType, "SIGNATURE")) {
            setSignKeyUUID(keyUUID);
        }
    }

    public void setLastSubmitClientSecondPartError(TSEError lastSubmitClientSecondPartError) {
        this.lastSubmitClientSecondPartError = lastSubmitClientSecondPartError;
    }

    public void setRegistrationState(@RegistrationState String registrationState) {
        this.registrationState = registrationState;
    }

    public void setSignCSRTransactionUUID(String signCSRTransactionUUID) {
        this.signCSRTransactionUUID = signCSRTransactionUUID;
    }

    public void setSignKeyReference(String signKeyReference) {
        this.signKeyReference = signKeyReference;
    }

    public void setSignKeyUUID(String signKeyUUID) {
        this.signKeyUUID = signKeyUUID;
    }

    public void setSignSubmitClientSecondPartState(@SubmitClientSecondPartState String state) {
        this.signSubmitClientSecondPartState = state;
    }

    /**
     * No check on the state value; any string, including null, is stored for the matched key type.
     */
    public void setSubmitClientSecondPartStateByKeyType(
        String keyType, @SubmitClientSecondPartState String state) {

        if (TextUtils.equals(keyType, "AUTHENTICATION")) {
            setAuthSubmitClientSecondPartState(state);
        } else if (TextUtils.equals(keyType, "SIGNATURE")) {
            setSignSubmitClientSecondPartState(state);
        }
    }

    @Override
    public String toString() {
        // Key UUIDs, listener tags and the last error are left out of this text.
        return "AccountState{" +
            "accountUUID='" + accountUUID + '\'' +
            ", registrationState='" + registrationState + '\'' +
            ", authCSRTransactionUUID='" + authCSRTransactionUUID + '\'' +
            ", signCSRTransactionUUID='" + signCSRTransactionUUID + '\'' +
            ", authKeyReference='" + authKeyReference + '\'' +
            ", signKeyReference='" + signKeyReference + '\'' +
            ", initiationType='" + initiationType + '\'' +
            ", identityDataFromRegistration=" + identityDataFromRegistration +
            ", authSubmitClientSecondPartState='" + authSubmitClientSecondPartState + '\'' +
            ", signSubmitClientSecondPartState='" + signSubmitClientSecondPartState + '\'' +
            '}';
    }

    /**
     * Source-only marker; it documents which STATE_SUBMIT_CLIENT_SECOND_PART_ constant belongs in
     * a field or parameter but lists no values, so nothing checks it.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SubmitClientSecondPartState {}

    /**
     * Likewise a source-only marker for the registration state constants, with no enforcement.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RegistrationState {}
}
