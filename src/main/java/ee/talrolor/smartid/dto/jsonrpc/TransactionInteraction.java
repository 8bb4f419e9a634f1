/*
 * Holds how a transaction is presented to the user: an interaction type plus a short and a long
 * display text. Transaction calls isValid and isMultiCodeVerification on this class. isValid
 * requires only a non-empty type. isMultiCodeVerification reports whether the type is one of the
 * two verification-code-choice kinds. getInteractionDisplayText selects which of the two texts to
 * show.
 */
package ee.talrolor.smartid.dto.jsonrpc;

import android.text.TextUtils;

import ee.talrolor.smartid.tse.inter.Validatable;

import java.io.Serializable;

public class TransactionInteraction implements Serializable, Validatable {

    public static final String TRANSACTION_INTERACTION_TYPE_DISPLAY_TEXT_AND_PIN = "displayTextAndPIN";
    public static final String TRANSACTION_INTERACTION_TYPE_CONFIRMATION_MESSAGE = "confirmationMessage";
    public static final String TRANSACTION_INTERACTION_TYPE_VERIFICATION_CODE_CHOICE = "verificationCodeChoice";
    public static final String TRANSACTION_INTERACTION_TYPE_CONFIRMATION_MESSAGE_AND_VERIFICATION_CODE_CHOICE =
            "confirmationMessageAndVerificationCodeChoice";

    /**
     * Interaction types treated as multi-code verification; the confirmation-message-only and
     * display-text-and-PIN types are not included.
     */
    private static final String[] MULTI_CODE_CHOICE_INTERACTION_TYPES = {
            TRANSACTION_INTERACTION_TYPE_VERIFICATION_CODE_CHOICE,
            TRANSACTION_INTERACTION_TYPE_CONFIRMATION_MESSAGE_AND_VERIFICATION_CODE_CHOICE,
    };

    private static final long serialVersionUID = 1603919776449712011L;

    private String type;
    private String displayText60;
    private String displayText200;

    /**
     * Compares all three fields with null-safe checks and exact class matching; hashCode combines
     * the same three fields, so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || TransactionInteraction.class != o.getClass()) return false;

        final TransactionInteraction that = (TransactionInteraction) o;

        if (type != null ? !type.equals(that.type) : that.type != null) {
            return false;
        }
        if (displayText60 != null ? !displayText60.equals(that.displayText60)
                : that.displayText60 != null) {
            return false;
        }
        return displayText200 != null ? displayText200.equals(that.displayText200)
                : that.displayText200 == null;
    }

    public String getDisplayText200() {
        return displayText200;
    }

    public String getDisplayText60() {
        return displayText60;
    }

    /**
     * Picks the first non-empty text, trying the short text before the long one. If both are empty
     * or null, it returns an empty string in preference to null. For example, displayText60 = ""
     * and displayText200 = null returns "", while both null returns null.
     */
    public String getInteractionDisplayText() {
        if (!TextUtils.isEmpty(getDisplayText60())) {
            return getDisplayText60();
        }
        if (!TextUtils.isEmpty(getDisplayText200())) {
            return getDisplayText200();
        }
        if(getDisplayText60() != null) {
            return getDisplayText60();
        }
        if(getDisplayText200() != null) {
            return getDisplayText200();
        }
        return null;
    }

    public String getType() {
        return type;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (displayText60 != null ? displayText60.hashCode() : 0);
        result = 31 * result + (displayText200 != null ? displayText200.hashCode() : 0);
        return result;
    }

    /**
     * Package-private so it is reached through Transaction.isMultiCodeVerification. A linear scan
     * over the two listed types; a null type never matches, because the listed constants are
     * non-null.
     */
    boolean isMultiCodeVerification() {
        for(String type : MULTI_CODE_CHOICE_INTERACTION_TYPES) {
            if(TextUtils.equals(type, this.type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Display texts are not checked, so an interaction with a type but no text still counts as
     * valid.
     */
    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(getType());
    }

    @Override
    public String toString() {
        return "TransactionInteraction{"
                + "type='" + type + '\''
                + ", displayText60='" + displayText60 + '\''
                + ", displayText200='" + displayText200 + '\''
                + '}';
    }
}
