/*
 * Response carrying a transaction UUID with the inherited tag. The copy constructor reads the tag
 * and UUID from another instance and throws NullPointerException when given null.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.resp;

public class ConfirmTransactionResp extends BaseResp {
	private static final long serialVersionUID = 7052926748667185963L;

	private final String transactionUUID;

	public ConfirmTransactionResp(String transactionUUID, String tag) {
		super(tag);
		this.transactionUUID = transactionUUID;
	}

	public String getTransactionUUID() {
		return transactionUUID;
	}

	public ConfirmTransactionResp(ConfirmTransactionResp signatureResp) {
		super(signatureResp.getTag());
		this.transactionUUID = signatureResp.transactionUUID;
	}
}
