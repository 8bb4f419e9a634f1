/*
 * Describes one transaction as received over JSON-RPC: identifiers, relying-party name, type,
 * source, state, result code, hash, request properties, an optional interaction and a lifetime in
 * seconds. The string constants give the known values for source, state and result code, and the
 * query methods compare the stored strings against them. isValid checks that the required text
 * fields are non-empty and the lifetime is non-negative. For relying-party transactions, isValid
 * also delegates to TransactionInteraction.isValid. equals and hashCode use the same eleven fields
 * and leave out ttlSec, so two transactions that differ only in lifetime count as equal.
 */
package ee.talrolor.smartid.dto.jsonrpc;

import android.text.TextUtils;

import ee.talrolor.smartid.tse.inter.Validatable;

import java.io.Serializable;

public class Transaction implements Serializable, Validatable {


    /**
     * Possible values of transactionSource; only RELYING_PARTY changes behaviour here, through
     * isRelyingPartyTransaction and the interaction check in isValid.
     */
    public static final String TRANSACTION_SOURCE_RELYING_PARTY = "RELYING_PARTY";
    public static final String TRANSACTION_SOURCE_CSR = "CSR";

    public static final String TRANSACTION_STATE_RUNNING = "RUNNING";
    public static final String TRANSACTION_STATE_COMPLETE = "COMPLETE";

    /**
     * Possible values of resultCode; none of them is checked by isValid, so any code, including
     * null, passes validation.
     */
    public static final String TRANSACTION_RESULT_CODE_OK = "OK";
    public static final String TRANSACTION_RESULT_CODE_TIMEOUT = "TIMEOUT";
    public static final String TRANSACTION_RESULT_CODE_USER_REFUSED = "USER_REFUSED";
    public static final String TRANSACTION_RESULT_CODE_USER_REFUSED_DISPLAY_TEXT_AND_PIN = "USER_REFUSED_DISPLAYTEXTANDPIN";
    public static final String TRANSACTION_RESULT_CODE_USER_REFUSED_VC_CHOICE = "USER_REFUSED_VC_CHOICE";
    public static final String TRANSACTION_RESULT_CODE_USER_REFUSED_CONFIRMATION_MESSAGE = "USER_REFUSED_CONFIRMATIONMESSAGE";
    public static final String TRANSACTION_RESULT_CODE_USER_REFUSED_CONFIRMATION_MESSAGE_WITH_VC_CHOICE = "USER_REFUSED_CONFIRMATIONMESSAGE_WITH_VC_CHOICE";
    public static final String TRANSACTION_RESULT_CODE_USER_REFUSED_CERT_CHOICE = "USER_REFUSED_CERT_CHOICE";
    public static final String TRANSACTION_RESULT_CODE_WRONG_VC = "WRONG_VC";
    public static final String TRANSACTION_RESULT_CODE_SERVER_CANCELLED = "SERVER_CANCELLED";
    /**
     * Unknown is represented as null, so a transaction whose resultCode was never set matches this
     * constant under TextUtils.equals.
     */
    public static final String TRANSACTION_RESULT_CODE_UNKNOWN = null;

    /**
     * Five minutes expressed in seconds: 60 × 5 = 300.
     */
    public static final long DEFAULT_TTL_SEC = 60 * 5;

    private static final long serialVersionUID = 4849228273611060012L;

    private String accountUUID;
    private String transactionUUID;
    private String rpName;
    private String transactionType;
    private String transactionSource;
    private String state;
    private String resultCode;
    private String hash;
    private String hashType;

    private RequestProperties requestProperties;

    private TransactionInteraction interaction;


    /**
     * Primitive, so it reads as 0 when never assigned; isValid accepts 0 and rejects only negative
     * values.
     */
    private long ttlSec;

    /**
     * Requires the exact same runtime class, so a subclass instance is never equal to a
     * Transaction; ttlSec is deliberately absent from the comparison, matching hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Transaction.class != o.getClass()) return false;

        final Transaction that = (Transaction) o;

        // Each field uses the null-safe pattern: two nulls are equal, and null versus non-null is
        // unequal.
        if (accountUUID != null ? !accountUUID.equals(that.accountUUID) : that.accountUUID != null) {
            return false;
        }
        if (transactionUUID != null ? !transactionUUID.equals(that.transactionUUID)
                : that.transactionUUID != null) {
            return false;
        }
        if (rpName != null ? !rpName.equals(that.rpName) : that.rpName != null) {
            return false;
        }
        if (transactionType != null ? !transactionType.equals(that.transactionType)
                : that.transactionType != null) {
            return false;
        }
        if (transactionSource != null ? !transactionSource.equals(that.transactionSource)
                : that.transactionSource != null) {
            return false;
        }
        if (state != null ? !state.equals(that.state) : that.state != null) {
            return false;
        }
        if (resultCode != null ? !resultCode.equals(that.resultCode) : that.resultCode != null) {
            return false;
        }
        if (hash != null ? !hash.equals(that.hash) : that.hash != null) {
            return false;
        }
        if (hashType != null ? !hashType.equals(that.hashType) : that.hashType != null) {
            return false;
        }
        if (requestProperties != null ? !requestProperties.equals(that.requestProperties)
                : that.requestProperties != null) {
            return false;
        }
        return interaction != null ? interaction.equals(that.interaction) : that.interaction == null;
    }

    public String getAccountUUID() {
        return accountUUID;
    }

    public String getHash() {
        return hash;
    }

    public String getHashType() {
        return hashType;
    }

    public TransactionInteraction getInteraction() {
        return interaction;
    }

    public RequestProperties getRequestProperties() {
        return requestProperties;
    }

    public String getResultCode() {
        return this.resultCode;
    }

    public String getRpName() {
        return rpName;
    }

    public String getState() {
        return state;
    }
    public String getTransactionSource() {
        return transactionSource;
    }
    public String getTransactionType() {
        return transactionType;
    }

    public String getTransactionUUID() {
        return this.transactionUUID;
    }

    public long getTtlSec() {
        return ttlSec;
    }

    /**
     * Combines the same fields as equals, in declaration order, with multiplier 31; a null field
     * contributes 0, so a transaction with every field null hashes to 0.
     */
    @Override
    public int hashCode() {
        int result = accountUUID != null ? accountUUID.hashCode() : 0;
        result = 31 * result + (transactionUUID != null ? transactionUUID.hashCode() : 0);
        result = 31 * result + (rpName != null ? rpName.hashCode() : 0);
        result = 31 * result + (transactionType != null ? transactionType.hashCode() : 0);
        result = 31 * result + (transactionSource != null ? transactionSource.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (resultCode != null ? resultCode.hashCode() : 0);
        result = 31 * result + (hash != null ? hash.hashCode() : 0);
        result = 31 * result + (hashType != null ? hashType.hashCode() : 0);
        result = 31 * result + (requestProperties != null ? requestProperties.hashCode() : 0);
        result = 31 * result + (interaction != null ? interaction.hashCode() : 0);
        return result;
    }

    /**
     * Returns false when there is no interaction; otherwise it asks the interaction whether its
     * type is one of the verification-code-choice types.
     */
    public boolean isMultiCodeVerification() {
        return interaction != null && interaction.isMultiCodeVerification();
    }

    /**
     * TextUtils.equals is null-safe, so a null transactionSource simply yields false instead of
     * throwing.
     */
    public boolean isRelyingPartyTransaction() {
        return TextUtils.equals(getTransactionSource(), TRANSACTION_SOURCE_RELYING_PARTY);
    }

    /**
     * rpName, resultCode and requestProperties are not required. A CSR-source transaction is valid
     * even with a null interaction, but a RELYING_PARTY one with a null interaction, or with an
     * empty interaction type, is invalid.
     */
    @Override
    public boolean isValid() {
        return
                !TextUtils.isEmpty(getTransactionUUID())
                        && !TextUtils.isEmpty(getAccountUUID())
                        && !TextUtils.isEmpty(getTransactionType())
                        && !TextUtils.isEmpty(getTransactionSource())
                        && !TextUtils.isEmpty(getState())
                        && !TextUtils.isEmpty(getHash())
                        && !TextUtils.isEmpty(getHashType())
                        && getTtlSec() >= 0
                        // relying party transactions additionally need a valid interaction
                        && (!isRelyingPartyTransaction()
                                || (getInteraction() != null && getInteraction().isValid()));
    }

    /**
     * Includes every field, including hash and ttlSec, and calls toString on the nested
     * requestProperties and interaction.
     */
    @Override
    public String toString() {
        return "Transaction{"
                + "accountUUID='" + accountUUID + '\''
                + ", transactionUUID='" + transactionUUID + '\''
                + ", rpName='" + rpName + '\''
                + ", transactionType='" + transactionType + '\''
                + ", transactionSource='" + transactionSource + '\''
                + ", state='" + state + '\''
                + ", resultCode='" + resultCode + '\''
                + ", hash='" + hash + '\''
                + ", hashType='" + hashType + '\''
                + ", requestProperties='" + requestProperties + '\''
                + ", interaction='" + interaction + '\''
                + ", ttlSec=" + ttlSec
                + '}';
    }
}
