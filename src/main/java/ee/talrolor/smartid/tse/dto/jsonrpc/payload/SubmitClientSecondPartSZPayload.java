/*
 * Payload that adds a client second part, the name of its encoding and a client modulus to the
 * inherited one-time password and retransmit nonce. All three fields are final and set only by the
 * constructor, which passes its last two arguments to the parent. toString lists these fields
 * first, then appends the parent's string.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.payload;

public class SubmitClientSecondPartSZPayload extends RefreshCloneDetectionSZPayload {

	private static final long serialVersionUID = 1915454810692142763L;

	protected final String client2ndPart;
	protected final String client2ndPartEncoding;
	protected final String clientModulus;

	public SubmitClientSecondPartSZPayload(String client2ndPart, String client2ndPartEncoding, String clientModulus, String oneTimePassword, String retransmitNonce) {
		super(oneTimePassword, retransmitNonce);

		this.client2ndPart = client2ndPart;
		this.client2ndPartEncoding = client2ndPartEncoding;
		this.clientModulus = clientModulus;
	}

	@Override
	public String toString() {
		return "SubmitClientSecondPartSZPayload{" +
				"client2ndPart='" + client2ndPart + '\'' +
				", client2ndPartEncoding='" + client2ndPartEncoding + '\'' +
				", clientModulus='" + clientModulus + '\'' +
				"} " + super.toString();
	}
}
