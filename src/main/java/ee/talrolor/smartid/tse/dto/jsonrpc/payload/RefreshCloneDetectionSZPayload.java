/*
 * Adds a final retransmit nonce to the one-time password payload. The constructor passes the
 * password up to the parent, and toString prints the nonce before the parent's text.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.payload;

public class RefreshCloneDetectionSZPayload extends OneTimePasswordSZPayload {
	private static final long serialVersionUID = 1915454810692142763L;

	protected final String retransmitNonce;

	public RefreshCloneDetectionSZPayload(String oneTimePassword, String retransmitNonce) {
		super(oneTimePassword);
		this.retransmitNonce = retransmitNonce;
	}

	@Override
	public String toString() {
		return "RefreshCloneDetectionSZPayload{" +
				"retransmitNonce='" + retransmitNonce + '\'' +
				"} " + super.toString();
	}
}
