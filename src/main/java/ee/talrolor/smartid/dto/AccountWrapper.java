package ee.talrolor.smartid.dto;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Dto containing minimum info about existing accounts.
 */
public class AccountWrapper implements Serializable {

    /**
     * Fixed so that wrappers serialized earlier still deserialize. Changing it makes them
     * unreadable.
     */
    private static final long serialVersionUID = -4_372_000_559_897_568_174L;

    private String accountUUID;

    /**
     * Maps account state to wrapper
     * @param accountState account state to be wrapped
     */
    public AccountWrapper(AccountState accountState) {
        // Only the UUID is taken. Later changes to the AccountState do not reach the wrapper.
        this.accountUUID = accountState.getAccountUUID();
    }

    public AccountWrapper(String accountUUID) {
        this.accountUUID = accountUUID;
    }

    /**
     * Maps list of AccountState to list of Wrapper object.
     * Only accounts in state REGISTRATION_STATE_ACCOUNT_REGISTERED are included.
     *
     * @param accountStates collection of account inner states
     * @return - list of Wrapper object (minimum info about existing account).
     */
    public static ArrayList<AccountWrapper> toWrapperList(ArrayList<AccountState> accountStates) {
        final ArrayList<AccountWrapper> wrapperArrayList = new ArrayList<>();
        // Null or empty input gives an empty list, never null.
        if (accountStates == null || accountStates.size() == 0) return wrapperArrayList;
        for (AccountState state : accountStates) {

            // Add only registered accounts
            if (TextUtils.equals(state.getRegistrationState(), AccountState.STATE_REGISTERED)) {
                wrapperArrayList.add(new AccountWrapper(state));
            }
        }

        return wrapperArrayList;
    }

    public String getAccountUUID() {
        return accountUUID;
    }

    public void setAccountUUID(String accountUUID) {
        this.accountUUID = accountUUID;
    }

    @Override
    public String toString() {
        return "AccountWrapper{" +
            "accountUUID='" + accountUUID + '\'' +
            '}';
    }
}
