/*
 * Runtime registration state of one account: UUID, registration state, per-key CSR transaction
 * UUIDs and key references, identity data, and a separate submit-client-second-part state for the
 * authentication and signature keys. The key-type setters route a value to the auth or sign field
 * by comparing against the MDv2AccountKeyStatus key-type constants. Callers waiting for the
 * second-part submission register a tag; once the outcome is known,
 * notifyAndClearSubmitClientSecondPartListeners empties the tag list and posts one success or
 * failure callback per tag through the given Handler. After a failure,
 * resetFailedSubmitClientSecondPartStates moves failed keys back to pending so
 * isSubmitClientSecondPartPending reports true again.
 */
package ee.talrolor.smartid.dto.upgrade.v5;

import android.os.Handler;
import android.text.TextUtils;

import ee.talrolor.smartid.dto.SmartIdError;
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
 * Runtime state of the Account.<br/>
 * Contains listeners for operations, that can be shared from multiple clients.<br/>
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class MDv2AccountState implements Serializable {

  private static final long serialVersionUID = 4233767825393649957L;

  // Values meant for registrationState; the constructor and setter accept any string.
  public static final String STATE_WAITING_FOR_SUBMIT_CLIENT_2ND_PART = "REGISTRATION_STATE_WAITING_FOR_SUBMIT_CLIENT_2ND_PART";
  public static final String STATE_REGISTERED = "REGISTRATION_STATE_ACCOUNT_REGISTERED";

  // Values for each key's submit-client-second-part state; the constructor starts both keys at
  // PENDING.
  public static final String STATE_SUBMIT_CLIENT_SECOND_PART_CONFIRMED = "STATE_SUBMIT_CLIENT_SECOND_PART_CONFIRMED";
  public static final String STATE_SUBMIT_CLIENT_SECOND_PART_FAILED = "STATE_SUBMIT_CLIENT_SECOND_PART_FAILED";
  public static final String STATE_SUBMIT_CLIENT_SECOND_PART_PENDING = "STATE_SUBMIT_CLIENT_SECOND_PART_PENDING";

  // Source-only marker that the compiler discards; it has no members and adds no runtime check.
  @Retention(RetentionPolicy.SOURCE)
  public @interface RegistrationState {
  }

  @Retention(RetentionPolicy.SOURCE)
  public @interface SubmitClientSecondPartState {
  }

  private String accountUUID;
  private String registrationState;
  private String authCSRTransactionUUID;
  private String signCSRTransactionUUID;
  private String authKeyReference;
  private String signKeyReference;

  // Package-private, unlike the other fields, so same-package code can read or write it directly.
  String initiationType;
  private MDv2IdentityData identityDataFromRegistration;
  private String authSubmitClientSecondPartState;
  private String signSubmitClientSecondPartState;
  private TSEError lastSubmitClientSecondPartError;

  // listener tags that expect success/fail of submitting the client second part
  private final List<String> submitClientSecondPartListenerTags = Collections.synchronizedList(new ArrayList<String>());

  // Both key states start PENDING, so a new state reports isSubmitClientSecondPartPending as true
  // until both keys move to another value.
  public MDv2AccountState(final String accountUUID, final String registrationState,final String initiationType) {
    this.accountUUID = accountUUID;
    this.registrationState = registrationState;
    this.initiationType = initiationType;
    authSubmitClientSecondPartState = STATE_SUBMIT_CLIENT_SECOND_PART_PENDING;
    signSubmitClientSecondPartState = STATE_SUBMIT_CLIENT_SECOND_PART_PENDING;
  }

  // Locks the list itself, the monitor its synchronized wrapper also uses, so the contains check
  // and add act as one step and a tag is stored once even when threads race; registering a tag
  // twice still yields one callback.
  public void addSubmitClientSecondPartListenerTag(String tag) {
    synchronized (submitClientSecondPartListenerTags) {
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

  public void setAuthCSRTransactionUUID(String authCSRTransactionUUID) {
    this.authCSRTransactionUUID = authCSRTransactionUUID;
  }

  public String getAuthKeyReference() {
    return authKeyReference;
  }

  public void setAuthKeyReference(String authKeyReference) {
    this.authKeyReference = authKeyReference;
  }

  public String getAuthSubmitClientSecondPartState() {
    return authSubmitClientSecondPartState;
  }

  public MDv2IdentityData getIdentityDataFromRegistration() {
    return identityDataFromRegistration;
  }

  public String getInitiationType() {
    return initiationType;
  }

  public TSEError getLastSubmitClientSecondPartError() {
    return lastSubmitClientSecondPartError;
  }

  public String getRegistrationState() {
    return registrationState;
  }

  public String getSignCSRTransactionUUID() {
    return signCSRTransactionUUID;
  }

  public String getSignKeyReference() {
    return signKeyReference;
  }

  public String getSignSubmitClientSecondPartState() {
    return signSubmitClientSecondPartState;
  }

  // True if either key is still PENDING: auth CONFIRMED with sign PENDING gives true, CONFIRMED
  // with FAILED gives false. TextUtils.equals compares null-safely, so a null state counts as not
  // pending.
  public boolean isSubmitClientSecondPartPending() {
    //noinspection SimplifiableIfStatement
    if (!TextUtils.equals(authSubmitClientSecondPartState, STATE_SUBMIT_CLIENT_SECOND_PART_PENDING)
        && !TextUtils.equals(signSubmitClientSecondPartState, STATE_SUBMIT_CLIENT_SECOND_PART_PENDING)) {
      return false;
    }
    return true;
  }

  // Delivers one outcome to every registered tag: a non-null smartIdError means failure, otherwise
  // success built from addAccountResp. Tags are taken under the list lock, while the callbacks run
  // later on the Handler's thread.
  public void notifyAndClearSubmitClientSecondPartListeners(final Handler mainThreadHandler,
                                                            final ListenerAccess listenerAccess, final AddAccountResp addAccountResp, final SmartIdError smartIdError) {
    synchronized (submitClientSecondPartListenerTags) {

      // With no tags, nothing is logged or posted.
      if (submitClientSecondPartListenerTags.size() < 1) {
        return;
      }

      Log.getInstance(this).d("notifyAndClearSubmitClientSecondPartListeners called");

      for (Iterator<String> it = submitClientSecondPartListenerTags.iterator(); it.hasNext(); ) {

        final String tag = it.next();
        // Removing before lookup empties the list as it goes, so a tag is never notified twice;
        // tags added after the lock is released wait for the next call.
        it.remove();
        // A null result falls to the listener-less branch and no callback is posted for that tag.
        final AddAccountListener listener = listenerAccess.getListener(tag, true, AddAccountListener.class);

        if (listener != null) {

          Log.getInstance(this).d("notifyAndClearSubmitClientSecondPartListeners: Notifying listener tag " + tag);
          // Each posted Runnable captures its own final tag, listener and outcome, so the values
          // stay fixed after the loop moves on.
          mainThreadHandler.post(new Runnable() {
            @Override public void run() {
              try {

                // An error takes precedence even when a response was also passed.
                if (smartIdError != null) {
                  listener.onAddAccountFailed(tag, smartIdError);
                } else {
                  // Each listener gets its own AddAccountResp built from its tag and the shared
                  // response.
                  final AddAccountResp thisResp = new AddAccountResp(tag, addAccountResp);
                  listener.onAddAccountSuccess(tag, thisResp);
                }
              } catch (Throwable t) {
                // A throwing listener is only logged, so the exception does not escape into the
                // Handler's looper.
                Log.getInstance(this).d("notifyAndClearSubmitClientSecondPartListeners", t);
              }
            }
          });

        } else {

          // The tag is still removed, so a later listener under the same tag must register again.
          Log.getInstance(this).d("notifyAndClearSubmitClientSecondPartListeners: Listener-less tag " + tag);
        }
      }
    }
  }

  // Only FAILED states change, back to PENDING; for example auth FAILED with sign CONFIRMED
  // becomes auth PENDING with sign CONFIRMED. lastSubmitClientSecondPartError is left as is.
  public void resetFailedSubmitClientSecondPartStates() {

    if (TextUtils.equals(authSubmitClientSecondPartState, STATE_SUBMIT_CLIENT_SECOND_PART_FAILED)) {

      authSubmitClientSecondPartState = STATE_SUBMIT_CLIENT_SECOND_PART_PENDING;
    }
    if (TextUtils.equals(signSubmitClientSecondPartState, STATE_SUBMIT_CLIENT_SECOND_PART_FAILED)) {

      signSubmitClientSecondPartState = STATE_SUBMIT_CLIENT_SECOND_PART_PENDING;
    }
  }

  public void setAuthSubmitClientSecondPartState(String authSubmitClientSecondPartState) {
    this.authSubmitClientSecondPartState = authSubmitClientSecondPartState;
  }

  // Any key type other than the two constants, including null, is ignored without error.
  public void setCSRTransactionUUIDByKeyType(final String keyType, final String transactionUUID) {
    if (TextUtils.equals(keyType, MDv2AccountKeyStatus.ACCOUNT_KEY_TYPE_AUTHENTICATION)) {
      setAuthCSRTransactionUUID(transactionUUID);
    } else if (TextUtils.equals(keyType, MDv2AccountKeyStatus.ACCOUNT_KEY_TYPE_SIGNATURE)) {
      setSignCSRTransactionUUID(transactionUUID);
    }
  }

  public void setIdentityDataFromRegistration(MDv2IdentityData identityDataFromRegistration) {
    this.identityDataFromRegistration = identityDataFromRegistration;
  }

  public void setInitiationType(String initiationType) {
    this.initiationType = initiationType;
  }

  public void setLastSubmitClientSecondPartError(TSEError lastSubmitClientSecondPartError) {
    this.lastSubmitClientSecondPartError = lastSubmitClientSecondPartError;
  }

  public void setRegistrationState(String registrationState) {
    this.registrationState = registrationState;
  }

  public void setSignCSRTransactionUUID(String signCSRTransactionUUID) {
    this.signCSRTransactionUUID = signCSRTransactionUUID;
  }

  public void setSignKeyReference(String signKeyReference) {
    this.signKeyReference = signKeyReference;
  }

  public void setSignSubmitClientSecondPartState(String signSubmitClientSecondPartState) {
    this.signSubmitClientSecondPartState = signSubmitClientSecondPartState;
  }

  // Same routing as setCSRTransactionUUIDByKeyType; an unknown key type leaves both states
  // unchanged.
  public void setSubmitClientSecondPartStateByKeyType(final String keyType, final String newState) {
    if (TextUtils.equals(keyType, MDv2AccountKeyStatus.ACCOUNT_KEY_TYPE_AUTHENTICATION)) {
      setAuthSubmitClientSecondPartState(newState);
    } else if (TextUtils.equals(keyType, MDv2AccountKeyStatus.ACCOUNT_KEY_TYPE_SIGNATURE)) {
      setSignSubmitClientSecondPartState(newState);
    }
  }

  @Override
  public String toString() {
    // Leaves out the last submit error and the registered listener tags.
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
}
