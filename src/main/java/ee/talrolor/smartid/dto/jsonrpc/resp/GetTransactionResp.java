/*
 * Response that carries one transaction's details along with the tag passed to BaseResp. Either
 * constructor sets each field once, and the getters return the fields as they are held, so callers
 * can change the verification-code array they receive. The copy constructor builds a new
 * interaction wrapper from the source's wrapper but reuses the same verificationCodes array.
 * toString prints selected fields and then appends the base class string.
 */
package ee.talrolor.smartid.dto.jsonrpc.resp;

import ee.talrolor.smartid.dto.TransactionInteractionWrapper;
import ee.talrolor.smartid.tse.dto.jsonrpc.resp.BaseResp;

import java.util.Arrays;

public class GetTransactionResp extends BaseResp {
	private static final long serialVersionUID = 208380278217400734L;
	private final String transactionUUID;
	private final String accountUUID;
	private final String transactionType;
	private final String transactionSource;
	private final String state;
	private final String resultCode;
    private final long ttlSec;
    private final String rpName;
    private final String[] verificationCodes;
    private final TransactionInteractionWrapper interaction; // Nullable

	/**
	 * Each argument is stored unchanged and none is checked, so null or empty values reach the
	 * getters as given.
	 */
	public GetTransactionResp(String tag, String transactionUUID, String accountUUID, String transactionType, String transactionSource, String state, String resultCode, long ttlSec, String rpName, String[] verificationCodes, TransactionInteractionWrapper interaction) {
		super(tag);
		this.transactionUUID = transactionUUID;
		this.transactionType = transactionType;
		this.transactionSource = transactionSource;
		this.state = state;
		this.resultCode = resultCode;
		this.accountUUID = accountUUID;
        this.ttlSec = ttlSec;
        this.rpName = rpName;
        this.verificationCodes = verificationCodes;
        this.interaction = interaction;
	}

	public String getAccountUUID() {
		return accountUUID;
	}

	public TransactionInteractionWrapper getInteraction() {
		return interaction;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getRpName(){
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
		return transactionUUID;
	}

	public long getTtlSec() {
		return ttlSec;
	}

	/**
	 * Returns the stored array itself, not a copy, so any change made through it is seen by this
	 * object and by every copy made with the copy constructor.
	 */
	public String[] getVerificationCodes() {
		return verificationCodes;
	}

	@Override
	public String toString() {
		return "GetTransactionResp{" +
				"transactionUUID='" + transactionUUID + '\'' +
				", accountUUID='" + accountUUID + '\'' +
				", transactionType='" + transactionType + '\'' +
				", transactionSource='" + transactionSource + '\'' +
				", interaction='" + interaction + '\'' +
				", ttlSec=" + ttlSec +
				", rpName='" + rpName + '\'' +
				", verificationCodes=" + Arrays.toString(verificationCodes) +
				"} " + super.toString();
	}

    /**
     * Reads the source's fields directly, taking the tag from resp.tag. A null interaction stays
     * null; otherwise a new TransactionInteractionWrapper is built from it. The verificationCodes
     * array reference is shared with the source.
     */
    public GetTransactionResp(GetTransactionResp resp) {
        super(resp.tag);
        this.transactionUUID = resp.transactionUUID;
        this.accountUUID = resp.accountUUID;
        this.transactionType = resp.transactionType;
        this.transactionSource = resp.transactionSource;
        this.state = resp.state;
        this.resultCode = resp.resultCode;
        this.ttlSec = resp.ttlSec;
        this.rpName = resp.rpName;
        this.verificationCodes = resp.verificationCodes;
        this.interaction = resp.interaction != null ? new TransactionInteractionWrapper(resp.interaction) : null;
    }
}
