/*
 * Response holding a key id and a csrTransactionUUID, both final and set in the constructor. The
 * arguments come in the order tag, keyId, csrTransactionUUID. Swapping the two id strings still
 * compiles.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.resp;

public class SubmitClientSecondPartResp extends BaseResp {
	private static final long serialVersionUID = 4614531492714098462L;

	private final String keyId;
	private final String csrTransactionUUID;

	public SubmitClientSecondPartResp(String tag, String keyId, String csrTransactionUUID) {
		super(tag);
		this.keyId = keyId;
		this.csrTransactionUUID = csrTransactionUUID;
	}

	public String getCsrTransactionUUID() {
		return csrTransactionUUID;
	}

	public String getKeyId() {
		return keyId;
	}

	@Override
	public String toString() {
		return "SubmitClientSecondPartResp{" +
				"keyId='" + keyId + '\'' +
				", csrTransactionUUID='" + csrTransactionUUID + '\'' +
				"} " + super.toString();
	}
}
