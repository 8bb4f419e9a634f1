package ee.talrolor.smartid.dto.upgrade.v5;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This class represents the state of key operations: idle, sign, clone detection or submitting the client second
 * part, either as a new operation or as a retry of a previous one.
 */
public class MDv2ProtoKeyState implements Serializable {

    /**
     * Both annotations have SOURCE retention, so they are dropped from class files and nothing
     * checks them at run time. They only mark which int constants a field takes.
     */
    @Retention(RetentionPolicy.SOURCE)
    protected @interface KeyOperationOrigin {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface KeyOperationType {
    }

    /**
     * Defines that {@link #operationOrigin}-state has no previous ongoing active states.
     */
    protected static final int OPERATION_ORIGIN_NONE = 0;

    /**
     * Defines that the {@link #operationOrigin}-state is not retried.
     */
    protected static final int OPERATION_ORIGIN_NEW = 1;

    /**
     * Defines that the active state is a retry operation of the same action and has been copied from a previous active
     * state.
     */
    protected static final int OPERATION_ORIGIN_RETRY = 2;

    /**
     * Changing this value breaks Java deserialization of instances written with the current one.
     */
    private static final long serialVersionUID = 6066534114912370588L;

    /**
     * Defines that the {@link #type}-state is idle and has no ongoing sign or clone-detection operation.
     */
    public static final int TYPE_IDLE = 0;

    /**
     * Defines that the {@link #type}-state is active sign key state.
     */
    public static final int TYPE_SIGN = 1;

    /**
     * Defines that the {@link #type}-state is active clone detection key state.
     */
    public static final int TYPE_CLONE_DETECTION = 3;

    /**
     * Defines that the {@link #type}-state is active submit client second part key state.
     */
    public static final int TYPE_SUBMIT_CLIENT_SECOND_PART = 4;

    /**
     * Defines first (1) format of arguments used to create {@link MDv2ProtoKeyState}.
     */
    public static final int FORMAT_VERSION_1 = 1;

    /**
     * Defines second (2) format of arguments used to create {@link MDv2ProtoKeyState}.
     */
    public static final int FORMAT_VERSION_2 = 2;

    /**
     * Defines third (3) format of arguments used to create {@link MDv2ProtoKeyState}.
     */
    public static final int FORMAT_VERSION_3 = 3;

    /**
     * Every factory stamps FORMAT_VERSION_3. The older format constants are not assigned anywhere
     * in this class.
     */
    private static final int CURRENT_FORMAT_VERSION = FORMAT_VERSION_3;

    /**
     * id, keyId and accountUUID are final and set only by the constructor. The factories fill
     * every other field afterwards.
     */
    protected final String accountUUID;

    protected String clientModulus;

    protected String clientShareSecondPart;

    protected String digest;

    protected String digestAlgorithm;

    protected int formatVersion;

    protected final String id;

    protected final String keyId;

    protected String keyType;

    protected String nonce;

    /**
     * Takes one of the OPERATION_ORIGIN_* values. Among the factories here, NONE is paired only
     * with TYPE_IDLE, and RETRY is set only through retryFrom.
     */
    @KeyOperationOrigin
    protected int operationOrigin;

    protected String signatureShare;

    protected String transactionUUID;

    /**
     * Takes one of the TYPE_* values. Any other value prints as TYPE_UNKNOWN and counts as not
     * active.
     */
    @KeyOperationType
    protected int type;

    /**
     * Leaves every non-final field at its default, including type 0 and origin 0, so instances
     * should come from the factories.
     */
    protected MDv2ProtoKeyState(String id,
                                String keyId,
                                String accountUUID) {
        this.id = id;
        this.keyId = keyId;
        this.accountUUID = accountUUID;
    }

    /**
     * Constructs active key state type with {@link #type} = {@link #TYPE_CLONE_DETECTION} and {@link
     * #operationOrigin} = {@link #OPERATION_ORIGIN_NEW}.
     *
     * @param id               idle state id of {@link MDv2KeyState}.
     * @param keyId            signing key id.
     * @param accountUUID      signing key account UUID.
     * @param keyType          signing key type.
     * @param nonce            clone detection operation nonce.
     * @return initialized clone detection key operation state
     */
    public static MDv2ProtoKeyState forCloneDetection(final String id,
                                                      final String keyId,
                                                      final String accountUUID,
                                                      final String keyType,
                                                      final String nonce) {
        // Clone detection carries only a nonce and the key type. The transaction, signature,
        // digest and client share fields are cleared.
        MDv2ProtoKeyState keyState = new MDv2ProtoKeyState(id, keyId, accountUUID);
        keyState.type = TYPE_CLONE_DETECTION;
        keyState.operationOrigin = OPERATION_ORIGIN_NEW;
        keyState.transactionUUID = null;
        keyState.nonce = nonce;
        keyState.signatureShare = null;
        keyState.digest = null;
        keyState.digestAlgorithm = null;
        keyState.keyType = keyType;
        keyState.clientShareSecondPart = null;
        keyState.clientModulus = null;
        keyState.formatVersion = CURRENT_FORMAT_VERSION;
        return keyState;
    }

    /**
     * Constructs idle key state type with {@link #type} = {@link #TYPE_IDLE} and {@link #operationOrigin} =
     * {@link #OPERATION_ORIGIN_NONE}.
     *
     * @param id               idle state id of {@link MDv2KeyState}.
     * @param keyId            signing key id.
     * @param accountUUID      given signing key account UUID.
     * @param keyType          signing key type.
     * @return initialized idle key operation state
     */
    public static MDv2ProtoKeyState forIdle(String id,
                                            String keyId,
                                            String accountUUID,
                                            String keyType) {
        // nonce is not assigned here and keeps the null it got at construction.
        MDv2ProtoKeyState keyState = new MDv2ProtoKeyState(id, keyId, accountUUID);
        keyState.type = TYPE_IDLE;
        keyState.operationOrigin = OPERATION_ORIGIN_NONE;
        keyState.transactionUUID = null;
        keyState.signatureShare = null;
        keyState.digest = null;
        keyState.digestAlgorithm = null;
        keyState.keyType = keyType;
        keyState.clientShareSecondPart = null;
        keyState.clientModulus = null;
        keyState.formatVersion = CURRENT_FORMAT_VERSION;
        return keyState;
    }

    /**
     * Constructs a key state with {@link #operationOrigin} = {@link #OPERATION_ORIGIN_RETRY} for the given operation
     * type.
     *
     * @param id               idle state id of {@link MDv2KeyState}.
     * @param keyId            signing key id.
     * @param accountUUID      given signing key account UUID.
     * @param transactionUUID  UUID of corresponding transaction.
     * @param keyType          signing key type.
     * @param operationType    the type of the retried operation.
     * @return initialized key operation state ready for processing.
     */
    private static MDv2ProtoKeyState forRetry(final String id,
                                              final String keyId,
                                              final String accountUUID,
                                              final String transactionUUID,
                                              final String keyType,
                                              @KeyOperationType final int operationType) {
        // A retry keeps the identity, the transaction UUID and the key type. It drops the nonce,
        // signature share, digest and client share data, so the retried state holds none of the
        // previous operation's payload.
        MDv2ProtoKeyState keyState = new MDv2ProtoKeyState(id, keyId, accountUUID);
        keyState.type = operationType;
        keyState.operationOrigin = OPERATION_ORIGIN_RETRY;
        keyState.transactionUUID = transactionUUID;
        keyState.nonce = null;
        keyState.signatureShare = null;
        keyState.digest = null;
        keyState.digestAlgorithm = null;
        keyState.keyType = keyType;
        keyState.clientShareSecondPart = null;
        keyState.clientModulus = null;
        keyState.formatVersion = CURRENT_FORMAT_VERSION;
        return keyState;
    }

    /**
     * Constructs active key state type with {@link #type} = {@link #TYPE_SIGN} and {@link #operationOrigin} =
     * {@link #OPERATION_ORIGIN_NEW}.
     *
     * @param id                  idle state id of {@link MDv2KeyState}.
     * @param keyId               signing key id.
     * @param accountUUID         given signing key account UUID.
     * @param keyType             signing key type.
     * @param nonce               sign operation nonce.
     * @param transactionUUID     UUID of corresponding transaction.
     * @param signatureShare      signature share.
     * @param digest              given document digest.
     * @param digestAlgorithm     digest algorithm used.
     * @return initialized sign key operation state
     */
    public static MDv2ProtoKeyState forSign(String id,
                                            String keyId,
                                            String accountUUID,
                                            String keyType,
                                            final String nonce,
                                            final String transactionUUID,
                                            final String signatureShare,
                                            final String digest,
                                            final String digestAlgorithm) {
        // This is the only factory that sets the digest, the digest algorithm and the signature
        // share.
        MDv2ProtoKeyState keyState = new MDv2ProtoKeyState(id, keyId, accountUUID);
        keyState.type = TYPE_SIGN;
        keyState.operationOrigin = OPERATION_ORIGIN_NEW;
        keyState.transactionUUID = transactionUUID;
        keyState.nonce = nonce;
        keyState.signatureShare = signatureShare;
        keyState.digest = digest;
        keyState.digestAlgorithm = digestAlgorithm;
        keyState.keyType = keyType;
        keyState.clientShareSecondPart = null;
        keyState.clientModulus = null;
        keyState.formatVersion = CURRENT_FORMAT_VERSION;
        return keyState;
    }

    /**
     * Constructs active key state type with {@link #type} = {@link #TYPE_SUBMIT_CLIENT_SECOND_PART} and
     * {@link #operationOrigin} = {@link #OPERATION_ORIGIN_NEW}.
     *
     * @param id                     idle state id of {@link MDv2KeyState}.
     * @param keyId                  signing key id.
     * @param accountUUID            given signing key account UUID.
     * @param keyType                signing key type.
     * @param nonce                  operation nonce.
     * @param clientShareSecondPart  client share second part.
     * @param clientModulus          client modulus of the second part.
     * @return initialized submit client second part key operation state
     */
    public static MDv2ProtoKeyState forSubmitClientSecondPart(String id,
                                                              String keyId,
                                                              String accountUUID,
                                                              String keyType,
                                                              final String nonce,
                                                              final String clientShareSecondPart,
                                                              final String clientModulus) {
        // This is the only factory that sets clientShareSecondPart and clientModulus.
        // transactionUUID stays null.
        MDv2ProtoKeyState keyState = new MDv2ProtoKeyState(id, keyId, accountUUID);
        keyState.type = TYPE_SUBMIT_CLIENT_SECOND_PART;
        keyState.operationOrigin = OPERATION_ORIGIN_NEW;
        keyState.transactionUUID = null;
        keyState.nonce = nonce;
        keyState.signatureShare = null;
        keyState.digest = null;
        keyState.digestAlgorithm = null;
        keyState.keyType = keyType;
        keyState.clientShareSecondPart = clientShareSecondPart;
        keyState.clientModulus = clientModulus;
        keyState.formatVersion = CURRENT_FORMAT_VERSION;
        return keyState;
    }

    /**
     * Creates an unstarted {@link MDv2ProtoKeyState} based on the given {@link MDv2KeyState} and taking the type from
     * the given key state if the given {@code keyState} represents an on-going active sign, clone detection, or send
     * client second part operation.
     *
     * @param keyState key state of the operation to retry
     * @return initialized key operation state ready for processing
     */
    public static MDv2ProtoKeyState retryFrom(MDv2KeyState keyState) throws IllegalArgumentException {
        // Null, idle and unknown-type states are all rejected with IllegalArgumentException rather
        // than mapped to a default.
        if (keyState == null) {
            throw new IllegalArgumentException("The keyState param can't be null!");
        }
        // Each branch keeps the matched operation type and copies the transaction UUID. For clone
        // detection and submit, the new-operation factories left that UUID null.
        if (keyState.isActiveCloneDetection()) {
            return MDv2ProtoKeyState.forRetry(keyState.id, keyState.keyId, keyState.accountUUID,
                keyState.getTransactionUUID(), keyState.keyType, MDv2ProtoKeyState.TYPE_CLONE_DETECTION);
        }
        if (keyState.isActiveSubmitClientSecondPart()) {
            return MDv2ProtoKeyState.forRetry(keyState.id, keyState.keyId, keyState.accountUUID,
                keyState.getTransactionUUID(), keyState.keyType, MDv2ProtoKeyState.TYPE_SUBMIT_CLIENT_SECOND_PART);
        }
        if (keyState.isActiveSign()) {
            return MDv2ProtoKeyState.forRetry(keyState.id, keyState.keyId, keyState.accountUUID,
                keyState.getTransactionUUID(), keyState.keyType, MDv2ProtoKeyState.TYPE_SIGN);
        }
        throw new IllegalArgumentException("Invalid keyState, unable to convert!");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }

        // The instanceof test lets a subclass instance equal a base instance that has the same
        // field values.
        if (!(o instanceof MDv2ProtoKeyState)) { return false; }

        MDv2ProtoKeyState that = (MDv2ProtoKeyState)o;

        // formatVersion is not compared, so states that differ only in format version are equal.
        // hashCode uses the same field set and must change in step with this method.
        if (this.type != that.type) { return false; }
        if (this.operationOrigin != that.operationOrigin) { return false; }
        // id and keyId are dereferenced directly, so equals and hashCode expect both to be
        // non-null. The remaining strings are compared null-safely.
        if (!this.id.equals(that.id)) { return false; }
        if (!this.keyId.equals(that.keyId)) { return false; }
        if (this.nonce != null ? !this.nonce.equals(that.nonce) : that.nonce != null) { return false; }
        if (this.accountUUID != null ? !this.accountUUID.equals(that.accountUUID) : that.accountUUID != null) {
            return false;
        }
        if (this.transactionUUID != null ? !this.transactionUUID.equals(that.transactionUUID)
            : that.transactionUUID != null) {
            return false;
        }
        if (this.digest != null ? !this.digest.equals(that.digest) : that.digest != null) { return false; }
        if (this.digestAlgorithm != null ? !this.digestAlgorithm.equals(that.digestAlgorithm)
            : that.digestAlgorithm != null) {
            return false;
        }
        if (this.signatureShare != null ? !this.signatureShare.equals(that.signatureShare)
            : that.signatureShare != null) {
            return false;
        }
        if (this.clientShareSecondPart != null ? !this.clientShareSecondPart.equals(that.clientShareSecondPart)
            : that.clientShareSecondPart != null) {
            return false;
        }
        if (this.clientModulus != null ? !this.clientModulus.equals(that.clientModulus)
            : that.clientModulus != null) {
            return false;
        }

        return this.keyType != null ? this.keyType.equals(that.keyType) : that.keyType == null;
    }

    public String getAccountUUID() {
        return accountUUID;
    }

    public String getClientModulus() {
        return clientModulus;
    }

    public String getClientShareSecondPart() {
        return clientShareSecondPart;
    }

    public String getDigest() {
        return digest;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    /**
     * Used by toString. An origin outside the three constants prints as OPERATION_ORIGIN_UNKNOWN
     * instead of throwing.
     */
    public String getHumanReadableNameForOperationOrigin() {
        switch (operationOrigin) {
            case OPERATION_ORIGIN_NONE: {
                return "OPERATION_ORIGIN_NONE";
            }
            case OPERATION_ORIGIN_NEW: {
                return "OPERATION_ORIGIN_NEW";
            }
            case OPERATION_ORIGIN_RETRY: {
                return "OPERATION_ORIGIN_RETRY";
            }
            default: {
                return "OPERATION_ORIGIN_UNKNOWN";
            }
        }
    }

    public String getHumanReadableNameForType() {
        switch (type) {
            case TYPE_IDLE: {
                return "TYPE_IDLE";
            }
            case TYPE_SIGN: {
                return "TYPE_SIGN";
            }
            case TYPE_CLONE_DETECTION: {
                return "TYPE_CLONE_DETECTION";
            }
            case TYPE_SUBMIT_CLIENT_SECOND_PART: {
                return "TYPE_SUBMIT_CLIENT_SECOND_PART";
            }
            default: {
                return "TYPE_UNKNOWN";
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getKeyType() {
        return keyType;
    }

    public String getNonce() {
        return nonce;
    }

    public String getSignatureShare() {
        return signatureShare;
    }

    public String getTransactionUUID() {
        return transactionUUID;
    }

    public int getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // This combines the same fields as equals with the multiplier 31. It leaves out
        // formatVersion to stay consistent with equals.
        int result = id.hashCode();
        result = 31 * result + keyId.hashCode();
        result = 31 * result + type;
        result = 31 * result + operationOrigin;
        result = 31 * result + (nonce != null ? nonce.hashCode() : 0);
        result = 31 * result + (accountUUID != null ? accountUUID.hashCode() : 0);
        result = 31 * result + (transactionUUID != null ? transactionUUID.hashCode() : 0);
        result = 31 * result + (digest != null ? digest.hashCode() : 0);
        result = 31 * result + (digestAlgorithm != null ? digestAlgorithm.hashCode() : 0);
        result = 31 * result + (signatureShare != null ? signatureShare.hashCode() : 0);
        result = 31 * result + (clientShareSecondPart != null ? clientShareSecondPart.hashCode() : 0);
        result = 31 * result + (clientModulus != null ? clientModulus.hashCode() : 0);
        result = 31 * result + (keyType != null ? keyType.hashCode() : 0);
        return result;
    }

    public boolean isActiveCloneDetection() {
        return type == TYPE_CLONE_DETECTION;
    }

    public boolean isActiveSign() {
        return type == TYPE_SIGN;
    }

    public boolean isActiveSubmitClientSecondPart() {
        return type == TYPE_SUBMIT_CLIENT_SECOND_PART;
    }

    /**
     * Returns false for TYPE_IDLE and for any value outside the defined types.
     */
    public boolean isInActiveState() {
        return isActiveSign() || isActiveCloneDetection() || isActiveSubmitClientSecondPart();
    }

    public boolean isRetry() {
        return operationOrigin == OPERATION_ORIGIN_RETRY;
    }

    /**
     * This is the only setter. Changing the signature share after construction also changes equals
     * and hashCode, so do not mutate a state while it is used as a hash key.
     */
    public void setSignatureShare(String signatureShare) {
        this.signatureShare = signatureShare;
    }

    @Override
    public String toString() {
        // The nonce, digest, signature share and client share fields are left out of this string.
        return "ProtoKeyState{" +
            "id='" + id + '\'' +
            ", keyId='" + keyId + '\'' +
            ", type=" + type + "(" + getHumanReadableNameForType() + ")" +
            ", operationOrigin=" + operationOrigin + "(" + getHumanReadableNameForOperationOrigin() + ")" +
            ", accountUUID='" + accountUUID + '\'' +
            ", transactionUUID='" + transactionUUID + '\'' +
            ", keyType='" + keyType + '\'' +
            ", formatVersion=" + formatVersion +
            '}';
    }
}
